package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its fields, so on the
 * SDK 35 sandbox WallpaperManager cannot be reached without it. Never used on SDK 35.
 */
public final class WallpaperDescription {
	private WallpaperDescription() {
	}
}
