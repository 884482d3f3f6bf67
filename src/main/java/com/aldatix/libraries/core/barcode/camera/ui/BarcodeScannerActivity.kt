/*
 * Runs a full-screen camera screen that scans barcodes of every format with ML Kit and returns the
 * first decoded value to the caller as an activity result. onCreate finds the views and checks
 * camera permission. Once permission is granted, startBarcodeScanning builds the CameraSource,
 * attaches a BarcodeScanningProcessor whose listener delivers results, and starts the preview.
 * When the camera source reports done, the processor receives the tint frame and preview size, and
 * the flash toggle is set up. Flash state is mirrored into LibraryGlobals under one key so a later
 * launch can restore it.
 */
package com.aldatix.libraries.core.barcode.camera.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.hardware.Camera.Parameters
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import com.baktat.blgstuttgart.R
import com.aldatix.globals.LibraryGlobals
import com.aldatix.libraries.core.barcode.camera.BarcodeScanningProcessor
import com.aldatix.libraries.core.barcode.camera.common.Callback
import com.aldatix.libraries.core.barcode.camera.common.CameraSource
import com.aldatix.libraries.core.barcode.camera.common.CameraSourcePreview
import com.aldatix.libraries.core.barcode.camera.common.FrameMetadata
import com.aldatix.libraries.core.barcode.camera.common.GraphicOverlay
import com.aldatix.libraries.core.barcode.camera.common.OverlayTintView
import com.aldatix.libraries.core.permissions.PermissionsHelper
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import java.io.IOException

/**
 * Acting as the preview's callbacks lets camera preview errors reach showErrorDialog.
 */
class BarcodeScannerActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback, CameraSourcePreview.CameraSourcePreviewCallbacks {

    // region Fields
    private var cameraSource: CameraSource? = null
    private var cameraPreview: CameraSourcePreview? = null
    private var graphicOverlay: GraphicOverlay? = null

    private var flashToggleView: AppCompatImageView? = null
    private var tintOverlay: OverlayTintView? = null

    /** Instance that scans the frames. */
    private var barcodeProcessor: BarcodeScanningProcessor? = null

    /** Instance that plays the feedback beep. */
    private var beepPlayer: MediaPlayer? = null

    /**
     * Torch state, flipped by the toggle and saved to LibraryGlobals on every click; restored at
     * launch only when the keepLatestFlashStatus extra is true.
     */
    private var flashOn = false

    private val tag = "BarcodeScannerActivity"

    /**
     * Cleared after the first accepted barcode, so frames that arrive before finish takes effect
     * cannot set a second result.
     */
    private var scanEnabled: Boolean = true
    // endregion

    // region On Create
    override fun onCreate(savedInstanceState: Bundle?) {
        // Fullscreen flags are set before super.onCreate and setContentView, so the window is
        // fullscreen before the layout is inflated.
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            Log.e(tag, "Barcode scanner could not go into fullscreen mode!")
        }

        super.onCreate(savedInstanceState)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        setContentView(R.layout.activity_barcode_scanner)

        val intent = intent
        // When the extra is missing or false, the saved flag is reset to false, so a normal launch
        // starts with the flash off.
        val keepFlashStatus = intent.getBooleanExtra("keepLatestFlashStatus", false)
        if (keepFlashStatus) {
            flashOn = LibraryGlobals.findInstance()?.getBoolean("_kBarcodeScannerFlashStatus", false) ?: false
        } else {
            LibraryGlobals.findInstance()?.putBoolean("_kBarcodeScannerFlashStatus", false)
        }

        graphicOverlay = findViewById(R.id.graphicOverlay)

        cameraPreview = findViewById<CameraSourcePreview>(R.id.preview)?.apply {
            setCallbacks(this@BarcodeScannerActivity)
        }

        flashToggleView = findViewById(R.id.flashToggleView)
        tintOverlay = findViewById(R.id.overlayTintView)
        beepPlayer = MediaPlayer()

