/*
 * The report policies whose fit LogPolicyCheck.isFitPolicy decides.
 */
package com.cloud.lts.policy

enum class PolicyType {
    LOG_REPORT,
    NETWORK,
    MAX_STORAGE_SIZE,
    SEND_INTERVAL
}
