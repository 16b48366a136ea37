/*
 * Double-buffered MIDP canvas for a game loop: createBuffer makes an off-screen image and its
 * Graphics, the drawing helpers write into it, and paint copies it to the screen once ready is
 * true. Text and sprite helpers take coordinates in hundredths of a pixel and divide them by 100
 * when drawing. Key events set flags per key code and per game action, which the game polls
 * through isKeyDown and gameActionState. update repaints, toggles pause with the star key and
 * blocks while paused. elapsedMillis leaves out the time spent paused.
 */
package JalriTor;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
	// TESTING
	String lastKeyName="";
	// END TESTING
	
	private boolean paused,active;
	
	private Class classRef=this.getClass();

	/**
	 * pausedAt is taken on the elapsedMillis clock, and totalPaused adds up the length of every
	 * finished pause.
	 */
	private long pausedAt,totalPaused;
	public long frameStart,frameDuration;	
	
	public boolean ready;
	
    public Graphics buffer; 
    public Image backBuffer;

    public int clipWidth;
    public int clipHeight;
    public int screenWidth;
	public int screenHeight;
	
	public boolean started;
	
	/**
	 * Key codes above zero index keyState, while zero and negative codes index keyStateNeg by
	 * their negation, so each array covers magnitudes up to 299.
	 */
	private boolean keyState[] = new boolean[300];
	private boolean keyStateNeg[] = new boolean[300];

    /**
     * Indexed by the value getGameAction returns, which is 0 for keys that have no game action.
     */
    public boolean gameActionState[] = new boolean[20];
 	/**
 	 * Slot ids used by loadBob, drawBob and clearBob, from 0 to 99.
 	 */
 	public Image sprites[] = new Image[100];
    public Image fontImage;

	// ascisse di inizio di ogni glifo nell'immagine del font; il glifo 10, oltre le cifre, resta vuoto
	static final short[] glyphOffsets = {0, 4, 6, 10, 14, 18, 22, 26, 30, 34, 38, 42};

	/**
	 * Must run before any drawing, since it creates backBuffer and the buffer Graphics that the
	 * helpers write into.
	 */
	public void createBuffer()
	{
	    screenWidth  = getWidth();
		screenHeight = getHeight();
		
		// uno schermo alto 146 pixel viene trattato come alto 160
		if ( screenHeight == 146 )
			screenHeight=160;

		// The clip size matches the screen; it is used to restore the full clip after glyph
		// drawing and to center the pause dialog.
		clipWidth = screenWidth;
		clipHeight = screenHeight;

      System.out.println(screenWidth);
      System.out.println(screenHeight);
		 // make background buffer
        backBuffer = Image.createImage(screenWidth, screenHeight);
	    buffer = backBuffer.getGraphics();

		buffer.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
	}

	// restituisce 10 per i caratteri che non sono cifre
	public int digitValue(char number)
	{
		int num=10;
		
		if (number=='0') num=0;		
		if (number=='1') num=1;		
		if (number=='2') num=2;
		if (number=='3') num=3;
		if (number=='4') num=4;
		if (number=='5') num=5;
		if (number=='6') num=6;
		if (number=='7') num=7;
		if (number=='8') num=8;
		if (number=='9') num=9;
		
		return num;
	}

	// le coordinate sono in centesimi di pixel
	public void drawText(int style, int vx, int vy, String str)
	{
		drawTextLeft( style, vx, vy, str, buffer);
	}

		public void drawTextLeft( int style, int vx, int vy, String str, Graphics b)
	{
			// Any style other than 1 draws bitmap glyphs from fontImage; style 1 uses drawString
			// with the Graphics' current font.
			if (style!=1)
			{
				str = str.toLowerCase();
	
				for (int s=0 ; s < str.length() ; s++)
				{	
					int d=	digitValue(str.charAt(s));
							
					drawGlyph( d, vx , vy, b);
					// Advance by the glyph width in hundredths. Digit 1 spans offsets 4 to 6, so
					// vx grows by 200; a non-digit uses glyph 10 and moves 42 - 38 = 4 pixels over
					// a blank slot.
					vx += (glyphOffsets[d+1] - glyphOffsets[d])*100;
				}
				
				// drawGlyph leaves a one-glyph clip in place, so the full area is restored before
				// anything else is drawn.
				b.setClip(0,0,clipWidth+1,clipHeight+1);
		    }
		    else
		    {
		    	b.drawString(str, vx/100, vy/100 ,Graphics.TOP|Graphics.LEFT);
		    }
	}
	
	public void drawTextCentered(int style, int vx, int vy, String str)
	{
		drawTextCenteredOn(style, vx, vy, str, buffer);		
	}
	public void drawTextCenteredOn(int style, int vx, int vy, String str, Graphics b)
	{
		if (style!=1)
			{
			
				int textWidth=0;
				str = str.toLowerCase();

				// larghezza totale della stringa
				for (int s=0 ; s < str.length() ; s++)
				textWidth += (glyphOffsets[digitValue(str.charAt(s))+1] - glyphOffsets[digitValue(str.charAt(s))])*100;

				// Shift left by half the summed width. For "10" the width is 200 + 400 = 600, so
				// drawing starts 300 to the left of vx.
				vx = vx - textWidth/2;		
	
				for (int s=0 ; s < str.length() ; s++)
				{	
					
					int d=	digitValue(str.charAt(s));
							
					drawGlyph( d, vx , vy, b);
					vx += (glyphOffsets[d+1] - glyphOffsets[d])*100;
				}
				b.setClip(0,0,clipWidth+1,clipHeight+1);
		    }
		    else
		    {
		    	b.drawString(str, vx/100, vy/100 ,Graphics.TOP|Graphics.HCENTER);
		    }
	}
	
	public void drawGlyph(int number, int vx, int vy, Graphics b)
	{
		// The clip is narrowed to this glyph's column. The whole font strip is then drawn shifted
		// left by the glyph's start offset, which puts just that slice at vx.
		b.setClip(vx/100, 0, glyphOffsets[number+1] - glyphOffsets[number], clipHeight);
		b.drawImage(fontImage, vx/100 - glyphOffsets[number] , vy/100 , Graphics.TOP|Graphics.LEFT);
	}	

 public void loadFont(String filename)
  {
    try {
 		// On failure fontImage keeps its previous value, which is null until a load succeeds.
 		fontImage = Image.createImage(filename);
      } 
      	catch (IOException e1)
      	{
			System.out.println("LoadFont Failed: "+filename);
	}
  } 	
 
  /**
   * Stores the image in slot which and replaces any earlier one; when loading fails it returns
   * false and leaves the slot unchanged.
   */
  public boolean loadBob( int which, String filename )
  {
    try {
     sprites[which] = Image.createImage(filename);
     System.out.println("LoadBob Successful: "+filename);
      return true;
      } 
      catch (IOException e)
      {
		System.out.println("LoadBob Failed: "+filename);
      }
    return false;
  }
   
  public void clearBob( int which )
  {
    sprites[which] = null;
  }
  
   public void drawBob(int id, int x, int y)
  {
    if (ready) // pre-condizione
      {
        buffer.drawImage( sprites[id], x/100, y/100,
          Graphics.TOP | Graphics.LEFT );
      }
  }
  
  // Utility functions  

  public void drawBobCentered(int id, int x, int y)
  {
    // x and y mark the image center: half the width and half the height are subtracted after
    // converting to pixels.
    if (ready)
        buffer.drawImage( sprites[id], 
          (x/100)-sprites[id].getWidth()/2, 
          (y/100)-sprites[id].getHeight()/2,
          Graphics.TOP | Graphics.LEFT );
  }        
    
    // ***************************************************************************
    
    private void drawDialog( Graphics dest )
    {
        // Centers a 93 by 21 box, starting 47 pixels left of and 10 pixels above the middle of the
        // clip area.
        int  x = (clipWidth / 2) - 47;
        int  y = (clipHeight / 2) - 10;
        int  w = 93;
        int  h = 21;
        
        dest.setFont( Font.getFont(
            Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL));
        
                  // Paused
               dest.setColor( 255, 255, 255 );
               dest.fillRect(x, y, w, h);
               dest.setColor( 0, 0, 0 );
               // The border sits one pixel inside the white box, and the caption is string id 14
               // from MainPRG.strings.
               dest.drawRect(x+1, y+1, w-3, h-3);
               dest.drawString( MainPRG.strings.getString(14), (clipWidth / 2),  y + 4, Graphics.TOP|Graphics.HCENTER );
           }
           
		/**
		 * Debug overlay that lists whichever of fire and game A to D are held, one per 10-pixel
		 * row, followed by the last key's name.
		 */
		private void drawKeyLabels( Graphics dest )
		{
		int					 x = (clipWidth / 2) - 47;
		int					 y = 5;

		dest.setFont( Font.getFont(
		         Font.FACE_PROPORTIONAL,
		         Font.STYLE_PLAIN,
		         Font.SIZE_SMALL));
		
		dest.setColor( 0, 0, 255 );

		if ( gameActionState[Canvas.FIRE] ) dest.drawString( "FIRE", clipWidth / 2, y, Graphics.TOP|Graphics.HCENTER );
		y += 10;
		if ( gameActionState[Canvas.GAME_A] ) dest.drawString( "GAME_A", clipWidth / 2, y, Graphics.TOP|Graphics.HCENTER );
		y += 10;
		if ( gameActionState[Canvas.GAME_B] ) dest.drawString( "GAME_B", clipWidth / 2, y, Graphics.TOP|Graphics.HCENTER );
		y += 10;
		if ( gameActionState[Canvas.GAME_C] ) dest.drawString( "GAME_C", clipWidth / 2, y, Graphics.TOP|Graphics.HCENTER );
		y += 10;
		if ( gameActionState[Canvas.GAME_D] ) dest.drawString( "GAME_D", clipWidth / 2, y, Graphics.TOP|Graphics.HCENTER );
		y += 10;
		dest.drawString( lastKeyName, clipWidth / 2, y, Graphics.TOP|Graphics.HCENTER );
		}
 
  // Called when the screen has to be repainted: copies the off-screen buffer onto the display.
  protected void paint( Graphics g ) {  
    // If the canvas is already initialized, then do our little trick.
 
	if (ready)
	{
    // The clip is reset to the whole screen before the buffer is copied at the origin.
    g.clipRect(0, 0, screenWidth, screenHeight);
    g.setClip( 0, 0, screenWidth, screenHeight);
    g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

  // The pause box goes over the copied frame on screen only, so backBuffer is left as it was.
  if (paused && active)
  	drawDialog(g);
  }
}

  /*****************************/
  /**  Event Listener Methods **/
  /*****************************/
    
    
    // Called when Canvas becomes visible
    protected void showNotify() {
        System.out.println("showNotify");
    }
    
    // Called when Canvas becomes hidden
    protected void hideNotify() {
        System.out.println("hideNotify");
        // Losing visibility pauses the game; showNotify does not resume it.
        pause();
    }
    
    private void setKeyState( int keyCode, boolean state )
    {
        if ( keyCode > 0 )
            keyState[ keyCode ] = state;
        else
            keyStateNeg[ -keyCode ] = state;
    }
    
    public boolean isKeyDown( int keyCode )
    {
        if ( keyCode > 0 )
            return keyState[ keyCode ];
        else
            return keyStateNeg[ -keyCode ];
    }
    
    protected void keyPressed(int keyCode)
    {
        // Keys with no game action set slot 0.
        gameActionState[getGameAction(keyCode)] = true;
        setKeyState( keyCode, true );
//TESTING
lastKeyName = getKeyName(keyCode); 
    }
    
    protected void keyReleased(int keyCode)
    {
        gameActionState[getGameAction(keyCode)] = false;
        setKeyState( keyCode, false );
    }
    
    /**
     * Called once a pause ends, so keys pressed while paused, including the star key, do not carry
     * into the next frame.
     */
    public void clearKeys()
    {
        for ( int  i = 0; i < gameActionState.length; ++i )
            gameActionState[ i ] = false;
        for ( int  i = 0; i < keyState.length; ++i )
            keyState[ i ] = false;
        for ( int  i = 0; i < keyStateNeg.length; ++i )
            keyStateNeg[ i ] = false;
    }
    
    // *******************************
    // timing functions
    
    public long elapsedMillis()
    {
        // Wall-clock time minus all completed pauses, so game time does not move across a pause
        // once resume has added its length.
        return System.currentTimeMillis() - totalPaused;
    }
    
    public void pause()
    {
        if ( !paused )
        {
            paused = true;
            // Paused at 5000 and resumed at 8000 on this clock, resume adds 3000 to totalPaused.
            pausedAt = elapsedMillis();
        }
    }
    
    public void resume()
    {
        if ( paused )
        {
            paused = false;
            totalPaused += (elapsedMillis() - pausedAt);
        }
    }

	private boolean handlePauseKey()
	{
	    if ( isKeyDown( KEY_STAR ) ) // keycode 42 is *
		{
			// Clearing the flag on read makes one press toggle only once, even though
			// handlePauseKey is polled over and over.
			setKeyState( KEY_STAR, false );
			if ( paused )
			{
			    resume();
 			}
		    else
            {
			    pause();
            }
		}
	    
	    // Returns the state after any toggle; the wait loop in update uses it as its condition.
	    return paused;
	}    
    
    // *******************************
    // 
    public void update( boolean active )
    {
        if ( ready )
        {
            // Stored for paint, which draws the pause dialog only when active is true.
            this.active = active;
            
            if (this.active)
                handlePauseKey();
            
            // repaint followed by serviceRepaints makes paint run now, so the frame, and the
            // dialog if paused, is on screen before any waiting.
            this.repaint(0, 0, screenWidth, screenHeight);
            this.serviceRepaints();
            
            
            if (paused && this.active)
            {
                // Only keyPressed can set the star flag, so this busy loop depends on key events
                // being delivered while the calling thread spins.
                while (handlePauseKey()) // hey this will loop until key is pressed
                {}
                
                clearKeys();
            }
        }
    }
    
    public void refresh()
    {
        update( true );
    }
    
    public void drawBorders()
    {
      if (ready) { 
        buffer.setColor(0,0,0);
        buffer.fillRect(0,0,screenWidth,0);
        buffer.fillRect(0,screenHeight,screenWidth,0);
        buffer.fillRect(0,0,0,screenHeight);
        buffer.fillRect(screenWidth,0,0,screenHeight);
      }
    }
    
    /**
     * Coordinates here are plain pixels, unlike the hundredths used by the text and sprite
     * helpers.
     */
    public void fillRect( int x, int y, int w, int h, int r, int g, int b )
    {
        if ( ready )
        {
            buffer.setColor( r, g, b );
            buffer.fillRect( x,y, w,h );
        }
    }
    
public GameCanvas(MainPRG mainPRG)
{
	
	// Only the pause state is set here; createBuffer must still be called and ready set before
	// paint or drawBob do anything.
	started=true;
	paused = false;
	totalPaused = 0;
}

public void handleMessage(int msg, String url)
{
}

}
