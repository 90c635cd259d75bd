/*
 * Checks a UserConfig and the labels and contents of a log report before they are used, and logs
 * the first rule that fails. ConfigUtil validates the config and, as a side effect, stores the
 * resolved host in realUrlHost. Because of this, isUserConfigLegal must run before anything reads
 * that field. ParamsUtil counts, pattern-checks and length-limits label maps and content,
 * serializing them through JsonHelper. The outer object's functions only pass calls through to the
 * two nested objects, except ensureContentsLegal, which first sorts the input by its runtime type.
 */
package com.cloud.lts.util

import com.cloud.lts.UserConfig
import com.cloud.lts.dataConst.Const
import com.cloud.lts.util.log.CommonLog
import com.cloud.lts.util.log.ErrorLog
import java.util.regex.Pattern

object PolicyUtil {
    private val TAG = "PolicyUtil"

    object ConfigUtil {
        /**
         * Inclusive bounds: a cache threshold of 30 or 1000 passes, and 29 or 1001 fails.
         */
        private const val CACHE_THRESHOLD_MAX = 1000L
        private const val CACHE_THRESHOLD_MIN = 30L
        private const val SCHEDULED_TIME_MAX = 1800L
        private const val SCHEDULED_TIME_MIN = 1L

        fun isUserConfigLegal(userConfig: UserConfig?): Boolean {
            // run is inline, so each return inside this block leaves isUserConfigLegal itself.
            run {
                if (userConfig == null) {
                    ErrorLog.nullError("userConfig", TAG);
                    return false;
                }

                // The class must match exactly, so any subclass other than com.cloud.UserConfig is
                // rejected even though it is a UserConfig.
                if(userConfig::class.java != UserConfig::class.java && userConfig::class.java != com.cloud.UserConfig::class.java) {
                    ErrorLog.invalidError("userConfig's type " + userConfig::class.java, TAG);
                    return false
                }

                val region = userConfig.region;
                if (!isRegionLegal(region)) {
                    ErrorLog.regionError(TAG);
                    return false;
                }

                // This runs before the property checks below, so realUrlHost is set even when a
                // later check makes the method return false.
                val ensureUrl = this.ensureUrlLegal(userConfig);
                CommonLog.debug(TAG, "UserConfig's ensureUrl is " + ensureUrl);
                if (ensureUrl == null || ensureUrl.length == 0) {
                    ErrorLog.invalidError("url", TAG);
                    return false
                }
                userConfig.realUrlHost = ensureUrl;

                // The && chain stops at the first failure, so only that property is logged. Region
                // is checked again here for length, after the membership test above.
                return this.isConfigPropertyLegal(userConfig.region, "region")
                        && this.isConfigPropertyLegal(userConfig.projectId, "projectId")
                        && this.isConfigPropertyLegal(userConfig.logGroupId, "logGroupId")
                        && this.isConfigPropertyLegal(userConfig.logStreamId, "logStreamId")
                        && this.isConfigPropertyLegal(userConfig.accessKey, "accessKey")
                        && this.isConfigPropertyLegal(userConfig.accessKeySecret, "accessKeySecret")
                        && this.isCacheThresholdLegal(userConfig.cacheThreshold)
                        && this.isScheduledTimeLegal(userConfig.timeInterval);
            }
        }

        private fun isRegionLegal(region: String): Boolean {
            // The region must appear in Const.regions. The default host built in ensureUrlLegal
            // depends on this having already passed.
            return if (!Const.regions.contains(region))
                false
            else true
        }

        /**
         * Returns the host to use for userConfig, or null if its url is malformed.
         */
        private fun ensureUrlLegal(userConfig: UserConfig): String? {
            val urlHost = userConfig.urlHost;
            // An empty host falls back to a default https host built from the region and skips the
            // pattern check below.
            if (urlHost.length == 0) {
                CommonLog.debug(TAG, "userConfig's url is empty")
                return "https://lts-access." + userConfig.region + ".myhuaweicloud.com";
            }

            // Needs an http or https scheme and then only the listed characters up to the end, so
            // a value with a space or a '?' query part fails. The pattern is compiled again on
            // every call.
            val urlPattern = Pattern.compile("^https?://(www.)?[-a-zA-Z0-9@:%._\\+~#=/]+\$");
            if(!isHttpUrl(urlHost, urlPattern)) {
                return null;
            }
            return urlHost;
        }

