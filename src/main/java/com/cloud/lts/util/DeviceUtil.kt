/*
 * Reads device and OS properties and joins them with the app and SDK identifiers from
 * ApplicationUtil into a single "/"-separated description string. It also generates random UUID
 * strings, without dashes for request ids.
 */
package com.cloud.lts.util

import android.os.Build
import java.util.UUID

object DeviceUtil {
   private const val TAG = "DeviceUtil"
    fun getSystemName(): String? {
        return System.getProperty("os.name")
    }

    fun getSystemVersion(): String? {
        return System.getProperty("os.version")
    }

    fun getSystemAPIVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    fun getDeviceBrand(): String {
        val buildInfo = Build.BRAND
        return if (buildInfo == null) "AndroidDevice" else buildInfo
    }

    fun getDeviceModel(): String {
        val buildInfo = Build.MODEL
        // A missing model falls back to "AndroidDevice" followed by os.version. If that property
        // is also missing, the fallback ends in the text "null".
        return if (buildInfo == null) "AndroidDevice" + getSystemVersion() else buildInfo
    }

    /**
     * build device info
     */
    fun buildDeviceInfo(): String {
        // Produces four segments, "brand model/osVersion osName/appVersion packageName/sdkVersion
        // sdkName". Any missing system property appears as the text "null".
        return listOf(
            getDeviceBrand() + " " + getDeviceModel(),
            getSystemVersion() + " " + getSystemName(),
            ApplicationUtil.getAppVer() + " " + ApplicationUtil.getPackageName(),
            ApplicationUtil.getSdkVersion() + " " + ApplicationUtil.getSdkName()
        ).joinToString("/")
    }

    private fun generateUUID(): String {
        return UUID.randomUUID().toString().lowercase()
    }

    /**
     * Turns the 36-character lowercase UUID into 32 hex characters, which ConfigHelper uses as the
     * Lts-Sdk-Request-Id header.
     */
    fun generateUUIDNoDelimiter(): String {
        return generateUUID().replace("-", "")
    }
}
