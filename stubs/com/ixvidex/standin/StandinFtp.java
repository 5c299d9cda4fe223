/*
 * Stand-in of the FTP server on the file host (FtpTask): a user logs in with id and token and
 * stores files (STOR, APPE after SIZE) in passive mode; the HTTP side serves them at
 * /ftp/<id>/<name>. Port 21, or -Dstandin.ftp.
 */
package com.ixvidex.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class StandinFtp implements Runnable {
	private final ServerSocket server;

	StandinFtp(InetAddress local, int port) throws IOException {
		server = new ServerSocket(port, 50, local);
		Thread t = new Thread(this, "standin-ftp");
		t.setDaemon(true);
		t.start();
	}

	void close() {
		try {
			server.close();
		} catch (IOException e) {
			// closed already
		}
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> session(s), "standin-ftp-session").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** The name Standin.files keeps an uploaded file under, as /ftp/<id>/<name> asks for it. */
	static String key(String user, String name) {
		return "ftp/" + user + "/" + name;
	}

	private static void reply(OutputStream out, String s) throws IOException {
		out.write((s + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void session(Socket c) {
		ServerSocket pasv = null;
		try (Socket s = c; OutputStream out = c.getOutputStream()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
			reply(out, "220 stand-in");
			String user = null;
			boolean in_ = false;
			for (String line; (line = in.readLine()) != null;) {
				int sp = line.indexOf(' ');
				String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(), arg = sp < 0 ? "" : line.substring(sp + 1);
				if (cmd.equals("USER")) {
					user = arg;
					reply(out, "331 password");
				} else if (cmd.equals("PASS")) {
					synchronized (Standin.LOCK) {
						Standin.User u = Standin.userById(user);
						in_ = u != null && u.token.equals(arg);
					}
					reply(out, in_ ? "230 logged in" : "530 wrong id or token");
				} else if (!in_ && !cmd.equals("QUIT")) {
					reply(out, "530 log in first");
				} else if (cmd.equals("TYPE")) {
					reply(out, "200 ok");
				} else if (cmd.equals("PASV")) {
					pasv = new ServerSocket(0, 1, c.getLocalAddress());
					byte[] a = c.getLocalAddress().getAddress();
					int p = pasv.getLocalPort();
					reply(out, "227 Entering Passive Mode (" + (a[0] & 255) + "," + (a[1] & 255) + "," + (a[2] & 255) + ","
							+ (a[3] & 255) + "," + (p >> 8) + "," + (p & 255) + ")");
				} else if (cmd.equals("SIZE")) {
					byte[] f;
					synchronized (Standin.LOCK) {
						f = Standin.files.get(key(user, arg));
					}
					reply(out, f == null ? "550 no such file" : "213 " + f.length);
				} else if ((cmd.equals("STOR") || cmd.equals("APPE")) && pasv != null) {
					reply(out, "150 sending");
					byte[] data;
					try (ServerSocket p = pasv; Socket d = p.accept()) {
						data = d.getInputStream().readAllBytes();
					}
					pasv = null;
					synchronized (Standin.LOCK) {
						byte[] old = cmd.equals("APPE") ? Standin.files.get(key(user, arg)) : null;
						if (old != null) {
							byte[] all = new byte[old.length + data.length];
							System.arraycopy(old, 0, all, 0, old.length);
							System.arraycopy(data, 0, all, old.length, data.length);
							data = all;
						}
						Standin.files.put(key(user, arg), data);
					}
					reply(out, "226 stored");
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 bye");
					return;
				} else {
					reply(out, "502 not here");
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			if (pasv != null) {
				try {
					pasv.close();
				} catch (IOException e) {
					// closed already
				}
			}
		}
	}
}
