package JalriTor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ClassicGameTest {
  // Keys slide and rotate the falling pairs where they land; a game left to fall ends in game over.
  @Test
  public void keysLandPairsAndTheGameEnds() {
    MainPRG game=Phone.newGame(false);
    Phone.hold(game,Canvas.LEFT,"the pair at the left wall",() -> game.column==0);
    // Two cards per pair: the first pair has landed once two cards are down and the next pair is
    // falling.
    Phone.waitFor("the first pair to land",() -> game.cardsDropped==2 && game.dropActive);
    assertEquals(5,game.board[0][0]);
    assertEquals(11,game.board[0][1]);

    // Rotation 2 lays the second pair so that it lands across columns 2 and 1.
    Phone.hold(game,Canvas.FIRE,"the pair to turn",() -> game.rotation==2);
    Phone.waitFor("the second pair to land",() -> game.cardsDropped==4 && game.dropActive);
    assertEquals(8,game.board[2][0]);
    assertEquals(18,game.board[1][0]);

    // Held down, pairs keep falling until the board fills; game over then waits in waitMillis,
    // called from playGame.
    Phone.hold(game,Canvas.DOWN,"game over",() -> Phone.calls(game,"playGame","waitMillis"));
    Phone.waitForLoop(game,"mainMenu");
  }
}
