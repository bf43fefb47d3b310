package com.evnelio.ai.service

import java.io.FileOutputStream

/**
 * The WAV format of the recorded chunks.
 */
object AudioHandler {
    const val RECORDER_BPP = 16

    /**
     * Writes the 44-byte header of a PCM WAV file: totalDataLen is the RIFF size (audio length
     * plus 36), totalAudioLen the length of the sample data; numbers are little-endian.
     */
    fun WriteWaveFileHeader(
        out: FileOutputStream, totalAudioLen: Long, totalDataLen: Long,
        longSampleRate: Long, channels: Int, byteRate: Long
    ) {
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // WAV size fields are 32-bit, so the Long lengths are cut to Int.
        header.put("RIFF".toByteArray()).putInt(totalDataLen.toInt()).put("WAVE".toByteArray())
        // A fmt chunk size of 16 and format 1 mark plain PCM.
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
        header.putInt(longSampleRate.toInt()).putInt(byteRate.toInt())
        // Block align is bytes per frame. For example, 2 channels × 16 bits / 8 = 4.
        header.putShort((channels * RECORDER_BPP / 8).toShort()).putShort(RECORDER_BPP.toShort())
        header.put("data".toByteArray()).putInt(totalAudioLen.toInt())
        out.write(header.array(), 0, 44)
    }
}
