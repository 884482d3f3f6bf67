/*
 * Lets the user pick a Bluetooth printer with the Zebra discovery library, then sends the text
 * passed in the intent to that printer over a Bluetooth connection. onCreate checks Bluetooth
 * support, reads the text and builds the list. onResume then either shows the remembered printer
 * alone, or asks to enable Bluetooth, checks location permission and starts a scan. Discovery
 * results fill adapterDataSet, which backs the selection adapter, and the print button sends to
 * whichever row is selected. A successful send stores the printer's name and address in
 * preferences, so later visits skip scanning until the rescan button is pressed.
 */
package com.aldatix.payment.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baktat.blgstuttgart.R
import com.aldatix.EdafApplication
import com.aldatix.base.BaseActivity
import com.aldatix.common.extensions.preferences.getString
import com.aldatix.main.utils.AppAnalyticsTracker
import com.aldatix.managers.DialogManager
import com.aldatix.managers.TranslationManager
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter
import com.google.android.material.button.MaterialButton
import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer
import com.zebra.sdk.printer.discovery.DiscoveredBluetoothPrinter
import com.zebra.sdk.printer.discovery.DiscoveredPrinter
import com.zebra.sdk.printer.discovery.DiscoveryHandler

class ZEBRAPrinterSelectionActivity : BaseActivity() {
    /**
     * Preference keys for the last printer that printed successfully; both stored values must be
     * non-empty for that printer to be restored.
     */
    val kLastConnectedPrinterBTAddress = "_kLastConnectedPrinterBTAddress"
    val kLastConnectedPrinterBTName = "_kLastConnectedPrinterBTName"
    /**
     * Backing list of the selection adapter; every change to it here is followed by
     * notifyDataSetChanged so the visible list stays in step.
     */
    val adapterDataSet = ArrayList<RecyclerViewSelectionAdapter.SectionItem>()
    private var reScanButton: AppCompatImageView? = null
    private lateinit var txtTitle: TextView
    private lateinit var printButton: MaterialButton
    private var mBluetoothAdapter: BluetoothAdapter? = null
    lateinit var recyclerViewSelectionAdapter: RecyclerViewSelectionAdapter
    /**
     * True while a discovery is running; changed only through setMScanning, which also starts or
     * stops the spinning rescan icon.
     */
    private var mScanning = false
    private lateinit var recyclerView: RecyclerView
    private val kEnableBluetoothRequest = 1
    private val kRequestPermissionLocation = 1055
    /**
     * Stays empty when the intent carries no kStringToPrint extra, and an empty payload is then
     * sent.
     */
    private var stringToPrint = ""

    companion object {
        /**
         * Intent extra key callers use to pass the text to print.
         */
        const val kStringToPrint = "STRING_TO_PRINT"
    }

