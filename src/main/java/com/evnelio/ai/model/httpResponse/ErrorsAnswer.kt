/*
 * Pairs a field name with its error text from JSON; both default to empty strings.
 */
package com.evnelio.ai.model.httpResponse

import com.google.gson.annotations.SerializedName

data class ErrorsAnswer (
    @SerializedName("field")
    val field: String = "",

    @SerializedName("error")
    val error: String = ""
)
