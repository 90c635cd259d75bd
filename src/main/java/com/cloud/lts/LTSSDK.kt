/*
 * Starts the log-reporting SDK and passes an app's log calls to a shared log instance. The
 * constructor checks, in order, the Android version, that analytics is enabled and that the config
 * is legal; the first failure is logged and the SDK stays unstarted. start stores the context,
 * opens the database, creates or reuses one instance for INSTANCE_TAG, runs its init task, adds
 * this SDK as a listener, and starts or updates the process-wide report timer. cacheLogs and
 * reportLogs check labels and contents before the instance writes or sends them. onLifeCycleEvent
 * reports the cache on launch or background.
 */
package com.cloud.lts

import android.app.Application
import android.os.Build
import com.cloud.lts.database.DatabaseUtil
import com.cloud.lts.datainit.DataManager
import com.cloud.lts.datainit.LtsInitTask
import com.cloud.lts.logrecord.HwAnalyticsInstanceImpl
import com.cloud.lts.logrecord.IBaseInstance
import com.cloud.lts.report.HiAnalyticsInstanceManager
import com.cloud.lts.report.LogReportType
import com.cloud.lts.report.task.LogReportTimerTask
import com.cloud.lts.util.PolicyUtil
import com.cloud.lts.util.log.ErrorLog
import com.cloud.lts.util.log.HiLog
import org.greenrobot.eventbus.Subscribe

/**
 * LTS日志服务入口：检查配置，打开数据库，注册生命周期回调并启动定时上报。
 * A failed check leaves this SDK unstarted: its calls then only log that it is not initialized.
 */
open class LTSSDK(context: Application, userConfig: UserConfig?) {

    /**
     * Set together with baseInstance at the end of start; null means the SDK is unstarted.
     */
    private var userConfig: UserConfig? = null

    private var baseInstance: IBaseInstance? = null

    init {
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N -> ErrorLog.systemVersionError(TAG)
            !DataManager.singleInstance.globalInfo.isAnalyticsEnabled -> ErrorLog.sdkDisabledError(TAG)
            // The !! relies on isUserConfigLegal refusing a null config, which logs LTS.0001 in
            // the jobs test.
            !PolicyUtil.isUserConfigLegal(userConfig) -> ErrorLog.configError(TAG)
            else -> start(context, userConfig!!)
        }
    }

    private fun start(context: Application, config: UserConfig) {
        DataManager.singleInstance.globalInfo.globalContext = context
        DatabaseUtil.initDatabase(context)
        // Locking the manager lets concurrent starts share one instance under INSTANCE_TAG and
        // register the lifecycle callback once.
        val instance = synchronized(HiAnalyticsInstanceManager) {
            if (!HiAnalyticsInstanceManager.isAnaInstanceExist(INSTANCE_TAG)) {
                HiAnalyticsInstanceManager.putInstance(INSTANCE_TAG, HwAnalyticsInstanceImpl())
            }
            val created = HiAnalyticsInstanceManager.getAnaInstance(INSTANCE_TAG)
            // The lifecycle callback is registered once for the application.
            if (lifeCycleApplication !== context) {
                HiAnalyticsInstanceManager.initLifeCycleCallback(context, created)
                lifeCycleApplication = context
            }
            created
        }
        // Runs on every start, even when the instance already existed.
        HiAnalyticsInstanceManager.initInstance(LtsInitTask(context))
        instance.addListener(this)
        startTimer(instance, config)
        // Assigned last, so calls made before start finishes see an unstarted SDK.
        baseInstance = instance
        userConfig = config
    }

    /**
     * Caches logs; contents is a string, a map or an array of maps. Once cacheThreshold rows of this
     * config's group and stream are cached, they are sent.
     */
    fun <T> cacheLogs(labels: HashMap<String, T>?, contents: Any) {
        withLegalLogs(labels, contents) { instance, config, legalLabels, legalContents ->
            instance.writeLog(legalLabels, legalContents, config)
        }
    }

    /**
     * Sends logs at once, without the cache; rows that fail to send are cached.
     */
    fun <T> reportLogs(labels: HashMap<String, T>?, contents: Any) {
        withLegalLogs(labels, contents) { instance, config, legalLabels, legalContents ->
            instance.reportSpecifyLog(legalLabels, legalContents, config)
        }
    }

    /**
     * Deletes every cached log.
     */
    fun clearCachedLogs() {
        // An unstarted SDK only logs the error and returns.
        val instance = baseInstance ?: return ErrorLog.sdkUninitError(TAG)
        instance.clearCachedData()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> withLegalLogs(
        labels: HashMap<String, T>?,
        contents: Any,
        block: (IBaseInstance, UserConfig, HashMap<String, T>, Array<Any>) -> Unit
    ) {
        val instance = baseInstance
        val config = userConfig
        if (instance == null || config == null) {
            ErrorLog.sdkUninitError(TAG)
            return
        }
        // A null from either check refuses the whole call. The checks log the reason themselves,
        // as the rules test shows for a bad label key.
        val legalLabels = PolicyUtil.ensureLabelLegal(labels) ?: return
        val legalContents = PolicyUtil.ensureContentsLegal(contents) ?: return
        // ensureContentsLegal hands back the accepted contents as an array, which the cast relies
        // on.
        block(instance, config, legalLabels, legalContents as Array<Any>)
    }

    /**
     * Receives the app lifecycle events that LifeCycleCallback posts on the EventBus.
     */
    @Subscribe
    fun onLifeCycleEvent(event: String) {
        // Events also reach an SDK without a config; they are ignored there.
        val config = userConfig ?: return
        when {
            event == EVENT_LAUNCH && config.isReportLaunch ->
                baseInstance?.reportCachedLogs(config, LogReportType.APP_LAUNCH)

            event == EVENT_BACKGROUND && config.isReportBackground ->
                baseInstance?.reportCachedLogs(config, LogReportType.ENTER_BACKGROUND)
        }
    }

    companion object {
        private const val TAG = "LTSSDK"
        internal const val INSTANCE_TAG = "_openness_config_tag"
        internal const val EVENT_LAUNCH = "LTSSDK_event_bus_tag_APP_Did_Launch"
        internal const val EVENT_BACKGROUND = "LTSSDK_event_bus_tag_APP_Did_EnterBackground"

        /**
         * One report timer for the process.
         */
        private var timerTask: LogReportTimerTask? = null

        /**
         * The Application whose lifecycle callback is registered. It lives in the companion so it
         * outlives each SDK object.
         */
        private var lifeCycleApplication: Application? = null

        @Synchronized
        private fun startTimer(instance: IBaseInstance, config: UserConfig) {
            // The timer is replaced when none is running or when isNeedRefresh says the new
            // interval needs it; otherwise the running timer takes the new config. For example,
            // starting with 1800 and then 1 replaces the timer, while a later SDK with interval 1
            // hands its config to the running one, as the jobs test shows.
            val running = timerTask
            if (running == null || running.isNeedRefresh(config.timeInterval)) {
                running?.stop()
                timerTask = LogReportTimerTask(instance, config).also { it.start() }
            } else {
                running.updateConfig(config)
            }
        }

        /**
         * 设置日志级别; 1000 turns the SDK's logging off.
         */
        @JvmStatic
        @JvmOverloads
        fun setLogLevel(level: Int = 1000, moduleName: String = "LTSSDK") {
            HiLog.config(level, moduleName)
        }
    }
}
