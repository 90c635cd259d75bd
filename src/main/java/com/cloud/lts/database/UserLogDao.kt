/*
 * The Room DAO for the log table. Two default methods combine the generated queries: insertData
 * caps the table at MAX_LOG_COUNT rows by deleting old rows before it inserts, and
 * getReportingData reads up to cacheThreshold rows of one group and stream and deletes them. Rows
 * handed out for reporting are already gone from the table, even if the caller never sends them.
 */
package com.cloud.lts.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.cloud.lts.UserConfig
import com.cloud.lts.bean.DatabaseBean
import com.cloud.lts.util.log.CommonLog
import com.cloud.lts.util.log.ErrorLog

/**
 * 对log表操作的接口类
 *
 */
@Dao
interface UserLogDao {
    /**
     * 取出待上报的缓存数据，并将其从数据库中删除
     * @param userConfig 用户配置信息
     *
     * 返回缓存数据
     */
    fun getReportingData(userConfig: UserConfig): List<DatabaseBean> {
        // The query has no ORDER BY, so SQLite decides which matching rows fill the limit.
        val list = queryCachedLogsByInfo(
            userConfig.logGroupId,
            userConfig.logStreamId,
            userConfig.cacheThreshold
        )

        if (list.isNotEmpty()) {
            CommonLog.debug("UserLogDao", "delete ${list.size} records from database.")

            // @Delete matches rows by the entity's primary key, so exactly the returned rows are
            // removed.
            deleteLog(*list.toTypedArray())
        }

        return list
    }

    /**
     * 数据库插入数据，超出最大条数时先删除最早的数据
     * @param bean 数据库数据表内容对象（多个）
     *
     */
    @Transaction
    fun insertData(vararg bean: DatabaseBean) {
        // @Transaction keeps the count, the delete and the insert together, so no other write can
        // change the count in between.
        val count = allCount
        // With a cap of 1000, 998 stored rows and 5 new beans, this gives 3: three rows are
        // deleted and the table ends at exactly 1000.
        val deleteThreshold = (count + bean.size) - MAX_LOG_COUNT
        // If the batch alone is larger than the cap, the threshold exceeds the count, so every row
        // is deleted and the table still ends above the cap.
        if (count + bean.size > MAX_LOG_COUNT) {
            ErrorLog.lengthExceededDBError(MAX_LOG_COUNT, deleteThreshold, "UserLogDao")
            // deleteByAscending removes the first deleteThreshold rows its subquery returns; that
            // subquery has no ORDER BY.
            deleteByAscending(deleteThreshold)
        }

        insertLog(*bean)
    }

    /**
     * 数据库插入数据
     * @param data 数据库数据表内容对象（多个）
     *
     */
    @Insert
    fun insertLog(vararg data: DatabaseBean)

    /**
     * 通过日志组和日志流查询数据库得到数据
     * @param groupId 日志组
     * @param streamId 日志流
     * @param limit 最大缓存上限
     * @return 数据
     *
     */
    @Query("SELECT * FROM $TABLE_NAME WHERE $COLUMN_LOG_GROUP_ID = :groupId AND $COLUMN_LOG_STREAM_ID = :streamId LIMIT :limit")
    fun queryCachedLogsByInfo(groupId: String, streamId: String, limit: Long): List<DatabaseBean>


    /**
     * 查询所有的数据
     * @return 所有table中的数据
     */
    @Query("SELECT * FROM $TABLE_NAME")
    fun queryAllLog(): List<DatabaseBean>

    /**
     * 得到数据库中所有的数据量
     * @return 所有table中的数据数量
     */
    @get:Query("SELECT count(*) FROM $TABLE_NAME")
    val allCount: Long

    /**
     * 按日志组和日志流查询缓存的记录数
     * @param groupId  日志组
     * @param streamId 日志流
     *
     */
    @Query("SELECT count(*) FROM $TABLE_NAME WHERE $COLUMN_LOG_GROUP_ID = :groupId AND $COLUMN_LOG_STREAM_ID = :streamId")
    fun getCountByInfo(groupId: String, streamId: String): Long

    /**
     * 在前limit条记录中查询记录id
     * @param limit 查询的数据条数
     *
     */
    @Query("SELECT $COLUMN_LOG_ID FROM $TABLE_NAME Limit :limit")
    fun getLogIdWithin(limit: Long): Long

    /**
     * 删除数据库中的数据
     * @param data 数据表中对应的数据（多个）
     *
     */
    @Delete
    fun deleteLog(vararg data: DatabaseBean)

    /**
     * 删除数据库中所有数据
     *
     */
    @Query("DELETE FROM $TABLE_NAME")
    fun deleteAllData()

    /**
     * 删除指定条数的数据
     * @param limit 指定数据库中数据条数
     *
     */
    @Query("DELETE FROM $TABLE_NAME WHERE $COLUMN_LOG_ID IN (SELECT $COLUMN_LOG_ID FROM $TABLE_NAME LIMIT :limit)")
    fun deleteByAscending(limit: Long)
}
