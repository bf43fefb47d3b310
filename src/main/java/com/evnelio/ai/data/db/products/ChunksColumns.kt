package com.evnelio.ai.data.db.products

/**
 * Table and column names of the chunks table, shared by the entity and ChunksDao's SQL.
 */
const val IS_READY_TABLE = "chunks"
const val RECORD_ID = "record_id"
const val CHUNK_NUM = "chunk_num"
const val FILE_NAME = "file_name"
const val STATUS = "status"
const val IS_LAST_CHUNK = "isLast"
/**
 * These are aliases only: the ready flag is the status column, and IS_LAST_NUM is isLast.
 */
const val IS_READY_STATUS = STATUS
const val IS_READY = STATUS
const val IS_READY_CHUNK_ID = "id"
const val IS_LAST_NUM = IS_LAST_CHUNK
/**
 * Both id constants name the same column.
 */
const val IS_LAST_ID = "id"
