/*
 * Moves files to and from an SFTP server through JSch, using the server, login, password and
 * encoding stored in preferences. connect opens one session and one sftp channel and keeps them in
 * fields. The file methods then work on that channel, building remote paths from the current
 * directory that setDirectory sets. getFile, putFile and deleteFile return false when connect has
 * not succeeded or the channel has closed. Failures are logged through traceError and come back as
 * false or an empty list. disconnect closes the channel and then the session.
 */
package com.minedor.mobilesales.datatransfer;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class SFtpDataTransfer implements DataTransfer {
	private final JSch		ssh	= new JSch();
	private Session			session;
	private ChannelSftp		channel;
	/**
	 * Always "/" or "/name/", so a file name can be appended directly to form a remote path.
	 */
	private String			directory	= "/";

	/**
	 * Returns server, login and password, each trimmed, followed by a label that ends with the
	 * default locale.
	 */
	public String[] getConnectionProp() {
		return new String[] { Global.preferences.getString("sftp_server_name", "").trim(), Global.preferences.getString("sftp_server_login", "").trim(),
				Global.preferences.getString("sftp_server_password", "").trim(), "Мобильный агент SFTP " + Locale.getDefault() };
	}

	public boolean connect() {
		if (Global.isNetworkAvailable() == false) {
			Global.log(R.string.log_internet_connection_not_set, true);
			return false;
		}
		if (channel != null && channel.isConnected()) {
			setDirectory("/"); // Обнуление текущего каталога
			return true;
		}
		String serverName = Global.preferences.getString("sftp_server_name", "").trim();
		String login = Global.preferences.getString("sftp_server_login", "").trim();
		String password = Global.preferences.getString("sftp_server_password", "").trim();
		String encoding = Global.preferences.getString("sftp_encoding", "UTF-8").trim();
		if (Global.isEmpty(serverName)) {
			Global.log(R.string.log_empty_server_name, true);
			return false;
		}
		if (Global.isEmpty(encoding))
			encoding = "UTF-8";
		int port = 22; // SSH_FTP_PORT
		String host = serverName;
		// An optional port follows a colon, e.g. "host:2222" gives host "host" and port 2222; a
		// port part that parses to 0 leaves 22.
		String s[] = serverName.split(":");
		if (s.length > 1) {
			host = s[0];
			int v = Global.parseInt(s[1]);
			if (v != 0)
				port = v;
		}
		try {
			// The password setting may hold a path to a private key file
			File f = new File(password);
			if (f.isFile() && f.canRead())
				ssh.addIdentity(f.getAbsolutePath());
			session = ssh.getSession(login, host, port);
			// A server's first key is kept in known_hosts, and each later connection must show the same one
			File knownHosts = new File(Global.context.getFilesDir(), "known_hosts");
			knownHosts.createNewFile();
			ssh.setKnownHosts(knownHosts.getAbsolutePath());
			java.util.Properties config = new Properties();
			// known_hosts stores a non-default port under "[host]:port", so the lookup must use
			// that form. With no stored key, checking is "no" so the first key is accepted; once a
			// key exists, "yes" makes a changed key fail the connect.
			config.put("StrictHostKeyChecking", ssh.getHostKeyRepository().getHostKey(port == 22 ? host : "[" + host + "]:" + port, null).length == 0 ? "no" : "yes");
			session.setConfig(config);
			// A readable key file replaces password login; otherwise the setting itself is the
			// password.
			if (!f.isFile() || !f.canRead())
				session.setPassword(password);
			session.connect();
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			// A rejected encoding is only printed and does not fail the connection.
			try {
				channel.setFilenameEncoding(encoding);
			} catch (Exception e0) {
				e0.printStackTrace();
			}
			return true;
		} catch (Exception ex) {
			if (session != null && session.isConnected())
				session.disconnect();
			traceError(ex);
		}
		return false;
	}

	public List<String> listDirectories() {
		List<String> strList = new ArrayList<String>();
		try {
			@SuppressWarnings("unchecked")
			Vector<LsEntry> entries = (Vector<com.jcraft.jsch.ChannelSftp.LsEntry>) channel.ls("/");
			if (entries != null)
				for (int i = 0; i < entries.size(); i++) {
					LsEntry o = (LsEntry) entries.get(i);
					if (o.getAttrs().isDir())
						strList.add(o.getFilename());
				}
		} catch (Exception e) {
			traceError(e);
		}
		return strList;
	}

	public List<String> list() {
		List<String> strList = new ArrayList<String>();
		try {
			@SuppressWarnings("unchecked")
			Vector<LsEntry> entries = (Vector<com.jcraft.jsch.ChannelSftp.LsEntry>) channel.ls(directory);
			if (entries != null)
				for (int i = 0; i < entries.size(); i++)
					strList.add(((LsEntry) entries.get(i)).getFilename());
		} catch (Exception e) {
			// "No such file" means the current directory is missing, so it is logged as a wrong
			// directory name without the error sound.
			if (!"No such file".equals(e.getMessage())) {
				traceError(e);
			} else
				Global.log(R.string.log_wrong_direcory_name, directory, true);
		}
		return strList;
	}

	public boolean setDirectory(String pathName) {
		// Example: " data " gives "/data/", while "" or "/" gives "/".
		directory = Global.isEmpty(pathName.trim()) || pathName.equals("/") ? "/" : "/" + pathName.trim() + "/";
		return true;
	}

	public String getDirectory() {
		return directory;
	}

	public boolean getFile(String fileName, String localFileName) {
		if (channel == null || !channel.isConnected())
			return false;
		try {
			channel.get(directory + fileName, localFileName);
			return true;
		} catch (Exception e) {
			// A missing remote file returns false without logging; other errors are reported.
			if (!"No such file".equals(e.getMessage()))
				traceError(e);
		}
		return false;
	}

	public boolean putFile(String localFileName, String fileName) {
		if (channel == null || !channel.isConnected())
			return false;
		try {
			channel.put(localFileName, directory + fileName);
			return true;
		} catch (Exception e) {
			traceError(e);
		}
		return false;
	}

	public boolean deleteFile(String fileName) {
		if (channel == null || !channel.isConnected())
			return false;
		try {
			channel.rm(directory + fileName);
			return true;
		} catch (Exception e) {
			traceError(e);
		}
		return false;
	}

	public void disconnect() {
		// The session is closed only when the channel was still connected.
		if (channel != null && channel.isConnected()) {
			channel.disconnect();
			if (session != null && session.isConnected())
				session.disconnect();
		}
	}

	/**
	 * Plays the error sound and logs the exception message.
	 */
	private void traceError(Exception ex) {
		Global.playError();
		Global.log(R.string.log_sftp_exchange_not_possible, ex.getMessage(), true);
	}

	/**
	 * No listener is kept, so no transfer progress is reported.
	 */
	@Override
	public void setTransferListener(com.minedor.mobilesales.datatransfer.TransferListener listener) {
	}

}
