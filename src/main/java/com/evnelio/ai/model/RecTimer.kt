/*
 * Four mutable Int fields, hours, minutes, sec and all, defaulting to zero.
 */
package com.evnelio.ai.model

data class RecTimer(
        var hours: Int = 0,
        var minutes : Int = 0,
        var sec : Int = 0,
        var all: Int = 0,
)
