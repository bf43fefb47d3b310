/*
 * JSON model for a slot response: success flag plus its data.
 */
package com.evnelio.ai.model.slot

import com.google.gson.annotations.SerializedName

data class Slot (
        @SerializedName("success")
        var success: Boolean = false,

        @SerializedName("data")
        val data: SlotData
)
