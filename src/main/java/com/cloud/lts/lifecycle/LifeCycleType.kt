/*
 * The app lifecycle moments: becoming active, launch, entering background.
 */
package com.cloud.lts.lifecycle

internal enum class LifeCycleType {
    BECOME_ACTIVE,
    APP_LAUNCH,
    ENTER_BACKGROUND
}
