/*
 * Selects stored image records whose file name equals the template PubImage's name ignoring case;
 * a null template or any decoding or comparison failure gives false.
 */
package ft.owl.adv;

import javax.microedition.rms.RecordFilter;

/*
 * Implementation of RecordFilter for searching matching Image record from PubImage Bin
 */
public class SearchImageFilter implements RecordFilter {

	private PubImage image;

	public SearchImageFilter(PubImage image) {
		
		this.image = image;	
	}

	public boolean matches(byte[] candidate) {
		
		PubImage imageFromStore = null;

		try{
			imageFromStore = new PubImage();
			imageFromStore.fromByteArray(candidate);
			
		} catch (Exception e) {
			
			return false;
		}


		try{
			
			if(image != null){
				
				// A stored record with a null name compares false here.
				if(image.getFilename().equalsIgnoreCase(imageFromStore.getFilename())){
					
					return true;
				}
				else{
					
					return false;
				}
			}
			else{
				
				return false;
			}
				
		} catch (Exception e) {
			
			return false;
		}
	}	
}
