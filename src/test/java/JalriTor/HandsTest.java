package JalriTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HandsTest {
  // Cards: rank*4+suit, ranks 10 J Q K A, suits clubs diamonds hearts spades.
  // Row 0 royal straight of hearts, column 0 poker of tens, row 2 flush of diamonds,
  // the diagonal from (0,0) a straight, column 4 tris of kings; the first pair (J diamonds,
  // Q spades) lands on column 2.
  static final int[][] BOARD={
    {2,0,1,3},
    {6,4,17},
    {10,19,9},
    {14,10,5,12},
    {18,12,13,15,16}};

  // resolveRound, run by the landing, finds each hand once, scores them, then clears and collapses them;
  // the next landing makes no hand and clears nothing.
  @Test
  public void findsScoresAndClearsEachHand() {
    MainPRG game=Phone.newGame(false);
    Phone.lay(game,BOARD);
    Phone.waitFor("the hands to flash",() -> Phone.calls(game,"resolveRound","flashWinningCards"));
    // Each of the five hands is counted once, though some cards belong to two hands.
    assertArrayEquals(new int[]{1,1,1,1,1},game.handCounts);
    Phone.waitFor("the next pair",() -> game.cardsDropped==2 && game.dropActive);
    // The landing scores 5, and the hands score 25 times 12610: 5+315250 = 315255.
    assertEquals(5+25*(10+100+500+2000+10000),game.score);
    assertColumns(game,new int[][]{{},{},{19,5,11},{10},{}});

    Phone.waitFor("the second pair to land",() -> game.cardsDropped==4 && game.dropActive);
    // This landing adds only its own 5 points, so no hand was formed.
    assertEquals(5+25*(10+100+500+2000+10000)+5,game.score);
    assertColumns(game,new int[][]{{},{},{19,5,11,8,18},{10},{}});
  }

  /**
   * Cells above a column's listed cards must be empty (-1), up to ROWS.
   */
  static void assertColumns(MainPRG game,int[][] columns) {
    for(int col=0;col<MainPRG.COLUMNS;col++)
      for(int row=0;row<MainPRG.ROWS;row++)
        assertEquals("card at column "+col+" row "+row,
            row<columns[col].length ? columns[col][row] : -1,game.board[col][row]);
  }
}
