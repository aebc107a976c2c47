/*
 * Stand-in for a paired Bluetooth receipt printer (ESC/POS over RFCOMM), for Robolectric tests:
 * it pairs a device of the given name with the shadowed adapter, grants BLUETOOTH_CONNECT, and
 * keeps what each print job writes to the RFCOMM socket instead of the shadow socket's small pipe.
 */
package my.com.jallevo.stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * @param name The printer's name, as setting BLUETOOTH_PRINTER holds it
 */
class BluetoothPrinterStandIn(name: String) {
    private val device: BluetoothDevice

    /** The bytes of each job (each socket connection), in order. */
    val jobs: MutableList<ByteArray> = CopyOnWriteArrayList()

    init {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
        nextSocket()
    }

    /** The text of each job's receipt. */
    fun receipts(): List<String> = jobs.map { PrinterStandIn.receiptText(it) }

    // The shadow device hands out one socket until reset; a job closes it, so each job gets a new one.
    private fun nextSocket() {
        ShadowBluetoothDevice.reset()
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
        shadowOf(socket).setOutputStream(Capture())
    }

    private inner class Capture : PipedOutputStream() {
        private val bytes = ByteArrayOutputStream()
        private var closed = false

        override fun write(b: Int) = synchronized(this) { bytes.write(b) }

        override fun write(b: ByteArray, off: Int, len: Int) = synchronized(this) { bytes.write(b, off, len) }

        override fun flush() {}

        override fun close() = synchronized(this) {
            if (!closed) {
                closed = true
                // The next job's socket is made before this job is counted, so that a test that
                // waits for the job and then prints again finds the socket ready.
                nextSocket()
                jobs.add(bytes.toByteArray())
            }
        }
    }
}
