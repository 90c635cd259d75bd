/*
 * Keeps a synchronized registry of instances by tag and passes setup work on to other components.
 * Instances are registered with putInstance and looked up by tag. Initialization tasks go to
 * LTSThreadPool's default message thread, and an instance can be handed to the LifeCycleCallback
 * for a Context.
 */
package com.cloud.lts.report

import android.content.Context
import com.cloud.lts.datainit.BaseInitTask
import com.cloud.lts.lifecycle.LifeCycleCallback
import com.cloud.lts.logrecord.HwAnalyticsInstanceImpl
import com.cloud.lts.logrecord.IBaseInstance
import com.cloud.lts.util.thread.LTSThreadPool

/**
 * Holds one IBaseInstance per tag. Reads and writes are synchronized; putting an existing tag
 * replaces its instance.
 */
internal object HiAnalyticsInstanceManager {
    private const val TAG = "HiAnalyticsInstanceManager"

    /**
     * tag instance map
     */
    private val instanceMap = HashMap<String, IBaseInstance>()

    @Synchronized
    fun putInstance(tag: String, baseInstance: IBaseInstance) {
        instanceMap[tag] = baseInstance
    }

    /**
     * get instance by tag
     */
    @Synchronized
    fun getAnaInstance(tag: String): IBaseInstance {
        // On a miss, getOrDefault returns a new HwAnalyticsInstanceImpl without storing it, so
        // each miss yields a different object and isAnaInstanceExist still reports false.
        return instanceMap.getOrDefault(tag, HwAnalyticsInstanceImpl())
    }

    @Synchronized
    fun isAnaInstanceExist(tag: String): Boolean {
        return instanceMap.containsKey(tag)
    }

    fun initInstance(baseInitTask: BaseInitTask) {
        LTSThreadPool.defaultMessageThread.prepareExecute(baseInitTask)
    }

    fun initLifeCycleCallback(context: Context, baseInstance: IBaseInstance) {
        LifeCycleCallback.getInstance(context).setBaseInstance(baseInstance)
    }


}
