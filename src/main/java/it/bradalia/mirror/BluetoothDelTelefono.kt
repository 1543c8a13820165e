/*
 * Reports true only when the phone has a Bluetooth adapter that is switched off; a missing adapter
 * or any exception gives false.
 */
package it.bradalia.mirror

import android.bluetooth.BluetoothManager
import android.content.Context

fun bluetoothDelTelefonoSpento(context: Context): Boolean = runCatching {
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    adapter != null && !adapter.isEnabled
}.getOrDefault(false)
