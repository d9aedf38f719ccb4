/*
 * An empty class passed as the task argument of a load-error dispatch.
 */
package load;

public final class LoadTask {}
