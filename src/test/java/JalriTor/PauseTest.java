package JalriTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseTest {
  // * shows the Paused box and holds the game; * again resumes it.
  @Test
  public void starPausesAndResumes() {
    MainPRG game=Phone.start();
    Phone.toMainMenu(game);
    // 42 is the key code of *.
    Phone.pressKey(game,42);
    Phone.waitFor("the Paused box",() -> showsPausedBox(game.canvas));
    Phone.pressKey(game,42);
    Phone.waitFor("the game to resume",() -> !showsPausedBox(game.canvas));
    // Once resumed, keys act again: DOWN moves the selection.
    Phone.press(game,Canvas.DOWN);
    assertEquals(1,game.menuSelection);
  }

  // the white box in the middle of the screen, with its label inside the border
  static boolean showsPausedBox(GameCanvas canvas) {
    // Paint into a fresh image, so the pixels come from this paint.
    Image screen=Image.createImage(canvas.clipWidth,canvas.clipHeight);
    canvas.paint(screen.getGraphics());
    // The box is 93 by 21 pixels, centred on the screen.
    int x=canvas.clipWidth/2-47, y=canvas.clipHeight/2-10;
    int[] box=new int[93*21];
    screen.getRGB(box,0,93,x,y,93,21);
    // The box has a white corner with black at (1,1), since 94 = 1*93+1.
    if((box[0]&0xffffff)!=0xffffff || (box[94]&0xffffff)!=0) return false;
    int dark=0;
    // Rows 3 to 17 and columns 3 to 89 lie inside the border; any black there is the label.
    for(int row=3;row<18;row++)
      for(int col=3;col<90;col++)
        if((box[row*93+col]&0xffffff)==0) dark++;
    assertTrue("the box has no label",dark>0);
    return true;
  }
}
