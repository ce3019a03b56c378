/*
 * Shows a full-screen back-camera preview under an overlay view, scans frames for QR codes with ML
 * Kit and returns the first decoded text to the caller. onCreate builds the views and a QR-only
 * scanner; startCamera then waits for the camera provider, and bindCamera attaches preview and
 * analysis use cases to this activity's lifecycle. The isProcessing and hasResult flags allow only
 * one frame to be scanned at a time and only one result to be delivered. On a hit, the camera is
 * unbound, the device vibrates and beeps, and the text goes back as the "qr_result" extra with
 * RESULT_OK.
 */
package ua.com.zalrinor;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

public class QRScannerActivity extends AppCompatActivity {

    private PreviewView previewView;
    private BarcodeScanner barcodeScanner;
    private ProcessCameraProvider cameraProvider;
    private OverlayView overlay;
    /**
     * True while an ML Kit call is in flight. It is cleared in the completion listener whether the
     * scan succeeded or failed.
     */
    private boolean isProcessing = false;
    /**
     * Set once a code is found and never cleared, so later frames, and later barcodes in the same
     * list, are ignored.
     */
    private boolean hasResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Превью камеры
        previewView = new PreviewView(this);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Оверлей для затемнения
        overlay = new OverlayView(this);

        FrameLayout container = new FrameLayout(this);
        container.addView(previewView);
        // Added after the preview so the overlay draws on top of it.
        container.addView(overlay);
        setContentView(container);

        // ML Kit сканер
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        barcodeScanner = BarcodeScanning.getClient(options);

        startCamera();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(this);

        // Runs on the main executor, so bindCamera binds the use cases from the main thread.
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                bindCamera();
            } catch (Exception e) {
                e.printStackTrace();
                // Without a camera there is nothing to scan: return to the caller (cancelled).
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera() {
        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer still holds one, so a slow
        // scan never builds a queue.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        analysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> {
            if (isProcessing || hasResult) {
                // Closing the frame here lets CameraX deliver the next one while a scan is pending
                // or already done.
                imageProxy.close();
                return;
            }

            android.media.Image mediaImage = imageProxy.getImage();
            if (mediaImage == null) return;

            // Frames are skipped while the overlay reports no framing rectangle for the preview.
            if (overlay.getFramingRect(previewView) == null) {
                imageProxy.close();
                return;
            }

            // Set before process() so frames arriving during the asynchronous scan are dropped at
            // the check above.
            isProcessing = true;
            int rotation = imageProxy.getImageInfo().getRotationDegrees();
            InputImage image = InputImage.fromMediaImage(mediaImage, rotation);

            barcodeScanner.process(image)
                    .addOnSuccessListener(barcodes -> {
                        for (Barcode barcode : barcodes) {
                            if (!hasResult) {
                                hasResult = true; // блокируем повтор
                                vibrate();
                                beep();

                                // Останавливаем камеру сразу
                                if (cameraProvider != null) {
                                    cameraProvider.unbindAll();
                                }

                                String qrText = barcode.getRawValue();

                                Intent intent = new Intent();
                                intent.putExtra("qr_result", qrText);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            }
                        }
                    })
                    .addOnFailureListener(e -> e.printStackTrace())
                    .addOnCompleteListener(task -> {
                        // Closing here, after success or failure, releases the frame for the next
                        // analysis, and clearing isProcessing reopens the gate.
                        imageProxy.close();
                        isProcessing = false;
                    });
        });

        // Removes any use cases bound earlier, so only this preview and analysis stay bound.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, analysis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ML Kit scanner created in onCreate.
        barcodeScanner.close();
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Only API 26 and up vibrate, for 100 ms at default amplitude; older devices get no
        // vibration.
        if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    private void beep() {
        // Plays a 150 ms beep on the music stream at volume 100.
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        tg.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        // Released once the tone has played, so its native resources are not kept.
        new Handler(Looper.getMainLooper()).postDelayed(tg::release, 200);
    }
}
