package com.evnelio.ai.views.locations

import androidx.lifecycle.LiveData
import com.evnelio.ai.base.BaseViewModel
import com.evnelio.ai.data.Settings
import com.evnelio.ai.model.httpResponse.Locations
import com.evnelio.ai.repository.ServerRepository
import com.evnelio.ai.utils.SingleLiveEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LocationsViewModel(
        private val serverRepository: ServerRepository
,private val settings: Settings
) : BaseViewModel() {
    /**
     * Starts empty, so the first submitList shows no rows until locations arrive; a recreated
     * view shows the last ones.
     */
    var mLocList: List<Locations> = mutableListOf()
    var mUserCode = ""

    private val _locationsDataEvent = SingleLiveEvent<List<Locations>>()
    val locationsDataEvent: LiveData<List<Locations>>
        get() = _locationsDataEvent

    fun getLocations() {
        // Locations are only requested once a user code is set
        if (mUserCode.isNotBlank()) {
            val disposable = serverRepository.getLocations()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (result.success) {
                            // Posted through SingleLiveEvent, so one observer gets each result
                            // once; a failed result or error posts showNoConnectionEvent.
                            mLocList = result.data!!
                            _locationsDataEvent.postValue(mLocList)
                        } else {
                            _showNoConnectionEvent.postValue(Unit)
                        }
                    }, { _showNoConnectionEvent.postValue(Unit) })
            // Held by disposableManager so the request can be disposed with the view model.
            disposableManager.add(disposable)
        }
    }

    private val _logOutEvent = SingleLiveEvent<Unit>()
    val logOutEvent: LiveData<Unit>
        get() = _logOutEvent

    /**
     * Token and slotId are blanked before the event, so the host sees a cleared session.
     */
    fun logOut() {
        settings.token = ""
        settings.slotId = ""
        _logOutEvent.postValue(Unit)
    }
}
