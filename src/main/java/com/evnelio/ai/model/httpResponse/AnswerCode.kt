/*
 * Wraps one JSON "code" string, which stays empty when that key is absent.
 */
package com.evnelio.ai.model.httpResponse

import com.google.gson.annotations.SerializedName

data class AnswerCode (
    @SerializedName("code")
    var code: String = ""
)
