package JalriTor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Integer cosine and sine tables indexed by whole degree, filled from a resource by loadTable.
 */
public class AngleTable 
{
	public void init()
	{
	}
	
	int[] cosTable;
	int[] sinTable;
	
	/**
	 * The angle must be 0..360; there is no wrapping, and anything else throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getCos(int angle)
	{
		return cosTable[angle];
	}

	public int getSin(int angle)
	{
		return sinTable[angle];
	}

	public AngleTable()
	{
		// 361 entries, so both 0 and 360 are valid indices.
		cosTable = new int[361];
		sinTable = new int[361];
	}
	
	/***** Table Loader myStuff *****/
	
	String token = "";
	boolean readingFirst = true;	
	
	InputStream stream;
	DataInputStream dataStream;
	int count = 0;
	
	Class classRef=this.getClass();

	char current;
	
	
	/**
	 * The resource holds integers separated only by single-byte spaces, alternating cosine then
	 * sine for each degree, and must end with '#'. The loop stops only there.
	 */
	public void loadTable(String fileName)
	{	
		stream = classRef.getResourceAsStream(fileName);
		dataStream = new DataInputStream(stream);
		
		// Caricamento del primo carattere
		try
		{			
			current = (char) dataStream.read();
		}
		catch (IOException e) {}				
		
		int i=0;
		// eseguo il ciclo finché non si incontra il carattere di fine file '#'
		while ( current != '#')
		{
			// salto gli spazi che separano i numeri
			while ( (current == ' ') & (current != '#') ) 
				try
				{
				current = (char) dataStream.read();
				} 			
				catch ( Exception e) {}
				
			token = "";
			
			// leggo i caratteri del numero finché non trovo uno spazio o la fine del file
			while ( (current != ' ') & (current != '#') )
			{
				// scrivo il carattere in un buffer
				token = token + current;
				
				// e leggo il successivo per vedere se è uno spazio
				try
				{
				current = (char) dataStream.read();
				}
				catch ( Exception e) {}
			}		
			
				try
				{
				// Se devo leggere un valore di Coseno
				if (readingFirst == true)
				{
					cosTable[i] = Integer.parseInt(token);
					// The index advances only after the sine, so each cosine and sine pair shares
					// one degree.
					readingFirst = false; // così il valore successivo è un seno
				}
				// Se devo leggere un valore di Seno
				else
				{
					sinTable[i] = Integer.parseInt(token);
					readingFirst = true;
					i++;
				}
				}
				catch (NumberFormatException e)
				{
					// An unparsable token is dropped without flipping readingFirst, so the next
					// value fills the same slot.
					System.out.println("NumberFomratException lanciata");
				}
		}

	}
	
	/***** End Table Loader myStuff *****/
	
	// resto sempre non negativo
	public long modulo(long x, long y)
	{
		// Truncating division leaves a remainder with the sign of x. For positive y, adding y maps
		// it into 0..y-1, e.g. modulo(-30, 360) = -30 + 360 = 330.
		long resto = x - ( (int)(x / y)*y);
		
		if(resto < 0) 
		
			resto += y;
		
		return resto;
		
		}

	/**
	 * Shortest distance between two angles in 0..360, result 0..180, e.g. 350 and 10 give 360 -
	 * 350 + 10 = 20.
	 */
	public int angleDiff(int angle1, int angle2) 
	{
		  int diff = angle1 - angle2;
		  
		  if (angle1 >= angle2) // diff positivo
		  {
		   if (angle1 - angle2 < 180) 
		    return angle1 - angle2;
		   else // diff >= 180
		    if (angle1 - angle2 >= 180) 
		     return 360 - angle1 + angle2;
		   
		  } 
		  else // angle1 < angle2
		  {
		   
		   if ((angle2 - angle1) < 180) return angle2 - angle1;
		   else
		    if ((angle2 - angle1) >= 180) return 360 - angle2 + angle1;      
		  }
		  
		  return 0;
		 }
	
	public int absolute(int x)
	{
		if (x >= 0) return x; else return -x;
	}
	
	/**
	 * Result is always 0..359, e.g. normal 90, angle 30: direction 270 - 30 = 240, then (90 + 240)
	 * mod 360 = 330.
	 */
	public int reflectAngle(int normal, int angle)
	{
		   int direction = (int) modulo(normal + 180, 360);
		   
		   direction -= angle;
		   return (int) modulo(normal + (int) modulo(direction, 360), 360);
	}

	// cerca il primo indice in cui cambia il segno di cosValue - coseno
	public int findCrossingCos(int cosValue,int sinValue)
	{
		  int i;
		  boolean segno1c,segno2c;
		  
		  i = 0;
		  // Cosine alone only tells 0..180 apart. The sign of sinValue then picks i or its mirror
		  // 360 - i, and i = 0 mirrors to 0.
		  segno1c = (cosValue - getCos(i)) > 0;
		  segno2c = sinValue > 0;
		  while (i <= 180)
		  {
		    if ( ( (cosValue -  getCos(i)) >= 0 ) != segno1c )
		    {
		      {
		    	  if (segno2c == (getSin(i) >= 0)) return i;
		    	   
		    	  else return (int) modulo(360 - i,360);
		      }
		    }
		    i++;
		  } 
		  // -1 when cosValue never crosses the table in 0..180.
		  return -1;
	}
	
	// cerca il primo indice in cui cambia il segno di cosValue - coseno, confrontando il segno del seno
	public int findCrossingSin(int cosValue,int sinValue)
	{
		  int i;
		  boolean segno1s,segno2s;
		  
		  i = 0;
		  segno1s = cosValue - cosTable[i] >= 0;
		  segno2s = sinValue >= 0;
		  while (i <= 180)
		  {
		    if (((cosValue - cosTable[i]) >= 0) != segno1s)
		    {
		    	if (segno2s == (sinTable[i] >= 0)) return i;
		    	 else return (int) modulo(360 - i,360);
		   }
		    i++;
		  } 
		  return -1;
	}
	
	public int sign(int x)
	{
		if (x > 0) return 1;
		else if (x < 0) return -1;
		else return 0;
	}
	
	
	// radice quadrata intera con il metodo di Newton
	public static int integerSqrt (int x) {
		 	// Negative input gives 0, and 0, 1 and 2 all give 1.
		 	if (x < 0) return 0;
		 	else if (x < 3) return 1;
		 	x--;
		 	int guess = x;
		 	int oldGuess = 0;
		 	while (guess != oldGuess) {
		 		oldGuess = guess;
		 		// Newton step rounded upward. For x = 10: x becomes 9, and guesses run 9, 5, 3, 3,
		 		// returning 3.
		 		guess = (guess + x / guess + 1) / 2;
		 	}
		 	return guess;
		}
}
