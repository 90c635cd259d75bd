/*
 * Counts started activities to turn Android activity callbacks into app-level launch,
 * become-active and background events, posted as strings through the IBaseInstance given to
 * setBaseInstance. getInstance builds a callback and registers it with the Application.
 * onActivityStarted and onActivityStopped change the count under the instance lock and call
 * checkLifeCycle, which picks the event to post, if any. The other callbacks only log.
 */
package com.cloud.lts.lifecycle

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.cloud.lts.LTSSDK
import com.cloud.lts.logrecord.IBaseInstance
import com.cloud.lts.util.ApplicationUtil
import com.cloud.lts.util.log.CommonLog

import org.greenrobot.eventbus.EventBusException

@SuppressLint("StaticFieldLeak")
internal class LifeCycleCallback : Application.ActivityLifecycleCallbacks {

    /**
     * Activities between onActivityStarted and onActivityStopped; 0 means the app is in the
     * background, and the step from 0 to 1 means it came to the foreground.
     */
    private var foregroundActivityCount = 0
    /**
     * Times the app has become active; while it is 0, the next foreground step also counts as
     * launch.
     */
    private var becomeActiveCount = 0
    /**
     * Receiver of every posted event; while it is null, postMessage does nothing.
     */
    private var instanceBase: IBaseInstance? = null

    companion object {

        private const val TAG = "LifeCycleCallback"

        /**
         * Last callback built by getInstance; registerCallback registers this field, so it must be
         * assigned first.
         */
        private lateinit var instance: LifeCycleCallback

        fun getInstance(context: Context): LifeCycleCallback {
            // Each call creates and registers a fresh callback
            val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LifeCycleCallback() }
            // Reading the lazy delegate here runs its block, so the callback is built at once, and
            // it is stored before registerCallback reads the field.
            this.instance = instance
            registerCallback(context)
            return instance
        }

        @SuppressLint("NewApi")
        private fun registerCallback(context: Context) {
            // A context that is not an Application falls back to ApplicationUtil; if that gives
            // null, nothing is registered and no events follow.
            val application: Application? = when(context) {
                is Application -> context

                else -> ApplicationUtil.getApplication()
            }

            application?.registerActivityLifecycleCallbacks(instance)
        }

    }

    init {
        postMessage("LTSSDK_event_bus_tag")
    }

    fun setBaseInstance(instanceBase: IBaseInstance) {
        this.instanceBase = instanceBase
    }

    /**
     * Negative values throw IllegalArgumentException; the only caller passes the current value
     * plus one.
     */
    private fun setBecomeActiveCount(count: Int) {
        if (count >= 0) {
            this.becomeActiveCount = count
        } else {
            throw IllegalArgumentException("Invalid becomeActiveCount:${count}")
        }
    }

    /**
     * Failures from the instance, EventBusException or any other, are logged at debug level and
     * swallowed, so a lifecycle callback never throws because of a listener.
     */
    private fun postMessage(event: String) {
        try {
            instanceBase?.postMessage(event)
        } catch (e: Exception) {
            when(e is EventBusException) {
                true ->
                    CommonLog.debug(TAG, "postMessage fail with EventBusException: ${e.localizedMessage}")

                false ->
                    CommonLog.debug(TAG, "postMessage fail with Exception: ${e.localizedMessage}")
            }
        }
    }

    private fun checkLifeCycle(appLifeCycle: LifeCycleType) {
        when(appLifeCycle) {
            LifeCycleType.BECOME_ACTIVE -> {
                // Only the step from 0 to 1 counts: moving from activity A to B starts B before A
                // stops, so the count goes 1, 2, 1 and nothing is posted.
                when (foregroundActivityCount == 1) {
                    true -> {
                        // Checked before the increment so launch is posted once: the first start
                        // sees 0, posts launch, then sets 1 and posts become-active; a later
                        // return sees 1, skips launch and sets 2.
                        checkLifeCycle(LifeCycleType.APP_LAUNCH)
                        setBecomeActiveCount(becomeActiveCount + 1)
                        CommonLog.info(TAG, "app did become active")
                        postMessage("LTSSDK_event_bus_tag_APP_Did_BecomeActive")
                    }
                    false -> {}
                }
            }

            LifeCycleType.APP_LAUNCH -> {
                when (becomeActiveCount == 0) {
                    true -> {
                        CommonLog.info(TAG, "app did launch")
                        postMessage(LTSSDK.EVENT_LAUNCH)
                    }
                    false -> {}

                }
            }

            LifeCycleType.ENTER_BACKGROUND -> {
                // Posted only when the last started activity stops and the count reaches 0.
                when (foregroundActivityCount == 0) {
                    true -> {
                        CommonLog.info(TAG, "app did enter background")
                        postMessage(LTSSDK.EVENT_BACKGROUND)
                    }
                    false -> {}
                }

            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        CommonLog.debug(TAG, "onActivityCreated invoke activity: $activity")
    }

    override fun onActivityStarted(activity: Activity) {
        CommonLog.debug(TAG, "onActivityStarted invoke activity: $activity")

        // The lock keeps each count change together with its check, so two callbacks cannot act on
        // the same count.
        synchronized(this) {
            foregroundActivityCount++
            checkLifeCycle(LifeCycleType.BECOME_ACTIVE)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        CommonLog.debug(TAG, "onActivityResumed invoke activity: $activity")
    }

    override fun onActivityPaused(activity: Activity) {
        CommonLog.debug(TAG, "onActivityPaused invoke activity: $activity")
    }

    override fun onActivityStopped(activity: Activity) {
        CommonLog.debug(TAG, "onActivityStopped invoke activity: $activity")

        synchronized(this) {
            --foregroundActivityCount
            checkLifeCycle(LifeCycleType.ENTER_BACKGROUND)
        }

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        CommonLog.debug(TAG, "onActivitySaveInstanceState invoke activity: $activity")
    }

    override fun onActivityDestroyed(activity: Activity) {
        CommonLog.debug(TAG, "onActivityDestroyed invoke activity: $activity")
    }

}