        private fun isHttpUrl(data: String, pattern : Pattern) : Boolean {
            if (!pattern.matcher(data).matches()) {
                ErrorLog.patternMatchError("user config's url", TAG);
                return false;
            }
            return true;
        }

        private fun isCacheThresholdLegal(threshold: Long): Boolean {
            if (threshold > CACHE_THRESHOLD_MAX || threshold < CACHE_THRESHOLD_MIN) {
                ErrorLog.valueRangeError("CacheThreshold", CACHE_THRESHOLD_MIN, CACHE_THRESHOLD_MAX);
                return false;
            }
            return true;
        }

        private fun isScheduledTimeLegal(threshold: Long): Boolean {
            // Inclusive range 1 to 1800: 0 fails, 1 passes, 1801 fails.
            if (threshold > SCHEDULED_TIME_MAX || threshold < SCHEDULED_TIME_MIN) {
                ErrorLog.valueRangeError("timeInterval", SCHEDULED_TIME_MIN, SCHEDULED_TIME_MAX);
                return false;
            }
            return true;
        }

        private fun isConfigPropertyLegal(value: String, propertyName: String): Boolean {
            if (value.length == 0) {
                ErrorLog.invalidError(propertyName);
                return false;
            }

            // A value of exactly 128 characters passes and 129 fails. Together with the check
            // above, every property must be 1 to 128 characters long.
            val MAX_STRING_LENGTH = 128;
            if (value.length > MAX_STRING_LENGTH) {
                ErrorLog.lengthExceededError(propertyName, MAX_STRING_LENGTH);
                return false;
            }
            return true;
        }
    }

    object ParamsUtil {
        fun <T> ensureLabelLegal(targetMap: HashMap<String, T>?): HashMap<String, T>? {
            // Missing labels count as legal and give a new empty map, while a map that is too
            // large gives null, so callers must tell the two apart.
            if (targetMap == null || targetMap.isEmpty()) {
                return HashMap()
            }

            // The count is inclusive: 50 labels pass and 51 fail. A legal map is returned as the
            // same instance, not copied.
            val maxLength = 50;
            if (!isMapCountLegal(targetMap, maxLength)) {
                ErrorLog.lengthExceededError("labels", maxLength, TAG);
                return null;
            }

            return targetMap;
        }

        fun <T> ensureContentsLegal(contents : Array<HashMap<String, T>>): Array<Any>? {
            try {
                val targetMaps: MutableList<HashMap<String,T>> = ArrayList<HashMap<String,T>>();
                for (map in contents) {
                    // Empty maps are logged and dropped without failing the batch. For example, an
                    // array holding an empty map and then {a=1} gives a one-element array.
                    if (map.isEmpty()) {
                        ErrorLog.invalidError("contents's content " + map, TAG);
                        continue;
                    }
                    // A single map with more than 300 entries rejects the whole batch, including
                    // the maps already accepted.
                    if (!legalContentLength(map)) {
                        return null;
                    }
                    targetMaps.add(map);
                }
                // Null also comes back when every map was empty and dropped.
                if (targetMaps.isEmpty()) {
                    return null
                } else {
                    return targetMaps.toTypedArray<Any>()
                }
            }catch (e: Exception) {
                CommonLog.debug(TAG, "[ensureContentsLegal] fail: $e");
                return null;
            }
        }

        fun ensureContentLengthLegal(content: String): String {
            var _content = content;
            val length = _content.length;
            CommonLog.debug(TAG, "report content " + _content + " length: " + content.length);
            // The limit is 30 * 1024 = 30720 String chars, counted as UTF-16 units, not bytes. A
            // 40000-char content keeps only its first 30720 chars instead of being rejected.
            val maxLength = 30 * 1024;
            if (length > maxLength) {
                CommonLog.debug(TAG, ErrorLog.ErrorDesc.LTS0003("content JSON String", maxLength))
                _content = _content.substring(0, maxLength)
            }
            CommonLog.debug(TAG, "after split result : " + _content + "");
            return _content;
        }

        private fun <T> isMapCountLegal(map: HashMap<String, T>?, maxCount: Int): Boolean {
            if (map == null) {
                return false;
            }
            // Only a size above maxCount fails, so a map whose size equals the limit is legal.
            if (map.size > maxCount) {
                return false;

            }
            return true;
        }

