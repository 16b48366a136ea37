package JalriTor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads /lang01.txt, /lang02.txt and so on, one string per line, and serves them by id for the
 * selected language.
 */
public class LanguageStrings 
{
	private Class classRef=this.getClass();
	
	private int stringCount;
	private String[][] strings;
	private int languageCount;
	private int selected;
	private boolean hasLanguages;
	private boolean locked;

	// incrementa il numero a due cifre nel nome del file (/lang01.txt -> /lang02.txt)
	private String nextFileName(String fileName)
	{
		// Expects the two digits at indices 5 and 6, e.g. "/lang09.txt" becomes "/lang10.txt".
		char[] temp = fileName.toCharArray();
		
		if (temp[6] == '9')
		{
			temp[5]++;
			temp[6]='0';
		}
		else temp[6]++;

		return new String(temp);
	}

	public int fileLength(String fileName, boolean wrap)
	{
		int sb = 0;
		// Crea un oggetto inputstream e associa ad esso il file richiesto
		InputStream f=classRef.getResourceAsStream(fileName);
		DataInputStream d=new DataInputStream(f);
		
		// si legge il file a blocchi sommando i byte letti fin quando read non ritorna <=0
		final byte[] ubyteBuffer = new byte[4096];
    		try {
    			while (true) {
    				final int n = d.read(ubyteBuffer);
    				if (n <= 0) break;
    				sb = sb + n;
    			}
    		} catch(IOException ioe) {
    			return -1;
    		}

		return sb;
	}

	public int measureFile(String fileName)
	{
		int sb = 0;
		// Crea un oggetto inputstream e associa ad esso il file richiesto
		InputStream f=classRef.getResourceAsStream(fileName);
		DataInputStream d=new DataInputStream(f);
		
		// si legge il file a blocchi sommando i byte letti fin quando read non ritorna <=0
		final byte[] ubyteBuffer = new byte[4096];
    		try {
    			while (true) {
    				final int n = d.read(ubyteBuffer);
    				if (n <= 0) break;
    				sb = sb + n;
    			}
    		} catch(IOException ioe) {
    			return -1;
    		}

		return sb;
	}
	
	
	/**
	 * firstTime 0 counts lines only; 1 counts and stores stringCount; other values reuse
	 * stringCount from the first file. Later files are expected to have the same line count.
	 */
	private String[] readLines(String fileName, int firstTime)
	{
		// creo un buffer dove memorizzare il file
		int file_size = measureFile(fileName);
		final byte[] stringBuffer = new byte[file_size];
		
		InputStream f=this.classRef.getResourceAsStream(fileName);
		DataInputStream d=new DataInputStream(f);


			try {			
				d.readFully(stringBuffer);
			} catch(IOException ioe) {
				System.out.println("Error Loading file - THIS SHOULD NEVER OCCUR");
			}
			
		System.out.println("file_size="+file_size);

		int lineCount = stringCount;
		
		// Se è la prima volta, conto le righe
		if (firstTime == 0 || firstTime == 1)
		{
			lineCount = 0;
			for (int i=0 ; i < file_size ; i++)
		  	  if (stringBuffer[i] == 10) lineCount++;
		
			// con firstTime == 1 memorizzo quanto scoperto
			if (firstTime == 1) stringCount = lineCount;
		}
		
		String[] lines = new String[lineCount];
		
		{
			int start = 0;
			int strNumber=0;
			for (int i=0 ; i < file_size ; i++)
			if (stringBuffer[i] == 10)
			{
				// si esclude il carattere che precede il fine riga
				lines[strNumber] = new String(stringBuffer, start,i-start-1);
  				i++;
				start = i;
				strNumber++;
			}
		}
		
		return lines;
	}
	
	public String[] loadLines(String fileName)
	{
		return readLines(fileName, 0);
	}

	
	LanguageStrings()
	{
		stringCount = 0;
		languageCount = 0;
		selected = 0;

		strings = null;
		locked = false;
		
		InputStream f=null;
		String fileName="/lang01.txt";
		
		// conta i file di lingua consecutivi presenti
		while ((f=classRef.getResourceAsStream(fileName)) != null)
		{
			fileName = nextFileName(fileName);
			
			languageCount++;
		}
		
		// With no files, stringCount stays 0, so getString returns "NULL" for every id.
		if (languageCount == 0) 
		{
			System.out.println("No languages files found");
			hasLanguages = false;
			return;
		}
		
		strings = new String[languageCount][]; 
		
		fileName = "/lang01.txt";
		for (int i=0 ; i < languageCount ; i++)
		{
			if (i==0)
				strings[i] = readLines(fileName, 1);
			else 
				strings[i] = readLines(fileName, 2);
				
			fileName = nextFileName(fileName);
		}

	}


		public int getLanguageCount()
		{
			return languageCount;
		}
		
	public void setLanguage(int language)
	{
		// Once releaseInactive has freed the other languages, the selection can no longer change.
		if(locked) return;
		else selected = language;
	}
	
	// must be done after setLanguage!
	public void releaseInactive() 
	{
		for (int i=0 ; i<languageCount ; i++)
			if (i != selected)
			{
				strings[i] = null;
				System.gc();
			}				
		
		locked = true;
	}
	
	public String getString(int id)
	{
		// Out-of-range ids get the string "NULL", not null.
		if ( (id >= stringCount) | (id < 0) ) 
			return "NULL";
		else
			return strings[selected][id];
	}
}
