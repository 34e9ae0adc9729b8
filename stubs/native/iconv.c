/* Stand-in for the character-conversion native library the ZBar barcode library loads
 * (System.loadLibrary("iconv")); the decoding is done in Java (stubs/net/sourceforge/zbar), so
 * this library only has to exist and load. */
int iconv_stand_in_loaded(void) { return 1; }
