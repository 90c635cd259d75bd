/*
 * Turns SDK failure cases (bad parameters, SDK state, too-old Android version, database errors,
 * request failures) into uniform log lines of the form "code|description". Each public method
 * pairs a constant from ErrorCode with the matching text from ErrorDesc, joins them in
 * errorMessageFormat, and hands the result to one of two private senders. Configuration, SDK-state
 * and database problems go out at warning level through HiLog.w, while signatureError and
 * networkErrorWithCode go out at error level through HiLog.e. The object holds no mutable state,
 * so calls can come in any order.
 */
package com.cloud.lts.util.log

import android.os.Build

internal object ErrorLog {
    /**
     * Each code is a plain "LTS.nnnn" string and becomes the text before the "|" in every message,
     * so changing one changes what log filters match on.
     */
    object ErrorCode {
        const val LTS0001 = "LTS.0001"
        const val LTS0002 = "LTS.0002"
        const val LTS0003 = "LTS.0003"
        const val LTS0004 = "LTS.0004"
        const val LTS0006 = "LTS.0006"
        const val LTS0007 = "LTS.0007"
        const val LTS0009 = "LTS.0009"
        const val LTS0010 = "LTS.0010"
        const val LTS0100 = "LTS.0100"
        const val LTS0101 = "LTS.0101"
        const val LTS0102 = "LTS.0102"
        const val LTS0103 = "LTS.0103"
        const val LTS0104 = "LTS.0104"
        const val LTS0105 = "LTS.0105"
        const val LTS0106 = "LTS.0106"
        const val LTS0107 = "LTS.0107"
        const val LTS0108 = "LTS.0108"
        const val LTS0109 = "LTS.0109"
        const val LTS0110 = "LTS.0110"
        const val LTS0111 = "LTS.0111"
        const val LTS0112 = "LTS.0112"
        const val LTS0201 = "LTS.0201"
        const val LTS0202 = "LTS.0202"
        const val LTS0203 = "LTS.0203"
        const val LTS0300 = "LTS.0300"
    }

    /**
     * Fixed texts are constants, and texts that carry values are lambdas built at call time;
     * Number arguments go through string templates, so 24 prints as "24" and 1.5 as "1.5".
     */
    object ErrorDesc {
        val LTS0001: (String) -> String = { param -> "$param is null." }
        val LTS0002: (String) -> String = { param -> "$param is invalid." }
        val LTS0003: (String, Number) -> String =
            { param, maxValue -> "The length of $param exceeds the maximum value of $maxValue" }
        val LTS0004: (String, Number, Number) -> String =
            { param, minValue, maxValue -> "The value of $param must be between $minValue and $maxValue" }
        const val LTS0007 = "Invalid configuration parameters."
        val LTS0006: (String) -> String = { param -> "$param doesn't match pattern." }
        const val LTS0009 = "Unsupported region."
        const val LTS0100 = "The LTSSDK is not initialized."
        const val LTS0101 = "The LTSSDK is disabled."
        val LTS0102: (Number) -> String =
            { param -> "The LTSSDK requires Android API $param or higher." }
        val LTS0103: (String, Number) -> String =
            { param, code -> "Open database failed, code=$code error=$param" }
        val LTS0104: (String, Number) -> String =
            { param, code -> "Create database table failed, code=$code error=$param" }
        val LTS0105: (String, Number) -> String =
            { param, code -> "Insert into database failed, code=$code error=$param" }
        val LTS0106: (String, Number) -> String =
            { param, code -> "Delete from database failed, code=$code error=$param" }
        val LTS0107: (String, Number) -> String =
            { param, code -> "Select from database failed, code=$code error=$param" }
        val LTS0112: (Number, Number) -> String =
            { param, limit -> "The count of database records exceeds the maximum value of $param，will delete $limit records before inserting." }
        const val LTS0201 = "Invalid configuration parameters."
        const val LTS0202 = "Write to file failed."
        const val LTS0203 = "No file read and write permissions."
        val LTS0300: (String, String) -> String =
            { msg, code -> "Request failed，response code=$code，error=$msg." }
    }

    //-----------------Config/Param-----------------
    fun nullError(param: String, tag: String? = TAG) {
        // A caller may pass null for tag explicitly, so the elvis is still needed;
        // nullError("name", null) logs "LTS.0001|name is null." under tag "ErrorLog".
        sendWarningMessage(
            tag ?: TAG,
            errorMessageFormat(ErrorCode.LTS0001, ErrorDesc.LTS0001(param))
        )
    }

    fun invalidError(param: String, tag: String? = TAG) {
        sendWarningMessage(
            tag ?: TAG, errorMessageFormat(ErrorCode.LTS0002, ErrorDesc.LTS0002(param))
        )
    }

    /**
     * For example, lengthExceededError("name", 64) logs "LTS.0003|The length of name exceeds the
     * maximum value of 64".
     */
    fun lengthExceededError(param: String, maxValue: Number, tag: String? = TAG) {
        sendWarningMessage(
            tag ?: TAG,
            errorMessageFormat(ErrorCode.LTS0003, ErrorDesc.LTS0003(param, maxValue))
        )
    }

    /**
     * Only builds the message and does no range check itself; valueRangeError("size", 1, 10) gives
     * "...The value of size must be between 1 and 10".
     */
    fun valueRangeError(
        param: String, minValue: Number, maxValue: Number, tag: String? = TAG
    ) {
        sendWarningMessage(
            tag ?: TAG,
            errorMessageFormat(ErrorCode.LTS0004, ErrorDesc.LTS0004(param, minValue, maxValue))
        )
    }

