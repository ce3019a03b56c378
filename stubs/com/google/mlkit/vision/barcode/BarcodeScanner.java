// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (the real detector is
// Android native code). process(image) scans the image's Bitmap for QR codes with zxing (core)
// at once on the calling thread and returns an already completed play-services Task holding them
// (Barcode.FORMAT_QR_CODE, raw value = decoded text, UTF-8 assumed for byte data without a
// declared charset). An image without a readable code, or without a Bitmap, gives an empty list;
// other formats are not read, so options without FORMAT_QR_CODE (nor "all formats") find nothing.
// close() releases the detector; there is no native one here, so it does nothing.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BarcodeScanner {

    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        try {
            return Tasks.forResult(scan(image));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
    }

    private List<Barcode> scan(InputImage image) {
        int formats = options.getBarcodeFormats();
        boolean wantsQr = formats == Barcode.FORMAT_ALL_FORMATS
                || (formats & Barcode.FORMAT_QR_CODE) != 0;
        // The rotation degrees are ignored here. ML Kit uses them to turn the image upright before
        // detecting.
        Bitmap bitmap = image == null ? null : image.getBitmapInternal();
        if (!wantsQr || bitmap == null) {
            return new ArrayList<>();
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

        // Several codes in one image are read by the multi reader; the single reader is a second
        // try for a lone code the multi reader missed.
        Set<String> texts = new LinkedHashSet<>();
        try {
            // Codes with the same text merge into one entry here. ML Kit returns each code it
            // detects.
            for (Result result : new QRCodeMultiReader().decodeMultiple(binary, hints)) {
                texts.add(result.getText());
            }
        } catch (ReaderException notFound) {
            // none found this way
        }
        if (texts.isEmpty()) {
            try {
                texts.add(new QRCodeReader().decode(binary, hints).getText());
            } catch (ReaderException notFound) {
                // no readable code: empty list
            }
        }

        List<Barcode> barcodes = new ArrayList<>();
        for (String text : texts) {
            barcodes.add(new Barcode(Barcode.FORMAT_QR_CODE, text));
        }
        return barcodes;
    }
}
