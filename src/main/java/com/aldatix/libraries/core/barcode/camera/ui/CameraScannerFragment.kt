/*
 * Hosts a camera barcode scanner and hands the first decoded value to a BarcodeScanListener.
 * onActivityCreated asks for the camera permission, either straight away or through
 * onRequestPermissionsResult. Once it is granted, startBarcodeScanning builds an ML Kit scanner, a
 * CameraSource and a BarcodeScanningProcessor, and links them together. It then starts the preview
 * through startCameraSource, which onResume also calls. Each frame result arrives in the listener
 * from createBarcodeListener, which reports one barcode, turns off scanEnabled and plays a beep.
 * The flash state comes from the fragment arguments, is toggled in the UI and is saved under a
 * global key.
 */
package com.aldatix.libraries.core.barcode.camera.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.baktat.blgstuttgart.R
import com.aldatix.barcode.scanner.FragmentBarcodeScannerBinding
import com.aldatix.globals.LibraryGlobals
import com.aldatix.libraries.core.barcode.camera.BarcodeScanningProcessor
import com.aldatix.libraries.core.barcode.camera.common.Callback
import com.aldatix.libraries.core.barcode.camera.common.CameraSource
import com.aldatix.libraries.core.barcode.camera.common.CameraSourcePreview
import com.aldatix.libraries.core.barcode.camera.common.FrameMetadata
import com.aldatix.libraries.core.barcode.camera.common.GraphicOverlay
import com.aldatix.libraries.core.permissions.PermissionsHelper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import java.io.IOException

