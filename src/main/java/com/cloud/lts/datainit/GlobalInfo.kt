package com.cloud.lts.datainit

import android.content.Context

/**
 * Global info
 */
data class GlobalInfo (
    // Number of failed requests
    var requestFailCount: Int = 0,
    // Last sending timestamp
    var lastSendTimestamp: Long = 0L,
    // Number of times requests were locked
    var failedLockedCount: Int = 0,
    // Global Context
    var globalContext: Context? = null,

    val isAnalyticsEnabled: Boolean = true,

    var appVer: String = ""
)
