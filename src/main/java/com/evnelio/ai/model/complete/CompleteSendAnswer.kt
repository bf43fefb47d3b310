/*
 * Gson-mapped answer holding a mutable complete flag, default false, and fileName.
 */
package com.evnelio.ai.model.complete

import com.google.gson.annotations.SerializedName

data class CompleteSendAnswer(
        @SerializedName("complete")
        var complete: Boolean = false,
        @SerializedName("fileName")
        val fileName: String = ""
        )
