/*
 * Holds a release's version code, message text and APK download address.
 */
package com.example.jarvice.update

data class AppUpdate(val versionCode: Int, val message: String, val apkUrl: String)
