/*
 * Clamps a long to min..max; for example, 7 with bounds 0 and 5 gives 5.
 */
package util;

public final class MathUtil {
  public static long constrain(long value, long min, long max) {
    return Math.max(min, Math.min(max, value));
  }
}
