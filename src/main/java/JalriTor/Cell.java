/*
 * Holds a grid cell: a column, a row and an integer value that is -1 unless a kind constant is
 * passed in.
 */
package JalriTor;

public class Cell
{

	public static final int KIND_NONE=0,KIND_FIRST=1,KIND_SECOND=2,KIND_THIRD=3,KIND_FOURTH=4;

	public int col,row,value;

	public Cell()
	{
		col	 = 0;
		row  = 0;
		value=-1;
	}

	public Cell(int cellCol, int cellRow)
	{
		col	 = cellCol;
		row  = cellRow;
		value= -1;
	}

	public Cell(int cellCol, int cellRow, int cellKind)
	{
		col	 = cellCol;
		row  = cellRow;
		value= cellKind;
	}
}
