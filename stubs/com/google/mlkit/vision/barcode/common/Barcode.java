// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (the real detector is
// Android native code): one code found by the stand-in BarcodeScanner, which reads QR codes only.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {

    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_QR_CODE = 256;

    private final int format;
    private final String rawValue;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }

    public int getFormat() {
        return format;
    }

    /** The decoded text of the code. */
    public String getRawValue() {
        return rawValue;
    }
}
