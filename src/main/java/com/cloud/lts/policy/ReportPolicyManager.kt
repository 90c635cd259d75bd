package com.cloud.lts.policy

import com.cloud.lts.util.log.CommonLog

object ReportPolicyManager {
    private const val TAG = "ReportPolicyManager"

    /**
     * Reads the report policy at start-up: whether logs may be sent now.
     */
    fun readPolicyDecide(): Boolean {
        val fit = LogPolicyCheck.isFitPolicy(PolicyType.LOG_REPORT)
        CommonLog.debug(TAG, "report policy fits: $fit")
        return fit
    }
}
