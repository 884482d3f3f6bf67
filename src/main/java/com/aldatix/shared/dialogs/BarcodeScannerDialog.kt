/*
 * A dialog that lets the user scan a barcode either with an embedded camera scanner fragment or
 * with the device's built-in scanner, and passes each scanned code to an optional callback. Once
 * the activity is created it fills in the texts, wires the source switch and the two toggle icons,
 * and then picks the starting source from the device model name. Switching sources adds or removes
 * the camera fragment in a child container and hides or shows the hint for the built-in scanner.
 * When a camera fragment attaches, the dialog registers itself as that fragment's listener, so
 * camera results and errors arrive here.
 */
package com.aldatix.shared.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.baktat.blgstuttgart.R
import com.aldatix.EdafApplication
import com.aldatix.ViewIds
import com.aldatix.device.DeviceInfo
import com.aldatix.libraries.core.barcode.camera.ui.CameraScannerFragment
import com.aldatix.managers.DialogManager
import com.aldatix.managers.TranslationManager

class BarcodeScannerDialog : DialogFragment(), CameraScannerFragment.BarcodeScanListener {
    /**
     * Volatile makes a callback set on one thread visible to the thread that delivers a barcode.
     */
    @Volatile
    var callback: ScanResultCallback? = null

    /**
     * true puts a camera fragment in the container; false removes it and shows the built-in
     * scanner hint.
     */
    private fun changeSource(useCamera: Boolean){
        if(useCamera){
            requireView().findViewById<LinearLayout>(ViewIds.scannerDescriptionContainer).visibility = View.GONE
            val cameraScannerFragment = CameraScannerFragment.newInstance(true,false)
            val transaction = childFragmentManager.beginTransaction()
            // The tag lets the false branch find this fragment again, and replace keeps at most
            // one camera fragment in the container.
            transaction.replace(R.id.fragmentContainer, cameraScannerFragment,"BarcodeScannerFragment")
            transaction.commit()
        }else{
            // Null when no camera fragment was ever added; then only the hint is shown.
            val cameraScannerFragment = childFragmentManager.findFragmentByTag("BarcodeScannerFragment")
            if(cameraScannerFragment!=null){
                val transaction = childFragmentManager.beginTransaction()
                transaction.remove(cameraScannerFragment)
                transaction.commit()
            }
            requireView().findViewById<LinearLayout>(ViewIds.scannerDescriptionContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Unknown language codes fall back to the German text, the same as "DEU".
     */
    private val localizedUsageInfo: String
        get() {
            val settingsLang = EdafApplication.getSelectedLanguage()
            var useInternalScanner = "Verwenden Sie zum Scannen von QR-Code den geräteinternen Scanner."
            when (settingsLang) {
                "ENG" -> useInternalScanner = "To scan QR, use device internal scanner."
                "DEU" -> useInternalScanner = "Verwenden Sie zum Scannen von QR-Code den geräteinternen Scanner."
                "FRA" -> useInternalScanner = "Pour numériser un code QR, utilisez le scanner interne du périphérique."
                "TR" -> useInternalScanner = "QR taraması yapmak için cihazın dahili tarayıcısını kullanın."
                "I" -> useInternalScanner = "Per scansionare il codice QR, utilizzare lo scanner interno del dispositivo."
            }
            return useInternalScanner
        }

    private fun prepare(){
        val modelName : String? = DeviceInfo.getModelName();
        var hasCamera = true
        var hasScanner = false
        // "CT60", "TC70" and "RK25" have both sources, "CN51" has only the scanner, and any other
        // model, including a null name, has only the camera.
        when (modelName) {
            "CT60", "TC70", "RK25" -> {
                hasCamera = true
                hasScanner = true
            }
            "CN51" -> {
                hasCamera = false
                hasScanner = true
            } else -> {
                hasCamera = true
                hasScanner = false
            }
        }
        // With both sources the switch is shown and the dialog starts on the built-in scanner.
        if(hasCamera && hasScanner){
            requireView().findViewById<LinearLayout>(ViewIds.toggleSwitchContainer).visibility = View.VISIBLE
            changeSource(false)
        } else if(hasCamera){
            requireView().findViewById<LinearLayout>(ViewIds.toggleSwitchContainer).visibility = View.GONE
            changeSource(true)
        } else if(hasScanner){
            requireView().findViewById<LinearLayout>(ViewIds.toggleSwitchContainer).visibility = View.GONE
            changeSource(false)
        }
    }

    override fun didBarcodeReceived(barcode: String) {
        println("didBarcodeReceived $barcode")
        // With no callback set, the scanned code is dropped.
        callback?.onBarcodeScanned(barcode);
    }

    /**
     * Shows the error as a toast and closes the dialog.
     */
    override fun didErrorReceived(shouldFinish: Boolean, error: String) {
        DialogManager.showToast(error);
        dismiss();
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // requireView works here because onCreateView has already returned the inflated layout.
        requireView().findViewById<AppCompatTextView>(ViewIds.internalScannerDescription).text = localizedUsageInfo
        requireView().findViewById<AppCompatTextView>(ViewIds.dialogInformation).text = TranslationManager.translate("PleaseScanTheShowroomBarcode")
        val sourceSwitch = requireView().findViewById<Switch>(ViewIds.sourceSwitch)
        // Checked means camera, so every source change goes through this listener.
        sourceSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            changeSource(isChecked)
        }
        // The icons only set the switch; the listener runs only when the switch value actually
        // changes.
        requireView().findViewById<AppCompatImageView>(ViewIds.cameraToggle).setOnClickListener{
            val sourceSwitch = requireView().findViewById<Switch>(ViewIds.sourceSwitch)
            sourceSwitch.isChecked = true
        }
        requireView().findViewById<AppCompatImageView>(ViewIds.scannerToggle).setOnClickListener{
            val sourceSwitch = requireView().findViewById<Switch>(ViewIds.sourceSwitch)
            sourceSwitch.isChecked = false
        }
        // Runs last so that the views it toggles are already filled in and wired.
        prepare();
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        // Covers each camera fragment added in changeSource, so results reach didBarcodeReceived.
        if(childFragment is CameraScannerFragment){
            childFragment.barcodeListener = this;
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        return dialog
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_fragment_barcode_scanner, container, false)
    }

    interface ScanResultCallback {
        fun onBarcodeScanned(barcode: String)
    }

    companion object {
        const val TAG = "BarcodeScannerDialog"
        @JvmStatic
        fun present(fragmentManager: FragmentManager) {
            val showroomLocationDialog = BarcodeScannerDialog()
            showroomLocationDialog.show(fragmentManager, TAG)
        }
    }
}
