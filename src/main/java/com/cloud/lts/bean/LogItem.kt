/*
 * Carries a list of key–value log maps together with the project, group and stream ids they belong
 * to.
 */
package com.cloud.lts.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 单条日志项
 *
 * projectId、groupId、streamId不参与序列化，仅contents写入Json
 *
 */
class LogItem {

    @SerializedName("projectId")
    @Expose(serialize = false, deserialize = false)
    var projectId: String = ""

    @Expose(serialize = false, deserialize = false)
    var groupId: String = ""

    @Expose(serialize = false, deserialize = false)
    var streamId: String = ""

    @Expose
    var contents: MutableList<HashMap<String, Any>> = mutableListOf()


    /**
     * For one map {k=v} this yields (contents[{k=v}]).
     */
    override fun toString(): String {
        return "(" + "contents" + contents.toString() + ")"
    }
}
