/*
 * Holds a success flag for a logs send plus ErrorsAnswer entries from "errors"; the list is null
 * when that key is missing.
 */
package com.evnelio.ai.model.httpResponse

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class SendLogsAnswer (
    @SerializedName("success")
    var success: Boolean = false,

    @SerializedName("errors")
    var errors: ArrayList<ErrorsAnswer>? = null
)
