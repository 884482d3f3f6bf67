/*
 * Serves as an abstract base for scanner support. It acts as a ContextWrapper and as a
 * ReaderCallback. Its inner receivers react to broadcasts from CipherLab's reader service and from
 * Honeywell devices. When the CipherLab service reports it has connected, the first connection
 * fetches the ReaderManager and keeps it. Each connection then sets the reader's output to
 * KeyEvent keyboard emulation and registers the stored listener as the reader callback.
 */
package com.aldatix.shared.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.cipherlab.barcode.decoder.KeyboardEmulationType
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration
import external.reader.service.ReaderCallback
import reader.manager.ReaderManager

/**
 * The wrapper is built with a null base context, so the ReaderManager is looked up with the
 * Context that the receiver is given.
 */
abstract class ScannerDevicesHelper protected constructor() : ContextWrapper(null), ReaderCallback {
    /**
     * decoder and listener are set together on the first SERVICE_CONNECTED broadcast and reused
     * after that.
     */
    private var decoder: ReaderManager? = null
    private var listener: ReaderCallback? = null

    protected fun readScanData(): String {
        throw NullPointerException()
    }

    fun getScanCallback(): ScanCallback? {
        throw NullPointerException()
    }

    inner class CipherLabReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents that carry no action are ignored.
            if (intent.action == null) {
                return
            }

            val action = intent.action

            if (action == null) {
                throw NullPointerException()
            }

            // Actions are compared by content, and any action other than the three below is
            // ignored.
            if (action.contentEquals("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA")) {
                val data = intent.getStringExtra("Decoder_Data")
                if (data != null) {
                    getScanCallback()
                    throw NullPointerException()
                }
            } else if (action.contentEquals("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")) {
                val data = intent.getStringExtra("Decoder_Data")
                if (data != null) {
                    getScanCallback()
                    throw NullPointerException()
                }
            } else if (action.contentEquals("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")) {
                // Once the service connects, the current output configuration is read into this
                // object, switched to KeyEvent keyboard emulation, written back, and then the
                // listener is registered. The first connection takes the reader manager, with this
                // object as its listener.
                val outputConfiguration = ReaderOutputConfiguration()
                val decoderInstance = this@ScannerDevicesHelper.decoder
                    ?: ReaderManager.getInstance(context).also { decoder = it; listener = this@ScannerDevicesHelper }
                decoderInstance.setOutputConfiguration(outputConfiguration)
                // Only the keyboard emulation setting is changed. The other fields keep the values
                // read from the reader.
                outputConfiguration.enableKeyboardEmulation = KeyboardEmulationType.KeyEvent
                decoderInstance.updateOutputConfiguration(outputConfiguration)
                decoderInstance.setReaderCallback(listener)
            }
        }
    }

    /**
     * A null intent is ignored.
     */
    inner class HoneywellBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                readScanData()
                throw NullPointerException()
            }
        }
    }

    interface ScanCallback
}