        // The camera starts here only if permission is already held; otherwise
        // onRequestPermissionsResult resumes the flow.
        startCameraIfPermitted()
    }
    // endregion

    // region Functions

    private fun startCameraIfPermitted() {
        if (PermissionsHelper.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            startBarcodeScanning()
        } else {
            PermissionsHelper.askPermissionsFor(this, Manifest.permission.CAMERA)
        }
    }

    private fun setupFlashToggle() {

        // When the camera source reports no flash mode, the toggle is hidden; the click listener
        // below is still attached.
        if (cameraSource!!.flashMode == null) {
            flashToggleView!!.apply {
                visibility = View.GONE
            }
        }

        flashToggleView!!.apply {
            setOnClickListener {
                flashOn = !flashOn
                LibraryGlobals.findInstance()?.putBoolean("_kBarcodeScannerFlashStatus", flashOn)
                updateFlashState()
            }
        }

        // Applies the restored or default flashOn to both the icon and the camera as soon as setup
        // finishes.
        updateFlashState()
    }

    /**
     * Keeps the icon and the camera's flash mode in step with flashOn; TORCH keeps the light on
     * continuously rather than firing it once. Needs a non-null cameraSource.
     */
    private fun updateFlashState() {
        flashToggleView!!.apply {
            setImageResource(if (flashOn) R.drawable.ic_flash_on_black_24dp else R.drawable.ic_flash_off_black_24dp)
        }

        (if (flashOn) Parameters.FLASH_MODE_TORCH else Parameters.FLASH_MODE_OFF).let { mode ->
            cameraSource!!.flashMode = mode
        }
    }

    override fun onPause() {
        super.onPause()
        // The preview is only stopped here and the source is kept, so onResume can restart it with
        // the same source.
        cameraPreview?.stop()
    }

    override fun onResume() {
        super.onResume()
        if (cameraPreview != null) {
            // startCameraPreview does nothing while cameraSource is null, for example before
            // permission has been granted.
            startCameraPreview()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The source is released only here, which lets pause and resume reuse it.
        cameraSource?.release()
        // A beep still playing is let finish before its player is released.
        beepPlayer?.let { player -> if (player.isPlaying) player.setOnCompletionListener { it.release() } else player.release() }
        beepPlayer = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked because only CAMERA is requested. On denial, Ok checks
        // and asks again. Cancel finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // camera permission granted.
            startBarcodeScanning()
        } else {
            AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("To scan barcode with camera, permission is needed.")
                    .setPositiveButton("Ok") { _, _ ->
                        startCameraIfPermitted()
                    }
                    .setNegativeButton("Cancel") { _, _ ->
                        this@BarcodeScannerActivity.finish()
                    }
                    .show()
        }
    }

    // region Create Barcode Scanner
    private fun startBarcodeScanning() {
        val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .build()

        val barcodeScanner = BarcodeScanning.getClient(options)

        // cameraSource stays null when the overlay view is missing.
        cameraSource = graphicOverlay?.let { CameraSource(this, it) }

        // onDone passes the tint overlay's frame rectangle and the preview's width and height to
        // the processor. Flash setup waits until this point, after the camera source has reported
        // back.
        cameraSource!!.setDelegate(object : Callback {
            override fun onDone() {
                barcodeProcessor!!.setDimensions(
                        tintOverlay!!.frame.x,
                        tintOverlay!!.frame.y,
                        tintOverlay!!.frame.width,
                        tintOverlay!!.frame.height,
                        cameraPreview!!.width,
                        cameraPreview!!.height
                )
                setupFlashToggle()
            }
        })

        cameraSource!!.setFacing(CameraSource.defaultFacing())
        // The processor is created and given its listener before the preview starts, so it exists
        // by the time onDone uses it.
        barcodeProcessor = BarcodeScanningProcessor(barcodeScanner)
        barcodeProcessor!!.barcodeResultListener = createBarcodeResultListener()
        cameraSource!!.setMachineLearningFrameProcessor(barcodeProcessor!!)

        startCameraPreview()
    }

    private fun createBarcodeResultListener(): BarcodeScanningProcessor.BarcodeResultListener {
        return object : BarcodeScanningProcessor.BarcodeResultListener {
            override fun onSuccess(originalCameraImage: Bitmap?, barcodeList: List<Barcode>, frameMetadata: FrameMetadata, graphicOverlay: GraphicOverlay) {
                // Only the first barcode in the list is used, and only when it has a text value.
                if (barcodeList.isNotEmpty() && scanEnabled && barcodeList[0].rawValue != null) {
                    // first barcode
                    val barcode = barcodeList[0]
                    var barcodeData = barcode.rawValue!!
                    // A 12-character value is padded to 13 characters with a leading zero, e.g.
                    // "123456789012" becomes "0123456789012".
                    if (barcodeData.length == 12) {
                        barcodeData = "0$barcodeData"
                    }

                    scanEnabled = false

                    playBeep()

                    val intent = Intent()
                    intent.putExtra("barcode", barcodeData)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }

                // setRunning(false) is called after every successful frame callback, including
                // frames with no barcode.
                cameraSource!!.setRunning(false)
            }

            /**
             * A scanner failure ends the screen with RESULT_CANCELED and puts the exception into
             * the "exception" extra.
             */
            override fun onFailure(e: Exception) {
                val intent = Intent()
                intent.putExtra("exception", e)
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startCameraPreview() {
        // Without a preview view there is nothing to show, so the screen reports the problem and
        // closes.
        if (cameraPreview == null) {
            Toast.makeText(this, "Camera surface could not be created.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        if (cameraSource != null && graphicOverlay != null) {
            try {
                cameraPreview?.start(cameraSource!!, graphicOverlay!!)
            } catch (e: IOException) {
                if (cameraSource?.flashMode != null) {
                    cameraSource?.flashMode = Parameters.FLASH_MODE_OFF
                }
                cameraSource!!.release()
                cameraSource = null
            }
        }
    }

    /**
     * Plays assets/beep.mp3 once at full volume. A player that is still playing is stopped,
     * released and replaced before it is loaded again. The asset descriptor is closed after
     * setDataSource has taken its offset and length. Errors are only printed, so a failed beep
     * never blocks the scan result.
     */
    fun playBeep() {

        try {
            if (beepPlayer!!.isPlaying) {
                beepPlayer!!.stop()
                beepPlayer!!.release()
                beepPlayer = MediaPlayer()
            }

            val openFd: AssetFileDescriptor = assets.openFd("beep.mp3")
            beepPlayer!!.setDataSource(openFd.fileDescriptor, openFd.startOffset, openFd.length)
            openFd.close()
            beepPlayer!!.prepare()
            beepPlayer!!.setVolume(1f, 1f)
            beepPlayer!!.isLooping = false
            beepPlayer!!.start()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the preview's error message; Ok returns RESULT_CANCELED and closes the screen. e must
     * be non-null.
     */
    override fun onCameraError(e: Throwable?) {
        val builder = AlertDialog.Builder(this)

        builder.setMessage(e!!.localizedMessage).setPositiveButton("Ok"
        ) { dialog: DialogInterface?, which: Int ->
            setResult(RESULT_CANCELED)
            finish()
        }.show()
    }
    // endregion

    // endregion
}
