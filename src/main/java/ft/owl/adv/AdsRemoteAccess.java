/*
 * Fetches a URL over HTTP, optionally sending a cookie, and packs the outcome into an
 * AdsRemoteResponse. A 302 answer keeps the returned cookie and redirect location and reads no
 * body. A 200 answer keeps the cookie, the body bytes, the file name and header data. Other codes
 * and I/O errors are logged, and the response is returned without that data. getCookie gathers
 * set-cookie values so the caller can send them back on the next request.
 */
package ft.owl.adv;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class AdsRemoteAccess {

	public AdsRemoteAccess() {

	}

	public AdsRemoteResponse accessUrl(String url) {
		return accessUrl(url, null);
	}
	public AdsRemoteResponse accessUrl(String url, String cookie) {
		int DOWNLOAD_CHUNK_SIZE = 512;
		int responseCode = 0;
		InputStream is = null;
		byte[] buffer = null;
		int contentLength = 0;
		int current = 0;
		HttpConnection c = null;
		AdsRemoteResponse response = new AdsRemoteResponse();
		try {

			c = (HttpConnection) Connector.open(url);

			if (cookie != null) {
				c.setRequestProperty("cookie", cookie);
			}
			responseCode = c.getResponseCode();

			if (responseCode == HttpConnection.HTTP_MOVED_TEMP) {
				response.setCookie(getCookie(c));
				String redirectLocation = c.getHeaderField("location");
				if (redirectLocation != null)
					response.setRedirectLocation(redirectLocation);
			} else if (responseCode == HttpConnection.HTTP_OK) {
				response.setCookie(getCookie(c));

				is = c.openInputStream();
				contentLength = (int) c.getLength();
				// getLength gives -1 when the server sends no length. A known length gets an exact
				// buffer; otherwise the buffer starts at 1024 bytes and doubles each time it
				// fills.
				if (contentLength > 0) {
					buffer = new byte[contentLength];
				} else {
					buffer = new byte[DOWNLOAD_CHUNK_SIZE * 2];
				}
				int chunkSize;
				int available = 0;
				while (available != -1) {
					// Asks for at most 512 bytes and never past the buffer end. Example with
					// length 1300 and full reads: current goes 512, 1024, 1300, then chunkSize is
					// 0 and the loop breaks.
					chunkSize = (buffer.length - current < DOWNLOAD_CHUNK_SIZE) ? buffer.length
							- current
							: DOWNLOAD_CHUNK_SIZE;

					if (chunkSize == 0)
						break;

					available = is.read(buffer, current, chunkSize);
					current += available;
					Thread.yield(); // let other threads run

					if ((contentLength < 0) && (current == buffer.length)) {
						byte[] temp = new byte[buffer.length * 2];
						System.arraycopy(buffer, 0, temp, 0, buffer.length);
						buffer = temp;
					}
				}
				// at end of stream current has been decremented by one,
				// so current + 1 is the number of bytes read
				if ((contentLength < 0)
						&& (current + 1 < buffer.length)) {
					// Example: an unknown-length body of 700 bytes reads 512 then 188, the
					// end-of-stream read leaves current at 699, and the 1024-byte buffer is cut to
					// 700 bytes.
					byte[] temp = new byte[current + 1];
					System.arraycopy(buffer, 0, temp, 0, current + 1);
					buffer = temp;
					response.setContent(temp);
				} else {
					response.setContent(buffer);
				}
				response.setFileName(c.getFile());
			} else {
				// Thrown only to reach the catch below, so the returned response carries no code,
				// content or headers.
				throw new IOException("HTTP response code: " + responseCode);
			}

			response.setDateCreation(c.getDate());
			// The creation time comes from the server's Date header; the modification time is the
			// local fetch time.
			response.setDateModification(System.currentTimeMillis());
			response.setContentType(c.getType());
			response.setResponseCode(responseCode);
			if (c.getLength() != -1)
				response.setSize(c.getLength());

		} catch (IOException e) {
			System.err.println("AdsRemoteAccess: " + e.getMessage());
			e.printStackTrace();
		}
		finally {
			try {
				if (is != null)
					is.close();
				if (c != null)
					c.close();
			} catch (IOException e) {
			}
		}
		return response;

	}

	/**
	 * For each header whose key is exactly "set-cookie", keeps the text up to and including the
	 * first ';' and appends it. Example: "sid=ab; Path=/" gives "sid=ab;". A value without ';'
	 * adds nothing. The result is an empty string when there is no such header or no connection.
	 */
	private String getCookie(HttpConnection con) {
		String newCookie = null;
		StringBuffer cookieBuffer = new StringBuffer();
		if (con != null) {
			int i = 0;
			String key = null;
			try {
				System.out.println();
				while ((key = con.getHeaderFieldKey(i)) != null) {
					if (key.equals("set-cookie")) {
						newCookie = con.getHeaderField(i);
						cookieBuffer.append(newCookie.substring(0, newCookie
								.indexOf(';') + 1));
					}
					i++;
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
		return cookieBuffer.toString();

	}
}
