/*
 * Runs as a sticky foreground service that watches external storage through a
 * RecursiveFileObserver and builds the saved app list. onCreate posts the foreground notification,
 * using its own channel on API 26 and later, before any onStartCommand runs. Each onStartCommand
 * starts a new file observer and, while the in-memory list is empty, runs getAllApps on an
 * AsyncTask thread. getAllApps fills appsArrayList from PackageManager, merges in the entries
 * already saved under "MyApps" in the "Recycle Bin" prefs, and writes the result back. MyReceiver
 * updates that same key on install and removal.
 */
package com.example.recyclebinapp.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.example.recyclebinapp.R
import com.example.recyclebinapp.model.AppsModel
import com.example.recyclebinapp.observers.RecursiveFileObserver
import com.example.recyclebinapp.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MyService : Service() {
    private var TAG = this.javaClass.canonicalName
    /**
     * In-memory copy of the last scan; while it is empty, onStartCommand starts a new scan.
     */
    private var appsArrayList = ArrayList<AppsModel>()
    /**
     * Only the latest observer is kept; each startFileObserver call replaces the reference.
     */
    private var recursiveFileObserver: RecursiveFileObserver? = null

    override fun onBind(intent: Intent?): IBinder {
        TODO("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        // Before API 26 no channel exists, so a bare Notification with id 1 is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground()
        } else {
            startForeground(1, Notification())
        }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "onStartCommand: ")
        startFileObserver()
        // After a finished scan, later start commands on the same instance skip rescanning, while
        // a recreated service starts with an empty list and scans again.
        if (appsArrayList.isEmpty()) {
            Async().execute()
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY
    }

    /**
     * Registers an observer on the external images collection; the true argument also delivers
     * changes for URIs beneath it.
     */
    fun initial() {
        val contentResolver: ContentResolver = contentResolver
        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val handler = Handler()
        contentResolver.registerContentObserver(
            uri,
            true,
            object : ContentObserver(handler) {
                override fun deliverSelfNotifications(): Boolean {
                    return super.deliverSelfNotifications()
                }

                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    // Check if the uri represents an image with a numeric ID
                    if (uri.toString().matches(Regex(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            .toString() + "/[0-9]+"))){
                        var cursor: Cursor? = null
                        try {
                            cursor = uri?.let {
                                // The projection asks only for the display name and the file path
                                // columns.
                                contentResolver.query(
                                    it,
                                    arrayOf<String>(
                                        MediaStore.Video.Media.DISPLAY_NAME,
                                        MediaStore.Video.Media.DATA
                                    ),
                                    null,
                                    null,
                                    null
                                )
                            }
                            // moveToFirst is false for an empty result, so nothing is read or
                            // logged then.
                            if (cursor != null && cursor.moveToFirst()) {
                                val name: String =
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
                                val path: String =
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                                Log.e("file", "FILE CHANGE OCCURED "+name+" "+path)

                            }
                        } finally {
                            // Runs even if getColumnIndex or getString throws, so the cursor is
                            // always released.
                            cursor?.close()
                        }
                    }

                    super.onChange(selfChange, uri)
                }
            })
    }

    private fun startFileObserver() {
        // Watches the primary external storage root recursively, passing this service as its
        // context.
        val observerNoRecycle = RecursiveFileObserver(Environment.getExternalStorageDirectory().path, this)
        observerNoRecycle.startWatching()
        recursiveFileObserver = observerNoRecycle
    }

    /**
     * Moves the package scan and icon encoding off the main thread; the work happens only in
     * doInBackground.
     */
    inner class Async : AsyncTask<Void?, Void?, Void?>() {
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
        }

        override fun doInBackground(vararg p0: Void?): Void? {
            getAllApps()
            return null
        }
    }

    /**
     * Rewrites the whole "MyApps" value: every installed app set to true, and the saved entries of
     * apps no longer installed kept with false, so the Apps tab can still list them.
     */
    private fun getAllApps() {
        // Clearing first makes a rerun rebuild the list instead of appending duplicates.
        appsArrayList.clear()
        var prefs: SharedPreferences = getSharedPreferences("Recycle Bin", MODE_PRIVATE)
        var editor: SharedPreferences.Editor = prefs.edit()
        var packageName = applicationContext.packageName
        var manager = applicationContext.packageManager
        var packages = manager.getInstalledApplications(PackageManager.GET_META_DATA or PackageManager.GET_SHARED_LIBRARY_FILES)
        for (packageInfo in packages) {
            var appPackage = packageInfo.packageName
            var appName = Utils.getAppName(this,appPackage)
            // The icon is loaded and encoded for every package, including those the filter below
            // then skips.
            var appIcon: Drawable = applicationContext.packageManager.getApplicationIcon(appPackage)
            var appIconBitmap: Bitmap = Utils.drawableToBitmap(appIcon)
            var appIconByteArray = Utils.bitmapToByteArray(appIconBitmap)
            // System apps are kept only with a launcher entry, and other apps unless they are this
            // app.
            if (packageInfo.flags and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM) {
                if(manager.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                    var appsModel = AppsModel(appName, appPackage, appIconByteArray,true)
                    appsArrayList.add(appsModel)
                }
            } else {
                if(packageInfo.packageName!=packageName) {
                    var appsModel = AppsModel(appName, appPackage, appIconByteArray,true)
                    appsArrayList.add(appsModel)
                }
            }
        }
        val gson = Gson()
        // Gson yields null for the empty default string, so on the first run the merge below is
        // skipped.
        val saved = gson.fromJson<ArrayList<AppsModel>>(prefs.getString("MyApps", ""), object : TypeToken<List<AppsModel?>?>() {}.type)
        // If saved holds A and B and the scan found A and C, only B is carried over, flagged
        // false, giving A, C and B; the saved A is replaced by the fresh entry.
        saved?.filter { old -> appsArrayList.none { it.appPackage == old.appPackage } }?.forEach {
            it.isAppExist = false
            appsArrayList.add(it)
        }
        val json = gson.toJson(appsArrayList)

        editor.putString("MyApps", json)
        editor.apply()
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun startMyOwnForeground() {
        val NOTIFICATION_CHANNEL_ID = "com.example.recycleBin"
        val channelName = "My Background Service"
        val chan = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        val notification: Notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle("Video Recovery is running")
            .setPriority(NotificationManager.IMPORTANCE_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        // Uses id 2, unlike the id 1 used before API 26; startForeground needs a nonzero id.
        startForeground(2, notification)
    }
}
