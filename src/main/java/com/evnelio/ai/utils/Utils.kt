/*
 * Stateless helpers for random strings, hashing, Base64 of a file and dp-to-pixel conversion.
 */
package com.evnelio.ai.utils

import android.content.Context
import android.util.Base64

import java.io.File
import java.security.MessageDigest

object Utils {
    private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /**
     * Each character is drawn from CHARS; length 0 gives an empty string.
     */
    fun getRandomString(length: Int): String =
        (1..length).map { CHARS.random() }.joinToString("")

    /**
     * Lowercase hex SHA-1 of the UTF-8 text, 40 characters.
     */
    fun sha1Hash(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Reads the whole file into memory; NO_WRAP leaves no line breaks in the result.
     */
    fun convertToBase64(file: File): String = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)

    /**
     * At density 2.0, 8 dp gives 16 px.
     */
    fun pxFromDp(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
