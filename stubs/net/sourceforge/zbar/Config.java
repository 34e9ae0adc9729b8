// Stand-in for the ZBar barcode library's scanner settings (not served here); the decoding is
// handed on to zxing (see ImageScanner).
package net.sourceforge.zbar;

public class Config {
    /** Scan every n-th column / row; 1 scans the whole image thoroughly. */
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
