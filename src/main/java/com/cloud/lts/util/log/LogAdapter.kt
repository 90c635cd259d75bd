/*
 * A log back end's contract: set a level, test it, switch off, print lines.
 */
package com.cloud.lts.util.log

interface LogAdapter {
    fun init(priority: Int, moduleName: String?)

    fun isLoggable(priority: Int): Boolean

    fun disableLog()

    fun println(priority: Int, tag: String?, msg: String?)

    fun println(priority: Int, tag: String?, errorCode: String?, msg: String?)
}
