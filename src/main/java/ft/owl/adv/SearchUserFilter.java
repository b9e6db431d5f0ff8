/*
 * Selects stored user records, decoded with AdUser.fromByteArray, whose email address equals the
 * template user's ignoring case; a null template or any exception during decoding or comparison
 * rejects the record.
 */
package ft.owl.adv;

import javax.microedition.rms.RecordFilter;

/*
 * Implementation of RecordFilter for searching User Record matching specified criteria
 */
public class SearchUserFilter implements RecordFilter {

	private AdUser user  = null;

	public SearchUserFilter(AdUser user){

		this.user = user;
	}

	public boolean matches(byte[] candidate) {

		AdUser userFromStore = null;

		try{
			userFromStore = new AdUser();
			userFromStore.fromByteArray(candidate);

		} catch (Exception e) {
			return false;
		}


		try{
			if(user != null){

				if(user.getEmailAddress().equalsIgnoreCase(userFromStore.getEmailAddress())){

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
