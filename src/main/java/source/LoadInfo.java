/*
 * Holds one public, mutable format string and nothing else.
 */
package source;

public final class LoadInfo {
  public String format;
}
