// The app's part, run by Robolectric: see README.md.
import android.bluetooth.BluetoothManager
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class NativeBleExample {
    @Test
    fun run() {
        // Reads the Expo module config from the working directory and loads the first class listed
        // under android.modules by reflection, so the example never names the module class in its
        // code.
        val config = JSONObject(java.io.File("expo-module.config.json").readText()).getJSONObject("android")
        val module = Class.forName(config.getJSONArray("modules").getString(0))
            .getDeclaredConstructor().newInstance() as Module
        // The module takes its context from here, and startAdvertising refuses to run without one.
        module.appContext.reactContext = getApplication()
        module.eventListener = { event, body -> println("$event $body") }
        val ble = module.definition()
        val advertiser = shadowOf(getApplication().getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeAdvertiser)
        // Payloads come from the comma-separated system property "payloads". Each one is tried on
        // its own, so a refused one is printed and the loop moves on.
        for (payload in System.getProperty("payloads").split(",")) try {
            ble.call("startAdvertising", payload.toByteArray())
            // Runs the work posted to the main looper, so the advertise callback fires and prints
            // its event before the advertised data is read.
            idleMainLooper()
            // Service data values are raw bytes, so they are turned into strings to print them.
            println("on air: " + advertiser.lastAdvertisingData.serviceData.mapValues { String(it.value) })
        } catch (e: Exception) {
            println("refused $payload: ${e.message}")
        }
        ble.call("stopAdvertising")
        println("stopped")
    }
}
