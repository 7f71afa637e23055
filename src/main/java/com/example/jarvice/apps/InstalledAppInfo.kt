/*
 * Holds an app's visible label and its package name for app selection.
 */
package com.example.jarvice.apps

data class InstalledAppInfo(
    val name: String,
    val packageName: String,
)
