package com.evnelio.ai.utils

import com.evnelio.ai.data.db.products.Chunks

import java.io.File

/**
 * File operations on the audio folder dir.
 */
class FileUtils(private val dir: File) {

    /**
     * Deletes the audio files in dir that belong to none of the given chunks; no chunks, no
     * deletion (the chunks of a recording may not be stored yet).
     */
    fun removeFirstFiles(chunks: List<Chunks>) {
        if (chunks.isEmpty()) return
        // Files are matched by bare file name against the chunks' file_name.
        val keep = chunks.map { it.file_name }.toSet()
        // listFiles is null for a missing or unreadable dir, and then nothing is deleted. Folders
        // are kept.
        dir.listFiles()?.filter { it.isFile && it.name !in keep }?.forEach { it.delete() }
    }
}
