/*
 * Keeps the "MyApps" JSON list in the "Recycle Bin" shared preferences in step with package
 * removal and install broadcasts, and starts MyService after boot. Each package broadcast reloads
 * the list with Gson, changes it in memory and writes the whole list back under the same key.
 * Removal only flags matching entries as not existing, while install flags them existing again or,
 * when none match, builds a new entry from the package's icon and name. onReceive must set the
 * prefs field before either helper runs.
 */
package com.example.recyclebinapp.receviers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import com.example.recyclebinapp.model.AppsModel
import com.example.recyclebinapp.services.MyService
import com.example.recyclebinapp.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MyReceiver : BroadcastReceiver() {
    private lateinit var sharedPreferences: SharedPreferences

    override fun onReceive(context: Context, intent: Intent?) {
        sharedPreferences = context.getSharedPreferences("Recycle Bin", Context.MODE_PRIVATE)
        Log.e("TAG", "onReceive: ${intent?.data}")
        // Package broadcasts carry a "package:<name>" URI, so "package:com.foo" becomes "com.foo";
        // with no data the result is the string "null", which matches no saved entry.
        var data = (intent?.data).toString().replace("package:", "")
        if (intent?.action == Intent.ACTION_PACKAGE_REMOVED) {
            unInstallApp(data)
        } else if (intent?.action == Intent.ACTION_PACKAGE_ADDED) {
            appInstalled(context, data)
        } else if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            val serviceIntent = Intent(context, MyService::class.java)
            // From API 26 a background start must go through startForegroundService, and MyService
            // calls startForeground in its onCreate to meet that.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }
    }

    /**
     * Entries are kept, not removed; every entry with this package is flagged, and the list is
     * saved back even when none matched.
     */
    private fun unInstallApp(appPackage: String) {
        var appsArrayList = getAppsFromPrefs()
        for (i in appsArrayList.indices) {
            if (appsArrayList[i].appPackage == appPackage) {
                Log.e("TAG", "unInstallApp: ${appsArrayList[i].appName}")
                appsArrayList[i].isAppExist = false
            }
        }
        saveToPrefs(appsArrayList)
    }

    private fun getAppsFromPrefs(): ArrayList<AppsModel> {
        val gson = Gson()
        val json = sharedPreferences.getString("MyApps", "")!!
        val type = object : TypeToken<List<AppsModel?>?>() {}.type
        // Gson gives null for the empty string stored before MyService saved any list.
        return gson.fromJson(json, type) ?: ArrayList()
    }

    private fun saveToPrefs(list: ArrayList<AppsModel>) {
        val gson = Gson()
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        val json = gson.toJson(list)
        editor.putString("MyApps", json)
        // apply returns at once and finishes the disk write in the background.
        editor.apply()

    }

    private fun appInstalled(context: Context, appPackage: String) {
        Log.e("TAG", "appInstalled: $appPackage ")
        var appsArrayList = getAppsFromPrefs()
        // Becomes 1 once any saved entry matches, so a reinstalled app is not added twice.
        var added = 0
        for (i in appsArrayList.indices) {
            if (appsArrayList[i].appPackage == appPackage) {
                appsArrayList[i].isAppExist = true
                added = 1
            }
        }

        if (added == 0) {
            // getApplicationIcon throws NameNotFoundException if the package cannot be found.
            val appIcon: Drawable = context.packageManager.getApplicationIcon(appPackage)
            val appIconBitmap = Utils.drawableToBitmap(appIcon)
            val appName = Utils.getAppName(context, appPackage)
            val appIconByteArray = Utils.bitmapToByteArray(appIconBitmap)
            val appModel = AppsModel(
                appName,
                appPackage, appIconByteArray, true
            )
            appsArrayList.add(appModel)
        }
        saveToPrefs(appsArrayList)
    }

}
