/*
 * writeTo wraps the outgoing stream in a CountingOutputStream, so every byte the multipart body
 * writes passes through it. After each write, the listener is called with the running total.
 */
package com.ixvidex.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that reports the bytes written so far to a ProgressListener while it is sent.
 */
public class CustomMultiPartEntity extends MultipartEntity {
	private final ProgressListener listener;

	public CustomMultiPartEntity(HttpMultipartMode mode, String boundary, Charset charset,
			ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public static interface ProgressListener {
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		/**
		 * Starts at zero for each writeTo call, because each call makes a new stream, so a body
		 * sent again reports from 0.
		 */
		private long transferred = 0;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Writes straight to the wrapped stream. FilterOutputStream's own array write calls
			// write(int) once per byte, which here would count every byte a second time.
			out.write(b, off, len);
			transferred += len;
			// The listener gets the total so far, not the size of this chunk. For example, chunks
			// of 4096 and 1000 bytes report 4096, then 5096.
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
