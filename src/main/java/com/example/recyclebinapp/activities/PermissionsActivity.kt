/*
 * Guides the user through granting the app's runtime permissions and then all-files storage access
 * before opening MainActivity. Tapping the main button first requests whichever permissions in
 * Utils.app_Permissions are still missing. The system result comes back to
 * onRequestPermissionsResult, which either moves on to the storage step or shows a dialog offering
 * a retry or the app settings page. The storage step opens the system all-files access screen
 * through permissionLauncher, whose callback opens MainActivity once access and
 * Utils.havePermissions both hold. Two arrow icons expand and collapse explanatory text, and a
 * separate continue link opens MainActivity with no checks.
 */
package com.example.recyclebinapp.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.example.recyclebinapp.R
import com.example.recyclebinapp.utils.Utils

class PermissionsActivity : AppCompatActivity() {
    val TAG: String = this::class.java.simpleName
    /**
     * Tracks whether the storage explanation is expanded; the arrow listener flips it and keeps
     * the icon and text visibility in step with it.
     */
    var isStorageDown = false
    var isNotificationDown = false
    /**
     * Matched in onRequestPermissionsResult, so only results of this activity's own request are
     * handled there.
     */
    private val PERMISSION_REQUEST_CODE = 1240

    /**
     * Registered as a property initializer so it exists before the activity is started, as the
     * activity result API requires. Its callback ignores the result code and rechecks the real
     * storage state when the user returns from the settings screen.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            if (Environment.isExternalStorageManager()) {
                // Both all-files access and Utils.havePermissions must pass; otherwise the user
                // stays on this screen.
                if (Utils.havePermissions(this)) {
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)
        // The notification explanation is shown only from Android 13, where posting notifications
        // needs a runtime permission, and is hidden on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            findViewById<ConstraintLayout>(R.id.layout_notification).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.layout_notification).visibility = View.GONE

        }
        // Each tap toggles the storage explanation: collapsed shows the down arrow and hides the
        // text, expanded shows the up arrow and the text.
        findViewById<ImageView>(R.id.storage_IV_down).setOnClickListener {
            if (isStorageDown) {
                isStorageDown = false
                findViewById<ImageView>(R.id.storage_IV_down).setImageResource(R.drawable.arrow_down_icon)
                findViewById<TextView>(R.id.storageDes_TV).visibility = View.GONE
            } else {
                isStorageDown = true
                findViewById<ImageView>(R.id.storage_IV_down).setImageResource(R.drawable.arrow_up_icon)
                findViewById<TextView>(R.id.storageDes_TV).visibility = View.VISIBLE
            }
        }
        // Same toggle as above for the notification explanation, with its own flag.
        findViewById<ImageView>(R.id.notification_IV_down).setOnClickListener {
            if (isNotificationDown) {
                isNotificationDown = false
                findViewById<ImageView>(R.id.notification_IV_down).setImageResource(R.drawable.arrow_down_icon)
                findViewById<TextView>(R.id.notificationDes_TV).visibility = View.GONE
            } else {
                isNotificationDown = true
                findViewById<ImageView>(R.id.notification_IV_down).setImageResource(R.drawable.arrow_up_icon)
                findViewById<TextView>(R.id.notificationDes_TV).visibility = View.VISIBLE
            }
        }
        findViewById<AppCompatButton>(R.id.btn_lets_go).setOnClickListener {
            // A true result means nothing was missing, so it goes straight to the storage step;
            // otherwise a runtime request is in flight and onRequestPermissionsResult continues
            // the flow.
            if (checkAndRequestPermissions()) {
                checkManageExternalStoragePermission()
            }
        }
        findViewById<TextView>(R.id.continueBtn).setOnClickListener {
            startActivity(Intent(this,MainActivity::class.java))
        }
    }


    /**
     * Returns true only when every permission in Utils.app_Permissions is already granted;
     * otherwise it asks for just the missing ones in one system request and returns false.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val listPermissionsNeeded = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This overwrites the shared Utils.app_Permissions field with the Android 13 set, so
            // any later reader of that field sees the replaced list too.
            Utils.app_Permissions = Utils.app_Permissionsfor13
        }
        for (perm in Utils.app_Permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(perm)
            }
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this, listPermissionsNeeded.toTypedArray(), PERMISSION_REQUEST_CODE
            )
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are only passed to super.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            var denied = 0
            val permissionResults: HashMap<String, Int> = HashMap()
            // Only denied entries are collected. For example, permissions [A, B] with results
            // [GRANTED, DENIED] give denied = 1 and a map holding only B.
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionResults[permissions[i]] = grantResults[i]
                    denied++
                }
            }
            // Zero denials means everything requested was granted, so the flow goes on to the
            // storage step.
            if (denied == 0) {
                checkManageExternalStoragePermission()
            } else {
                // The destructured value is the map key, the permission name; HashMap iteration
                // order is not defined.
                for ((permName) in permissionResults) {
                    // A true rationale flag means the system will still prompt again, so the
                    // dialog offers a new request. The loop carries on to the next denied
                    // permission after showing it.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permName)) {
                        /* this means this permission is denied. */showDialog("",
                            "This App needs Permissions.",
                            "Yes, Grant Permissions",
                            { dialog, _ ->
                                dialog.dismiss()
                                // Re-requests whatever is still missing, which leads back into
                                // onRequestPermissionsResult.
                                checkAndRequestPermissions()
                            },
                            "No, Exit",
                            { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            },
                            true)
                    } else {
                        /* this means permission is denied and should not be shown. */showDialog(
                            "",
                            "You have denied some permissions. Allow all " + "Permissions at[AppSettings] > [Permissions]",
                            "Go to AppSettings",
                            { dialog, _ ->
                                dialog.dismiss()
                                // With no rationale to show, the system will not prompt again, so
                                // the way forward is this app's details page in system settings.
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", packageName, null)
                                )
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            },
                            "No Exit App",
                            { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            },
                            true)
                        // Stops the loop so no further dialogs open for the remaining denied
                        // permissions.
                        break
                    }
                }
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun checkManageExternalStoragePermission() {
        // All-files access exists from API 30. Below that there is no such step, and on 30+ with
        // access already granted there is none left, so MainActivity opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            val uri =
                "package:" + "com.video.recovery.photorecovery.data.recovery.recyclebin"
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                uri.toUri()
            )
            // The outcome arrives in permissionLauncher's callback, not here.
            permissionLauncher.launch(intent)
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
    }

    /**
     * Builds and shows a two-button alert. The listeners decide what each button does, and
     * isCancelAble controls whether the dialog can be dismissed without pressing either button.
     */
    private fun showDialog(
        title: String?, msg: String?, positiveLabel: String, positiveOnClick: DialogInterface.OnClickListener?, negativeLabel: String, negativeOnClick: DialogInterface.OnClickListener?, isCancelAble: Boolean
    ): AlertDialog {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setCancelable(isCancelAble)
        builder.setMessage(msg)
        builder.setPositiveButton(positiveLabel, positiveOnClick)
        builder.setNegativeButton(negativeLabel, negativeOnClick)

        val alert = builder.create()
        alert.show()
        return alert
    }

}
