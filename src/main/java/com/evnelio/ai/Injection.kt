/*
 * Top-level provider functions that build app dependencies from a Context, each delegating to a
 * class's getInstance. The DAO providers all go through provideDatabase, and
 * provideServerRepository chains through provideKnaufApi, which combines the REST client's api
 * with Settings.
 */
package com.evnelio.ai

import android.content.Context

import com.evnelio.ai.data.Settings
import com.evnelio.ai.data.VoicesDatabase
import com.evnelio.ai.network.VoiceApiManager
import com.evnelio.ai.network.VoiceRestClient
import com.evnelio.ai.repository.RecordsRepository
import com.evnelio.ai.repository.ServerRepository

fun provideSettings(context: Context): Settings {
    return Settings.getInstance(context)
}

fun provideDatabase(context: Context) = VoicesDatabase.getInstance(context)

fun provideRecords(context: Context) = provideDatabase(context).recordsDao()

fun provideChunks(context: Context) = provideDatabase(context).chunksDao()

fun provideLogs(context: Context) = provideDatabase(context).logsDao()

fun provideRecChunks(context: Context) = provideDatabase(context).recChunkDao()

fun provideRecordsRepository(context: Context) =
    RecordsRepository.getInstance(provideRecords(context))

fun provideVoiceRestClient(): VoiceRestClient {
    return VoiceRestClient.getInstance()
}

/**
 * Each call fetches the REST client and the settings again and passes both to
 * VoiceApiManager.getInstance.
 */
fun provideKnaufApi(context: Context): VoiceApiManager {
    return VoiceApiManager.getInstance(
        provideVoiceRestClient().api,
        provideSettings(context)
    )
}

fun provideServerRepository(context: Context): ServerRepository {
    return ServerRepository.getInstance(
        provideKnaufApi(context)
    )
}
