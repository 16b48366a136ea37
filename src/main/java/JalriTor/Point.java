/*
 * Mutable integer grid position with col as x and row as y, plus helpers for copying, comparing,
 * subtracting and measuring distance.
 */
package JalriTor;

public class Point
{
public int row, col;

	public Point()
	{
		this.row = 0;
		this.col = 0;
	}

	/**
	 * Arguments come in x, y order but are stored as col, row; set and minus follow the same
	 * order.
	 */
	public Point(int x, int y)
	{
		row = y; col = x;
	}

	public Point(Point PT)
	{row = PT.row; col = PT.col;}

	public void copyFrom( Point PT )
	{row = PT.row; col = PT.col;}

	public void set(int x, int y)
	{row = y; col = x;}

	public boolean equalTo( Point PT )
	{return ((row == PT.row) && (col == PT.col));}

	public Point minus(Point PT)
	{return new Point((col-PT.col),(row-PT.row));}
	
	public int manhattanDistance(Point PT)
	{return ( java.lang.Math.abs(col - PT.col) + java.lang.Math.abs(row - PT.row) );}

	/**
	 * The larger of the two axis gaps. From (1,5) to (4,3) that is max(3, 2) = 3.
	 */
	public int chebyshevDistance(Point PT)
	{
	int cMax, rMax;
	
		cMax = java.lang.Math.abs(col - PT.col);
		rMax = java.lang.Math.abs(row - PT.row);
		
		if(cMax > rMax)
			return cMax;
			else
				return rMax;
	}

	public void swap( Point PT )
	{
	int a;
		a = PT.col;
		PT.col = col;
		col = a;
	
		a = PT.row;
		PT.row = row;
		row = a;	
	}
	
	public void print()
	{
		System.out.println("X-"+col+" Y-"+row);
	}
	
	public void printWith(String s)
	{
		System.out.println(s+" X-"+col+" Y-"+row);
	}
	
}
