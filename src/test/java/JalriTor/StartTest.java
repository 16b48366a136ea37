package JalriTor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  // The host starts the MIDlet: resources load and the language menu lists both languages.
  @Test
  public void reachesTheLanguageMenu() {
    MainPRG game=Phone.start();
    // The language menu has exactly two entries.
    assertEquals(2,game.menuSize);
    assertEquals("english",game.menuItems[0]);
    assertEquals("italiano",game.menuItems[1]);
  }
}
