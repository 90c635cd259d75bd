package com.cloud.lts.dataConst

/**
 * The HTTP methods a signed request may use.
 */
enum class HttpMethodName {
    POST
}
