/*
 * Holds one app's saved name, package, icon bytes and installed flag.
 */
package com.example.recyclebinapp.model

class AppsModel(var appName: String, var appPackage: String, var appIcon: ByteArray,var isAppExist : Boolean) {
}
