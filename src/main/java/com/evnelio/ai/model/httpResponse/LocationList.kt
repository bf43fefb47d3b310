/*
 * Holds a success flag plus the Locations read from "data"; the list stays null when that key is
 * absent.
 */
package com.evnelio.ai.model.httpResponse

import com.google.gson.annotations.SerializedName

data class LocationList (
    @SerializedName("data")
    var data: List<Locations>? = null,

    @SerializedName("success")
    val success: Boolean = false
)
