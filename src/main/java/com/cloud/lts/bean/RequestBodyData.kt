/*
 * Wraps the log items and a label map into the body that Gson writes under the keys logs and
 * labels.
 */
package com.cloud.lts.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 期望Json结构：
 *      {"logs": [{"contents": []},
 *                {"contents": []}  ],
 *
 *      "labels": {}}
 */
class RequestBodyData(logItems: MutableList<LogItem>) {

    @SerializedName("logs")
    @Expose
    var logItems: MutableList<LogItem>? = logItems

    /**
     * Starts empty, so with no labels added it is written as {}.
     */
    @SerializedName("labels")
    @Expose
    var labels: HashMap<String, Any> = hashMapOf()

    override fun toString(): String {
        return "RequestBodyData(logs=$logItems, labels=$labels)"
    }

}
