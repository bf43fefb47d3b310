package com.evnelio.ai.data.db.logs

/**
 * Column names of the Logs table.
 */
const val LOG_ID = "log_id"
/**
 * EVENT and EVENTNAME are separate columns.
 */
const val EVENT = "event"
const val EVENTNAME = "event_name"
const val DATE_CREATE = "date_create"
const val ACTION = "action"
/**
 * A top-level STATUS is also declared in the products package, so imports of both clash.
 */
const val STATUS = "status"
