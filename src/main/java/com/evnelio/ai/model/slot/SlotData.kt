package com.evnelio.ai.model.slot

import com.google.gson.annotations.SerializedName

/**
 * The receipt slot the server issued; uploads of a record carry its id.
 */
data class SlotData (
        @SerializedName("id")
        val id: String = ""
)
