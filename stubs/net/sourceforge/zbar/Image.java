// Stand-in for the ZBar barcode library's image (not served here): holds "Y800" grey bytes (one
// byte a pixel) or "RGB4" ARGB ints, and converts the latter to "Y800" for the scanner.
package net.sourceforge.zbar;

public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] bytes;
    private int[] ints;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        bytes = data;
    }

    public void setData(int[] data) {
        ints = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFormat() {
        return format;
    }

    public byte[] getData() {
        return bytes;
    }

    /** Only "Y800" is asked for: a grey byte per pixel from ARGB ints, or the Y800 bytes as they are. */
    public Image convert(String toFormat) {
        if (!"Y800".equals(toFormat)) {
            throw new UnsupportedOperationException(format + " -> " + toFormat);
        }
        Image out = new Image(width, height, toFormat);
        // Byte data is handed on unchanged whatever the image's format, where ZBar converts it;
        // only ARGB ints are turned into grey here.
        if (ints == null) {
            out.setData(bytes);
            return out;
        }
        byte[] grey = new byte[width * height];
        for (int i = 0; i < grey.length; i++) {
            int p = ints[i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            grey[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        out.setData(grey);
        return out;
    }
}
