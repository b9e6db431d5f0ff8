/*
 * Keeps ads as serialized Pub records in one device record store and supports counting, listing,
 * searching, inserting, updating, deleting and picking the next ad to show. Each public method
 * opens the store into the shared rs field, works through it, and closes it in finally, so no
 * handle stays open between calls. Matching goes through SearchFilter, and ordering goes through
 * Comparator, which sorts by modification date. Failures are logged to standard error and turn
 * into a default result: zero, null, an empty Vector or no change.
 */
package ft.owl.adv;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class AdsLocalRepository 
{
	/**
	 * Reassigned by every openRecStore call and only usable until the matching closeRecStore.
	 */
	private RecordStore rs;
	private static final String REC_STORE = "db_ads";
	
	/**
	 * Bytes the store may still grow by, or 0 when opening or querying fails; finally closes the
	 * store on both paths.
	 */
	public int getSpaceAvailable() 
	{
		int space = 0;
		try 
		{
			openRecStore();
			space = rs.getSizeAvailable();

		} catch (Exception e) 
		{
			return space;
		} 
		finally
		{
			closeRecStore();
		}
		return space;
	}

	/**
	 * Bytes the store currently takes, or 0 on any failure.
	 */
	public int getSpaceOccupied() 
	{
		int space = 0;
		try 
		{
			openRecStore();
			space = rs.getSize();
		} 
		catch (Exception e)
		{
			return space;
		}
		finally
		{
			closeRecStore();
		} 
		return space;
	}
	//Get the displayed ads from the record store
	public Vector getDiplayedAds() 
	{
		// Stays null unless the store holds at least one record, so an empty store yields null,
		// while records that were never displayed yield an empty Vector.
		Vector displayedAds = null;
		RecordEnumeration re = null;
		try
		{
			openRecStore();
			// Walks every record, unfiltered and unsorted, and deserializes each one to test its
			// displayed flag; an exception ends the walk, and the ads collected so far are
			// returned.
			re = rs.enumerateRecords(null, null, false);
			if (re.numRecords() > 0) 
			{
				displayedAds = new Vector();
				while (re.hasNextElement()) 
				{
					int recordId = re.nextRecordId();
					byte[] data = rs.getRecord(recordId);
					Pub pub = new Pub();
					pub.fromByteArray(data);

					if (pub.isImageDisplayed() == true)
						displayedAds.addElement(pub);
				}
			}
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (re != null)
				re.destroy();
			closeRecStore();
		}
		return displayedAds;
	}

	// delete the entire record 
	public void delete(Pub pub)
	{
		RecordEnumeration re = null;
		try 
		{
			openRecStore();
			
			if ((rs.getNumRecords()) > 0)
			{
				// A non-strict filter built from the given ad. A record is removed only when
				// exactly one record matches, so zero or several matches leave the store
				// unchanged.
				SearchFilter search = new SearchFilter(pub, false);
				re = rs.enumerateRecords(search, null, false);
				if (re.numRecords() == 1 && re.hasNextElement())
				{
					int recordId = re.nextRecordId();
					rs.deleteRecord(recordId);
					System.out.println("Record id: " + recordId + ", name: "
							+ pub.getName() + ", zoneId: " + pub.getZoneId()
							+ ", adId: " + pub.getIdentifier() + ", displayed: "
							+ pub.isImageDisplayed() + ", dateCreation:"
							+ pub.getDateCreation() + " deleted");
				}
			}
		}
		catch (RecordStoreNotOpenException e) 
		{
			System.err.println(e.getMessage());
		}
		catch (InvalidRecordIDException e)
		{
			System.err.println(e.getMessage());
		} 
		catch (RecordStoreException e)
		{
			System.err.println(e.getMessage());
		}
		finally 
		{
			if (re != null)
				re.destroy();
			closeRecStore();
		}
	}

	//Gets all the ads from the record store to the pub vector
	public Vector getAllAds() 
	{
		// Returned even when the store is empty or a record-store error occurs, so those cases
		// give an empty Vector rather than null.
		Vector adsList = new Vector();
		RecordEnumeration re = null;
		try 
		{
			openRecStore();
			if ((rs.getNumRecords()) > 0) 
			{
				re = rs.enumerateRecords(null, null, false);
				if (re.numRecords() > 0) 
				{
					while (re.hasNextElement()) 
					{
						byte[] data = re.nextRecord();
						Pub pub = new Pub();
						pub.fromByteArray(data);
						adsList.addElement(pub);
					}
				}
			}
		} catch (RecordStoreNotOpenException e) 
		{
			System.err.println(e.getMessage());
		}
		catch (RecordStoreException e) 
		{
			System.err.println(e.getMessage());
		} 
		finally
		{
			if (re != null)
				re.destroy();
			closeRecStore();
		}
		return adsList;
	}

	// insert ad in the record store
	public void insertAd(Pub pub) 
	{
		try
		{
			// The store is opened before the null check, so a null ad still opens and closes the
			// store but writes nothing.
			openRecStore();
			
			if (pub != null) 
			{
				// addRecord appends a new record and returns its id without looking for an
				// existing copy, so inserting the same ad twice stores two records; updateAd
				// replaces one in place instead.
				int recordId = rs.addRecord(pub.toByteArray(), 0,
						pub.toByteArray().length);
				System.out
						.println("Record id:" + recordId + ", name:"
								+ pub.getName() + ", user id: "
								+ pub.getUserId() + ", zone id: "
								+ pub.getZoneId() + ", adID: "
								+ pub.getIdentifier() + ", dateCreation:"
								+ pub.getDateCreation() + ", length"
								+ pub.getSize() + " inserted");
			}
		}
		catch (RecordStoreNotOpenException e)
		{
			System.err.println(e.getMessage());
		}
		catch (RecordStoreFullException e)
		{
			System.err.println(e.getMessage());
		}
		catch (RecordStoreException e)
		{
			System.err.println(e.getMessage());
		} 
		catch (Exception e)
		{
			// Any other exception is logged the same way instead of reaching the caller.
			System.err.println(e.getMessage());
		} finally
		{
			closeRecStore();
		}
	}

	// updates the ad in the record store with the ad to be updated
	public void updateAd(Pub pub)
	{
		RecordEnumeration re = null;
		try
		{
			openRecStore();
			if ((rs.getNumRecords()) > 0) 
			{
				// The record to replace must be the single match of the non-strict filter;
				// otherwise nothing is written.
				SearchFilter search = new SearchFilter(pub, false);
				re = rs.enumerateRecords(search, null, false);

				if (re.numRecords() == 1 && re.hasNextElement())
				{
					int recordId = re.nextRecordId();

					if (pub != null)
					{
						byte[] record = pub.toByteArray();
						// setRecord overwrites the bytes in place, so the record keeps its id.
						rs.setRecord(recordId, record, 0, record.length);
						System.out.println("Record id:" + recordId + ", name:"
								+ pub.getName() + ", user id: "
								+ pub.getUserId() + ", adID: "
								+ pub.getIdentifier() + ", dateCreation:"
								+ pub.getDateCreation() + ", dateModification: "
								+ pub.getDateModification() + " updated");
					}
				}
			}
		} 
		catch (RecordStoreNotOpenException e)
		{
			System.err.println(e.getMessage());
		} 
		catch (InvalidRecordIDException e) 
		{
			System.err.println(e.getMessage());
		}
		catch (RecordStoreException e)
		{
			System.err.println(e.getMessage());
		} 
		finally
		{
			if (re != null)
				re.destroy();
			closeRecStore();
		}
	}

	// Get the next ad to be displayed from the records store using
	// record comparator
	public Pub getNextAd(AdUser user, String zoneId) 
	{
		// A null user makes the call throw, because only record-store exceptions are caught;
		// finally still closes the store.
		Pub pub = null;
		RecordEnumeration re = null;
		try 
		{
			openRecStore();
			if ((rs.getNumRecords()) > 0) 
			{
				pub = new Pub();
				pub.setUserId(user.getCbIdentifier());
				pub.setZoneId(zoneId);
				// The probe matches ads for this user and zone that have not yet been displayed.
				// The true flag makes the filter compare the displayed flag as well.
				pub.setImageDisplayed(false);
				SearchFilter search = new SearchFilter(pub, true);
				// Sorts matches by modification date, earliest first, so the ad changed longest
				// ago comes first. Example: matches modified at 500 and 200 enumerate as 200 then
				// 500, and the one at 200 is returned.
				Comparator comparator = new Comparator();

				byte[] record;
				re = rs.enumerateRecords(search, comparator, false);
				// The probe is no ad: null stays the answer unless a record matches.
				pub = null;
				if (re.numRecords() > 0) 
				{
					if (re.hasNextElement()) 
					{
						// Only the first match is read; the store is not changed here, and the ad
						// is not marked as displayed.
						int recordId = re.nextRecordId();
						record = rs.getRecord(recordId);
						pub = new Pub();
						pub.fromByteArray(record);

						System.out.println("Next ad served, record id: "
								+ recordId + ", name: " + pub.getName()
								+ ", user id: " + pub.getUserId() + ", adID: "
								+ pub.getIdentifier() + ", zoneID: "
								+ pub.getZoneId() + ", displayed: "
								+ pub.isImageDisplayed() + ", dateCreation: "
								+ pub.getDateCreation()
								+ ", dateModification: "
								+ pub.getDateModification());
					}
					
				}

			}
		} 
		catch (RecordStoreNotOpenException e) 
		{
			System.err.println(e.getMessage());
		} 
		catch (InvalidRecordIDException e)
		{
			System.err.println(e.getMessage());
		} 
		catch (RecordStoreException e) 
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (re != null)
				re.destroy();
			closeRecStore();
		}
		return pub;
	}

	/**
	 * Opens the store and creates it if absent. A failure is only logged, and rs keeps what it
	 * held before, so callers learn of it through the exceptions their own rs calls then raise.
	 */
	private void openRecStore() 
	{
		try 
		{
			rs = RecordStore.openRecordStore(REC_STORE, true);
		} 
		catch (Exception e) 
		{
			System.err.println(e.toString());
		}
	}

	/**
	 * Each open is paired with one close; close failures are logged and swallowed so they do not
	 * replace the caller's result.
	 */
	private void closeRecStore() 
	{
		try 
		{
			rs.closeRecordStore();
		}
		catch (Exception e) 
		{
			System.err.println(e.toString());
		}
	}
	
	/**
	 * listRecordStores returns null when this suite owns no stores, so deletion is only attempted
	 * when some store exists; if the ads store is missing or still open, the failure is logged.
	 */
	public void deleteRecStore()
	{

		if ((RecordStore.listRecordStores()) != null)
        {
			try 
			{
				RecordStore.deleteRecordStore(REC_STORE);
			}
			catch (Exception e) 
			{
				System.err.println(e.toString());
			}
        }
	}

	/**
	 * Returns every record matching the non-strict filter, in enumeration order; the Vector is
	 * empty when nothing matches or a record-store error occurs.
	 */
	public Vector searchAd(Pub pubToSearch) 
	{

		Vector adsList = new Vector();
		RecordEnumeration re = null;
		Pub pubFound = null;
		try
		{
			openRecStore();
			if ((rs.getNumRecords()) > 0) 
			{
				SearchFilter search = new SearchFilter(pubToSearch, false);
				re = rs.enumerateRecords(search, null, false);
				if (re.numRecords() > 0) 
				{
					while (re.hasNextElement()) 
					{
						int recordId = re.nextRecordId();
						byte[] record = rs.getRecord(recordId);
						pubFound = new Pub();
						pubFound.fromByteArray(record);

						if (pubFound != null)
						{
							System.out
									.println("Record id:" + recordId
											+ ", name:" + pubFound.getName()
											+ ", user id: "
											+ pubFound.getUserId() + ", adID: "
											+ pubFound.getIdentifier()
											+ "," + "dateCreation:"
											+ pubFound.getDateCreation() 
											+ " found");
						}
						adsList.addElement(pubFound);
					}
				}
			}
		}
		catch (RecordStoreNotOpenException e) 
		{
			System.err.println(e.getMessage());
		} 
		catch (InvalidRecordIDException e)
		{
			System.err.println(e.getMessage());
		} 
		catch (RecordStoreException e) 
		{
			System.err.println(e.getMessage());
		} 
		finally
		{
			if (re != null)
				re.destroy();
			closeRecStore();
		}
		return adsList;

	}
	/**
	 * One record per stored ad, so this is the ad count; 0 when the store reports it is not open.
	 */
	public int getNumberOfAds()
	{
		int numRecords = 0;
		try 
		{
			openRecStore();
			numRecords = rs.getNumRecords();
			
		} catch (RecordStoreNotOpenException e)
		{
			System.err.println(e.getMessage());
		} 
		finally
		{
			closeRecStore();
		}
		return numRecords;
	}
}
