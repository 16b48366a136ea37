package JalriTor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChallengeTest {
  // Five tris, one a column (two in column 0), none across: the first goal, make 5 tris.
  static final int[][] FIVE_TRIS={
    {8,9,10,0,1,2},
    {0,1,3},
    {},
    {16,17,18},
    {12,13,15}};

  // Reaching the goal ends the level and the next goal begins on an empty board.
  @Test
  public void goalReachedMovesToTheNextLevel() {
    MainPRG game=Phone.newGame(true);
    assertEquals(0,game.currentLevel);
    Phone.lay(game,FIVE_TRIS);
    // The level count moves first; wait for the play loop of the new level before reading the
    // count and the board.
    Phone.waitFor("the next level",() -> game.currentLevel==1);
    Phone.waitForLoop(game,"playGame");
    // The count of hands won starts again at 0 with each level.
    assertEquals(0,game.levelHandsWon);
    HandsTest.assertColumns(game,new int[][]{{},{},{},{},{}});
  }
}
