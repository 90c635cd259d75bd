/*
 * Runs startup work in a fixed order: it saves the app version to shared preferences and to the
 * singleton's GlobalInfo, then has ReportPolicyManager read its policy, then records the first-run
 * time.
 */
package com.cloud.lts.datainit

import android.content.Context
import android.text.TextUtils
import com.cloud.lts.policy.ReportPolicyManager
import com.cloud.lts.util.ApplicationUtil
import com.cloud.lts.util.SharedPreUtils

/**
 * Initial Tasks
 */
class LtsInitTask(private val context: Context) : BaseInitTask() {

    override fun init() {
        initSpInfo()
        ReportPolicyManager.readPolicyDecide()
        recordFirstOpenTimestamp()
    }

    private fun initSpInfo() {
        val appVer: String = ApplicationUtil.getAppVer(context)
        SharedPreUtils.putString(context, "global_v2", "app_ver", appVer)
        synchronized(this) {
            DataManager.singleInstance.globalInfo.appVer = appVer
        }

    }

    private fun recordFirstOpenTimestamp() {
        // The empty default makes a missing entry count as unset, so only the first launch writes
        // a timestamp and later launches keep it.
        if (TextUtils.isEmpty(
                SharedPreUtils.getString(
                    context, "global_v2", "firstRunTime", ""
                )
            )
        ) {
            // Record current APP first start up timestamp
            val timestamp: String = System.currentTimeMillis().toString()
            SharedPreUtils.putString(
                context, "global_v2", "firstRunTime", timestamp
            )
        }
    }

    companion object {
        private const val TAG = "AnaInitTask"
    }
}
