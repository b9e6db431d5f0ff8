/*
 * Holds an image's file name and raw bytes and converts them to and from a record byte array.
 * toByteArray writes the name as a length-prefixed UTF string followed by the content bytes with
 * no length of their own. fromByteArray recovers the content by taking every byte left after the
 * name, so the content must stay the last thing written.
 */
package ft.owl.adv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Class containing image parameters of single pub
 */
public class PubImage {

	private String fileName;
	private byte[] content;
	private String contentType;
	private int size;
	
	public String getFilename() {
		return fileName;
	}
	
	public void setFilename(String filename) {
		this.fileName = filename;
	}
	
	public byte[] getContent() {
		return content;
	}
	
	public void setContent(byte[] content) {
		this.content = content;
	}
	
	/*
	 * Serialize Image parameters to Byte Array
	 */
	
	public byte[] toByteArray(){
		
		ByteArrayOutputStream strmBytes = null;
		DataOutputStream strmDataType = null;
		byte[] rec = null;
		
		try{
			strmBytes = new ByteArrayOutputStream();
			strmDataType = new DataOutputStream(strmBytes);
			strmDataType.writeUTF(getFilename());
			// Content goes in raw, so a 5-character ASCII name and 100 content bytes give a
			// 107-byte record.
			strmDataType.write(getContent());
			strmDataType.flush();
			rec = strmBytes.toByteArray();
		
		} catch (Exception e){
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
	 * Deserialize Image parameters from Byte Array
	 */
	
	public void fromByteArray(byte[] record){
		
		ByteArrayInputStream strmBytes = null;
		DataInputStream strmDataType = null;
		
		try{
			strmBytes = new ByteArrayInputStream(record);
			strmDataType = new DataInputStream(strmBytes);
			fileName = strmDataType.readUTF();
			
			// On a ByteArrayInputStream this is the count of unread bytes, here the whole content;
			// with no bytes left, content becomes an empty array.
			int contentSize = strmDataType.available();
			
			if (contentSize != -1){
				
				content = new byte[contentSize];
				strmDataType.read(content);
			}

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
