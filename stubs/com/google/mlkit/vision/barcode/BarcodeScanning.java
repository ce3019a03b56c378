// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning (the real detector is
// Android native code): makes the zxing-backed stand-in BarcodeScanner.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        if (options == null) {
            throw new NullPointerException("options");
        }
        return new BarcodeScanner(options);
    }
}
