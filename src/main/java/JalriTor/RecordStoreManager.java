/*
 * Wraps one MIDP record store held in the store field. openStore must succeed first; otherwise the
 * other methods catch the exception and return -1, an empty string or nothing. Records hold the
 * default-charset bytes of a string.
 */
package JalriTor;

import javax.microedition.rms.RecordStore;

public class RecordStoreManager 
{
	RecordStore store;
	
	public boolean openStore(String name)
	{
		 try
		 {
			 store = RecordStore.openRecordStore(name, true); // se non la trova la crea
			 return true;
		 } catch (Exception e) {System.out.println("Error: cannot open or create RMS "+name); return false;}
	}

	public int numRecords()
	{
		int numRex;
		
		try { numRex = store.getNumRecords(); }
		catch (Exception ex)  { System.out.println("RMS error: Cannot check number of records"); numRex=-1;	}

		return numRex;
	}
	
	public void closeStore(String name)
	{
		try { store.closeRecordStore(); } catch (Exception e) {}
	}
	
	public void addRecord(String id, String linea)
	{
		byte[] bytes = linea.getBytes();

		try 
		{
		    store.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception e) {}
	}
	
	public String readLastRecord(int recordID)
	{
		String text = "";
		
		byte[] record;
		
		try
		{ 
			// The newest record is taken to be the one just below getNextRecordID; if that record
			// was deleted, getRecord throws and the empty string is returned.
			record = store.getRecord(store.getNextRecordID()-1); // attenzione conta dall'1!

			// Each byte becomes one char by a direct cast, with no charset decoding.
			for (int i = 0 ; i < record.length; i++)
				text = text + (char)record[i];
		}
		catch ( Exception e) {}
		return text;
	}

	public void deleteRecord(int a)
	{
		try { store.deleteRecord(a); } catch (Exception e) {}
	}
	
	public void deleteStore(String name)
	{
		try { store.deleteRecordStore(name); } catch (Exception e) {}
	}
	
}
