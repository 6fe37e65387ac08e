/*
 * Stand-in for Google Play services' vision Barcode, which no registry here serves: a detected
 * code and the text it holds.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String rawValue;
}
