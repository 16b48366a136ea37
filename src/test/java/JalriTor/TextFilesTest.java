package JalriTor;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextFilesTest {
  // About and Help show their text files, and fire leaves each for the main menu.
  @Test
  public void aboutAndHelpShowTheirText() {
    MainPRG game=Phone.start();
    Phone.toMainMenu(game);
    opens(game,2,"showAbout");
    opens(game,3,"showHelp");
  }

  // choose a main menu entry, see its text and leave it with fire
  static void opens(MainPRG game,int entry,String show) {
    // The main menu comes back on entry 0, so entry DOWN presses reach the entry.
    for(int i=0;i<entry;i++) Phone.press(game,Canvas.DOWN);
    Phone.press(game,Canvas.FIRE);
    // showTextFile must be called from the chosen screen's method.
    Phone.waitFor(show,() -> Phone.calls(game,show,"showTextFile"));
    Phone.waitForLoop(game,"showTextFile");
    assertTrue(showsText(game.canvas));
    Phone.press(game,Canvas.FIRE);
    Phone.waitForLoop(game,"mainMenu");
  }

  // black text on the page
  static boolean showsText(GameCanvas canvas) {
    int[] pixels=new int[canvas.clipWidth*canvas.clipHeight];
    // Read the back buffer the game drew, without painting again.
    canvas.backBuffer.getRGB(pixels,0,canvas.clipWidth,0,0,canvas.clipWidth,canvas.clipHeight);
    // Any black pixel on the page counts as text.
    for(int p : pixels) if((p&0xffffff)==0) return true;
    return false;
  }
}
