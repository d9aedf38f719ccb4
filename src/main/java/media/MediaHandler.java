package media;

/** Kept by NativeMethodHandler; the "media" group is not implemented. */
public final class MediaHandler {}
