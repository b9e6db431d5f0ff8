/*
 * Holds one answer of the remote ad server as a mutable bean. Callers fill it through setters and
 * read it back through getters. It carries the status code, cookie, redirect target, file name,
 * content type, body bytes, two timestamps and a size.
 */
package ft.owl.adv;

/*
 * Class containing the parameters of one answer of the remote ad server
 */
public class AdsRemoteResponse {

	private int responseCode;
	private String cookie;
	private String redirectLocation;
	private String fileName;
	private String contentType;
	/**
	 * setContent stores the caller's array and getContent returns that same array with no copy, so
	 * changing either array changes this response's body.
	 */
	private byte[] content;
	private long dateCreation;
	private long dateModification;
	private long size;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getRedirectLocation() {
		return redirectLocation;
	}

	public void setRedirectLocation(String redirectLocation) {
		this.redirectLocation = redirectLocation;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public long getDateCreation() {
		return dateCreation;
	}

	public void setDateCreation(long dateCreation) {
		this.dateCreation = dateCreation;
	}

	public void setDateModification(long dateModification) {
		this.dateModification = dateModification;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
