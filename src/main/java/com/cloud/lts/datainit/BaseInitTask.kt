package com.cloud.lts.datainit

/**
 * A start-up task: running it runs init().
 */
abstract class BaseInitTask : Runnable {

    abstract fun init()

    override fun run() {
        init()
    }
}