    /**
     * Returns true only when fine location is already granted; otherwise it starts the permission
     * request, and the answer arrives in onRequestPermissionsResult.
     */
    private fun checkPermissions(): Boolean {
        val permissionStatus = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), kRequestPermissionLocation)
            return false
        }
        return true
    }

    /**
     * Returns null when either the stored name or the stored address is missing or empty, which
     * makes onResume scan instead.
     */
    private fun getLastUsedPrinterData(): PrinterEntry? {
        val lastUsedTitle = EdafApplication.getPreferences().getString(kLastConnectedPrinterBTName)
        val lastUsedAddress = EdafApplication.getPreferences().getString(kLastConnectedPrinterBTAddress)
        return if (lastUsedTitle?.isNotEmpty() == true && lastUsedAddress?.isNotEmpty() == true) {
            PrinterEntry(lastUsedTitle, lastUsedAddress)
        } else {
            null
        }
    }

    private fun prepareRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerViewSelectionAdapter = RecyclerViewSelectionAdapter(adapterDataSet, null)
        recyclerView.adapter = recyclerViewSelectionAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun prepareUI() {
        recyclerView = findViewById(R.id.recyclerView)
        printButton = findViewById(R.id.saveButton)
        printButton.text = TranslationManager.translate("Print")
        printButton.isAllCaps = false

        printButton.setOnClickListener {
            AppAnalyticsTracker.trackAction("printButtonPressed", pageName)

            // The selection is read at click time; no selection, or a row that is not a
            // PrinterEntry, shows the SelectPrinter error instead of printing.
            val selectedPrinter = recyclerViewSelectionAdapter.selectedRowData
            if (selectedPrinter is PrinterEntry) {
                sendStringToPrinter(selectedPrinter.getAddress(), selectedPrinter.getName(), stringToPrint)
            } else {
                dialogManager.showError(TranslationManager.translate("SelectPrinter"))
            }
        }
    }

    /**
     * Clears the list and starts Zebra Bluetooth discovery; the mScanning check makes a rescan tap
     * during a running scan do nothing.
     */
    private fun scanForDevices() {
        if (mScanning == true) {
            return
        }

        adapterDataSet.clear()
        recyclerViewSelectionAdapter.notifyDataSetChanged()

        try {
            setMScanning(true)

            // The handler gets foundPrinter once per device, then either discoveryFinished or
            // discoveryError, and each of those two resets the scanning state.
            BluetoothDiscoverer.findPrinters(applicationContext, object : DiscoveryHandler {
                override fun foundPrinter(discoveredPrinter: DiscoveredPrinter) {
                    val bluetoothPrinter = discoveredPrinter as? DiscoveredBluetoothPrinter
                    // Falls back to the address when the device is not a
                    // DiscoveredBluetoothPrinter or has no friendly name.
                    val name = bluetoothPrinter?.friendlyName ?: discoveredPrinter.address
                    var foundAlready = false

                    // Duplicates are matched by title only: if two devices share a friendly name,
                    // the second is dropped even though its address differs.
                    if (adapterDataSet.isNotEmpty()) {
                        for (entry in adapterDataSet) {
                            val printerEntry = entry as? PrinterEntry
                            if (printerEntry != null && printerEntry.getTitle() == name) {
                                foundAlready = true
                            }
                        }
                    }

                    if (!foundAlready) {
                        adapterDataSet.add(PrinterEntry(name, discoveredPrinter.address))
                        recyclerViewSelectionAdapter.notifyDataSetChanged()
                    }
                }

                override fun discoveryFinished() {
                    runOnUiThread {
                        setMScanning(false)
                        recyclerViewSelectionAdapter.notifyDataSetChanged()
                    }
                }

                // The library's message is not shown; the user sees a translated generic Bluetooth
                // error.
                override fun discoveryError(message: String) {
                    runOnUiThread {
                        setMScanning(false)
                        dialogManager.showError(TranslationManager.translate("AnErrorOccuredPleaseCheckBluetoothAndTryAgain"))
                    }
                }
            })
        } catch (e: ConnectionException) {
            // findPrinters can throw before any callback runs; resetting the flag keeps later
            // rescans from being blocked by the mScanning check.
            setMScanning(false)
            dialogManager.showError(e.localizedMessage)
        }
    }

    /**
     * Does the Bluetooth work on a new thread and posts the progress dialog and its dismissal back
     * to the UI thread.
     */
    private fun sendStringToPrinter(address: String, name: String, printString: String) {
        AppAnalyticsTracker.trackAction("sendStringToPrinter", pageName)
        Thread {
            try {
                runOnUiThread {
                    dialogManager.showProgress()
                }

                // The address comes from discovery or from preferences, so a remembered printer
                // that is off or out of range fails here and lands in the catch block.
                val connection = BluetoothConnection(address)
                // The connection is used from this worker thread, which needs its own Looper
                if (Looper.myLooper() == null) {
                    Looper.prepare()
                }
                connection.open()
                try {
                    // The text goes out as its UTF-8 bytes as received; nothing is added to it here.
                    connection.write(printString.toByteArray(Charsets.UTF_8))

                    Thread.sleep(500)
                } finally {
                    connection.close()
                }

                Looper.myLooper()!!.quit()

                // Saved only after open, write and close all succeed; on the next onResume this
                // printer is then shown alone and preselected instead of a scan.
                setLastUsedPrinter(address, name)

                runOnUiThread {
                    dialogManager.dismissDialog()
                }

            } catch (e: Exception) {
                // Any exception dismisses the progress dialog and shows the exception's own
                // message.
                runOnUiThread {
                    dialogManager.dismissDialog()
                    dialogManager.showError(e.localizedMessage)
                }
            }
        }.start()
    }

    private fun setLastUsedPrinter(address: String, name: String) {
        EdafApplication.getPreferences().putString(kLastConnectedPrinterBTName, name)
        EdafApplication.getPreferences().putString(kLastConnectedPrinterBTAddress, address)
    }

    /**
     * Keeps mScanning and the rescan icon together, so the icon spins exactly while a scan is
     * marked as running.
     */
    private fun setMScanning(value: Boolean) {
        if (value == false) {
            stopScanningAnimation()
            runOnUiThread {
                stopScanningAnimation()
            }
        } else {
            runOnUiThread {
                startScanningAnimation()
            }
        }

        mScanning = value
    }

    private fun startScanningAnimation() {
        AppAnalyticsTracker.trackAction("startScanningAnimation", pageName)
        // One full turn around the icon's centre every 900 ms, repeated until
        // stopScanningAnimation clears it.
        val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.duration = 900
        rotate.repeatCount = Animation.INFINITE
        reScanButton?.startAnimation(rotate)
    }

    private fun stopScanningAnimation() {
        AppAnalyticsTracker.trackAction("stopScanningAnimation", pageName)
        reScanButton?.clearAnimation()
    }

    override fun clickBack(view: View) {
        finish()
    }

    /**
     * Declining the enable-Bluetooth request closes the screen, since no printer can be found
     * without it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.kEnableBluetoothRequest && resultCode == RESULT_CANCELED) {
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Both Bluetooth checks return before prepareUI and prepareRecyclerView, so on those paths the
     * list and print button are never set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zebra_printer_selection)
        reScanButton = findViewById(R.id.btnReScanPrinters)
        reScanButton?.setOnClickListener {
            scanForDevices()
        }

        txtTitle = findViewById(R.id.txtTitle)
        txtTitle.text = TranslationManager.translate("SelectPrinter")

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The activity finishes only after the user confirms the error dialog.
            dialogManager.showErrorWithCallback(TranslationManager.translate("AnErrorOccuredPleaseCheckBluetoothAndTryAgain"), object : DialogManager.DialogCompletionListener {
                override fun didCompletedPositive() {
                    finish()
                }
            })
            return
        }

        mBluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (mBluetoothAdapter == null) {
            dialogManager.showErrorWithCallback(TranslationManager.translate("AnErrorOccuredPleaseCheckBluetoothAndTryAgain"), object : DialogManager.DialogCompletionListener {
                override fun didCompletedPositive() {
                    finish()
                }
            })
            return
        }

        val extraString = intent.getStringExtra(kStringToPrint)
        if (extraString != null) {
            stringToPrint = extraString
        }

        prepareUI()
        prepareRecyclerView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied request, or an empty result from a cancelled one, closes the screen; a grant
        // does nothing here.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish()
        }
    }

    /**
     * Runs on every return to the screen, so the remembered-printer check and the Bluetooth and
     * permission prompts repeat each time.
     */
    override fun onResume() {
        super.onResume()
        // onCreate stops before setting up the list when Bluetooth is unavailable
        if (mBluetoothAdapter == null) {
            return
        }
        val lastUsedPrinter = getLastUsedPrinterData()
        if (lastUsedPrinter == null) {
            // If Bluetooth is off, the user is asked to enable it; cancelling finishes the
            // activity in onActivityResult.
            if (mBluetoothAdapter?.isEnabled == false) {
                val enableBtIntent = Intent("android.bluetooth.adapter.action.REQUEST_ENABLE")
                startActivityForResult(enableBtIntent, kEnableBluetoothRequest)
            } else {
                // When permission is missing, checkPermissions has already requested it and no
                // scan starts on this pass.
                if (checkPermissions()) {
                    scanForDevices()
                }
            }
        } else {
            // Replaces the list with the remembered printer and preselects it so printing works at
            // once; the rescan button brings back a full scan.
            adapterDataSet.clear()
            adapterDataSet.add(lastUsedPrinter)
            recyclerViewSelectionAdapter.selectedRowData = lastUsedPrinter
            recyclerViewSelectionAdapter.notifyDataSetChanged()
        }
    }
}
