/*
 * Each scannerFile call makes its own scanner object. It connects to the media scanner service,
 * asks it to scan the one path once connected, and disconnects when that scan completes.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Adds a saved file to the MediaStore, so the gallery shows it.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private final MediaScannerConnection connection;

	private final String sPath;

	private MediaScanner(Context context, String sPath) {
		this.sPath = sPath;
		// The application context keeps the connection from holding on to the caller's context.
		connection = new MediaScannerConnection(context.getApplicationContext(), this);
	}

	public static void scannerFile(Context context, String sPath) {
		new MediaScanner(context, sPath).connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// A null MIME type lets the scanner work out the type from the file.
		connection.scanFile(sPath, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
