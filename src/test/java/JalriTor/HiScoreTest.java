package JalriTor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HiScoreTest {
  // A classic game that scores saves the hi score in the record store; the next start loads it.
  @Test
  public void savedHiScoreIsLoadedAtTheNextStart() {
    MainPRG game=Phone.newGame(false);
    // A landed pair scores 5, so the game has a score worth saving.
    Phone.hold(game,Canvas.DOWN,"a pair to land",() -> game.cardsDropped==2);
    Phone.pressKey(game,'#');
    Phone.waitForLoop(game,"mainMenu");
    assertEquals(5,game.score);

    // Close the store and zero the field, so 5 can only come back from the record store.
    game.closeStore();
    game.hiScore=0;
    game.loadHiScore();
    assertEquals(5,game.hiScore);
  }
}
