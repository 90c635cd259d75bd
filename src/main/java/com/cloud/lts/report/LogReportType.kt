package com.cloud.lts.report

/**
 * What started a report of cached logs.
 */
enum class LogReportType {
    RECORD_CACHE,
    SCHEDULED_TIMER,
    APP_LAUNCH,
    ENTER_BACKGROUND
}
