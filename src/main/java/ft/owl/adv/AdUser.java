/*
 * Holds a user's email address and cbIdentifier and turns them into a byte record and back,
 * writing and reading both strings in the same order so a record made by toByteArray restores both
 * fields in fromByteArray.
 */
package ft.owl.adv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AdUser {

	private String emailAddress;
	private String cbIdentifier;

	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * @param emailAddress
	 *            the emailAddress to set
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * @return the cbIdentifier
	 */
	public String getCbIdentifier() {
		return cbIdentifier;
	}

	/**
	 * @param cbIdentifier
	 *            the cbIdentifier to set
	 */
	public void setCbIdentifier(String cbIdentifier) {
		this.cbIdentifier = cbIdentifier;
	}

	/**
	 * Returns null if writing fails, for example when writeUTF throws a NullPointerException
	 * because either field is null; the error is only printed.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream strmBytes = null;
		DataOutputStream strmDataType = null;
		byte[] rec = null;
		try {
			strmBytes = new ByteArrayOutputStream();
			strmDataType = new DataOutputStream(strmBytes);
			strmDataType.writeUTF(emailAddress);
			strmDataType.writeUTF(cbIdentifier);
			strmDataType.flush();
			rec = strmBytes.toByteArray();
		} catch (Exception e) {
			System.err.println(e.toString());
		} finally {
			try {
				if (strmBytes != null) {
					strmBytes.close();
				}
				if (strmDataType != null) {
					strmDataType.close();
				}
			} catch (IOException e) {
			}
		}
		return rec;
	}

	public void fromByteArray(byte[] record) {
		ByteArrayInputStream strmBytes = null;
		DataInputStream strmDataType = null;
		try {
			strmBytes = new ByteArrayInputStream(record);
			strmDataType = new DataInputStream(strmBytes);

			// Reads in the order toByteArray writes, email first; if the record is short or
			// unreadable the error is printed and any field not yet read keeps its old value.
			this.emailAddress = strmDataType.readUTF();
			this.cbIdentifier = strmDataType.readUTF();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		} finally {
			try {
				if (strmBytes != null) {
					strmBytes.close();
				}
				if (strmBytes != null) {
					strmDataType.close();
				}
			} catch (IOException e) {
			}

		}
	}
}
