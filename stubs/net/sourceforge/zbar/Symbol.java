// Stand-in for the ZBar barcode library's decoded symbol (not served here): the text and the
// barcode type in ZBar's numbering (64 = QR code, 13 = EAN-13, 8 = EAN-8, ...).
package net.sourceforge.zbar;

public class Symbol {
    public static final int QRCODE = 64;

    private final String data;
    private final int type;

    Symbol(String data, int type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
