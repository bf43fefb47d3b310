/*
 * Holds a reply about a sent file, read from the JSON keys upload, fileName and fileNo; a missing
 * key keeps false or an empty string.
 */
package com.evnelio.ai.model.filesend

import com.google.gson.annotations.SerializedName

data class FileSendAnswer (
    @SerializedName("upload")
    var upload: Boolean = false,


    @SerializedName("fileName")
    val fileName: String = "",

    @SerializedName("fileNo")
    val fileNo: String = "",
)
