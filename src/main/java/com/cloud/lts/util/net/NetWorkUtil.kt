/*
 * Reports whether the device has a usable network and, if so, gives it a short name.
 * isNetWorkValid takes the context held by DataManager, and getNetworkType checks that the app may
 * read the network state. getTypeByInfo then names the active connection, asking returnNetType for
 * a generation label on mobile links. An empty string stands for no network throughout: a missing
 * context, a refused permission or no connected network all produce it.
 */
package com.cloud.lts.util.net

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.cloud.lts.datainit.DataManager
import com.cloud.lts.util.log.CommonLog

object NetWorkUtil {
    private const val TAG = "NetWorkUtil"

    fun isNetWorkValid(): Boolean {
        // Any empty type counts as offline. This includes a connected mobile link whose subtype is
        // unlisted and whose subtype name is empty.
        if (TextUtils.isEmpty(getNetworkType(DataManager.singleInstance.globalInfo.globalContext))) {
            CommonLog.warning(TAG, "The network is unavailable.")
            return false
        }
        return true
    }

    private fun getNetworkType(context: Context?): String {
        if (context == null) {
            CommonLog.warning(TAG, "getNetworkType context is " + context)
            return ""
        }
        // Only PERMISSION_GRANTED passes, so both a plain denial and the app-op result -2 from
        // checkPermission end here.
        if (checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE, android.os.Process.myPid(),
                android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED
        ) {
            CommonLog.warning(TAG, "not have network state phone permission!")
            return ""
        }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network, and getTypeByInfo maps that
        // to an empty string.
        return getTypeByInfo(connectivityManager.activeNetworkInfo)
    }

    private fun getTypeByInfo(networkInfo: NetworkInfo?): String {
        // Checks run in the order Wi-Fi, mobile, the type labelled COMPANION_PROXY, then Ethernet.
        // Any other connected type is reported as OTHER_NETWORK_TYPE.
        if (networkInfo != null && networkInfo.isConnected) {
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                return "WIFI"
            } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                val strSubTypeName = networkInfo.subtypeName
                CommonLog.debug(TAG, "Network getSubtypeName : $strSubTypeName")
                val networkType = networkInfo.subtype
                return returnNetType(networkType, strSubTypeName)
            } else if (networkInfo.type == 16) {
                CommonLog.debug(TAG, "type name = COMPANION_PROXY")
                return "COMPANION_PROXY"
            } else if (networkInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                CommonLog.debug(TAG, "type name = ETHERNET")
                return "ETHERNET"
            }
            CommonLog.debug(TAG, "type name = " + networkInfo.type)
            return "OTHER_NETWORK_TYPE"
        }
        // result is null or is disconnected
        return ""
    }

    /**
     * Works in two stages: it checks the runtime permission first, then, if the permission has an
     * app op, the op's mode for the app's package. Returns PERMISSION_GRANTED, PERMISSION_DENIED
     * or -2.
     */
    private fun checkPermission(context: Context?, permission: String, pid: Int, uid: Int): Int {
        if (context == null) {
            return PackageManager.PERMISSION_DENIED
        }

        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED
        }

        // A permission that has no app op is settled by the first check alone.
        val op = permissionToOp(permission) ?: return PackageManager.PERMISSION_GRANTED

        var packageName = context.packageName
        // Without a package name, the first package sharing the uid is used; a uid with no
        // packages is denied.
        if (packageName == null) {
            val packages = context.packageManager.getPackagesForUid(uid)
            if (packages == null || packages.isEmpty()) {
                return PackageManager.PERMISSION_DENIED
            }
            packageName = packages[0]
        }

        // -2: denied by the app op
        return when (noteProxyOpNoThrow(context, op, packageName)) {
            AppOpsManager.MODE_ALLOWED -> PackageManager.PERMISSION_GRANTED
            else -> -2
        }
    }

    /**
     * Example: NETWORK_TYPE_LTE gives 4G. An unlisted subtype named wcdma gives 3G through the
     * case-insensitive match, and any other unlisted subtype returns its name unchanged.
     */
    private fun returnNetType(networkType: Int, strSubTypeName: String): String {
        when (networkType) {
            TelephonyManager.NETWORK_TYPE_NR -> return "5G"
            TelephonyManager.NETWORK_TYPE_LTE -> return "4G"

            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP -> return "3G"

            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_IDEN -> return "2G"

            else -> return if (strSubTypeName.equals("TD-SCDMA", ignoreCase = true)
                || strSubTypeName.equals("WCDMA", ignoreCase = true)
                || strSubTypeName.equals("CDMA2000", ignoreCase = true)
            ) {
                "3G"
            } else {
                strSubTypeName
            }
        }
    }

    private fun permissionToOp(permission: String): String? {
        return AppOpsManager.permissionToOp(permission)
    }

    private fun noteProxyOpNoThrow(context: Context, op: String, proxiedPackageName: String): Int {
        // If no AppOpsManager can be obtained, -2 is returned, and checkPermission treats that as
        // a denial.
        val appOpsManager = context.getSystemService(AppOpsManager::class.java) ?: return -2
        return appOpsManager.noteProxyOpNoThrow(op, proxiedPackageName)
    }
}
