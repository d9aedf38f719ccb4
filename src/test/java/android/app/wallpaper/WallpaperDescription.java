// Test only: Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which SDK 35 lacks, so
// WallpaperManager can't load under sdk=35 without it.
package android.app.wallpaper;

/**
 * It has no members; only the type name has to resolve.
 */
public final class WallpaperDescription {}
