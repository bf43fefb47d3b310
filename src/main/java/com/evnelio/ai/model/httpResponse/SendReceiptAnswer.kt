/*
 * Holds a success flag for a receipt send plus its ErrorsAnswer entries from "errors"; the list
 * stays null when the reply has no such key.
 */
package com.evnelio.ai.model.httpResponse

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class SendReceiptAnswer (
    @SerializedName("success")
    var success: Boolean = false,

    @SerializedName("errors")
    var errors: ArrayList<ErrorsAnswer>? = null
)
