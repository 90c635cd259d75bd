/*
 * Maps one stored log record to a Room table row: the generated id, label JSON text, tenant
 * project, group and stream ids, the embedded Content columns and a timestamp. Room builds rows
 * through the empty constructor and the mutable properties, while the @Ignore constructors let
 * other code fill a record in one call.
 */
package com.cloud.lts.bean

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.cloud.lts.database.COLUMN_LOG_GROUP_ID
import com.cloud.lts.database.COLUMN_LOG_ID
import com.cloud.lts.database.COLUMN_LOG_STREAM_ID
import com.cloud.lts.database.TABLE_NAME

/**
 * [_id]表的主键id
 * [labels]标签(json:{labels})
 * [tenantProjectId] 租户Id
 * [groupId] 分组id
 * [streamId] 分组日志id
 * [content] 日志内容
 */
@Entity(tableName = TABLE_NAME)
class DatabaseBean {

    /**
     * Left null for new rows so Room assigns the key on insert; only the first secondary
     * constructor sets it explicitly.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = COLUMN_LOG_ID)
    var _id: Int? = null

    var labels: String = "{}"

    var tenantProjectId: String = ""

    @ColumnInfo(name = COLUMN_LOG_GROUP_ID)
    var groupId: String = ""

    @ColumnInfo(name = COLUMN_LOG_STREAM_ID)
    var streamId: String = ""

    /**
     * Content's fields become columns of this same table rather than a separate one; a null
     * content leaves those columns null.
     */
    @Embedded
    var content: Content? = null

    var time: Long? = null

    constructor()

    @Ignore
    constructor(
        id: Int,
        labels: String,
        tenantId: String,
        groupId: String,
        streamId: String,
        content: Content
    ) {
        this._id = id
        this.labels = labels
        this.tenantProjectId = tenantId
        this.groupId = groupId
        this.streamId = streamId
        this.content = content
    }

    /**
     * Takes no id, so it suits new rows; this is the only constructor that sets time.
     */
    @Ignore
    constructor(
        labels: String,
        tenantId: String,
        groupId: String,
        streamId: String,
        content: Content,
        time: Long
    ) {
        this.labels = labels
        this.tenantProjectId = tenantId
        this.groupId = groupId
        this.streamId = streamId
        this.content = content
        this.time = time
    }

    /**
     * Leaves tenantProjectId empty and content and time null.
     */
    @Ignore
    constructor(labels: String, groupId: String, streamId: String) {
        this.labels = labels
        this.groupId = groupId
        this.streamId = streamId
    }

    /**
     * Omits tenantProjectId and time.
     */
    override fun toString(): String {
        return "DatabaseBean(_id=$_id, labels='$labels', groupId='$groupId', streamId='$streamId', content=$content)"
    }


}
