package JalriTor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageTest {
  // Choosing the second language gives its strings on every screen after the menu.
  @Test
  public void italianChosenGivesItalianStrings() {
    MainPRG game=Phone.start();
    // DOWN picks the second entry, italiano.
    Phone.press(game,Canvas.DOWN);
    Phone.press(game,Canvas.FIRE);
    Phone.waitForLoop(game,"showIntro");
    // String 9 holds the Italian text once Italian is chosen.
    assertEquals("Premi fuoco",MainPRG.strings.getString(9));
    Phone.press(game,Canvas.FIRE);
    Phone.waitForLoop(game,"mainMenu");
    // The menu is filled from the chosen language's strings.
    assertEquals("Nuova partita",game.menuItems[0]);
    assertEquals("Esci",game.menuItems[4]);
  }
}
