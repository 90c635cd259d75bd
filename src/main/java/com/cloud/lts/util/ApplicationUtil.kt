/*
 * Finds the running Application through reflection on ActivityThread, and reads the host app's
 * package name and version name from a Context. The Context defaults to DataManager's global
 * context, which is read again on every call. When the context is missing or a lookup throws, each
 * method logs and returns a fixed fallback string instead of failing. It also returns the SDK's
 * own version, package and name, which DeviceUtil.buildDeviceInfo joins into its device
 * description.
 */
package com.cloud.lts.util

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.cloud.lts.datainit.DataManager
import com.cloud.lts.util.log.CommonLog
import java.lang.reflect.InvocationTargetException

object ApplicationUtil {
    private const val TAG = "ApplicationUtil"

    /**
     * Calls the static currentApplication through reflection, so invoke gets a null receiver.
     * Every failure is logged at debug level and turned into a null result. This includes a null
     * return, because casting null to the non-null Application type throws and the generic catch
     * handles it.
     */
    fun getApplication(): Application? {
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val method = activityThreadClass.getMethod("currentApplication")
            return method.invoke(null) as Application
        } catch (e: IllegalAccessException) {
            CommonLog.debug(TAG, "get Application Exception: IllegalAccessException: $e")
        } catch (e: IllegalArgumentException) {
            CommonLog.debug(TAG, "get Application Exception: IllegalArgumentException: $e")
        } catch (e: InvocationTargetException) {
            CommonLog.debug(TAG, "get Application Exception: InvocationTargetException: $e")
        } catch (e: ClassNotFoundException) {
            CommonLog.debug(TAG, "get Application Exception: ClassNotFoundException: $e")
        } catch (e: NoSuchMethodException) {
            CommonLog.debug(TAG, "get Application Exception: NoSuchMethodException: $e")
        } catch (e: Exception) {
            CommonLog.debug(TAG, "get Application Exception: other Exception: $e")
        }

        return null
    }

    /**
     * A null context gives "android app", and so does any exception. The default argument is
     * evaluated on each call, so a global context set later is picked up.
     */
    fun getPackageName(context: Context? = DataManager.singleInstance.globalInfo.globalContext): String {
        return try {
            context?.packageName ?: "android app"
        } catch (e: Exception) {
            CommonLog.debug(TAG, "get app Package Name fail: $e")
            "android app"
        }
    }

    /**
     * A null context makes packageManager null, so packageInfo is null and the result is
     * "unknown". An exception such as an unknown package name is logged as a warning and also
     * yields "unknown".
     */
    fun getAppVer(context: Context? = DataManager.singleInstance.globalInfo.globalContext): String {
        return try {
            val packageName: String = context?.packageName ?: ""
            val packageInfo = context?.packageManager?.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS)
            packageInfo?.versionName ?: "unknown"
        } catch (e: Exception) {
            CommonLog.warning(TAG, "get app version Exception: $e")
            "unknown"
        }
    }

    fun getSdkVersion(): String {
        return "1.0.26"
    }

    fun getSdkPackage(): String {
        return "com.cloud.lts"
    }

    fun getSdkName(): String {
        return "LTSSDK"
    }
}
