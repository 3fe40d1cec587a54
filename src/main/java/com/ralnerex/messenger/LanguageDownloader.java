package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

import unnamed.AppConfig;
import unnamed.CommandListener;
import unnamed.ConnectionSettings;
import unnamed.MenuCommand;
import unnamed.ProgressBar;
import unnamed.FileUtils;
import unnamed.MessengerConnection;

/**
 * Downloads the language matrix and single language files over HTTP or a raw socket. A generation
 * counter lets a newer call make an older running one stop at its next entry boundary.
 */
public final class LanguageDownloader  {
	SocketConnection socketConnection;
	int contentLength;
	String request;
	/**
	 * Parallel to values: the name at index i belongs to the file at the same index in values.
	 * loadMatrix only appends, so repeated calls add entries again.
	 */
	private final Vector names;
	private final Vector values;
	private int generation = 0;
	private synchronized boolean isStale(int currentGeneration) {
		// A generation counter is incremented to cancel the current download when a new one starts.
		return generation != currentGeneration;
	}
	/**
	 * Makes any running downloadLanguage or loadMatrix return quietly at its next line boundary,
	 * without notifying its listener.
	 */
	public final synchronized void nextGeneration() {
		generation++;
	}
	public final Vector getNames() {
		return names;
	}
	public final Vector getValues() {
		return values;
	}

