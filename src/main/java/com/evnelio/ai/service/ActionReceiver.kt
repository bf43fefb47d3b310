package com.evnelio.ai.service

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.evnelio.ai.data.db.products.Chunks

/**
 * Holds the chunk events of the notification actions; RecService only reads them.
 */
class ActionReceiver {
    /**
     * Typed as LiveData, so readers cannot set values through it.
     */
    val chunksListEvent1: LiveData<Chunks> = MutableLiveData()
}
