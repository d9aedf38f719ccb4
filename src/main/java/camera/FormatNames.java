/*
 * Maps between barcode format names and the single-bit flags the scanner uses.
 */
package camera;

/** The barcode formats, each a single bit: 1 is NAMES[0], 2 is NAMES[1] and so on. */
public final class FormatNames {
  static final String[] NAMES = {
    "code128", "code39", "code93", "codabar", "dataMatrix", "ean13", "ean8", "itf", "qrCode",
    "upcA", "upcE"
  };

  /** The name of a single-bit format value; null for any other value. */
  public static String nameOf(int format) {
    int bit = Integer.numberOfTrailingZeros(format);
    // For 256, bit 8 gives qrCode; 0 and 3 have a bit count other than 1, so both give null.
    return Integer.bitCount(format) == 1 && bit < NAMES.length ? NAMES[bit] : null;
  }
}