	public LanguageDownloader() {
		names = new Vector();
		values = new Vector();
	}
	/**
	 * Downloads the language selected by the user.
	 * The language is saved into the file <em>language.txt</em> and then activated.
	 * @param listener receives the result of the download
	 * @param alias language alias name
	 * @param progressBar gauge for showing the progress
	 */
	public final void downloadLanguage(CommandListener listener, String alias, final ProgressBar progressBar) {
		// Free storage is read before the download and compared with the announced length below.
		int freeSpace = FileUtils.getAvailableSpace();
		int newGeneration;
		synchronized(this) {
			// Get the generation count so we can stop the download thread when a new download starts:
			newGeneration = ++generation;
		}
		HttpConnection conn = null;
		InputStream is = null;
		InputStreamReader io = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int linecount = 0;
		int bytesread = 0;
		progressBar.setProgress(0);
		try {
			int length;
			if (ConnectionSettings.connectionType == 3) {
				String url = "socket://" + ConnectionSettings.hostNames[ConnectionSettings.hostIndex];
				socketConnection = (SocketConnection) Connector.open(url);
				socketConnection.setSocketOption(SocketConnection.DELAY, 1);
				String root = MessengerConnection.buildProxyUrl(baseUrl + alias);
				String host = MessengerConnection.buildProxyUrl(ConnectionSettings.resolveProxy(root, 1));
				String proxyAuth = ConnectionSettings.resolveProxy(null, 2);
				if (!"".equals(proxyAuth)) {
					proxyAuth = "\r\nProxy-Authorization: " + proxyAuth;
				}
				request = "GET " + root + " HTTP/1.0\n"
				+ "Host: " + host + proxyAuth + "\nContent-Length: 0\n\n";
				OutputStream out0 = socketConnection.openOutputStream();
				out0.write(request.getBytes());
				out0.flush();
				out0.close();
				byte [][] chunks = new byte[8192][];
				int [] chunkLengths = new int[8192];
				int sum = 0;
				int i = 0;
				String buf = "";
				// The first request only serves to read the content length from the headers.
				InputStream headerStream = socketConnection.openInputStream();
				byte [] b = new byte[1024];
				for (int len; (len = headerStream.read(b)) >= 0; b = new byte[1024]) {
				    chunks[i] = b;
				    String s = new String(b);
				    if (s == null) s = "";
					buf += s;
					chunkLengths[i] = len;
				    sum += len;
				    i++;
				}
				headerStream.close();
				socketConnection.close();
				String headers = buf.toLowerCase();
				final String CONTENT_LENGTH_HEADER = "content-length:";
				i = headers.indexOf(CONTENT_LENGTH_HEADER);
				// The header value runs up to the next carriage return, so "Content-Length:
				// 5120\r\n" gives 5120. Without the header the length is unknown (-1).
				int valueEnd = headers.indexOf("\r", i);
				String cl = i < 0 ? "-1" : headers.substring(i + CONTENT_LENGTH_HEADER.length(), valueEnd).trim();
				contentLength = Integer.parseInt(cl);
				// A second connection repeats the same request and its stream supplies the body.
				// The socket has no getLength, so the length parsed from the first reply stands in
				// for it.
				socketConnection = (SocketConnection) Connector.open(url);
				socketConnection.setSocketOption(SocketConnection.DELAY, 1);
				OutputStream out1 = socketConnection.openOutputStream();
				out1.write(request.getBytes());
				out1.flush();
				out1.close();
				is = socketConnection.openInputStream();
				length = contentLength;
			}
			else {
				String url = baseUrl + alias;
				conn = (HttpConnection)Connector.open(MessengerConnection.buildProxyUrl(url));
	 			conn.setRequestMethod(HttpConnection.GET);
	 			ConnectionSettings.applyProxy(conn);
				is = conn.openInputStream();
				length = (int) conn.getLength();
			}
			// Command 23 reports too little space. A length of -1 from getLength (unknown) passes
			// this check.
			if (length > freeSpace) {
				listener.handleCommand(new MenuCommand(null, 23, null));
				return;
			}
			String charset = null;
			// The first spelling the platform accepts wins. If none is accepted, charset stays
			// null and the platform default charset is used for both reading and writing.
			for (int i = 0; i < charsets.length; i++) {
				try {
					io = new InputStreamReader(is, charsets[i]);
				} catch (UnsupportedEncodingException e) {
					continue;
				}
				charset = charsets[i];
				break;
			}
			if (io == null) io = new InputStreamReader(is);
			StringBuffer buf = new StringBuffer();
			boolean inside = false;
			boolean afterKey = false; // an '=' was seen after at least two '%' on the current line
			int percentCount = 0;
			int ch;
			// character read ahead after a line break, -1 if none
			int lastRead = -1;
			final String startMarker = "**start**";
			final char percentChar = '%';
			final char equalsChar = '=';
			do {
				if (lastRead != -1) {
					ch = lastRead;
					lastRead = -1;
				} else {
					ch = io.read();
				}
				// Progress counts estimated UTF-8 bytes per character, capped at 100. For example,
				// 2560 of 5120 bytes gives 50.
				bytesread += utf8Len(ch);
				progressBar.setProgress(length > 0 ? Math.min(100, (bytesread * 100) / length) : 0);
				// After "%KEY%=", a space is tested like a line break, so a new entry may also
				// start on the same line.
				if (inside && (ch == 0x0a || ch == 0x0d || ch == -1 || (ch == 0x20 && afterKey))) {
					if (isStale(newGeneration)) {
						return;
					}
					// An entry only ends when the next line starts with '%'; otherwise the break belongs to the text.
					if (ch != -1 && (lastRead = io.read()) != percentChar) {
						buf.append((char) ch);
					} else {
						String downloadedString = stripMarkup(buf.toString());
						// Only entries containing "%TXT" are kept and counted; everything else is
						// dropped.
						if (downloadedString.indexOf("%TXT") != -1) {
							if (charset != null)
								baos.write(downloadedString.getBytes(charset));
							else
								baos.write(downloadedString.getBytes());
							// The entry closed by end of stream gets no trailing newline.
							if (ch != -1)
								baos.write('\n');
							linecount++;
						}
						buf.delete(0, buf.length());
						percentCount = 0;
						afterKey = false;
					}
				} else {
					if (!inside) {
						// Still waiting for the start marker
						if (buf.toString().indexOf(startMarker) != -1) {
							buf.delete(0, buf.length());
							inside = true;
						}
					} else if ((char) ch == percentChar) {
						percentCount++;
					} else if (percentCount >= 2 && (char) ch == equalsChar) {
						afterKey = true;
					}
					buf.append((char) ch);
				}
			} while (ch != -1);
		} catch (java.io.IOException ex) {
			// Command 22 reports failure. Nothing has been saved yet at this point, and the
			// finally block closes the reader, stream and connection.
			listener.handleCommand(new MenuCommand(null, 22, null));
			return;
		}
		catch (SecurityException secEx) {
			listener.handleCommand(new MenuCommand(null, 22, null));
			return;
		} finally {
			if (io != null)
				try {
					io.close();
				} catch (IOException ex1) {
				}
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex2) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex2) {
				}
			}
			if (socketConnection != null) {
				try {
					socketConnection.close();
				} catch (Exception ex2) {
				}
			}
		}

		// A superseded download writes nothing and sends no command.
		if (!isStale(newGeneration)) {
			// If this generation has finished, clean up and finish:
			UiTheme ui = UiTheme.getInstance();
			byte[] langData = baos.toByteArray();
			try {
				baos.close();
			} catch (IOException iOException) {
			}

			// At least 25 entries are required for a usable language.
			if (linecount < 25) {
				listener.handleCommand(new MenuCommand(null, 22, null));
				return;
			}

			// The active screen is released before the new strings are loaded and the application
			// restarts.
			AppState.getInstance().getUiManager().getActiveScreen().release();
			if (FileUtils.saveFile("language.txt", langData)) {
				ui.loadStrings("language.txt", true);
				AppSettings sets = AppState.getInstance().getSettings();
				sets.setConnectionTested(true);
				// The "build" value comes from the strings just loaded. It must parse as an
				// integer, or NumberFormatException is thrown here after the file is already
				// saved.
				sets.setBuildNumber(Integer.parseInt( UiTheme.getInstance().getSetting("build") ));
				// The alias needs at least five characters. For example, "en_US.txt" stores
				// "en_US".
				sets.setLanguage(alias.substring(0,5));
				sets.saveSettings();
				ui.measureFonts(sets.isSupportedLanguage());
				AppState.getInstance().restart();
				listener.handleCommand(new MenuCommand(null, 21, null));
			} else {
				listener.handleCommand(new MenuCommand(null, 22, null));
			}
		}
	}

	/*
	 * Removes markup tags, putting a line break in place of each closing '>',
	 * and replaces the &apos; entity with an apostrophe.
	 */
	private static String stripMarkup(final String rawStr) {
		// bypass QT_EMPTY!
		if (rawStr.indexOf("QT_EMPTY") != -1) return rawStr;
		// Text between '<' and '>' is dropped, and each '>' becomes a newline, so "a<b>c" gives
		// "a\nc". A '<' without a closing '>' drops the rest of the string.
		boolean read = true;
		final char openTag = '<';
		final char closeTag = '>';
		StringBuffer out = new StringBuffer();
		for(int i = 0; i < rawStr.length();i++ ) {
			char c = rawStr.charAt(i);
			if ( c == openTag ) {
				read = false;
			} else if ( c == closeTag ) {
				read = true;
				out.append('\n');
			} else if ( read ) {
				out.append(c);
			}
		}
		// convert the &apos; char entity back to an apostrophe
		String outStr = out.toString();
		final String charEntity_APOS = "&apos;";
		final String theAPOS = "'";
		int index;
		while ((index = outStr.indexOf(charEntity_APOS)) != -1) {
			// 6 is the length of "&apos;".
			outStr = outStr.substring(0, index) + theAPOS + outStr.substring(index+6);
		}
		return outStr;
	}

	/* Builds the query string used when requesting the language matrix. */
	public final void setQueryParams(String device, String version, String width, String height) {
		// The values are inserted as given. MessengerConnection.buildProxyUrl is applied later to the whole URL.
		queryString =
		"?"+"phone="+ device +"&"+"v="+ version +"&"+"left="+ width +
		"&"+"right="+ height +"&"+"middle=0";
	}

	/**
	 * Downloads the language matrix and collects the language names and their files.
	 * @param progressBar gauge for showing the progress
	 */
	public final void loadMatrix(final ProgressBar progressBar) {
		try {
			int newGeneration;
			HttpConnection conn;
			InputStream is;
			InputStreamReader io;
			synchronized(this) {
				// Get the generation count so we can stop the download thread when a new download starts:
				newGeneration = ++generation;
				conn = null;
				is = null;
				io = null;
			}
			try {
				if (ConnectionSettings.connectionType == 3) {
					String url = "socket://" + ConnectionSettings.hostNames[ConnectionSettings.hostIndex];
					socketConnection = (SocketConnection) Connector.open(url);
					socketConnection.setSocketOption(SocketConnection.DELAY, 1);
					String root = MessengerConnection.buildProxyUrl(baseUrl + "matrix.php" + queryString);
					String host = MessengerConnection.buildProxyUrl(ConnectionSettings.resolveProxy(root, 1));
					String proxyAuth = ConnectionSettings.resolveProxy(null, 2);
					if (!"".equals(proxyAuth)) {
						proxyAuth = "\nProxy-Authorization: " + proxyAuth;
					}
					request = "GET " + root + " HTTP/1.0\n"
					+ "Host: " + host + proxyAuth + "\nContent-Length: 0\n\n";
					OutputStream out0 = socketConnection.openOutputStream();
					out0.write(request.getBytes());
					out0.flush();
					out0.close();
					byte [][] chunks = new byte[8192][];
					int [] chunkLengths = new int[8192];
					int sum = 0;
					int i = 0;
					String buf = "";
					// The first request only serves to read the content length from the headers.
					InputStream headerStream = socketConnection.openInputStream();
					byte [] b = new byte[1024];
					for (int len; (len = headerStream.read(b)) >= 0; b = new byte[1024]) {
					    chunks[i] = b;
					    String s = new String(b);
					    if (s == null) s = "";
						buf += s;
						chunkLengths[i] = len;
					    sum += len;
					    i++;
					}
					headerStream.close();
					socketConnection.close();
					String headers = buf.toLowerCase();
					final String CONTENT_LENGTH_HEADER = "content-length:";
					i = headers.indexOf(CONTENT_LENGTH_HEADER);
					int valueEnd = headers.indexOf("\r", i);
					String cl = i < 0 ? "-1" : headers.substring(i + CONTENT_LENGTH_HEADER.length(), valueEnd).trim();
					contentLength = Integer.parseInt(cl);
					socketConnection = (SocketConnection) Connector.open(url);
					socketConnection.setSocketOption(SocketConnection.DELAY, 1);
					OutputStream out1 = socketConnection.openOutputStream();
					out1.write(request.getBytes());
					out1.flush();
					out1.close();
					is = socketConnection.openInputStream();
				} else {
					String url = baseUrl + "matrix.php" + queryString;
					conn = (HttpConnection) Connector.open(MessengerConnection.buildProxyUrl(url));
					conn.setRequestMethod(HttpConnection.GET);
					ConnectionSettings.applyProxy(conn);
					is = conn.openInputStream();
				}
				for (int i = 0; i < charsets.length; i++) {
					try {
						io = new InputStreamReader(is, charsets[i]);
					} catch (UnsupportedEncodingException x) {
						continue;
					}
					break;
				}
				if (io == null) io = new InputStreamReader(is);
				int length;
				if (ConnectionSettings.connectionType == 3) {
					length = contentLength;
				} else {
					length = (int) conn.getLength();
				}
				int bytesread = 0;
				StringBuffer buf = new StringBuffer();
				boolean inside = false;
				boolean afterEquals = false; // " =" was seen on the current line
				boolean keyFound = false; // "xx_" follows the '=' on the current line
				int equalsPos = 0;
				final String startMarker = "**start**";
				int ch;
				do {
					ch = io.read();
					bytesread += utf8Len(ch);
					progressBar.setProgress(length > 0 ? Math.min(100, (bytesread * 100) / length) : 0);
					// A space ends a line only after " =" followed by a lowercase pair and '_', as
					// in "English = en_US fr_FR".
					if (inside && (ch == 0x0a || ch == 0x0d || ch == -1 || (ch == 0x20 && afterEquals && keyFound))) {
						if (isStale(newGeneration)) {
							return;
						}
						String line = buf.toString();
						int index = line.indexOf('_');
						int equalsIndex;
						// Only lines of the form "name = xx_YY" describe a language.
						if (line.indexOf(" = ") != -1 && index != -1 && index - 2 > 0 && index + 2 < line.length() &&
							line.charAt(index -1) >= 'a' && line.charAt(index -2) >= 'a' && line.charAt(index -1) <= 'z' && line.charAt(index -2) <= 'z' &&
							line.charAt(index +1) >= 'A' && line.charAt(index +2) >= 'A' && line.charAt(index +1) <= 'Z' && line.charAt(index +2) <= 'Z' &&
							(equalsIndex = line.indexOf('=')) >= 0) {
							// The name is the text before the first '=', the value the text after
							// it. For example, "English = en_US" gives "English" and "en_US.txt".
							String name = line.substring(0, equalsIndex).trim();
							String value = line.substring(equalsIndex + 1).trim();
							names.addElement(name);
							values.addElement(value + ".txt");
						}
						buf.delete(0, buf.length());
						afterEquals = false;
						keyFound = false;
						equalsPos = 0;
					} else {
						if (!inside) {
							// Still waiting for the start marker
							if (buf.toString().indexOf(startMarker) != -1) {
								buf.delete(0, buf.length());
								inside = true;
							}
						} else if ((char) ch == '=' && buf.charAt(buf.length() - 1) == ' ') {
							afterEquals = true;
							equalsPos = buf.length();
						} else if (afterEquals && (char) ch == '_'
								&& buf.charAt(buf.length() - 1) >= 'a'
								&& buf.charAt(buf.length() - 1) <= 'z' && equalsPos == buf.length() - 4) {
							keyFound = true;
						}
						buf.append((char) ch);
					}
				} while (ch != -1);
			} finally {
				if (io != null) {
					try {
						io.close();
					} catch (IOException ex1) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException ex2) {
					}
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (IOException ex2) {
					}
				}
				if (socketConnection != null) {
					try {
						socketConnection.close();
					} catch (IOException ex2) {
					}
				}
			}
		} catch (Throwable thrown) {
			// Any checked or unchecked throwable reaches the caller unchanged and unwrapped.
			throw rethrowUnchecked(thrown);
		}
	}

	// Number of bytes the character takes in UTF-8, used for the progress.
	private static int utf8Len(int c) {
		// End of stream (-1) counts as one byte.
		if (c < 128) {
			return 1;
		}
		if (c < 2048) {
			return 2;
		}
		if (c < 65536) {
			return 3;
		}
		return 4;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast has no effect at run time, so the original throwable is thrown as is. The
		// return type lets callers write "throw rethrowUnchecked(t)".
		throw (T) thrown;
	}

	/**
	 * Built once, when the class is initialized, from the configured resource URL.
	 */
	private static final String baseUrl = AppConfig.getInstance().getResourceUrl() + "/languages/1.2/";
	/**
	 * Spelling variants of one encoding, tried in order because platforms differ in which names
	 * they accept.
	 */
	private static final String[] charsets = new String[] {
		"UTF-8",
		"utf-8",
		"UTF8",
		"utf8",
	};

	private String queryString = "";

}
