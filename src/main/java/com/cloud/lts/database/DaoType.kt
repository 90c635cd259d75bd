package com.cloud.lts.database

/**
 * The log table and its columns, as UserLogDao's queries and DatabaseBean name them.
 */
const val TABLE_NAME = "user_log"
const val COLUMN_LOG_ID = "_id"
const val COLUMN_LOG_GROUP_ID = "group_id"
const val COLUMN_LOG_STREAM_ID = "stream_id"

/**
 * The most rows the table keeps; inserting beyond it deletes the oldest first.
 */
const val MAX_LOG_COUNT = 65536L

enum class DaoType {
    LTS_DAO
}