class CameraScannerFragment : Fragment(),
    ActivityCompat.OnRequestPermissionsResultCallback,
    CameraSourcePreview.CameraSourcePreviewCallbacks {
    /**
     * Set in onCreateView. It is read with !! by almost every method, so those methods must run
     * while the view exists.
     */
    private var binding: FragmentBarcodeScannerBinding? = null
    /**
     * Stays null until startBarcodeScanning runs. It goes back to null when the preview fails to
     * start, and startCameraSource then only logs "not started".
     */
    private var cameraSource: CameraSource? = null
    lateinit var mediaPlayer: MediaPlayer
    var flashOn = false
    /**
     * Volatile makes a listener assigned on one thread visible to reads on any other thread.
     */
    @Volatile
    var barcodeListener: BarcodeScanListener? = null
    lateinit var barcodeScanningProcessor: BarcodeScanningProcessor
    /**
     * Gates delivery in onSuccess. The first delivered barcode sets it to false, and nothing in
     * this class sets it back to true, so only a caller can re-enable scanning.
     */
    var scanEnabled: Boolean = true

    /**
     * Hides the toggle when the camera reports no flash mode, but still attaches the listener and
     * applies the current flashOn state. Each tap inverts flashOn, saves it under
     * "_kBarcodeScannerFlashStatus", then refreshes the icon and the torch.
     */
    private fun setupFlashToggle() {
        binding!!.run {
            if (cameraSource?.getFlashMode() == null) {
                flashToggleView.visibility = View.GONE
            }
        }

        binding!!.run {
            flashToggleView.setOnClickListener {
                flashOn = !flashOn
                LibraryGlobals.findInstance()!!.putBoolean("_kBarcodeScannerFlashStatus", flashOn)
                updateFlashIcon()
            }
        }
        updateFlashIcon()
    }

    /**
     * Keeps the icon and the camera flash in step. flashOn true gives the "torch" mode, and false
     * gives "off". Nothing is set on the camera while cameraSource is null.
     */
    private fun updateFlashIcon() {
        binding!!.run {
            flashToggleView.setImageResource(if (flashOn) R.drawable.ic_flash_on_black_24dp else R.drawable.ic_flash_off_black_24dp)
            val flashMode = if (flashOn) "torch" else "off"
            cameraSource?.setFlashMode(flashMode)
        }
    }

    private fun requestCameraPermission() {
        if (PermissionsHelper.isPermissionGranted(context!!, Manifest.permission.CAMERA)) {
            startBarcodeScanning()
        } else {
            val permission = Manifest.permission.CAMERA
            PermissionsHelper.askPermissionsFor(activity!!, permission)
        }
    }

    /**
     * Only the first barcode in a frame is used. setRunning(false) is called after every result,
     * including empty lists and frames that arrive after scanning was disabled.
     */
    private fun createBarcodeListener() = object : BarcodeScanningProcessor.BarcodeResultListener {
        override fun onSuccess(
            bitmap: Bitmap?,
            barcodeList: List<Barcode>,
            frameMetadata: FrameMetadata,
            graphicOverlay: GraphicOverlay,
        ) {
            if (barcodeList.isNotEmpty() && scanEnabled && barcodeList[0].rawValue != null) {
                val barcode = barcodeList[0]
                var barcodeValue = barcode.rawValue!!

                // Pad 12-digit codes to 13 digits
                if (barcodeValue.length == 12)
                    barcodeValue = "0$barcodeValue"

                barcodeListener?.didBarcodeReceived(barcodeValue)
                // Cleared right after delivery, so later frames decoding the same code do not call
                // didBarcodeReceived again.
                scanEnabled = false
                playBeep()
            }
            cameraSource?.setRunning(false)
        }

        override fun onFailure(e: Exception) {
            // Any processing failure is reported as fatal, with the exception's localized message.
            barcodeListener?.didErrorReceived(true, e.localizedMessage)
        }
    }


    companion object {
        /**
         * Creates a new instance of the fragment.
         * @param isFlashOn
         * @return A new instance of [CameraScannerFragment].
         */

        @JvmStatic
        fun newInstance(closeAfterScan: Boolean, isFlashOn: Boolean): CameraScannerFragment =
            CameraScannerFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("closeAfterScan", closeAfterScan)
                    putBoolean("isFlashOn", isFlashOn)
                }
            }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registers this fragment for preview callbacks before scanning can start.
        binding!!.preview.setCallbacks(this)

        // Request camera permissions
        requestCameraPermission()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        arguments?.let {
            // Sets the initial torch state. setupFlashToggle applies it once the camera is ready.
            flashOn = it.getBoolean("isFlashOn", false)
            it.getBoolean("closeAfterScan", false)
        }

        mediaPlayer = MediaPlayer()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflated with attachToParent false, because the fragment system attaches the returned
        // root itself.
        binding = FragmentBarcodeScannerBinding.inflate(inflater, container, false)
        // Inflate the layout for this fragment
        return binding!!.root
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraSource?.release()
        // The host dismisses this fragment as the barcode arrives: a beep still playing is let finish first.
        if (mediaPlayer.isPlaying) mediaPlayer.setOnCompletionListener { it.release() } else mediaPlayer.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Stops the preview on pause. onResume restarts it through startCameraSource.
        binding!!.preview?.stop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, since only the camera permission is requested.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startBarcodeScanning()
        } else {
            // On denial, "Ok" requests the permission again. "Cancel" reports a fatal error with
            // the default "Finish" message.
            AlertDialog.Builder(context).setTitle("Error")
                .setMessage("To scan barcode with camera, permission is needed.")
                .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
                    requestCameraPermission()
                }).setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                    barcodeListener?.didErrorReceived(true)
                }).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Before the permission is granted cameraSource is still null, so this call only logs "not
        // started".
        if (binding!!.preview != null) {
            startCameraSource()
        }
    }

    private fun startBarcodeScanning() {
        // Set up the camera source for barcode scanning
        val barcodeScannerOptions = BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build()
        val scanner = BarcodeScanning.getClient(barcodeScannerOptions)
        // The overlay is passed in so that the camera source and the preview draw onto the same
        // GraphicOverlay.
        cameraSource = activity?.let { CameraSource(it, binding!!.graphicOverlay) }
        cameraSource?.setDelegate(object : Callback {
            // Runs once the camera is set up. It passes the tint view's frame rectangle and the
            // preview size to the processor, which relies on barcodeScanningProcessor already
            // being assigned below. After that it builds the flash toggle, because flash support
            // is known only at this point.
            override fun onDone() {
                barcodeScanningProcessor.setDimensions(
                    binding!!.overlayTintView.frame.x,
                    binding!!.overlayTintView.frame.y,
                    binding!!.overlayTintView.frame.width,
                    binding!!.overlayTintView.frame.height,
                    binding!!.preview.width,
                    binding!!.preview.height
                )
                setupFlashToggle()
            }
        })
        cameraSource?.setFacing(CameraSource.defaultFacing())
        // Assigned before startCameraSource so that the lateinit processor exists when onDone or
        // frame results first use it.
        barcodeScanningProcessor = BarcodeScanningProcessor(scanner)
        barcodeScanningProcessor.barcodeResultListener = createBarcodeListener()
        cameraSource?.setMachineLearningFrameProcessor(barcodeScanningProcessor)
        startCameraSource()
    }

    @SuppressLint("MissingPermission")
    private fun startCameraSource() {
        if (binding!!.preview == null) {
            barcodeListener?.didErrorReceived(true, "Camera surface could not be created.")
            return
        }
        // The Play services check shows a resolution dialog with request code 1001 when the result
        // is not SUCCESS, but the camera start below is still attempted.
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext())
        Log.d("BarcodeScannerFragment", "startCameraSource: $code")

        if (code != ConnectionResult.SUCCESS) {

            val dlg = GoogleApiAvailability.getInstance().getErrorDialog(requireActivity(), code, 1001)
            dlg?.show()
        }

        if (cameraSource != null && binding!!.preview != null && binding!!.graphicOverlay != null) {
            try {
                Log.d("BarcodeScannerFragment", "startCameraSource: ")
                binding!!.preview.start(cameraSource!!, binding!!.graphicOverlay)

            } catch (e: IOException) {
                Log.d("BarcodeScannerFragment", "Unable to start camera source.", e)
                // Before releasing, the flash is switched off if the camera supports a flash mode.
                // Clearing cameraSource afterwards makes later startCameraSource calls skip the
                // start.
                if (cameraSource != null && cameraSource?.getFlashMode() != null) {
                    cameraSource?.setFlashMode("off")
                }
                cameraSource?.release()
                cameraSource = null
            }
        } else {
            Log.d("BarcodeScannerFragment", "startCameraSource: not started")

        }
    }

    fun playBeep() {
        try {
            // A player that is still playing is stopped, released and replaced before the beep
            // asset is loaded into it.
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
                mediaPlayer.release()

                mediaPlayer = MediaPlayer()
            }
            context?.let {
                // Reads "beep.mp3" from the app assets using its offset and length. The descriptor
                // is closed once the data source has been set.
                val descriptor = it.assets.openFd("beep.mp3")

                mediaPlayer.reset()
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength())
                } finally {
                    descriptor.close()
                }

                mediaPlayer.prepare()
                mediaPlayer.setVolume(1f, 1f)
                mediaPlayer.isLooping = false
                mediaPlayer.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCameraError(e: Throwable?) {
    }

    interface BarcodeScanListener {
        fun didBarcodeReceived(barcode: String)
        /**
         * fatal tells the host whether scanning can continue. The "Finish" default is the message
         * sent when the user cancels the permission dialog.
         */
        fun didErrorReceived(fatal: Boolean, message: String = "Finish")
    }

}
