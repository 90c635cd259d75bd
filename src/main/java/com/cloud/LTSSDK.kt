/*
 * Keeps the old com.cloud package name compiling by subclassing com.cloud.lts.LTSSDK with the same
 * constructor, and by forwarding the static log-level setter to it.
 */
package com.cloud

import android.app.Application

/**
 * LTS日志服务门面统一入口
 *
 *
 */
@Deprecated(
    "Please use com.cloud.lts.LTSSDK instead.",
    replaceWith = ReplaceWith("com.cloud.lts.LTSSDK"),
    level = DeprecationLevel.WARNING
)
class LTSSDK constructor(context: Application, userConfig: com.cloud.lts.UserConfig? = null) :
    com.cloud.lts.LTSSDK(context, userConfig) {

    companion object {
        /**
         * 设置日志级别
         */
        @JvmStatic
        @JvmOverloads
        fun setLogLevel(level: Int = 1000, moduleName: String = "LTSSDK") {
            // Delegates directly, so the defaults 1000 and "LTSSDK" apply only to callers of this
            // wrapper.
            com.cloud.lts.LTSSDK.setLogLevel(level, moduleName)
        }
    }
}
