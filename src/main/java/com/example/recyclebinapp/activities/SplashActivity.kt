/*
 * Runs the launch screen. It gathers ad consent through the User Messaging Platform, makes a
 * "Recycle Bin" folder in external storage, and then routes to MainActivity or
 * PermissionsActivity. Navigation can be triggered by either consent callback or by an
 * "adDismissed" or "failToLoad" string on the EventBus. The shared movedToNext flag, reset in
 * onCreate, lets only the first delayed openNext navigate and finish. The activity stays
 * registered on the bus from onCreate until onStop.
 */
package com.example.recyclebinapp.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.example.recyclebinapp.R
import com.example.recyclebinapp.utils.Constants
import com.example.recyclebinapp.utils.GoogleMobileAdsConsentManager
import com.example.recyclebinapp.utils.Utils
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SplashActivity : AppCompatActivity() {
    private var googleMobileAdsConsentManager : GoogleMobileAdsConsentManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Light mode is forced before super.onCreate so the theme is applied as the activity is
        // created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Constants.movedToNext = false
        // This registration lets onEvent receive posts. onStop undoes it.
        EventBus.getDefault().register(this)

        consentForm()
        val recycleBinFolder = File(Environment.getExternalStorageDirectory().path + "/Recycle Bin/")



        // mkdirs also creates any missing parent folders.
        if (!recycleBinFolder.exists()) {
            recycleBinFolder.mkdirs()
        }

    }
    private lateinit var consentInformation: ConsentInformation

    /**
     * The success path loads the form if one is required and moves on once it closes. The error
     * path logs the error and moves on anyway, so the user is not held on the splash screen.
     */
    private fun consentForm(){
        val params = ConsentRequestParameters
            .Builder().build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                //creates the consent form if required
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { loadAndShowError ->
                  openNext()
                    // openNext has already run just above. Its movedToNext check makes this second
                    // call do nothing if the first has already navigated.
                    if (consentInformation.canRequestAds()) {
                       openNext()
                    }
                }
            },
            { requestConsentError ->
                Log.w(
                    TAG, String.format(
                        "%s: %s",
                        requestConsentError.errorCode,
                        requestConsentError.message
                    )
                )
                openNext()
            })
        consentInformation.canRequestAds()
    }
    val TAG = javaClass.simpleName
    /**
     * Runs 500 ms later on the main thread. The check and set of movedToNext there make the first
     * run the only one that navigates.
     */
    private fun openNext() {
        Handler(Looper.getMainLooper()).postDelayed({
            Log.e(TAG, "run: "+Constants.movedToNext )
            if(!Constants.movedToNext) {
                Constants.movedToNext = true
                // With permissions granted, Android 11 (R) and later also needs all-files access
                // to reach MainActivity. Older versions go straight there, and any missing
                // permission leads to PermissionsActivity.
                if (Utils.havePermissions(this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                            // Permission is granted. You can perform your task.
                            startActivity(Intent(this, MainActivity::class.java))
                        } else {
                            startActivity(Intent(this, PermissionsActivity::class.java))
                        }
                    } else {
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                } else {
                    startActivity(Intent(this, PermissionsActivity::class.java))
                }
                // Finishing removes the splash from the back stack, so pressing back does not
                // return to it.
                finish()
            }
        }, 500)
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    /**
     * Receives every String posted on the default bus. Only "adDismissed" and "failToLoad" lead
     * on, after this 500 ms plus openNext's own 500 ms.
     */
    fun onEvent(message:String){
        Log.e(TAG, "onEvent: "+message )
        if(message == "adDismissed" || message=="failToLoad"){
            Handler(Looper.getMainLooper()).postDelayed({
                openNext()
            }, 500)
        }
    }

    override fun onStop() {
        super.onStop()
        // After this, no more bus messages reach the splash screen.
        EventBus.getDefault().unregister(this)
    }

}
