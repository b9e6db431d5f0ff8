/*
 * Stores PubImage records in the MIDP record store named by REC_STORE, one serialized image per
 * record. Each public method opens the store into the shared rs field, works on it and closes it
 * in a finally block, so no method leaves the store open for the next one. Lookups, deletes and
 * updates pick records through a SearchImageFilter built from a PubImage. Failures are printed and
 * swallowed, so callers see 0, an empty Vector or an unchanged store rather than an exception.
 */
package ft.owl.adv;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class AdsImageRepository {

	private RecordStore rs;
	private static final String REC_STORE = "db_image";

	/**
	 * Any exception, including one from a failed open, leaves the result at 0, which callers
	 * comparing against a minimum such as 3072 bytes treat as low space.
	 */
	public int getSpaceAvailable() {
		int size = 0;
		try {
			openRecStore();
			size = rs.getSizeAvailable();

		} catch (Exception e) {
		} finally {
			closeRecStore();
		}

		return size;
	}

	/*
	 * Gets the size of the record store in bytes
	 */
	public int getSpaceOccupied() {
		int size = 0;
		try {
			openRecStore();
			size = rs.getSize();

		} catch (Exception e) {
		} finally {
			closeRecStore();
		}

		return size;
	}

	/**
	 * Passing true creates the store when it does not exist yet; if opening fails, rs keeps its
	 * previous value and the caller's next use of it fails inside the caller's own try.
	 */
	private void openRecStore() {
		try {
			this.rs = RecordStore.openRecordStore(REC_STORE, true);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	/**
	 * MIDP counts opens, so the store is only really closed after closeRecordStore has been called
	 * as often as openRecordStore; this is why each open here is paired with exactly one close.
	 */
	private void closeRecStore() {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	/**
	 * listRecordStores gives null when the suite has no record stores at all, and then nothing is
	 * deleted; other failures, such as the store still being open, are only printed.
	 */
	public void deleteRecStore() {
		if (RecordStore.listRecordStores() != null) {
			try {
				RecordStore.deleteRecordStore(REC_STORE);
			} catch (Exception e) {
				System.err.println(e.toString());
			}
		}
	}

	public void delete(PubImage ai) {
		RecordEnumeration re = null;
		try {
			openRecStore();
			if (rs.getNumRecords() > 0) {
				SearchImageFilter searchfilter = new SearchImageFilter(ai);
				re = rs.enumerateRecords(searchfilter, null, false);

				// A record is deleted only when the filter matches exactly one; with no match or
				// several matches the store is left unchanged.
				if (re.numRecords() == 1 && re.hasNextElement()) {
					int recordId = re.nextRecordId();
					/* There should be only one record */
					rs.deleteRecord(recordId);
					System.out.println("Record id:" + recordId + ", name:"
							+ ai.getFilename() + " deleted");
				}
			}
		} catch (RecordStoreNotOpenException rsnoe) {
			System.err.println(rsnoe.getMessage());
		} catch (InvalidRecordIDException iride) {
			System.err.println(iride.getMessage());
		} catch (RecordStoreException rse) {
			System.err.println(rse.getMessage());
		} finally {
			if (re != null) {
				re.destroy();
			}
			closeRecStore();
		}
	}

	/**
	 * Decodes every record in enumeration order, which is unspecified because no comparator is
	 * given; an empty or failing store yields an empty Vector.
	 */
	public Vector getAllImages() {
		Vector vector = new Vector();
		RecordEnumeration re = null;
		try {
			openRecStore();
			if (rs.getNumRecords() > 0) {
				re = rs.enumerateRecords(null, null, false);

				if (re.numRecords() > 0) {
					while (re.hasNextElement()) {
						byte[] rec = re.nextRecord();
						PubImage image = new PubImage();
						image.fromByteArray(rec);
						vector.addElement(image);
					}
				}
			}
		} catch (RecordStoreNotOpenException rsnoe) {
			System.err.println(rsnoe.getMessage());
		} catch (RecordStoreException rse) {
			System.err.println(rse.getMessage());
		} finally {
			if (re != null) {
				re.destroy();
			}
			closeRecStore();
		}

		return vector;
	}

	public int getNumberOfImages() {
		int numRec = 0;
		try {
			openRecStore();
			numRec = rs.getNumRecords();
		} catch (RecordStoreNotOpenException rsnoe) {
			System.err.println(rsnoe.getMessage());
		} finally {
			closeRecStore();
		}
		return numRec;
	}

	public void insertImage(PubImage ai) {
		try {
			openRecStore();
			if (ai != null) {

				int rid = rs.addRecord(ai.toByteArray(), 0,
						ai.toByteArray().length);
				// The record has already been added when this line runs, so an exception while
				// building the log text does not undo the insert.
				System.out.println("Record id:" + rid
						+ ", name: " + ai.getFilename() + ", length"
						+ ai.getContent().length + " inserted");

			}
		} catch (RecordStoreNotOpenException rsnoe) {
			System.err.println(rsnoe.getMessage());
		} catch (RecordStoreFullException rsfe) {
			System.err.println(rsfe.getMessage());
		} catch (RecordStoreException rse) {
			System.err.println(rse.getMessage());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		} finally {
			closeRecStore();
		}
	}

	public Vector searchImage(PubImage target) {
		Vector qualifiedImage = new Vector();
		RecordEnumeration re = null;
		PubImage imagefound = null;
		try {
			openRecStore();
			// The target's filename is logged only when records exist, and a null target would
			// then throw a NullPointerException that this method does not catch.
			if (rs.getNumRecords() > 0) {

				System.out.println("Image to be searched: "
						+ target.getFilename());
				SearchImageFilter searchfilter = new SearchImageFilter(target);
				re = rs.enumerateRecords(searchfilter, null, false);

				if (re.numRecords() > 0) {
					while (re.hasNextElement()) {
						int nextRecId = re.nextRecordId();
						byte[] rec = rs.getRecord(nextRecId);
						imagefound = new PubImage();
						imagefound.fromByteArray(rec);
						qualifiedImage.addElement(imagefound);

					}
				}
			}
		} catch (RecordStoreNotOpenException rsnoe) {
			System.err.println(rsnoe.getMessage());
		} catch (InvalidRecordIDException iride) {
			System.err.println(iride.getMessage());
		} catch (RecordStoreException rse) {
			System.err.println(rse.getMessage());
		} finally {
			if (re != null) {
				re.destroy();
			}
			closeRecStore();
		}
		return qualifiedImage;
	}

	public void updateImage(PubImage ai) {
		RecordEnumeration re = null;
		try {
			openRecStore();
			if (rs.getNumRecords() > 0) {
				SearchImageFilter searchfilter = new SearchImageFilter(ai);
				re = rs.enumerateRecords(searchfilter, null, false);

				// As in delete, only a unique match is overwritten; setRecord replaces the whole
				// record and keeps its record id.
				if (re.numRecords() == 1 && re.hasNextElement()) {
					/* There should be only one record */
					int recordId = re.nextRecordId();

					if (ai != null) {
						byte[] rec = ai.toByteArray();
						rs.setRecord(recordId, rec, 0, rec.length);
						System.out.println("Record id:" + recordId
								+ ", name:" + ai.getFilename() + ", size: "
								+ ai.getContent().length + " updated");
					}
				}
			}
		} catch (RecordStoreNotOpenException rsnoe) {
			System.err.println(rsnoe.getMessage());
		} catch (InvalidRecordIDException iride) {
			System.err.println(iride.getMessage());
		} catch (RecordStoreException rse) {
			System.err.println(rse.getMessage());
		} finally {
			if (re != null) {
				re.destroy();
			}
			closeRecStore();
		}
	}
}
