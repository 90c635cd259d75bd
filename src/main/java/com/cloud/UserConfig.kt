/*
 * Keeps com.cloud.UserConfig usable as a thin subclass of com.cloud.lts.UserConfig. Values reach
 * the parent either through the constructor or through the nested Builder. Each Builder setter
 * stores its value in the parent builder and returns the subclass builder. build() then lets the
 * parent assemble a config and copies its fields into an instance of this deprecated type.
 */
package com.cloud

@Deprecated(
    "Please use com.cloud.lts.UserConfig instead.",
    replaceWith = ReplaceWith("com.cloud.lts.UserConfig"),
    level = DeprecationLevel.WARNING
)
/**
 * Every argument is passed positionally to the parent in the same order. Because several are
 * Strings, swapping two, for example logGroupId and logStreamId, would still compile but would
 * store each value in the other's field.
 */
class UserConfig constructor(
    accessKey: String = "",
    accessKeySecret: String = "",
    cacheThreshold: Long = 200,
    isReportBackground: Boolean = true,
    isReportLaunch: Boolean = false,
    logGroupId: String = "",
    logStreamId: String = "",
    projectId: String = "",
    region: String = "",
    timeInterval: Long = 3,
    urlHost: String = ""
) : com.cloud.lts.UserConfig(
    accessKey,
    accessKeySecret,
    cacheThreshold,
    isReportBackground,
    isReportLaunch,
    logGroupId,
    logStreamId,
    projectId,
    region,
    timeInterval,
    urlHost
) {


    /**
     * Overrides every setter the parent builder exposes here only to narrow the return type, so
     * chained calls keep this subclass type.
     */
    class Builder : com.cloud.lts.UserConfig.Builder() {

        /**
         * The narrowed return type lets a chain such as Builder().setRegion(r).build() be assigned
         * to com.cloud.UserConfig. With the parent's return type, that assignment would not
         * compile.
         */
        override fun setProjectId(projectId: String): Builder {
            super.setProjectId(projectId)
            return this
        }

        override fun setAccessKey(accessKey: String): Builder {
            super.setAccessKey(accessKey)
            return this
        }

        override fun setSecretKey(accessKeySecret: String): Builder {
            super.setSecretKey(accessKeySecret)
            return this
        }

        override fun setRegion(region: String): Builder {
            super.setRegion(region)
            return this
        }

        override fun setGroupId(logGroupId: String): Builder {
            super.setGroupId(logGroupId)
            return this
        }

        override fun setStreamId(logStreamId: String): Builder {
            super.setStreamId(logStreamId)
            return this
        }

        override fun setCacheThreshold(cacheThreshold: Long): Builder {
            super.setCacheThreshold(cacheThreshold)
            return this
        }

        override fun setTimeInterval(timeInterval: Long): Builder {
            super.setTimeInterval(timeInterval)
            return this
        }

        override fun setIsReportBackground(isReportBackground: Boolean): Builder {
            super.setIsReportBackground(isReportBackground)
            return this
        }

        override fun setIsReportLaunch(isReportLaunch: Boolean): Builder {
            super.setIsReportLaunch(isReportLaunch)
            return this
        }

        override fun setUrlHost(urlHost: String): Builder {
            super.setUrlHost(urlHost)
            return this
        }

        /**
         * The parent builds its own config first, and that object is then dropped. The eleven
         * arguments must follow this constructor's positional order, the same order used at the
         * class header.
         */
        override fun build(): UserConfig {
            val userConfig = super.build()
            return UserConfig(
                userConfig.accessKey,
                userConfig.accessKeySecret,
                userConfig.cacheThreshold,
                userConfig.isReportBackground,
                userConfig.isReportLaunch,
                userConfig.logGroupId,
                userConfig.logStreamId,
                userConfig.projectId,
                userConfig.region,
                userConfig.timeInterval,
                userConfig.urlHost
            )
        }
    }

}
