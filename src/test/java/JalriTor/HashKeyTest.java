package JalriTor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashKeyTest {
  // # ends the game at once: the challenge stops at its first level and the main menu is back.
  @Test
  public void hashEndsTheGame() {
    MainPRG game=Phone.newGame(true);
    Phone.pressKey(game,'#');
    Phone.waitForLoop(game,"mainMenu");
    // The level is still 0, so # ended the game before any goal was met.
    assertEquals(0,game.currentLevel);
  }
}
