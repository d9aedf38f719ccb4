/*
 * A count and an amount that a kind 8 dispatch adds to the tracker's totals.
 */
package dispatch;

public final class CountDelta {
  public long count;
  public long amount;
}
