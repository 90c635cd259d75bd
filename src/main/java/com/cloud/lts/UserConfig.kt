/*
 * Holds the settings a log reporter is configured with: credentials, project, region, log group
 * and stream ids, upload host, a cache threshold, a time interval and two reporting switches.
 * Callers either pass named arguments to the constructor or chain the Builder setters and call
 * build(), and both paths share the same defaults. Only realUrlHost can change after construction,
 * and it takes part in equality, hashing and toString.
 */
package com.cloud.lts

import java.util.Objects

open class UserConfig(
    val accessKey: String = "",
    val accessKeySecret: String = "",
    val cacheThreshold: Long = 200,
    val isReportBackground: Boolean = true,
    val isReportLaunch: Boolean = false,
    val logGroupId: String = "",
    val logStreamId: String = "",
    val projectId: String = "",
    val region: String = "",
    val timeInterval: Long = 3,
    val urlHost: String = ""
) {

    /**
     * Starts as a copy of urlHost and may be reassigned later while urlHost stays fixed;
     * reassigning it changes equals and hashCode, so an instance held as a hash key should not
     * have it changed in place.
     */
    var realUrlHost: String = urlHost

    /**
     * Mutable collector whose defaults mirror the constructor's (200 and 3 for the two Long
     * values, background reporting on, launch reporting off); each setter returns this same
     * Builder so calls can be chained.
     */
    open class Builder {
        private var projectId = ""
        private var accessKey = ""
        private var accessKeySecret = ""
        private var region = ""
        private var logGroupId = ""
        private var logStreamId = ""
        private var cacheThreshold = 200L
        private var timeInterval = 3L
        private var isReportBackground: Boolean = true
        private var isReportLaunch: Boolean = false
        private var urlHost = ""

        open fun setProjectId(projectId: String): Builder = this.apply {
            this.projectId = projectId
        }

        open fun setAccessKey(accessKey: String): Builder = this.apply {
            this.accessKey = accessKey
        }

        /**
         * Fills accessKeySecret despite the setter's name.
         */
        open fun setSecretKey(accessKeySecret: String): Builder = this.apply {
            this.accessKeySecret = accessKeySecret
        }

        open fun setRegion(region: String): Builder = this.apply {
            this.region = region
        }

        open fun setGroupId(logGroupId: String): Builder = this.apply {
            this.logGroupId = logGroupId
        }

        open fun setStreamId(logStreamId: String): Builder = this.apply {
            this.logStreamId = logStreamId
        }

        open fun setCacheThreshold(cacheThreshold: Long): Builder = this.apply {
            this.cacheThreshold = cacheThreshold
        }

        open fun setTimeInterval(timeInterval: Long): Builder = this.apply {
            this.timeInterval = timeInterval
        }

        open fun setIsReportBackground(isReportBackground: Boolean): Builder = this.apply {
            this.isReportBackground = isReportBackground
        }

        open fun setIsReportLaunch(isReportLaunch: Boolean): Builder = this.apply {
            this.isReportLaunch = isReportLaunch
        }

        open fun setUrlHost(urlHost: String): Builder = this.apply {
            this.urlHost = urlHost
        }

        /**
         * Copies every collected field into a new UserConfig; realUrlHost is not passed, so it
         * begins equal to urlHost, and later setter calls do not affect configs already built.
         */
        open fun build(): UserConfig = UserConfig(
            projectId = this.projectId,
            accessKey = this.accessKey,
            accessKeySecret = this.accessKeySecret,
            region = this.region,
            logGroupId = this.logGroupId,
            logStreamId = this.logStreamId,
            cacheThreshold = this.cacheThreshold,
            timeInterval = this.timeInterval,
            isReportBackground = this.isReportBackground,
            isReportLaunch = this.isReportLaunch,
            urlHost = this.urlHost
        )
    }

    /**
     * Hashes realUrlHost rather than urlHost; since equals also compares realUrlHost, equal
     * configs still hash alike.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            realUrlHost,
            region,
            projectId,
            logGroupId,
            logStreamId,
            accessKey,
            accessKeySecret,
            cacheThreshold,
            timeInterval,
            isReportLaunch,
            isReportBackground
        )
    }

    /**
     * Begins with the default Object string (class name and identity hash) and lists realUrlHost
     * and the non-secret settings; accessKey, accessKeySecret and urlHost are left out.
     */
    override fun toString(): String {
        return super.toString() + ": url=" + realUrlHost + ", region=" + region + ", projectId=" + projectId + ", groupId=" + logGroupId + ", streamId=" + logStreamId + ", threshold=" + cacheThreshold + ", timeInterval=" + timeInterval + ", bg_enable=" + isReportBackground + ", launch_enable=" + isReportLaunch
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Compares runtime classes, so, as UserConfig is open, a subclass instance never equals a
        // plain UserConfig even with identical fields.
        if (javaClass != other?.javaClass) {
            return false
        }
        other as UserConfig
        if (accessKey != other.accessKey) {
            return false
        }
        if (accessKeySecret != other.accessKeySecret) {
            return false
        }
        if (cacheThreshold != other.cacheThreshold) {
            return false
        }
        if (isReportBackground != other.isReportBackground) {
            return false
        }
        if (isReportLaunch != other.isReportLaunch) {
            return false
        }
        if (logGroupId != other.logGroupId) {
            return false
        }
        if (logStreamId != other.logStreamId) {
            return false
        }
        if (projectId != other.projectId) {
            return false
        }
        if (region != other.region) {
            return false
        }
        if (timeInterval != other.timeInterval) {
            return false
        }
        // Both hosts must match: two configs built with the same urlHost differ once one has its
        // realUrlHost reassigned.
        if (urlHost != other.urlHost) {
            return false
        }
        if (realUrlHost != other.realUrlHost) {
            return false
        }
        return true
    }

}
