/*
 * Wraps a URL connection so requests for selected commands go to another port on the same host,
 * with the URL as given as the fallback. A static map of command names to ports is filled from app
 * settings by loadCommandPorts and read by appendPort and by the constructor, which derives a
 * second URL from the command names in the path and opens connections for both. Callers set
 * options, which are copied to both connections, then connect and read or write. The first
 * IOException on the port connection in connect or the stream getters switches later calls to the
 * main connection.
 */
package app.server;

import android.net.TrafficStats;
import android.text.TextUtils;

import app.log2.LogWorker;
import app.settings.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class UrlUtils {

	// Command name -> port that requests for this command are sent to
	private static HashMap<String, Integer> commandPorts;

	private final boolean		   secure;
	private final URLConnection		mainConnection;
	private URLConnection		   portConnection;
	/**
	 * Set only when the derived port URL opened; nothing here sets it back to true after a port
	 * connection failure clears it, so from then on setters and getters use only mainConnection.
	 */
	private boolean					usePortConnection;

	/**
	 * Returns command with ":port" appended when any of the extra names is mapped, else command
	 * unchanged; with sync mapped to 8080, appendPort("host", "sync") gives "host:8080".
	 */
	public static String appendPort(String command, String... also) {
		int port = lookupPort(also);
		return command + (port > 0 ? ":" + port : "");
	}

	/**
	 * Finds the port for the command names in a URL file part: for "/api?cmd=sync&x=1" the block
	 * before the first '&' is "api?cmd=sync", splitting gives api and cmd=sync, the latter becomes
	 * sync, and sync's mapped port is returned, or -1 if none.
	 */
	private static int extractPort(String urlFile) {
		int pos;
		int start = 0;
		String commandBlock = urlFile;

		// Only text before the first '&' is searched, minus a leading '/'; with no '&', or one at
		// index 0, the whole string is split, and a leading '/' then yields an empty first part
		// that lookupPort skips.
		if ((pos = urlFile.indexOf("&")) > 0) {
			if (urlFile.charAt(0) == '/') {
				start++;
			}
			commandBlock = urlFile.substring(start, pos);
		}

		String[] commands = commandBlock.split("[/?]");

		// Use the value of "name=value" parts as the command
		for (int i = 0; i < commands.length; i++) {
			try {
				String p = commands[i];
				// A part ending in '=' keeps its full text, because ++pos must still fall inside
				// the string.
				if ((pos = p.indexOf("=")) >= 0 && (++pos < p.length())) {
					commands[i] = p.substring(pos);
				}
			} catch (Exception ex) {
				// ignore
			}
		}

		return lookupPort(commands);
	}

	/**
	 * Returns -1 when the map is not loaded or nothing matches; when several names match, the last
	 * one's port wins because the loop keeps going.
	 */
	private static int lookupPort(String... commands) {
		int result = -1;

		if (commandPorts != null && commands != null) {
			for (String str : commands) {
				if (!TextUtils.isEmpty(str) && commandPorts.containsKey(str)) {
					Integer obj = commandPorts.get(str);
					if (obj != null) {
						result = obj;
					}
				}
			}
		}

		return result;
	}

	/**
	 * A port of -1 means the URL gave none, which counts as default here.
	 */
	public static boolean isDefaultPort(URL url) {
		int port = url.getPort();
		return (port == url.getDefaultPort() || port < 0);
	}

	/**
	 * Reads "name,port" pairs separated by ';'; "sync,8080;login,abc;x,0" keeps only sync=8080,
	 * since non-numeric and non-positive ports are dropped.
	 */
	public static void loadCommandPorts() {
		String value = AppSettings.currentValue(AppSettings.commandsWithSpecificPort);

		// An empty setting clears the existing map in place instead of replacing it, so later
		// lookups find nothing.
		if (value.isEmpty()) {
			if (commandPorts != null) {
				commandPorts.clear();
			}

		} else {
			String[] parts = value.split(";");
			commandPorts = new HashMap<>(parts.length);

			for (String part : parts) {
				try {
					// Limit 2 leaves any further commas in the port text, so "a,1,2" fails to
					// parse and is skipped.
					String[] subParts = part.split(",", 2);
					if (subParts.length == 2) {
						int port = Integer.parseInt(subParts[1]);
						if (port > 0) {
							commandPorts.put(subParts[0], port);
						}
					}
				} catch (NumberFormatException ex) {
					// ignore
				}
			}

			LogWorker.debug("MyURLConnection", "setCommandsWithSpecificPort - commandsPortMap: " + commandPorts);
		}
	}

	/**
	 * Returns a copy of the URL with the mapped port and path "/nodejs", keeping protocol, user
	 * info, host, query and fragment, or null when no port is mapped or the URI cannot be built.
	 */
	private static URL buildPortUrl(URL url) {
		String query;
		String file = url.getFile();
		int pos = extractPort(file);

		if (pos > 0) {
			try {
				query = url.getQuery();
				return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), pos, "/nodejs", query, url.getRef()).toURL();

			} catch (Exception ex) {
				LogWorker.logImportant("MyURLConnection", "updateUrlPort got error: " + ex);
			}
		}

		return null;
	}

	/**
	 * Both connections are opened but not connected here, so the setters can configure each one
	 * before connect.
	 */
	public UrlUtils(URL url, boolean secure) throws IOException {
		this.secure = secure;
		URL pUrl = buildPortUrl(url);
		boolean optionsPort = (pUrl != null);

		mainConnection = url.openConnection();

		if (optionsPort) {
			portConnection = pUrl.openConnection();
			usePortConnection = (portConnection != null);

		} else {
			usePortConnection = false;
		}
	}

	/**
	 * Tags this thread's traffic statistics with its thread id, tries the port connection first,
	 * and connects the main one only when the port connection is unused or has just failed.
	 */
	public void connect() throws IOException {
		TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

		if (usePortConnection) {
			try {
				portConnection.connect();
				return;

			} catch (IOException ex) {
				LogWorker.logNormal("MyURLConnection", "connect with spacial port (" + portConnection.getURL().getPort() +
						") got error: " + ex);
				usePortConnection = false;
			}
		}

		mainConnection.connect();
	}

	/**
	 * Only the main connection is disconnected, and only when secure, where it is cast to
	 * HttpURLConnection.
	 */
	public void disconnect2() {
		if (secure) {
			((HttpURLConnection) mainConnection).disconnect();
		}
	}

	/**
	 * Unlike connect and the stream getters, this does not fall back when the port connection
	 * throws.
	 */
	public Object getContent() throws IOException {
		Object result;

		if (usePortConnection) {
			result = portConnection.getContent();

		} else {
			result = mainConnection.getContent();
		}

		return result;
	}

	/**
	 * Same fallback as connect: a failure logs, clears usePortConnection and reads from the main
	 * connection instead.
	 */
	public InputStream getInputStream() throws IOException {
		InputStream is;

		if (usePortConnection) {
			try {
				is = portConnection.getInputStream();
				return is;

			} catch (IOException ex) {
				LogWorker.logNormal("MyURLConnection", "getInputStream with spacial port (" +
						portConnection.getURL().getPort() + ") got error: " + ex);
				usePortConnection = false;
			}
		}

		is = mainConnection.getInputStream();

		return is;
	}

	public OutputStream getOutputStream() throws IOException {
		// Tags traffic statistics again because output may be requested without an explicit
		// connect call.
		TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
		OutputStream os;

		if (usePortConnection) {
			try {
				os = portConnection.getOutputStream();
				return os;

			} catch (IOException ex) {
				LogWorker.logNormal("MyURLConnection", "getOutputStream with spacial port (" +
						portConnection.getURL().getPort() + ") got error: " + ex);
				usePortConnection = false;
			}
		}

		os = mainConnection.getOutputStream();

		return os;
	}

	/**
	 * Returns -1 without touching either connection when not secure; otherwise asks whichever
	 * connection is currently in use.
	 */
	public int getResponseCode2() throws IOException {
		if (secure) {
			if (usePortConnection) {
				return ((HttpURLConnection) portConnection).getResponseCode();

			} else {
				return ((HttpURLConnection) mainConnection).getResponseCode();
			}
		}

		return -1;
	}

	/**
	 * Each setter copies the option to the port connection too, so a later fallback sends the same
	 * request; java.net.URLConnection rejects several of these once connected, so call them before
	 * connect.
	 */
	public void setConnectTimeout(int timeoutMillis) {
		mainConnection.setConnectTimeout(timeoutMillis);

		if (usePortConnection) {
			portConnection.setConnectTimeout(timeoutMillis);
		}
	}

	public void setDoInput(boolean doinput) {
		mainConnection.setDoInput(doinput);

		if (usePortConnection) {
			portConnection.setDoInput(doinput);
		}
	}

	public void setDoOutput(boolean dooutput) {
		mainConnection.setDoOutput(dooutput);

		if (usePortConnection) {
			portConnection.setDoOutput(dooutput);
		}
	}

	/**
	 * This option and the one in setRequestMethod2 exist only on HttpURLConnection, so they are
	 * applied only when secure and otherwise do nothing.
	 */
	public void setFixedLengthStreamingMode2(int contentLength) {
		if (secure) {
			((HttpURLConnection) mainConnection).setFixedLengthStreamingMode(contentLength);

			if (usePortConnection) {
				((HttpURLConnection) portConnection).setFixedLengthStreamingMode(contentLength);
			}
		}
	}

	public void setReadTimeout(int timeoutMillis) {
		mainConnection.setReadTimeout(timeoutMillis);

		if (usePortConnection) {
			portConnection.setReadTimeout(timeoutMillis);
		}
	}

	public void setRequestMethod2(String method) throws ProtocolException  {
		if (secure) {
			((HttpURLConnection) mainConnection).setRequestMethod(method);

			if (usePortConnection) {
				((HttpURLConnection) portConnection).setRequestMethod(method);
			}
		}
	}

	public void setRequestProperty(String field, String newValue) {
		mainConnection.setRequestProperty(field, newValue);

		if (usePortConnection) {
			portConnection.setRequestProperty(field, newValue);
		}
	}

	public void setUseCaches(boolean usecaches) {
		mainConnection.setUseCaches(usecaches);

		if (usePortConnection) {
			portConnection.setUseCaches(usecaches);
		}
	}

}
