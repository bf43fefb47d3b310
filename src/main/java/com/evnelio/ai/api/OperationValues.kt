/*
 * Operation codes paired with integer values: 100, 110, 120 and 130.
 */
package com.evnelio.ai.api

enum class OperationValues(val value: Int) {
    AUTH(100),
    SEND_FILE (110),
    SEND_FILE_LAST (120),
    BUILD_FILE (130)
}
