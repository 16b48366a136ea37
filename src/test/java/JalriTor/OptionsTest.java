package JalriTor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {
  // Options: fire on the start level raises it and wraps from 19 to 1; Back returns to the main menu.
  @Test
  public void startLevelRisesAndWraps() {
    MainPRG game=Phone.start();
    Phone.toMainMenu(game);
    Phone.press(game,Canvas.DOWN);
    Phone.press(game,Canvas.FIRE);
    Phone.waitForLoop(game,"optionsMenu");
    // The menu opens on the second entry; UP goes to the first, the start level.
    Phone.press(game,Canvas.UP);
    assertEquals(0,game.menuSelection);
    Phone.press(game,Canvas.FIRE);
    // One fire from the starting value gives 6.
    assertEquals(6,game.initialLevel);
    while(game.initialLevel!=19) Phone.press(game,Canvas.FIRE);
    // Past 19 the level wraps to 1, never to 0.
    Phone.press(game,Canvas.FIRE);
    assertEquals(1,game.initialLevel);
    // Back is the second entry of this menu.
    Phone.press(game,Canvas.DOWN);
    Phone.press(game,Canvas.FIRE);
    Phone.waitForLoop(game,"mainMenu");
    // Back to the main menu, the selection is reset to 0, not left on Options.
    assertEquals(0,game.menuSelection);
  }
}
