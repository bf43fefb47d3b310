package com.evnelio.ai.utils

/**
 * The fields of a fiscal receipt QR code (t=…&s=…&fn=…&i=…&fp=…&n=…); group 1 holds the value.
 */
enum class RegexValues(val value: Regex) {
    /**
     * The ^ or & anchor keeps N from matching inside fn= and FN from matching elsewhere.
     */
    DATETIME(Regex("(?:^|&)t=([^&]+)")),
    SUM(Regex("(?:^|&)s=([^&]+)")),
    FD(Regex("(?:^|&)i=([^&]+)")),
    FN(Regex("(?:^|&)fn=([^&]+)")),
    FP(Regex("(?:^|&)fp=([^&]+)")),
    N(Regex("(?:^|&)n=([^&]+)"))
}
