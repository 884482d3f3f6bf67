/*
 * Adapts an ML Kit BarcodeScanner to VisionProcessorBase. detectInImage passes each InputImage to
 * the scanner, and the overridden onSuccess and onFailure forward results or errors to an optional
 * BarcodeResultListener. With no listener set, results are dropped and failures are only logged.
 * detector must be non-null whenever detectInImage or stop is called, or the !! throws. stop
 * closes the scanner.
 */
package com.aldatix.libraries.core.barcode.camera

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.Log
import com.aldatix.libraries.core.barcode.camera.common.FrameMetadata
import com.aldatix.libraries.core.barcode.camera.common.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage

class BarcodeScanningProcessor(private var detector: BarcodeScanner?): VisionProcessorBase<List<Barcode>>() {
    var barcodeResultListener: BarcodeResultListener? = null
    private val TAG = "BarcodeScanningProcessor"
    override fun detectInImage(image: InputImage): Task<List<Barcode>> {
        return detector!!.process(image!!)
    }
    @SuppressLint("LongLogTag")
    override fun onFailure(e: Exception) {
        Log.e(TAG, "Barcode detection failed $e")
        if (barcodeResultListener != null) {
            barcodeResultListener!!.onFailure(e)
        }
    }

    override fun stop() {
        detector!!.close()
    }
    override fun onSuccess(bitmap: Bitmap?, results: List<Barcode>, frameMetadata: FrameMetadata, graphicOverlay: GraphicOverlay) {
        if (barcodeResultListener != null) {
            barcodeResultListener!!.onSuccess(bitmap, results, frameMetadata, graphicOverlay)
        }
    }
    /**
     * The caller implements this to receive the decoded barcodes together with the frame bitmap,
     * its metadata and the overlay to draw on, or the detection exception.
     */
    interface BarcodeResultListener {
        fun onSuccess(bitmap: Bitmap?, results: List<Barcode>, frameMetadata: FrameMetadata, graphicOverlay: GraphicOverlay)
        fun onFailure(e: Exception)
    }
}
