/*
 * Orders serialized Pub records for a record enumeration by modification date, earlier first.
 * Equal dates count as equivalent, and a pair that fails to deserialize also counts as equivalent.
 */
package ft.owl.adv;

import javax.microedition.rms.RecordComparator;

public class Comparator implements RecordComparator
{
	public Comparator()
	{
		
	}
	public int compare(byte[] rec1, byte[] rec2) 
	{
		long result = 1;
		try
		{
			Pub pub1 = new Pub ();
			pub1.fromByteArray(rec1);
			
			Pub pub2 = new Pub();
			pub2.fromByteArray(rec2);
			
			result = pub1.getDateModification() - pub2.getDateModification();
			if (result == 0)
				return RecordComparator.EQUIVALENT;
			else if (result <= 0)
				return RecordComparator.PRECEDES;
			else
				return RecordComparator.FOLLOWS;
		}
		catch (Exception e)
		{
			return RecordComparator.EQUIVALENT;
		}
	}
}
