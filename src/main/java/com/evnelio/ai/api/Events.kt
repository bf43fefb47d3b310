/*
 * Event names paired with the string values that represent them.
 */
package com.evnelio.ai.api

enum class Events(val value: String) {
    AUTH ("auth"),
    SEND_FILE ("send_file")
}