        private fun <T> legalContentLength(contentMap: HashMap<String, T>): Boolean {
            val maxLength = 300;
            if (!isMapCountLegal(contentMap, maxLength)) {
                ErrorLog.lengthExceededError("content", maxLength, TAG);
                return false;
            }
            return true;
        }
        /**
         * Checks whether a label key is legal.
         */
        private fun isTagsParamsLegal(key: String): Boolean {
            if (key.length == 0) {
                ErrorLog.invalidError("Label's key $key", TAG);
                return false;
            }
            val maxKeyLen = 64;
            if (key.length > maxKeyLen) {
                ErrorLog.lengthExceededError("Label's key $key", maxKeyLen, TAG);
                return false;
            }
            // After the length check (1 to 64 chars), a key must start with a letter and continue
            // with only letters, digits or underscores: "env_1" passes, while "1env" and "my-key"
            // fail.
            val pattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*\$");
            return isStringLegal(key, pattern);
        }

        private fun isStringLegal(data : String, pattern : Pattern) : Boolean {
            if(!pattern.matcher(data).matches()) {
                ErrorLog.patternMatchError(data, TAG);
                return false
            }
            return true;
        }

        /**
         * Returns the labels as JSON, or null if a key is illegal or the JSON is too long.
         */
        fun <T> labelJsonLegal(label: HashMap<String, T>): String? {
            // Entries go into a new map, so the caller's map is not changed. The first illegal key
            // ends the loop and returns null.
            val map = HashMap<String, T>()
            val iterator = label.entries.iterator()
            while (iterator.hasNext()) {
                val entry : MutableMap.MutableEntry<String, T> = iterator.next()
                val key = entry.key
                val value: T = entry.value
                if (isTagsParamsLegal(key)) {
                    map[key] = value
                } else {
                    return null
                }
            }
            val json = JsonHelper.toJson(map)
            // The labels JSON is rejected above 30720 chars instead of being cut down. If
            // serialization fails, toJson gives an empty string, which passes this check and is
            // returned as is.
            if (json.length > 30 * 1024) {

                ErrorLog.lengthExceededError("labels JSON String", 30 * 1024, TAG)
                return null
            }
            return json
        }

        /**
         * Returns the content as a length-limited JSON string, or null if it is empty.
         */
        fun contentJsonLegal(content: Any): String? {
            // A String is used exactly as given, without JSON quoting. Anything else goes through
            // JsonHelper.toJson, so only its @Expose fields appear.
            val json = if(content is String) content else JsonHelper.toJson(content);
            // An empty result covers both an empty input string and a failed serialization.
            if (json.length == 0) {
                ErrorLog.invalidError("contents's content $content", TAG);
                return null;
            }
            // Content that is too long is cut to 30720 chars, not rejected.
            return ensureContentLengthLegal(json);
        }
    }

    fun isUserConfigLegal(userConfig: UserConfig?): Boolean {
        return ConfigUtil.isUserConfigLegal(userConfig)
    }

    fun <T> ensureLabelLegal(targetMap: HashMap<String, T>?): HashMap<String, T>? {
        return ParamsUtil.ensureLabelLegal(targetMap)
    }

    fun ensureContentsLegal(contents: Any): Array<*>? {
        // Dispatches on the runtime type: a non-empty array is checked map by map, a non-empty
        // HashMap becomes a one-element array, and a non-empty String becomes a one-element array
        // of its length-limited text.
        if(contents is Array<*>) {
            if (contents.size == 0) {
                ErrorLog.invalidError("content $contents", TAG)
                return null
            }
            return ParamsUtil.ensureContentsLegal(contents as Array<HashMap<String, Any>>);
        } else if(contents is HashMap<*, *>) {
            if(contents.isEmpty()) {
                ErrorLog.invalidError("content $contents", TAG);
                return null
            }
            // The empty-map check above means this single map is rejected here instead of being
            // silently dropped inside ParamsUtil.
            return ParamsUtil.ensureContentsLegal(arrayOf(contents as HashMap<String, Any>))
        } else if(contents is String) {
            if(contents.isNotEmpty()) {
                return arrayOf<String>(ParamsUtil.ensureContentLengthLegal(contents));
            } else {
                ErrorLog.invalidError("content $contents", TAG);
                return null;
            }
        } else {
            // Any other type gives null without logging an error.
            return null
        }
    }

    fun <T> ensureLabelJsonLegal(targetMap: HashMap<String, T>): String? {
        return ParamsUtil.labelJsonLegal(targetMap)
    }

    fun ensureContentJsonLegal(content: Any): String? {
        return ParamsUtil.contentJsonLegal(content);
    }
}
