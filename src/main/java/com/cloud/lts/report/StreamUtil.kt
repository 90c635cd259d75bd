/*
 * Closes a resource without letting a close failure escape: a null argument is ignored, and an
 * IOException from close is only logged at debug level, while other exceptions still propagate.
 */
package com.cloud.lts.report

import com.cloud.lts.util.log.CommonLog
import java.io.Closeable
import java.io.IOException

object StreamUtil {

    private const val TAG = "StreamToolsKit"
    /**
     * closeQuietly
     *
     * @param closeable closeable
     */
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (exception: IOException) {
                CommonLog.debug(TAG, "closeQuietly(): Exception when closing the closeable!")
            }
        }
    }
}
