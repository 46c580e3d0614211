/*
 * Drives NativeBleModule through the stubbed Expo host under Robolectric. It calls the module's
 * functions by name and checks what Android's shadow LE advertiser received. Each test gets a
 * fresh module with the application context set, and every event the module sends is collected as
 * a name-body pair. The tests cover the module's name and events, the advertised data and
 * settings, a second start replacing the first, the 20-byte limit, the error for a missing
 * context, and how failure codes map to messages.
 */
package com.brirazo.nativeble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.os.ParcelUuid
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.util.ReflectionHelpers.getField

@RunWith(RobolectricTestRunner::class)
class NativeBleModuleTest {
    private val context = getApplication()
    private val module = NativeBleModule().apply { appContext.reactContext = context }
    private val events = mutableListOf<Any>()
    /**
     * The listener is set once the definition exists, so everything passed to sendEvent lands in
     * events.
     */
    private val ble = module.definition().also { module.eventListener = { name, body -> events += name to body } }
    private val advertiser = context.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeAdvertiser
    /**
     * Counts the shadow's active advertising requests. A value of 1 after two starts means the
     * first one was stopped.
     */
    private val requests get() = shadowOf(advertiser).advertisementRequestCount
    /**
     * The payload advertised under the module's service UUID, or null if nothing was sent under
     * it.
     */
    private val onAir get() = shadowOf(advertiser).lastAdvertisingData.serviceData[ParcelUuid.fromString("0000FACE-0000-1000-8000-00805F9B34FB")]
    private fun start(data: ByteArray) = ble.call("startAdvertising", data)

    @Test
    fun startAdvertising() {
        assertEquals("NativeBle", ble.name)
        assertEquals(listOf("onAdvertiseFailure", "onAdvertiseSuccess"), ble.events)
        start("hello".toByteArray())
        idleMainLooper()
        assertArrayEquals("hello".toByteArray(), onAir)
        // Reaches through the advertiser's private map of legacy advertisers to the settings
        // captured by its single entry. The field names are Android internals, not public API.
        val settings = getField<AdvertiseSettings>(getField<Map<*, *>>(advertiser, "mLegacyAdvertisers").values.single(), "val\$settings")
        // Mode 1 is ADVERTISE_MODE_BALANCED and power level 3 is ADVERTISE_TX_POWER_HIGH, and the
        // advertisement must not be connectable.
        assertEquals(listOf(1, 3, false), listOf(settings.mode, settings.txPowerLevel, settings.isConnectable))
        assertEquals(listOf("onAdvertiseSuccess" to emptyMap<String, Any?>()), events)
    }

    @Test
    fun stopAdvertisingAndASecondStartEndTheFirst() {
        start("one".toByteArray())
        start(ByteArray(20))
        assertEquals(1, requests)
        assertArrayEquals(ByteArray(20), onAir)
        ble.call("stopAdvertising")
        assertEquals(0, requests)
    }

    @Test
    fun refusesLongPayloadsAndStartsWithoutContext() {
        // A 21-byte payload is one over the limit, while the 20-byte one in the previous test is
        // accepted.
        assertEquals("Payload exceeds 20 bytes", assertThrows(IllegalArgumentException::class.java) { start(ByteArray(21)) }.message)
        module.appContext.reactContext = null
        assertEquals("No context", assertThrows(IllegalStateException::class.java) { start(ByteArray(1)) }.message)
        ble.call("stopAdvertising")
        assertEquals(0, requests)
    }

    @Test
    fun aFailedStartReportsTheCodeAndItsMessage() {
        start(ByteArray(1))
        // Grabs the module's private callback so that failures can be fed to it directly.
        val callback = getField<AdvertiseCallback>(module, "advertiseCallback")
        callback.onStartFailure(2)
        callback.onStartFailure(99)
        val failure = "onAdvertiseFailure"
        // Code 2 is ADVERTISE_FAILED_TOO_MANY_ADVERTISERS. Code 99 matches no known code, so its
        // message falls back to "Unknown error: " followed by the code.
        assertEquals(listOf(failure to mapOf("code" to 2, "message" to "Too many advertisers"),
            failure to mapOf("code" to 99, "message" to "Unknown error: 99")), events)
    }
}
