/*
 * Holds a nullable address string and a nullable GATT characteristic as private state, with no
 * methods.
 */
package com.evnelio.ai.repository

import android.bluetooth.BluetoothGattCharacteristic

class CounterRepositoryBLE() {

    private var address:String?=null

    private var gattCharacteristic: BluetoothGattCharacteristic? = null
}
