/*
 * Runs the home screen of a recycle-bin and recovery app. Storage permissions are checked again on
 * every tap before any feature runs; taps then lead to the recycle bin, a lock screen, or a
 * recovered-data list for a chosen media type. Permissions are checked with Utils.havePermissions
 * and, on Android 11 and later, with Environment.isExternalStorageManager. A missing runtime
 * permission calls checkAndRequestPermissions, whose result callback goes on to
 * checkManageExternalStoragePermission; that either opens the all-files settings page or unlocks
 * the drawer and loads ads. For media tiles on Android 11+, fetchData counts MediaStore rows, and
 * the count decides whether an interstitial comes before the recovered-data list.
 */
package com.example.recyclebinapp.activities

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.example.recyclebinapp.R
import com.example.recyclebinapp.ads.AdsManager
import com.example.recyclebinapp.services.MyService
import com.example.recyclebinapp.utils.Constants
import com.example.recyclebinapp.utils.Utils
import com.google.android.material.navigation.NavigationView
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

/**
 * Acts as its own click listener for the six category tiles; every other view gets a lambda
 * listener in onCreate.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Holds the last MediaStore query made by fetchData; fetchData closes it right after reading
     * its count, so it never holds a readable result afterwards.
     */
    var cursor: Cursor? = null
    /**
     * Built once in onCreate; loadAllAds shows it and then dismisses it on a fixed timer.
     */
    var loadingBar: ACProgressFlower? = null
    /**
     * Set by fetchData to the MediaStore collection of the chosen type; the Doc branch queries the
     * generic files collection and leaves this unchanged.
     */
    private var uri: Uri? = null
    private val TAG = this::class.java.canonicalName
    /**
     * Sent with requestPermissions; onRequestPermissionsResult ignores any result that carries a
     * different code.
     */
    private val PERMISSION_REQUEST_CODE = 1240
    /**
     * Assigned in onCreate before loadAllAds is first called; onClick, fetchData and loadAllAds
     * all read it, so none of them may run before onCreate.
     */
    private lateinit var consentInformation: ConsentInformation
    /**
     * Written by onClick on Android 11+ just before fetchData, which reads it back as the
     * "fileType" extra; below Android 11 onClick uses a local value instead.
     */
    var fileType = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The progress indicator is only built here; it appears on screen when loadAllAds calls
        // show.
        loadingBar = ACProgressFlower.Builder(this).direction(ACProgressConstant.DIRECT_CLOCKWISE)
            .themeColor(Color.WHITE).fadeColor(Color.DKGRAY).build()

        val drawerLayout: DrawerLayout = findViewById(R.id.main_drawer)
        // Starts locked so the drawer can't be swiped open until storage access is confirmed; the
        // branches below and the permission callbacks unlock it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START)
        // Must be assigned before the loadAllAds calls just below, because loadAllAds reads
        // canRequestAds from it.
        consentInformation=UserMessagingPlatform.getConsentInformation(this)
        // On Android 11+ both runtime permissions and all-files access are required; below 11,
        // runtime permissions alone unlock the drawer and load ads. When they are missing nothing
        // is requested here, and requests start only from taps.
        if (Utils.havePermissions(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START)
                   loadAllAds()
                }
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START)

                    loadAllAds()

            }
        }


        // Its visibility is set at the end of onCreate from the consent requirement status,
        // because its popup only offers the privacy options form.
        val ivMenuButton = findViewById<ImageView>(R.id.iv_menu)
        ivMenuButton.setOnClickListener {
            showPopup(ivMenuButton)

        }
        val videoLinear = findViewById<LinearLayoutCompat>(R.id.videoLinear)
        videoLinear.setOnClickListener(this)
        val audioLinear = findViewById<LinearLayoutCompat>(R.id.audioLinear)
        audioLinear.setOnClickListener(this)
        val docLinear = findViewById<LinearLayoutCompat>(R.id.docLinear)
        docLinear.setOnClickListener(this)
        val photoLinear = findViewById<LinearLayoutCompat>(R.id.photoLinear)
        photoLinear.setOnClickListener(this)
        val musicLinear = findViewById<LinearLayoutCompat>(R.id.musicLinear)
        musicLinear.setOnClickListener(this)
        val galleryLinear = findViewById<LinearLayoutCompat>(R.id.galleryLinear)
        galleryLinear.setOnClickListener(this)
        // The service is started on every onCreate. From Android 8 it has to go through
        // startForegroundService, and the platform then expects the service to call
        // startForeground shortly after.
        val serviceIntent = Intent(this, MyService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }

        val binImage = findViewById<ImageView>(R.id.ivBin)
        // Uses the same gate as the tiles: missing runtime permissions cause a request, missing
        // all-files access opens settings, and otherwise RecycleBinActivity opens.
        binImage.setOnClickListener {
            if (Utils.havePermissions(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        nextActivityLauncher.launch(
                            Intent(
                                this, RecycleBinActivity::class.java
                            )
                        )
                    } else {
                        checkManageExternalStoragePermission()
                    }
                } else {
                    nextActivityLauncher.launch(
                        Intent(
                            this, RecycleBinActivity::class.java
                        )
                    )
                }
            } else {
                checkAndRequestPermissions()

            }
        }


        val navigationView: NavigationView = findViewById(R.id.navigationView)

        navigationView.setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.home -> {
                    drawerLayout.closeDrawer(GravityCompat.START)
                }

                R.id.rateUs -> {
                    rateUs()
                }

                R.id.share -> {
                    shareApp()
                }

                R.id.aboutUs -> {
                    aboutUs()
                }

                R.id.privacyPolicy -> {
                    AlertDialog.Builder(this).setMessage(R.string.privacy_Policy).setCancelable(true)
                        .setPositiveButton("Okay") { dialog, which ->
                            dialog.cancel()
                        }.show()

                }
            }
            // Returning false leaves the tapped item unchecked in the navigation view, so Home
            // stays unmarked after the drawer closes.
            false
        }

        // Opening the drawer by button goes through the same permission gate as the tiles, so the
        // button can't get round the locked drawer.
        findViewById<ImageView>(R.id.ivMainMenu).setOnClickListener {


            if (Utils.havePermissions(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        drawerLayout.openDrawer(GravityCompat.START)
                    } else {
                        checkManageExternalStoragePermission()
                    }
                } else {
                    drawerLayout.openDrawer(GravityCompat.START)
                }
            } else {
                checkAndRequestPermissions()
            }

        }
        // Shows the menu button only when the consent SDK reports that a privacy options entry
        // point is required.
        if (consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            ivMenuButton.visibility = View.VISIBLE
        } else {
            ivMenuButton.visibility = View.GONE
        }
    }

    /**
     * Without consent to request ads this returns before anything is shown, loading bar included.
     * Otherwise it initializes ads, shows the banner, preloads interstitials, and covers the
     * screen with the loading bar for a fixed 3000 ms, however long the ads take to load. It is
     * reached from onCreate, permissionLauncher and checkManageExternalStoragePermission, so it
     * can run more than once for the same activity.
     */
    private fun loadAllAds() {
        if(!consentInformation.canRequestAds()){
            return
        }
        else {
            loadingBar?.show()
            AdsManager.getInstance().initializeAds(this)
            AdsManager.getInstance().showAdMobBannerAd(this, findViewById(R.id.mainBanner))
            AdsManager.getInstance().loadAdMobInterstitialAds(this)
            Handler(Looper.getMainLooper()).postDelayed({
                loadingBar?.dismiss()
            }, 3000L)
        }

    }

    /**
     * Only the privacy_settings item is handled, and returning true marks it consumed; other items
     * return false. The form callback is empty, so any form error is dropped.
     */
    private fun showPopup(v: View) {
        val popupMenu = PopupMenu(this, v)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item?.itemId) {

                R.id.privacy_settings -> {
                    UserMessagingPlatform.showPrivacyOptionsForm(this@MainActivity) { formError ->
                    }
                    true
                }

                else -> false
            }
        }
        popupMenu.inflate(R.menu.settings_menu)
        popupMenu.show()
    }

    /**
     * Every tap checks permissions again, since they can be revoked while the screen is open. The
     * platform always passes the clicked view, which makes the non-null assertions hold.
     */
    override fun onClick(v: View?) {

        if (Utils.havePermissions(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    when {
                        // Each branch looks up the tile again and compares ids, which matches
                        // comparing v.id with the R.id constant directly.
                        v!!.id == findViewById<LinearLayoutCompat>(R.id.videoLinear).id -> {
                            fileType = "Video"
                            fetchData("Video", this)
                        }

                        v.id == findViewById<LinearLayoutCompat>(R.id.audioLinear).id -> {
                            fileType = "Audio"
                            fetchData("Audio", this)
                        }

                        v.id == findViewById<LinearLayoutCompat>(R.id.photoLinear).id -> {
                            fileType = "Photo"
                            fetchData("Photo", this)
                        }

                        v.id == findViewById<LinearLayoutCompat>(R.id.docLinear).id -> {
                            fileType = "Doc"
                            fetchData("Doc", this)
                        }

                        v.id == findViewById<LinearLayoutCompat>(R.id.musicLinear).id -> {
                            fileType = "Music"
                            fetchData("Music", this)
                        }

                        v.id == findViewById<LinearLayoutCompat>(R.id.galleryLinear).id -> {
                            // The gallery tile leaves fileType as it was and runs no query; it
                            // only opens LockActivity.
                            nextActivityLauncher.launch(
                                Intent(
                                    this, LockActivity::class.java
                                )
                            )
                        }
                    }
                } else {
                    checkManageExternalStoragePermission()
                }
            } else {
                // Below Android 11 no MediaStore count is taken, and the interstitial is always
                // offered before the list. A view that matches no tile maps to an empty type.
                val filetype = when (v!!.id) {
                    findViewById<LinearLayoutCompat>(R.id.videoLinear).id -> "Video"
                    findViewById<LinearLayoutCompat>(R.id.audioLinear).id -> "Audio"
                    findViewById<LinearLayoutCompat>(R.id.photoLinear).id -> "Photo"
                    findViewById<LinearLayoutCompat>(R.id.docLinear).id -> "Doc"
                    findViewById<LinearLayoutCompat>(R.id.musicLinear).id -> "Music"
                    findViewById<LinearLayoutCompat>(R.id.galleryLinear).id -> {
                        nextActivityLauncher.launch(
                            Intent(
                                this, LockActivity::class.java
                            )
                        )
                        // Returning here skips the interstitial path below for the gallery tile.
                        return
                    }
                    else -> ""
                }

                val canRequestAds = consentInformation.canRequestAds()
                // The recovered-data list opens from interstitialAdClosedCallback, so navigation
                // waits on AdsManager calling back; the consent state goes along with the
                // listener.
                AdsManager.getInstance().showInterstitialAd(this, object : AdsManager.Listener {
                    override fun interstitialAdClosedCallback() {

                        nextActivityLauncher.launch(
                            Intent(
                                this@MainActivity, ShowRecoveredDataActivity::class.java
                            ).putExtra("fileType", filetype)
                        )
                    }

                }, canRequestAds)
            }
        } else {
            checkAndRequestPermissions()
        }


    }

    /**
     * Closes the drawer first, then offers a plain-text message with the store link through a
     * chooser. Any exception is swallowed, so a failure leaves the screen as it was.
     */
    private fun shareApp() {
        val drawerLayout: DrawerLayout = findViewById(R.id.main_drawer)
        drawerLayout.closeDrawer(GravityCompat.START)
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type =
                "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "My application name")
            val shareMessage =
                ("\nLet me recommend you this application\n\n" + "https://play.google.com/store/apps/details?id=" + "com.video.recovery.photorecovery.data.recovery.recyclebin" + "\n\n")
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(shareIntent, "Choose one"))
        } catch (e: Exception) {
        }  }

    /**
     * Tries the store app's market scheme first; when no activity handles it,
     * ActivityNotFoundException sends the same package to the web store page.
     */
    private fun rateUs() {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")
            )
            startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            startActivity(intent)
        }
    }

    /**
     * The version comes from PackageManager for this package; if NameNotFoundException is thrown,
     * the dialog shows "Version " with no number. Outside taps don't close the dialog, but Back
     * and the ok button do.
     */
    private fun aboutUs() {
        val version: String = try {
            this.packageManager.getPackageInfo(this.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.about_us)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)
        val ok = dialog.findViewById<Button>(R.id.ok)
        val tvVersion = dialog.findViewById<TextView>(R.id.version_textview)
        tvVersion.text = "Version $version"
        dialog.show()
        ok.setOnClickListener { dialog.dismiss() }
    }

    /**
     * Back closes an open drawer first; otherwise it shows the exit dialog, and super is never
     * called, so Back alone never finishes this screen.
     */
    override fun onBackPressed() {
        val drawerLayout: DrawerLayout = findViewById(R.id.main_drawer)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            exit()
        }


    }

    /**
     * Yes calls finishAffinity, which finishes this activity and those below it in the task that
     * share its affinity. The buttons are found after show, which works because setContentView has
     * already inflated the layout.
     */
    private fun exit() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.exit_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)
        dialog.show()
        val yes = dialog.findViewById<Button>(R.id.yes)
        val no = dialog.findViewById<Button>(R.id.no)
        val rateUs = dialog.findViewById<Button>(R.id.rateUs)
        yes.setOnClickListener {
            dialog.dismiss()
            finishAffinity()
        }
        no.setOnClickListener { dialog.dismiss() }
        rateUs.setOnClickListener {
            dialog.dismiss()
            // Rate from the exit dialog repeats rateUs' market-then-web fallback after closing the
            // dialog.
            Log.d("abc", "onClick: $packageName")
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")
                )
                startActivity(intent)
            } catch (anfe: ActivityNotFoundException) {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                startActivity(intent)
            }
        }
    }



    /**
     * The result callback is empty; the launcher is used only to start activities. Registering in
     * a property initializer meets the rule that registerForActivityResult runs before the
     * activity is started.
     */
    private val nextActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {

    }

    /**
     * Resets the shared flags in Constants each time this screen comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        Constants.recoveredFilesShown = false
        Constants.galleryActivityOpened = false
    }

  /**
   * On Android 13+ this overwrites Utils.app_Permissions with the 13 list, a change that stays in
   * the shared object. It collects every permission not yet granted; if any are missing it
   * requests only those and returns false. For example, with three listed and one missing, a
   * one-element array is requested. When all are granted it returns true without prompting, and
   * nothing further runs from here.
   */
  private fun checkAndRequestPermissions(): Boolean {
      val listPermissionsNeeded = ArrayList<String>()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          Utils.app_Permissions = Utils.app_Permissionsfor13
      }

      // Checking for granted permissions
      for (permission in Utils.app_Permissions) {
          if (ContextCompat.checkSelfPermission(
                  this, permission
              ) != PackageManager.PERMISSION_GRANTED
          ) {
              listPermissionsNeeded.add(permission)
          }
      }
      if (listPermissionsNeeded.isNotEmpty()) {
          ActivityCompat.requestPermissions(
              this,
              listPermissionsNeeded.toTypedArray(),
              PERMISSION_REQUEST_CODE
          )
          return false
      }
      return true
  }
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // When the user cancels the request, the platform delivers empty arrays, so denied_count
        // stays 0 and the all-files check runs as if everything had been granted.
        if (requestCode == this.PERMISSION_REQUEST_CODE) {
            val perms: MutableMap<String, Int> = HashMap()
            // Collect the denied permissions
            var denied_count = 0

            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    perms[permissions[i]] = grantResults[i]
                    denied_count++
                }
            }
            if (denied_count == 0) {
                checkManageExternalStoragePermission()

            } else {
                // Both branches break, so only the first denied permission in HashMap order
                // decides which dialog appears. A true rationale means asking again is still
                // possible; false usually means the permission was permanently denied, so only the
                // settings page can grant it.
                for ((permName, value) in perms) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this, permName
                        )
                    ) {
                        showDialog("",
                            "This App needs Permissions.",
                            "Yes, Grant Permissions",
                            { dialog, which ->
                                dialog.dismiss()
                                checkAndRequestPermissions()
                            },
                            "No, Exit",
                            { dialog, which ->
                                dialog.dismiss()
                                finish()
                            },
                            true)
                        // One dialog is enough; its retry asks again for every missing permission.
                        break
                    } else {
                        showDialog("",
                            ("You have denied some permissions. Allow all Permissions at[AppSettings] > [Permissions]"),
                            "Go to AppSettings",
                            { dialog, which ->
                                dialog.dismiss()
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", packageName, null)
                                )
                                // The settings screen opens in its own task, and the user returns
                                // here with Back; nothing is re-checked until the next tap.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            },
                            "No Exit App",
                            { dialog, which ->
                                dialog.dismiss()
                                finish()
                            },
                            true)
                        break
                    }


                }


            }
        }
    }


    /**
     * Runs when the user returns from the all-files settings page. It is launched only from the
     * Android 11+ branch, where isExternalStorageManager exists, and it unlocks the drawer and
     * loads ads only when both checks pass.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {

        val drawerLayout: DrawerLayout = findViewById(R.id.main_drawer)
        if (Environment.isExternalStorageManager() && Utils.havePermissions(this)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START)
            loadAllAds()
        }
    }

    /**
     * Below Android 11 there is no all-files permission, so runtime permissions are enough. On 11+
     * with access already held, the drawer and ads are enabled at once as well.
     */
    private fun checkManageExternalStoragePermission() {
        val drawerLayout: DrawerLayout = findViewById(R.id.main_drawer)
        // Launches the system all-files access page for the package in the URI; the outcome
        // arrives in permissionLauncher, not here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            val uri = Uri.parse("package:com.video.recovery.photorecovery.data.recovery.recyclebin")
            permissionLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri
                )
            )
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START)
            loadAllAds()
        }
    }

    /**
     * Builds, shows and returns the dialog; the callers here don't keep the returned dialog and
     * rely only on the click listeners.
     */
    private fun showDialog(
        title: String,
        msg: String?,
        positiveLabel: String?,
        positiveOnClick: DialogInterface.OnClickListener?,
        negativeLabel: String?,
        negativeOnClick: DialogInterface.OnClickListener?,
        isCancelAble: Boolean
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


    /**
     * Queries MediaStore only to count rows; each type chooses a collection and a projection, with
     * no selection, so every indexed row of that collection is counted. Doc uses the whole
     * external Files collection, and Audio and Music run the same query.
     */
    private fun fetchData(type: String, context: Context) {
        when (type) {

            "Doc" -> {
                val proj =
                    arrayOf(
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.SIZE
                    )
                cursor = context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"), proj, null, null, null


                )
            }

            "Audio" -> {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                val proj =
                    arrayOf(
                        MediaStore.Audio.AudioColumns.DATA,
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.SIZE
                    )
                cursor = context.contentResolver.query(uri!!, proj, null, null, null)


            }

            "Music" -> {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                val proj =
                    arrayOf(
                        MediaStore.Audio.AudioColumns.DATA,
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.SIZE
                    )
                cursor = context.contentResolver.query(uri!!, proj, null, null, null)


            }

            "Photo" -> {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val proj =
                    arrayOf(
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.TITLE,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.SIZE
                    )
                cursor = context.contentResolver.query(uri!!, proj, null, null, null)


            }

            "Video" -> {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                val proj =
                    arrayOf(
                        MediaStore.Video.VideoColumns.DATA,
                        MediaStore.Video.VideoColumns.TITLE,
                        MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Video.VideoColumns.SIZE
                    )
                cursor = context.contentResolver.query(
                    uri!!, proj, null, null, null
                )


            }
        }


        // A null cursor from the query skips both branches, so nothing opens. For example, Photo
        // with 0 rows opens the list at once without an ad, while 12 rows first offers an
        // interstitial and then opens the list with the same fileType.
        cursor?.run {
            val count = this.count
            // Only the count is read, so the cursor is closed at once.
            close()
            Log.e(TAG, "fetchData:count $count")
            if (count <= 0) {

                   nextActivityLauncher.launch(
                        Intent(
                            this@MainActivity, ShowRecoveredDataActivity::class.java
                        ).putExtra("fileType", fileType)
                    )


            } else {
              val canRequestAds=  consentInformation.canRequestAds()

                AdsManager.getInstance().showInterstitialAd(this@MainActivity, object : AdsManager.Listener {
                    override fun interstitialAdClosedCallback() {

                      // launch activity after ad show
                        nextActivityLauncher.launch(
                            Intent(
                                this@MainActivity, ShowRecoveredDataActivity::class.java
                            ).putExtra("fileType", fileType)
                        )
                    }

                }, canRequestAds   )


            }
        }

    }
}
