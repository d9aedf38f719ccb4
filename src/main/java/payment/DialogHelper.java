package payment;

/** Kept by NativeMethodHandler; the "payment" group is not implemented. */
public final class DialogHelper {}
