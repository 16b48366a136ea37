package JalriTor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NumberFontTest {
  // The number font of the score and level draws a non-digit as a blank glyph and goes on.
  @Test
  public void nonDigitIsABlankGlyph() {
    MainPRG game=Phone.start();
    Image text=Image.createImage(20,10);
    Graphics g=text.getGraphics();
    g.setColor(0,0,0);
    g.fillRect(0,0,20,10);
    // This call only has to get past the blank glyph; the refill below erases whatever it drew.
    game.canvas.drawTextCenteredOn(0,1000,0,"1 1",g);
    g.fillRect(0,0,20,10);
    game.canvas.drawTextLeft(0,0,0,"1 1",g);
    int[] row=new int[8];
    text.getRGB(row,0,8,0,0,8,1);
    // Columns 0 and 6 fall in the two 1 glyphs and column 3 in the blank glyph between them.
    assertEquals(0xffffff,row[0]&0xffffff);
    assertEquals(0,row[3]&0xffffff);
    assertEquals(0xffffff,row[6]&0xffffff);
  }
}
