/*
 * Keeps AdUser records serialized in their own device record store, with the same open-per-call
 * pattern as the ads repository: each public method opens the store into rs, does its work and
 * closes it in finally. Lookups, updates and deletes go through SearchUserFilter and act only when
 * exactly one record matches. Errors are logged and mapped to 0, null, an empty Vector or no
 * change.
 */
package ft.owl.adv;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class AdsUserRepository 
{
	/**
	 * Reassigned by every openRecStore call and only usable until the matching closeRecStore.
	 */
	private RecordStore rs;

	private static final String REC_STORE = "db_user";

	/**
	 * Free bytes the store may still use; 0 when opening or querying fails.
	 */
	public int getSpaceAvailable()
	{
		int space = 0;
		try 
		{
			openRecStore();
			space = rs.getSizeAvailable();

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

	/**
	 * Bytes the store currently takes; 0 on any failure.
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

	public void delete(AdUser user)
	{
		RecordEnumeration re = null;
		try
		{
			openRecStore();
			if ((rs.getNumRecords()) > 0) 
			{
				// Deletes only when the filter matches exactly one record, so a user matching none
				// or several is left in place.
				SearchUserFilter search = new SearchUserFilter(user);
				re = rs.enumerateRecords(search, null, false);
				if (re.numRecords() == 1 && re.hasNextElement()) 
				{
					int recordId = re.nextRecordId();
					rs.deleteRecord(recordId);
					System.out.println("recordId: " + recordId + ", name:"
							+ user.getEmailAddress() + ", CbIdentifier:"
							+ user.getCbIdentifier() + "deleted");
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
		} finally
		{
			if (re != null)
				re.destroy();
			closeRecStore();
		}
	}
	/**
	 * Deletion is attempted only when this suite owns some store; if the user store is missing or
	 * still open, deleteRecordStore throws, and the error is logged.
	 */
	public void deleteRecStore()
	{

		if ((RecordStore.listRecordStores()) != null) 
		{
			try 
			{
				RecordStore.deleteRecordStore(REC_STORE);
			} catch (Exception e)
			{
				System.err.println(e.toString());
			}
		}
	}

	public Vector getAllUsers()
	{
		// Returned even when the store is empty or a record-store error occurs, giving callers an
		// empty Vector in those cases.
		Vector usersList = new Vector();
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
						AdUser user = new AdUser();
						user.fromByteArray(data);
						usersList.addElement(user);
					}
				}
			}
		}
		catch (RecordStoreNotOpenException e) 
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
		return usersList;
	}

	/**
	 * All failures, including a full store, are logged and not thrown. A null user writes nothing.
	 */
	public void insertUser(AdUser user)
	{
		try 
		{
			openRecStore();
			if (user != null)
			{
				// addRecord appends without checking for an existing copy. If the filter matches
				// both copies of a user inserted twice, searchUser, updateUser and delete then see
				// two matches and do nothing.
				int recordId = rs.addRecord(user.toByteArray(), 0, user
						.toByteArray().length);
				System.out.println("recordId: " + recordId + ", name:"
						+ user.getEmailAddress() + ", CbIdentifier:"
						+ user.getCbIdentifier() + " inserted");
			}
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		} 
		finally
		{
			closeRecStore();
		}
	}

	public AdUser searchUser(AdUser userToSearch)
	{
		RecordEnumeration re = null;
		AdUser adUserFound = null;
		try 
		{
			openRecStore();
			if ((rs.getNumRecords()) > 0) 
			{
				SearchUserFilter search = new SearchUserFilter(userToSearch);
				re = rs.enumerateRecords(search, null, false);
				// null is returned when the store is empty, when nothing matches, or when more
				// than one record matches.
				if (re.numRecords() == 1 && re.hasNextElement()) 
				{
					int recordId = re.nextRecordId();
					byte[] record = rs.getRecord(recordId);
					adUserFound = new AdUser();
					adUserFound.fromByteArray(record);

					if (adUserFound != null) 
					{
						System.out.println("recordId: " + recordId + ", name:"
								+ adUserFound.getEmailAddress()
								+ ", CbIdentifier:"
								+ adUserFound.getCbIdentifier() + " found");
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
		return adUserFound;
	}

	public void updateUser(AdUser user) 
	{
		RecordEnumeration re = null;
		try 
		{
			openRecStore();
			if ((rs.getNumRecords()) > 0) 
			{
				// The record to overwrite must be the single filter match; setRecord then replaces
				// its bytes and keeps its id.
				SearchUserFilter searchUser = new SearchUserFilter(user);
				re = rs.enumerateRecords(searchUser, null, false);
				if (re.numRecords() == 1 && re.hasNextElement())
				{
					int recordId = re.nextRecordId();
					if (user != null)
					{

						byte[] record = user.toByteArray();
						rs.setRecord(recordId, record, 0, record.length);
						System.out.println("user, recordId: " + recordId
								+ ", name:" + user.getEmailAddress()
								+ ", cbidentifier: " + user.getCbIdentifier()
								+ " updated");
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

	/**
	 * Opens the user store and creates it if needed; a failure is only logged, leaving rs as it
	 * was.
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
	 * Close failures are logged and swallowed so the caller's finally block completes.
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
	 * Number of stored user records; 0 when the store reports it is not open.
	 */
	public int getNumberOfAdUsers()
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
