package JalriTor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
  // Fire leaves the intro for the main menu, whose selection wraps at both ends.
  @Test
  public void introLeadsToAMenuThatWraps() {
    MainPRG game=Phone.start();
    Phone.toMainMenu(game);
    assertEquals(5,game.menuSize);
    assertEquals("New game",game.menuItems[0]);
    assertEquals(0,game.menuSelection);
    // UP from entry 0 wraps to the last entry, 4; DOWN from 4 wraps back to 0.
    Phone.press(game,Canvas.UP);
    assertEquals(4,game.menuSelection);
    Phone.press(game,Canvas.DOWN);
    assertEquals(0,game.menuSelection);
  }
}
