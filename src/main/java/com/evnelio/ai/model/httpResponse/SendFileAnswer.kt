/*
 * Holds a success flag for a file send plus ErrorsAnswer entries from "errors"; the list is null
 * when that key is absent.
 */
package com.evnelio.ai.model.httpResponse

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class SendFileAnswer (
    @SerializedName("success")
    var success: Boolean = false,

    @SerializedName("errors")
    var errors: ArrayList<ErrorsAnswer>? = null
)
