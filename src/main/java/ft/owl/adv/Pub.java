/*
 * Holds the fields of one pub record and converts them to and from a byte array for record
 * storage. toByteArray writes the fields with DataOutputStream in a fixed order, and fromByteArray
 * reads them back in that same order, so the order itself is the record format. Adding, removing
 * or reordering a field in one method must be mirrored in the other, and SearchFilter depends on
 * it when it decodes stored records. The pubImage field is not written; only the imageDisplayed
 * flag travels with the record.
 */
package ft.owl.adv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Class containing Data parameters of single Pub
 */
public class Pub {
	
	/**
	 * Stored as an 8-byte long in the byte form, as are dateModification and size.
	 */
	private long dateCreation;
	private long dateModification;
	private String zoneId;
	private String identifier;
	private String userId;
	private String name;
	private String contentType;
	private long size;
	private String cookie;
	/**
	 * Held in memory only; neither toByteArray nor fromByteArray touches it.
	 */
	private PubImage pubImage;
	private boolean imageDisplayed;
	
	
	public String getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public long getDateCreation() {
		return dateCreation;
	}
	
	public void setDateCreation(long dateCreation) {
		this.dateCreation = dateCreation;
	}
	
	public long getDateModification() {
		return dateModification;
	}
	
	public void setDateModification(long dateModification) {
		this.dateModification = dateModification;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {  
		this.name = name;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public long getSize() {
		return size;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getCookie() {
		return cookie;
	}
	
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	
	public String getZoneId() {
		return zoneId;
	}
	
	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}
	
	public PubImage getPubImage() {
		return pubImage;
	}
	
	public void setPubImage(PubImage pubImage) {
		this.pubImage = pubImage;
	}
	
	public boolean isImageDisplayed() {
		return imageDisplayed;
	}
	
	public void setImageDisplayed(boolean imageDisplayed) {
		this.imageDisplayed = imageDisplayed;
	}
	
	/*
	 * Serialize Pub Data to Byte Array
	 */
	
	public byte[] toByteArray(){
		
		ByteArrayOutputStream strmBytes = null;
		DataOutputStream strmDataType = null;
		byte[] rec = null;
		
		try{
			
			strmBytes = new ByteArrayOutputStream();
			strmDataType = new DataOutputStream(strmBytes);
			
			// Each writeUTF emits a 2-byte length followed by the string's modified UTF-8 bytes,
			// so a 3-character ASCII name takes 5 bytes, and the three longs and the boolean add a
			// fixed 25 bytes. A null field makes writeUTF throw, which the catch below turns into
			// a null return.
			strmDataType.writeUTF(getName());
			strmDataType.writeUTF(getIdentifier());
			strmDataType.writeUTF(getUserId());
			strmDataType.writeUTF(getContentType());
			strmDataType.writeLong(getSize());
			strmDataType.writeUTF(getCookie());
			strmDataType.writeLong(getDateCreation());
			strmDataType.writeLong(getDateModification());
			strmDataType.writeUTF(getZoneId());
			strmDataType.writeBoolean(isImageDisplayed());
			
			strmDataType.flush();
			rec = strmBytes.toByteArray();
			
		} catch (Exception e){
			
			// On any failure the error is printed and rec stays null, so callers must handle a
			// null array.
			System.err.println(e.toString());
			
		} finally {
			try{
				if (strmBytes != null){ 
					strmBytes.close();
				}
				if (strmDataType != null){ 
					strmDataType.close();
				}
			} catch (IOException ioe){}
		}
		return rec;
	}
	
	/*
	 * Deserialize Pub Data from Byte Array
	 */
	
	public void fromByteArray(byte[] record){
		
		ByteArrayInputStream strmBytes = null;
		DataInputStream strmDataType = null;
		
		try{
			
			strmBytes = new ByteArrayInputStream(record);
			strmDataType = new DataInputStream(strmBytes);
			
			// Fields are read in the exact order toByteArray wrote them. If the record is short or
			// malformed, reading stops at the failing field: fields before it hold the new values,
			// and the rest keep whatever this object held before.
			name = strmDataType.readUTF();
			identifier = strmDataType.readUTF();
			userId = strmDataType.readUTF();
			contentType = strmDataType.readUTF();
			size = strmDataType.readLong();
			cookie = strmDataType.readUTF();
			dateCreation = strmDataType.readLong();
			dateModification = strmDataType.readLong();
			zoneId = strmDataType.readUTF();
			imageDisplayed = strmDataType.readBoolean();
			
		} catch (Exception e){
			
			System.err.println(e.getMessage());
			
		} finally {
			try{
				if (strmBytes != null){ 
					strmBytes.close();
				}
				if (strmBytes != null){ 
					strmDataType.close();
				}
			} catch (IOException ioe){}
		}
	}
}
