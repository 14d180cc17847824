package com.belronia.android.ui.devices

import android.annotation.SuppressLint

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

import timber.log.Timber

class QrCodeAnalyzer(private val onQrCodesDetected: (qrCodes: List<Barcode>) -> Unit) :
    ImageAnalysis.Analyzer {
    // Detection is limited to QR codes. The options and client are built once and reused for every frame.
    private val options =
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
            )
            .build()
    private val scanner = BarcodeScanning.getClient(options)
    /**
     * Reading imageProxy.image uses a CameraX API that needs an opt-in, and this annotation
     * suppresses that lint check.
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        try {
            val mediaImage = imageProxy.image
            // A frame with no backing image is skipped and no callback fires. Each frame is closed
            // once read, so CameraX delivers the next one.
            if (mediaImage != null) {
                val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                // Processing is asynchronous, so the callbacks run after analyze returns. The
                // success list may be empty.
                scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        onQrCodesDetected(barcodes)
                    }
                    .addOnFailureListener {
                        Timber.e(it, "QrCodeAnalyzer: something went wrong")
                    }
                    .addOnCompleteListener { imageProxy.close() }
            } else {
                imageProxy.close()
            }
        } catch (e: Exception) {
            Timber.e(e, "QrCodeAnalyzer: Error analyzing camera image")
            imageProxy.close()
        }
    }
}
