/*
 * Stand-in of the FTP server on the file host (FtpTask), run by Apache FtpServer: a user logs in
 * with id and token and stores files (STOR, APPE after SIZE) in passive mode; each stored file is
 * also kept where the HTTP side serves it, /ftp/<id>/<name>. Port 21, or -Dstandin.ftp.
 */
package com.ixvidex.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Runs an embedded Apache FtpServer on the given address and port, with its passive data address
 * on the same host and each user's home made under a fresh temporary folder on first login. Logins
 * check the id and token against Standin's users under Standin.LOCK. After each finished STOR or
 * APPE, the ftplet reads the whole stored file back and puts its bytes into Standin.files under
 * key(), so the HTTP side can serve it. Users cannot be saved or deleted here, and isAdmin is
 * false for every id.
 */
final class StandinFtp {
	private final FtpServer server;

	StandinFtp(InetAddress local, int port) throws IOException {
		File root = Files.createTempDirectory("standin-ftp").toFile();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(local.getHostAddress());
		listener.setPort(port);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress(local.getHostAddress());
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		NativeFileSystemFactory fs = new NativeFileSystemFactory();
		fs.setCreateHome(true);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setFileSystem(fs);
		factory.setUserManager(new Users(root));
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("keep", new DefaultFtplet() {
			@Override
			public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
				return keep(session, request);
			}

			@Override
			public FtpletResult onAppendEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
				return keep(session, request);
			}
		});
		factory.setFtplets(ftplets);
		server = factory.createServer();
		try {
			server.start();
		} catch (FtpException e) {
			throw new IOException(e);
		}
	}

	void close() {
		server.stop();
	}

	/** The name Standin.files keeps an uploaded file under, as /ftp/<id>/<name> asks for it. */
	static String key(String user, String name) {
		return "ftp/" + user + "/" + name;
	}

	private static FtpletResult keep(FtpSession session, FtpRequest request) throws FtpException, IOException {
		FtpFile file = session.getFileSystemView().getFile(request.getArgument());
		byte[] data;
		try (InputStream in = file.createInputStream(0)) {
			data = in.readAllBytes();
		}
		synchronized (Standin.LOCK) {
			Standin.files.put(key(session.getUser().getName(), file.getName()), data);
		}
		return FtpletResult.DEFAULT;
	}

	/** The backend's users: an id logs in with the user's current token, into a folder of its own. */
	private static final class Users implements UserManager {
		private final File root;

		Users(File root) {
			this.root = root;
		}

		@Override
		public User getUserByName(String name) {
			synchronized (Standin.LOCK) {
				if (Standin.userById(name) == null)
					return null;
			}
			BaseUser u = new BaseUser();
			u.setName(name);
			u.setHomeDirectory(new File(root, name).getPath());
			List<Authority> can = new ArrayList<Authority>();
			can.add(new WritePermission());
			can.add(new ConcurrentLoginPermission(0, 0));
			u.setAuthorities(can);
			return u;
		}

		@Override
		public User authenticate(Authentication auth) throws AuthenticationFailedException {
			if (auth instanceof UsernamePasswordAuthentication) {
				UsernamePasswordAuthentication a = (UsernamePasswordAuthentication) auth;
				synchronized (Standin.LOCK) {
					Standin.User u = Standin.userById(a.getUsername());
					if (u != null && u.token.equals(a.getPassword()))
						return getUserByName(a.getUsername());
				}
			}
			throw new AuthenticationFailedException("wrong id or token");
		}

		@Override
		public String[] getAllUserNames() {
			synchronized (Standin.LOCK) {
				List<String> ids = new ArrayList<String>();
				for (Standin.User u : Standin.users.values())
					ids.add(String.valueOf(u.id));
				return ids.toArray(new String[0]);
			}
		}

		@Override
		public boolean doesExist(String name) {
			return getUserByName(name) != null;
		}

		@Override
		public void delete(String name) throws FtpException {
			throw new FtpException("users come from the backend");
		}

		@Override
		public void save(User user) throws FtpException {
			throw new FtpException("users come from the backend");
		}

		@Override
		public String getAdminName() {
			return "admin";
		}

		@Override
		public boolean isAdmin(String name) {
			return false;
		}
	}
}
