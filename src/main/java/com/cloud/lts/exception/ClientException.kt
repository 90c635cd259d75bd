package com.cloud.lts.exception

/**
 * A failure on the client side of a report: a bad url, a signing error or a failed request.
 * errorCode and errorType are set only by the constructors that take them.
 */
class ClientException : Exception {
    var errorCode: String? = null
        private set

    var errorType: String? = null
        private set

    val errorMessage: String?
        get() = message

    constructor(message: String?) : super(message)

    constructor(message: String?, cause: Throwable?) : super(message, cause)

    constructor(message: String?, errorCode: String?, errorType: String?) : this(message, errorCode, errorType, null)

    constructor(message: String?, errorCode: String?, errorType: String?, cause: Throwable?) : super(message, cause) {
        this.errorCode = errorCode
        this.errorType = errorType
    }

    constructor(cause: Throwable?) : super(cause)
}
