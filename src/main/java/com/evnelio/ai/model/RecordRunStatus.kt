/*
 * Gson-mapped pair of name and dateCreate, defaulting to empty string and zero.
 */
package com.evnelio.ai.model

import com.google.gson.annotations.SerializedName

data class RecordRunStatus(
        @SerializedName("name")
        val name: String = "",
        @SerializedName("dateCreate")
        val dateCreate: Long = 0
)
