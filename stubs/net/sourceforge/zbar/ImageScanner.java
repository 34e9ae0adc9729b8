// Stand-in for the ZBar barcode library's scanner (not served here): hands the decoding of a
// "Y800" image on to zxing (com.google.zxing:core). A density of 1 asks for a thorough scan
// (zxing's TRY_HARDER); a sparser density scans quickly.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {
    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet();

    /**
     * The symbology argument is ignored and only the two densities are stored, whereas ZBar
     * applies a setting to the symbology it names.
     */
    public void setConfig(int symbology, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        }
    }

    /** Scans a "Y800" image; returns the number of symbols found (0 or 1). */
    public int scanImage(Image image) {
        results = new SymbolSet();
        int w = image.getWidth(), h = image.getHeight();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (xDensity <= 1 && yDensity <= 1) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        try {
            // At most one symbol is decoded per scan, unlike ZBar, which reports every symbol it
            // finds in the image.
            com.google.zxing.Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(image.getData(), w, h, 0, 0, w, h, false))), hints);
            results.add(new Symbol(r.getText(), typeOf(r.getBarcodeFormat())));
        } catch (ReaderException e) {
            // nothing found
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private static int typeOf(BarcodeFormat f) {
        switch (f) {
            case QR_CODE: return Symbol.QRCODE;
            case EAN_13: return 13;
            case EAN_8: return 8;
            case UPC_A: return 12;
            case UPC_E: return 9;
            case CODE_39: return 39;
            case CODE_93: return 93;
            case CODE_128: return 128;
            case CODABAR: return 38;
            case ITF: return 25;
            case PDF_417: return 57;
            default: return 0;
        }
    }
}
