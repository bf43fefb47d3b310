/*
 * Holds one location's location_id, title and address from JSON; the id defaults to 0 and both
 * text fields to empty strings.
 */
package com.evnelio.ai.model.httpResponse

import com.google.gson.annotations.SerializedName

data class Locations (
    @SerializedName("location_id")
    var locationId: Long = 0,

    @SerializedName("title")
    val title: String = "",

    @SerializedName("address")
    val address: String = ""
)
