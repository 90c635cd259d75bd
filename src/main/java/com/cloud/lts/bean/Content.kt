package com.cloud.lts.bean

/**
 * The text of one log record. Room stores it in the record's own row, as the column "content".
 */
data class Content(val content: String)
