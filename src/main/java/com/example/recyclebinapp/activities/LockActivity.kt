/*
 * Shows a PIN pad that either sets a new PIN or checks the stored one before opening
 * SecuredGalleryMainActivity. The mode is chosen once in onCreate, by whether the "Locked" key
 * exists in the private "Recycle Bin" preferences. In setup mode the first completed PIN is stored
 * together with the password type. In locked mode each completed PIN must match the stored value.
 * onResume closes this screen once Constants.galleryActivityOpened is set.
 */
package com.example.recyclebinapp.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.andrognito.pinlockview.IndicatorDots
import com.andrognito.pinlockview.PinLockListener
import com.andrognito.pinlockview.PinLockView
import com.example.recyclebinapp.R
import com.example.recyclebinapp.utils.Constants
import com.example.recyclebinapp.utils.Utils

class LockActivity : AppCompatActivity() {
    /**
     * False means setup mode, true means verify mode; it is never changed after onCreate.
     */
    private var isLocked: Boolean = false
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)

        sharedPreferences = getSharedPreferences("Recycle Bin", Context.MODE_PRIVATE)


        val pinLockView = findViewById<PinLockView>(R.id.pinView)
        val indicatorDots = findViewById<IndicatorDots>(R.id.pinDots)
        pinLockView.attachIndicatorDots(indicatorDots)

        // Only the key's presence decides the mode, not its value.
        if (sharedPreferences.contains("Locked")) {
            val textView: TextView = findViewById(R.id.tvLock)
            textView.text = "Enter PIN to UnLock"
            isLocked = true
        }


        pinLockView.setPinLockListener(object : PinLockListener {
            override fun onComplete(pin: String) {
                if (!isLocked) {
                    // Setup stores the first completed PIN without a confirmation step and goes
                    // straight to the gallery.
                    editor = sharedPreferences.edit()
                    editor.putString("Locked", pin)
                    editor.putString("Password Type", "Pin")
                    // apply() writes to disk asynchronously, but later reads through these
                    // preferences see the new value at once.
                    editor.apply()
                    startActivity(
                        Intent(
                            this@LockActivity,
                            SecuredGalleryMainActivity::class.java
                        )
                    )
                } else {
                    // The entered PIN is compared with the stored string by exact equality.
                    if (sharedPreferences.getString("Locked", "") == pin) {
                        startActivity(
                            Intent(
                                this@LockActivity,
                                SecuredGalleryMainActivity::class.java
                            )
                        )
                    } else {
                        // Clears the entered digits and dots so the user can type again.
                        findViewById<PinLockView>(R.id.pinView).resetPinLockView()
                        Utils.showToast(this@LockActivity, "Wrong Pin!")
                    }
                }

            }

            override fun onEmpty() {
            }

            override fun onPinChange(pinLength: Int, intermediatePin: String) {

            }
        })


    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, including the return from the gallery.
        if (Constants.galleryActivityOpened) {
            finish()
        }


    }
}