    fun patternMatchError(param: String, tag: String? = TAG) {
        sendWarningMessage(
            tag ?: TAG, errorMessageFormat(ErrorCode.LTS0006, ErrorDesc.LTS0006(param))
        )
    }

    /**
     * Takes no parameter name, so the message cannot say which setting was rejected.
     */
    fun configError(tag: String? = TAG) {
        sendWarningMessage(
            tag ?: TAG, errorMessageFormat(ErrorCode.LTS0007, ErrorDesc.LTS0007)
        )
    }

    fun regionError(tag: String? = TAG) {
        sendWarningMessage(tag ?: TAG, errorMessageFormat(ErrorCode.LTS0009, ErrorDesc.LTS0009))
    }

    //-----------------SDK-----------------
    fun sdkUninitError(tag: String? = TAG) {
        sendWarningMessage(tag ?: TAG, errorMessageFormat(ErrorCode.LTS0100, ErrorDesc.LTS0100))
    }

    fun sdkDisabledError(tag: String? = TAG) {
        sendWarningMessage(tag ?: TAG, errorMessageFormat(ErrorCode.LTS0101, ErrorDesc.LTS0101))
    }

    /**
     * The minimum API level is N (24), the one LTSSDK checks, so the message reads "requires
     * Android API 24 or higher."
     */
    fun systemVersionError(tag: String? = TAG) {
        sendWarningMessage(
            tag ?: TAG,
            errorMessageFormat(ErrorCode.LTS0102, ErrorDesc.LTS0102(Build.VERSION_CODES.N))
        )
    }

    //-----------------DB-----------------
    fun openDBError(error: String, errorCode: Number? = DefaultDBErrorCode, tag: String? = TAG) {
        // An omitted or null errorCode becomes DefaultDBErrorCode, so openDBError("disk full",
        // null) logs "LTS.0103|Open database failed, code=-100 error=disk full"; the lambda takes
        // (error, code) but prints the code first.
        sendWarningMessage(
            tag ?: TAG,
            errorMessageFormat(ErrorCode.LTS0103, ErrorDesc.LTS0103(error, errorCode ?: DefaultDBErrorCode))
        )
    }

    fun createTableDBError(error: String, errorCode: Number? = DefaultDBErrorCode, tag: String? = TAG) {
        sendWarningMessage(
            tag ?: TAG,
            errorMessageFormat(ErrorCode.LTS0104, ErrorDesc.LTS0104(error, errorCode ?: DefaultDBErrorCode))
        )
    }

    fun insertDBError(error: String, errorCode: Number? = DefaultDBErrorCode, tag: String? = TAG) {
        sendWarningMessage(
            tag ?: TAG,
            errorMessageFormat(ErrorCode.LTS0105, ErrorDesc.LTS0105(error, errorCode ?: DefaultDBErrorCode))
        )
    }

    fun deleteDBError(error: String, errorCode: Number? = DefaultDBErrorCode, tag: String? = TAG) {
        sendWarningMessage(
            tag ?: TAG,
            errorMessageFormat(ErrorCode.LTS0106, ErrorDesc.LTS0106(error, errorCode ?: DefaultDBErrorCode))
        )
    }

    fun selectDBError(error: String, errorCode: Number? = DefaultDBErrorCode, tag: String? = TAG) {
        sendWarningMessage(
            tag ?: TAG,
            errorMessageFormat(ErrorCode.LTS0107, ErrorDesc.LTS0107(error, errorCode ?: DefaultDBErrorCode))
        )
    }

    /**
     * A null limit prints as 0, so lengthExceededDBError(1000, 50) logs "...exceeds the maximum
     * value of 1000，will delete 50 records before inserting." and lengthExceededDBError(1000) logs
     * "will delete 0 records".
     */
    fun lengthExceededDBError(maxValue: Number, limit: Number? = 0, tag: String? = TAG) {
        sendWarningMessage(
            tag ?: TAG,
            errorMessageFormat(ErrorCode.LTS0112, ErrorDesc.LTS0112(maxValue, limit ?: 0))
        )
    }

    //-----------------Entity-----------------
    fun signatureError(tag: String? = TAG) {
        // Logged at error level, unlike the configuration checks above, which share the same
        // description text but warn.
        sendErrorMessage(
            tag ?: TAG, errorMessageFormat(ErrorCode.LTS0201, ErrorDesc.LTS0201)
        )
    }

    /**
     * errorCode is a String, so non-numeric response codes are passed through unchanged; the
     * description lambda takes (msg, code) in that order.
     */
    fun networkErrorWithCode(msg: String, errorCode: String, tag: String? = TAG) {
        sendErrorMessage(
            tag ?: TAG, errorMessageFormat(ErrorCode.LTS0300, ErrorDesc.LTS0300(msg, errorCode))
        )
    }

    /**
     * Every error-level method ends here, which makes this the one place to change how error
     * messages are emitted.
     */
    private fun sendErrorMessage(tag: String, message: String) {
        HiLog.e(tag, message)
    }

    /**
     * Every warning-level method ends here.
     */
    private fun sendWarningMessage(tag: String, message: String) {
        HiLog.w(tag, message)
    }

    /**
     * No escaping is done, so a "|" inside a description makes the joined line harder to split
     * back into code and text.
     */
    private fun errorMessageFormat(code: String, desc: String): String {
        return "$code|$desc"
    }

    /**
     * Used as the default tag and as the fallback when a caller passes null.
     */
    private const val TAG = "ErrorLog"
    /**
     * Fills in for a missing database error code in the code= field of LTS0103 through LTS0107
     * messages.
     */
    private const val DefaultDBErrorCode = -100
}
