/*
 * Shows app-open full-screen ads for the whole process. On creation it registers itself for
 * activity lifecycle callbacks, starts the Mobile Ads SDK, observes the process lifecycle and
 * creates the inner ad manager. Each activity start records that activity, unless an ad is on
 * screen, and each time the process comes to the foreground the manager is asked to show an ad on
 * the recorded activity. The manager acts only while that activity is SplashActivity: it loads an
 * ad when none is cached, then retries showing once the load succeeds. Constants.movedToNext is
 * true while an ad is being shown, and results go out as sticky EventBus strings.
 */
package com.example.recyclebinapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.recyclebinapp.activities.SplashActivity
import com.example.recyclebinapp.utils.Constants
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import org.greenrobot.eventbus.EventBus

class MApplication : Application(), Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    var TAG = javaClass.simpleName

    var app_Permissions: Array<String> = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET
    )
    var app_Permissionsfor13: Array<String> = arrayOf(
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.INTERNET
    )

    private var appOpenAdManager: AppOpenAdManager? = null
    /**
     * Written only by onActivityStarted; the ad manager reads it both to check for SplashActivity
     * and as the host activity for a retried show.
     */
    internal var currentActivity: Activity? = null
    private var isFirstTime = false

    override fun onCreate() {
        super<Application>.onCreate()
        // Cleared on every process start so no earlier value of the flag carries over.
        Constants.movedToNext = false
        openAds()
    }

    fun openAds() {
        this.registerActivityLifecycleCallbacks(this)
        MobileAds.initialize(this) { }
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // onStart and onActivityStarted dereference the manager with !!, so it has to exist before
        // any activity starts, which Application.onCreate guarantees.
        appOpenAdManager = AppOpenAdManager()
    }

    /**
     * Process-level ON_START fires when the app as a whole comes to the foreground, not once per
     * activity.
     */
    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
        Log.e(TAG, "onStart: ")
        appOpenAdManager!!.showAdIfAvailable(currentActivity!!)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        Log.e(TAG, "onActivityStarted: ")
        // While an ad is displayed, activities started in the meantime do not replace the recorded
        // one.
        if (!appOpenAdManager!!.isShowingAd) {
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * Despite the name, loadAd invokes this when a load succeeds, and showAdIfAvailable uses it to
     * retry the show.
     */
    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    /**
     * Keeps at most one loaded ad; isLoadingAd stops overlapping loads and isShowingAd blocks
     * currentActivity updates.
     */
    private inner class AppOpenAdManager {
        var isLoadingAd = false
        var isShowingAd = false
        var appOpenAd: AppOpenAd? = null
        fun loadAd(
            context: Context,
            onShowAdCompleteListener: OnShowAdCompleteListener?
        ) {
            if (currentActivity !is SplashActivity) {
                Log.e(TAG, "showAdIfAvailable: not splash" )
                return
            }
            // A second foreground event while a load is in flight, or with an ad already cached,
            // returns here without a new request.
            if (isLoadingAd || isAdAvailable) {
                return
            }
            isLoadingAd = true
            val request = AdRequest.Builder().build()
            AppOpenAd.load(
                context, openAdID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        Log.e(TAG, "OpenAd - Ad was loaded.")
                        appOpenAd = ad
                        isLoadingAd = false
                        // Re-enters showAdIfAvailable, which now finds the ad available and shows
                        // it.
                        onShowAdCompleteListener?.onShowAdComplete()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.e(TAG, "OpenAd - " + loadAdError.message)
                        isLoadingAd = false
                        Constants.movedToNext = false
                        // EventBus keeps one sticky event per class, so this String replaces any
                        // earlier sticky String such as "adDismissed", and later subscribers still
                        // receive it.
                        EventBus.getDefault().postSticky("failToLoad")
                    }
                }
            )
        }

        val isAdAvailable: Boolean
            get() = appOpenAd != null

        fun showAdIfAvailable(activity: Activity) {
            Log.e(TAG, "showAdIfAvailable: ${Constants.showOpenAd}")
            if (currentActivity !is SplashActivity) {
                Log.e(TAG, "showAdIfAvailable: not splash" )
                return
            }
            // First foreground on the splash: no ad, loadAd starts, then onAdLoaded calls back and
            // the show path below runs.
            if (!isAdAvailable) {
                Log.e(TAG, "OpenAd - The app open ad is not ready yet.")
                loadAd(activity, object : OnShowAdCompleteListener {
                    override fun onShowAdComplete() {
                        // Uses the activity recorded at load completion, not the one passed in
                        // earlier.
                        showAdIfAvailable(currentActivity!!)
                    }
                })
                return
            }
            Constants.movedToNext = true
            // Assigned before show() so every full-screen event reaches these handlers.
            appOpenAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    Log.e(TAG, "OpenAd - Ad dismissed fullscreen content.")
                    appOpenAd = null
                    isShowingAd = false
                    Constants.movedToNext = false
                    EventBus.getDefault().postSticky("adDismissed")
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    Log.e(TAG, "OpenAd - " + adError.message)
                    // Dropping the ad lets the next foreground event load a new one; unlike
                    // dismissal, no event is posted.
                    appOpenAd = null
                    isShowingAd = false
                }

                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    Log.e(TAG, "OpenAd - Ad showed fullscreen content.")
                }
            }
            // Set just before show() so onActivityStarted keeps currentActivity unchanged for the
            // ad's duration.
            isShowingAd = true
            appOpenAd!!.show(activity)
        }
    }

    companion object {
        val openAdID: String
            get() = "ca-app-pub-0000000000000000/0000000000"

    }
}
