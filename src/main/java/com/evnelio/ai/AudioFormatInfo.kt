/*
 * Fixed recording settings as AudioFormat constants: 44100 Hz, mono, 16-bit PCM.
 */
package com.evnelio.ai

import android.media.AudioFormat

class AudioFormatInfo {
    val sampleRateInHz: Int = 44100
    val channelConfig: Int
        get() = AudioFormat.CHANNEL_IN_MONO

    val audioFormat: Int
        get() = AudioFormat.ENCODING_PCM_16BIT
}
