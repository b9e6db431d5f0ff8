/*
 * Stand-in for the remote ad server, which is not part of this project: a plain HTTP server on
 * 127.0.0.1 that answers AdClient from the banners listed in ads.txt beside this file (zone id,
 * image file, click destination) and the ids in each request. For the tests and the example only.
 *
 * Start by hand from the project folder: java stubs/adserver/AdServer.java [port]   (default 8080)
 *
 * Routes:  /ad?zoneid=Z&cb=C&n=N    302 to /image?filename=F for the next banner of zone Z
 *          /image?filename=F        200 with the bytes of listed image F, or 302 to another host when
 *                                   its file is not in this folder
 *          /F?zoneid=Z&cb=C&n=N     200 with the bytes of listed image F, served as ad N
 *          /click?cb=C&n=N          302 to the destination of the banner served as N, when the
 *                                   request's cookie carries uid=C
 * Header names are written in lower case, as AdsRemoteAccess reads them.
 */
package adserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer implements Runnable {

	private final ServerSocket serverSocket;
	private final File folder;
	/** Each banner is { zone id, image file, click destination }, in the order of ads.txt. */
	private final List<String[]> banners = new ArrayList<String[]>();
	private final Map<String, Integer> servedCountByZone = new HashMap<String, Integer>();
	private final Map<String, String[]> bannerByAdId = new HashMap<String, String[]>();

	public AdServer(int port, File folder) throws IOException {
		this.folder = folder;
		BufferedReader list = new BufferedReader(new FileReader(new File(folder, "ads.txt")));
		try {
			String line;
			while ((line = list.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					banners.add(line.split("\\s+"));
				}
			}
		} finally {
			list.close();
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this, "ad server stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					answer(socket);
				} finally {
					socket.close();
				}
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.err.println("AdServer: " + e);
				}
			}
		}
	}

	private void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String requestLine = in.readLine();
		if (requestLine == null) {
			return;
		}
		Map<String, String> headers = new HashMap<String, String>();
		String line;
		while ((line = in.readLine()) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		String target = requestLine.split(" ")[1];
		int question = target.indexOf('?');
		String path = question < 0 ? target : target.substring(0, question);
		Map<String, String> query = new HashMap<String, String>();
		if (question >= 0) {
			for (String pair : target.substring(question + 1).split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		String host = headers.containsKey("host") ? headers.get("host") : "127.0.0.1:" + getPort();
		OutputStream out = socket.getOutputStream();

		if (path.equals("/ad")) {
			String[] banner = nextBanner(query.get("zoneid"));
			if (banner == null) {
				send(out, "404 Not Found", null, null, null);
				return;
			}
			bannerByAdId.put(query.get("n"), banner);
			send(out, "302 Found", "location: http://" + host + "/image?filename=" + banner[1]
					+ "\r\nset-cookie: uid=" + query.get("cb") + "; path=/", null, null);
		} else if (path.equals("/image")) {
			String[] banner = bannerOfFile(query.get("filename"));
			if (banner == null) {
				send(out, "404 Not Found", null, null, null);
			} else if (!new File(folder, banner[1]).isFile()) {
				send(out, "302 Found", "location: http://images.example.com/" + banner[1], null, null);
			} else {
				sendImage(out, banner[1], null);
			}
		} else if (path.equals("/click")) {
			String[] banner = bannerByAdId.get(query.get("n"));
			if (banner != null && hasCookie(headers.get("cookie"), "uid=" + query.get("cb"))) {
				send(out, "302 Found", "location: " + banner[2], null, null);
			} else {
				send(out, "404 Not Found", null, null, null);
			}
		} else {
			String[] banner = bannerOfFile(path.substring(1));
			if (banner == null) {
				send(out, "404 Not Found", null, null, null);
				return;
			}
			bannerByAdId.put(query.get("n"), banner);
			sendImage(out, banner[1], "set-cookie: uid=" + query.get("cb") + "; path=/");
		}
	}

	/** The banners of a zone are served in turn. */
	private String[] nextBanner(String zoneId) {
		List<String[]> ofZone = new ArrayList<String[]>();
		for (String[] banner : banners) {
			if (banner[0].equals(zoneId)) {
				ofZone.add(banner);
			}
		}
		if (ofZone.isEmpty()) {
			return null;
		}
		Integer served = servedCountByZone.get(zoneId);
		int count = served == null ? 0 : served.intValue();
		servedCountByZone.put(zoneId, Integer.valueOf(count + 1));
		return ofZone.get(count % ofZone.size());
	}

	private String[] bannerOfFile(String fileName) {
		for (String[] banner : banners) {
			if (banner[1].equals(fileName)) {
				return banner;
			}
		}
		return null;
	}

	private static boolean hasCookie(String cookieHeader, String wanted) {
		if (cookieHeader != null) {
			for (String cookie : cookieHeader.split(";")) {
				if (cookie.trim().equals(wanted)) {
					return true;
				}
			}
		}
		return false;
	}

	private void sendImage(OutputStream out, String fileName, String extraHeaders) throws IOException {
		byte[] content = Files.readAllBytes(new File(folder, fileName).toPath());
		send(out, "200 OK", extraHeaders, URLConnection.guessContentTypeFromName(fileName), content);
	}

	private static void send(OutputStream out, String status, String extraHeaders, String contentType, byte[] content)
			throws IOException {
		if (content == null) {
			content = new byte[0];
			contentType = "text/plain";
		}
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
		if (extraHeaders != null) {
			head.append(extraHeaders).append("\r\n");
		}
		head.append("content-type: ").append(contentType).append("\r\n");
		head.append("content-length: ").append(content.length).append("\r\n");
		head.append("connection: close\r\n\r\n");
		out.write(head.toString().getBytes("ISO-8859-1"));
		out.write(content);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/adserver"));
		System.out.println("Ad server stand-in listening on http://127.0.0.1:" + server.getPort() + "/ad");
		Thread.currentThread().join();
	}
}
