/*
 * Selects stored pub records that match a template Pub, for use as a RecordFilter. The constructor
 * marks each of the four criteria (name, user id, zone id, identifier) whose template value is
 * non-null and counts them. matches decodes each candidate with Pub.fromByteArray, and
 * compareValues requires every marked criterion to agree, with the name compared ignoring case and
 * the others exactly. The displayed flag adds a check that the imageDisplayed values are equal. A
 * template that is null or has no criteria set matches nothing.
 */
package ft.owl.adv;

import javax.microedition.rms.RecordFilter;

/*
 * Implementation of RecordFilter for searching matching Pub record
 */
public class SearchFilter implements RecordFilter {

	private Pub pub  = null;
	private boolean searchName = false;
	private boolean searchUserId = false;
	private boolean searchAdId = false;
	private boolean searchZoneId = false;
	private boolean searchDisplayed = false;
	/**
	 * Number of criteria set, from 0 to 4; compareValues picks its branch by it.
	 */
	private int countBool = 0;

	public SearchFilter(Pub pub, boolean searchDisplayed){

		this.pub = pub;
		if( this.pub != null){

			if(this.pub.getName() != null){

				searchName = true;
				countBool++;
			}

			if(this.pub.getUserId() != null){

				searchUserId = true;
				countBool++;
			}

			if(this.pub.getZoneId() != null){

				searchZoneId = true;
				countBool++;
			}

			if(this.pub.getIdentifier() != null){

				searchAdId = true;
				countBool++;
			}
			// Left false when pub is null, so the displayed check only applies when there is a
			// template.
			this.searchDisplayed = searchDisplayed;
		}
	}

	public boolean matches(byte[] candidate) {

		Pub pubFromStore = null;

		try{
			pubFromStore = new Pub();
			pubFromStore.fromByteArray(candidate);

		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}


		try{
			if(searchDisplayed == true){

				// The non-short-circuit & evaluates both checks; with no other criteria set,
				// compareValues returns false, so the displayed flag alone never selects a record.
				return (compareValues(pubFromStore) & searchDisplayed(pubFromStore));
			}
			else{

				return compareValues(pubFromStore);
			}
		} catch (Exception e) {
			
			return false;
		}
	}
	
	/**
	 * Within each count, the branches cover every combination of that many criteria. For a
	 * template with only name and zone id set, countBool is 2, and the name-and-zone branch
	 * returns true only when the stored name equals the template's ignoring case and the zone ids
	 * are equal.
	 */
	private boolean compareValues(Pub pubFromStore){

		if(countBool == 4){

			return (searchName(pubFromStore) & searchUserId(pubFromStore) & searchZoneId(pubFromStore) & searchAdId(pubFromStore)); 
		}

		else if(countBool == 3){

			if(searchName && searchUserId && searchZoneId){

				return (searchName(pubFromStore) & searchUserId(pubFromStore) & searchZoneId(pubFromStore));
			}
			else if(searchName && searchUserId && searchAdId){

				return (searchName(pubFromStore) & searchUserId(pubFromStore)  & searchAdId(pubFromStore));
			}
			else if(searchUserId && searchZoneId && searchAdId){

				return (searchUserId(pubFromStore) & searchZoneId(pubFromStore) & searchAdId(pubFromStore));
			}
			else if (searchZoneId && searchAdId && searchName){

				return (searchZoneId(pubFromStore) & searchAdId(pubFromStore) & searchName(pubFromStore));
			}

			else{
				return false;
			}
		}

		else if(countBool == 2){

			if(searchName && searchUserId){

				return (searchName(pubFromStore) & searchUserId(pubFromStore));
			}
			else if(searchName && searchZoneId){
				return (searchName(pubFromStore) & searchZoneId(pubFromStore));
			}
			else if(searchName && searchAdId){

				return (searchName(pubFromStore) & searchAdId(pubFromStore));
			}
			else if(searchUserId && searchZoneId){

				return (searchUserId(pubFromStore) & searchZoneId(pubFromStore));
			}

			else if(searchUserId && searchAdId){

				return (searchUserId(pubFromStore) & searchAdId(pubFromStore));
			}
			else if(searchZoneId && searchAdId) {

				return (searchZoneId(pubFromStore) & searchAdId(pubFromStore));
			}
			else{


				return false;
			}
		}

		else if(countBool == 1){

			if(searchName){

				return searchName(pubFromStore);
			}
			else if(searchUserId){

				return searchUserId(pubFromStore);
			}
			else if(searchZoneId){

				return searchZoneId(pubFromStore);
			}
			else if(searchAdId){

				return searchAdId(pubFromStore);
			}
			else{


				return false;
			}
		}

		else{


			return false;
		}
	}

	private boolean searchName(Pub pubFromStore){

		if(pub != null){

			// equalsIgnoreCase returns false for a null stored name, so a field left undecoded
			// fails the match rather than throwing.
			if(pub.getName().equalsIgnoreCase(pubFromStore.getName())){

				return true;
			}
			else{
				return false;
			}
		}
		else{

			return false;
		}
	}

	private boolean searchUserId(Pub pubFromStore){

		if(pub != null){

			if(pub.getUserId().equals(pubFromStore.getUserId())){

				return true;
			}
			else{

				return false;
			}
		}
		else{

			return false;
		}
	}

	private boolean searchZoneId(Pub pubFromStore){

		if(pub != null){
			if(pub.getZoneId().equals(pubFromStore.getZoneId())){

				return true;
			}
			else{
				return false;
			}
		}
		else{

			return false;
		}
	}

	private boolean searchAdId(Pub pubFromStore){

		if(pub != null){

			if(pub.getIdentifier().equals(pubFromStore.getIdentifier())){

				return true;
			}
			else{

				return false;
			}
		}
		else{


			return false;
		}
	}

	private boolean searchDisplayed(Pub pubFromStore){

		if(pub != null){

			// The XOR is true when the two flags differ, so a template flag of true against a
			// stored false rejects the record; equal flags pass.
			if(pub.isImageDisplayed() ^ pubFromStore.isImageDisplayed()){
				return false;
			}
			else{

				return true;
			}
		}
		else{

			return false;
		}
	}
}
