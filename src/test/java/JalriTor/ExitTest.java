package JalriTor;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  // Exit, the last entry of the main menu, ends the game thread and the MIDlet.
  @Test
  public void exitEndsTheMidlet() {
    MainPRG game=Phone.start();
    Phone.toMainMenu(game);
    // UP from the first entry wraps to the last entry, Exit.
    Phone.press(game,Canvas.UP);
    Phone.press(game,Canvas.FIRE);
    // The game thread must end and the host must no longer hold this MIDlet.
    Phone.waitFor("the MIDlet to end",() -> !game.thread.isAlive() && MIDletBridge.getCurrentMIDlet()!=game);
  }
}
