/*
 * Broadcasts a caller-supplied payload of up to 20 bytes as BLE service data under a fixed service
 * UUID, exposed to JavaScript as the NativeBle module. startAdvertising builds non-connectable
 * advertising settings and data. It hands them to the system advertiser with a new callback, whose
 * outcome reaches JavaScript as onAdvertiseSuccess or onAdvertiseFailure events rather than
 * through the returned promise. The callback is kept in a field shared by both functions, because
 * the advertiser identifies which advertisement to stop by the callback that started it. Calling
 * startAdvertising again replaces the running advertisement instead of adding a second one.
 */
package com.brirazo.nativeble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NativeBleModule : Module() {

    /**
     * Null when nothing has been started through this module or after a successful stop; otherwise
     * the callback passed with the last startAdvertising request.
     */
    private var advertiseCallback: AdvertiseCallback? = null

    private val SERVICE_UUID =
        ParcelUuid.fromString("0000FACE-0000-1000-8000-00805F9B34FB")

    override fun definition() = ModuleDefinition {
        Name("NativeBle")

        Events(
            "onAdvertiseFailure",
            "onAdvertiseSuccess"
        )

        // Resolves once the start request is handed to the advertiser, before the system reports
        // success or failure. A payload over 20 bytes, or a missing context, adapter or
        // advertiser, makes the call throw instead.
        AsyncFunction("startAdvertising") { data: ByteArray ->
            require(data.size <= 20) { "Payload exceeds 20 bytes" }

            val context = appContext.reactContext
                ?: throw IllegalStateException("No context")

            val bluetoothManager = context.getSystemService(
                Context.BLUETOOTH_SERVICE
            ) as BluetoothManager

            val adapter = bluetoothManager.adapter
                ?: throw IllegalStateException("No Bluetooth adapter")

            val advertiser = adapter.bluetoothLeAdvertiser
                ?: throw IllegalStateException("BLE advertising not supported")

            // Stop any advertisement started by a previous call
            advertiseCallback?.let { advertiser.stopAdvertising(it) }

            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(
                    AdvertiseSettings.ADVERTISE_MODE_BALANCED
                )
                .setTxPowerLevel(
                    AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                )
                .setConnectable(false)
                .build()

            // Leaving out the device name and transmit power keeps the limited advertising packet
            // room for the service data.
            val advertiseData = AdvertiseData.Builder()
                .addServiceData(SERVICE_UUID, data)
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build()

            advertiseCallback = object : AdvertiseCallback() {
                override fun onStartSuccess(
                    settingsInEffect: AdvertiseSettings
                ) {
                    sendEvent("onAdvertiseSuccess", emptyMap<String, Any>())
                }

                // Codes outside the five listed map to a message carrying the raw number, so a
                // code of 7 gives "Unknown error: 7".
                override fun onStartFailure(errorCode: Int) {
                    sendEvent(
                        "onAdvertiseFailure",
                        mapOf(
                            "code" to errorCode,
                            "message" to when (errorCode) {
                                ADVERTISE_FAILED_DATA_TOO_LARGE -> "Data too large"
                                ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "Too many advertisers"
                                ADVERTISE_FAILED_ALREADY_STARTED -> "Already started"
                                ADVERTISE_FAILED_INTERNAL_ERROR -> "Internal error"
                                ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "Feature unsupported"
                                else -> "Unknown error: $errorCode"
                            }
                        )
                    )
                }
            }

            advertiser.startAdvertising(
                settings,
                advertiseData,
                advertiseCallback
            )
        }

        // Returns quietly when there is no context, adapter or advertiser, or when nothing was
        // started. In the first cases the stored callback stays set; it is cleared only after
        // stopAdvertising is called with it.
        AsyncFunction("stopAdvertising") {
            val context = appContext.reactContext ?: return@AsyncFunction
            val bluetoothManager = context.getSystemService(
                Context.BLUETOOTH_SERVICE
            ) as? BluetoothManager
            val advertiser = bluetoothManager?.adapter?.bluetoothLeAdvertiser
                ?: return@AsyncFunction
            advertiseCallback?.let {
                advertiser.stopAdvertising(it)
                advertiseCallback = null
            }
        }
    }
}
