package JalriTor;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
* This class is the main class for JalriTor
*/
public class MainPRG extends MIDlet implements Runnable {
 
  private Display display;    // Display for current MIDlet
  public GameCanvas  canvas;  // Current MIDlet canvas
 
  public AngleTable trig=new AngleTable(); // Trigonometric table

  RecordStoreManager records  =new RecordStoreManager(); // RMS wrapper
  
  public Thread thread;       // Main thread
  static LanguageStrings strings; // Translations module

  // Own class
  private Class ownClass=this.getClass(); 
  
  Random random=new Random(); // Pseudorandom generator
  
  public int startCount=0; // Number of startApp calls
  
  // Frame rate calculation  
  boolean showFrameRate=false; // Speed test flag
  long  frameTimeStamp=0; // Time of last frame counter reset
  int   framesPerSecond=0; // Last FPS values
  int   frameCount=0;      // Frames rendered since last reset

  // Game configuration
  boolean firstRun=true;    // First run flag
  boolean challengeMode=false; // Challenge mode flag
  boolean fullGame =false;     // Full edition flag
  
  // Menu strings
  public String menuItems[] =new String[6];

  // Challenge levels
  Cell levels[] =new Cell[15];
  int levelHandsWon;     // Counted number of reached objective

  int menuSelection =0; // Current selected menu voice
  int menuSize  =0;     // Number of menu voices
  int menuTop   =40;
  int leftMargin;       // Left margin of the frame
  
  // Board size
  static final int COLUMNS =5;  // Number of columns
  static final int ROWS =10;    // Number of rows 
  
  byte board[][]=new byte[COLUMNS][ROWS];  // Card values in slots 
  int  lockGrid[][]=new int[COLUMNS][ROWS]; // Hand found in each slot (-1: none)
  int  boardCols =5;                       // Actual number of columns

  // Player score
  int initialLevel =5;   // Initial level (for classic mode)
  int currentLevel;      // Current level
  int cardsDropped;      // Number of cards dropped
  int score    =0;       // Current score
  int hiScore  =0;       // Hiscore   
  
  // Game states
  static final int FLAG_IDLE  =0;
  static final int FLAG_DROP  =1;
  static final int FLAG_FLIP  =2;
  static final int FLAG_SHIFT =3;
  static final int FLAG_SLIDE =4;
  static final int FLAG_FALL  =5;
  static final int FLAG_MERGE =6;
  static final int FLAG_CLEAR =7;

  // Hand types
  static final int HAND_ROYAL    =0;
  static final int HAND_STRAIGHT =1;
  static final int HAND_FLUSH    =2;
  static final int HAND_POKER    =3;
  static final int HAND_TRIS     =4;
  static final int HAND_COUNT    =5;

  int[] handCounts=new int[HAND_COUNT]; // Number of hands in each shape
  
  // Move flags
  int moveFlags=0;
  
  static final int MOVE_LEFT   =1;     // Pair is sliding left
  static final int MOVE_RIGHT  =2;     // Pair is sliding right  
  static final int MOVE_DOWN   =4;     // User wants to move down
  static final int MOVE_ROTATE =8;     // Pair is rotating forward
  static final int MOVE_ROTATE_BACK =0x10; // Pair is rotating backward
  static final int MOVE_FLIP   =0x20;     // Pair is flipping in a one column gap

  static final int PLAYER_ONE  = 1;

  
  // Combo multiplier
  int multiplier=1;
  
  // Next cards
  int nextCardA  =-1;   // First card of next pair
  int nextCardB  =-1;   // Second card of next pair
  
  int dropCardA  =-1;   // First card of dropping pair
  int dropCardB  =-1;   // Second card of dropping pair
  
  int column =0;        // Current falling pair column
  
  long moveStart;       // Time of last fall step
  long landingStart;    // Landing time (-1 while falling)
  long slideStart;      // Slide time
  long keyStart;        // Rotation start time

  int  yOffset;         // Fall position of the dropping pair

  boolean dropActive;   // Dropping pair is shown and moving

  int  rotation=1;      // Rotation of playable pair
  
  // Rotation table [rotation][card][x/y]
  int[][][] slotOffsets=new int[4][2][2];

  // Utility for shifting cards down
  int[] columnCards=new int[COLUMNS*ROWS]; // Card sequences
  int[][] columnPositions=new int[COLUMNS*ROWS][2]; // [n][0]: column [n][1]: row
  int[] columnTops=new int[COLUMNS*ROWS]; // Target rows

  int cellHeight;       // Current cell height value
  int cellWidth;        // Current cell width value
  int symbolHeight;     // Card image height
  
  // BOBs 
  Image cardImages[] = new Image[10];
  int backgroundIndex=0;              // Current background index
  
  // Image BOBs assoc
  static final int IMG_MENU_CENTER=1;
  static final int IMG_INFO   =2;
  static final int IMG_BACKDROP=3;
  static final int IMG_MENU_ARROW =4;
  
  static final int IMG_TILE   =7; // Tile icon
  
  static final int IMG_LOGO=0;
  static final int IMG_LEVEL=1;
  static final int IMG_SCORE=2;
  static final int IMG_NEXT =3;
  static final int IMG_COMBO=4;
  static final int IMG_BACKGROUND=5;
  static final int IMG_BORDER    =7;
  
  static final int IMG_CARD_BASE =8;
  static final int IMG_CARD_MAX  =11;

  static final int IMG_SPARK     =14;
  static final int IMG_FIRE      =15;

  static final int IMG_NEXT_CAPTION=17;
  static final int IMG_FRAME=18;

  static final int TILE_SIZE=40;

  // Key codes for checkKey
  static final int KEY_LEFT  =1;
  static final int KEY_RIGHT =2;
  static final int KEY_UP    =3;
  static final int KEY_DOWN  =4;
  static final int KEY_FIRE  =5;
  static final int KEY_BACK  =6;
  static final int KEY_QUIT  =8;

  //---------------------------------------------------------------------------------
  // run: thread entry
  public void run() {
    runGame(); 
  }


  //---------------------------------------------------------------------------------
  // startApp: MIDlet start
  public void startApp() {
    System.out.println("abcdef");
    startCount++;
    // Later startApp calls, after a pause, only reattach the canvas, so the game thread starts
    // once.
    if(startCount<2) {
      display=Display.getDisplay(this);
      canvas= new GameCanvas(this);
      strings=new LanguageStrings();
      try {
        display.setCurrent(canvas);
      } catch(Exception e) {
        // ignored
      }
      thread=new Thread(this);
      thread.start();
    }else{
      display.setCurrent(canvas);
    }
  }
  
  //---------------------------------------------------------------------------------
  // pauseApp: MIDlet pause
  public void pauseApp() {
    // Pause canvas
    canvas.pause();
    notifyPaused();
  }

  //---------------------------------------------------------------------------------
  // destroyApp: MidLet destroy
  public void destroyApp(boolean abnormally) {
    notifyDestroyed();
  }
  
  //---------------------------------------------------------------------------------
  // idle: idle procedure
  public static void idle() {
  }
  
  //---------------------------------------------------------------------------------
  // quitGame: quit sequence
  public void quitGame() {
    notifyDestroyed();
  }
  
  public void onResume() {    
  }
  
  //---------------------------------------------------------------------------------
  // checkKey: Keypad checker
  private boolean checkKey(int code,boolean remove) {
    boolean res=false;
    if(code==KEY_LEFT  && canvas.gameActionState[Canvas.LEFT])  res=true;
    if(code==KEY_RIGHT && canvas.gameActionState[Canvas.RIGHT]) res=true;
    if(code==KEY_UP    && canvas.gameActionState[Canvas.UP])    res=true;
    if(code==KEY_DOWN  && canvas.gameActionState[Canvas.DOWN])  res=true;
    if(code==KEY_FIRE) {
      if(canvas.gameActionState[Canvas.FIRE]) {
        res=true;
      } else if(canvas.isKeyDown('5')) {
        res=true;
      }
    }
    if(code==KEY_BACK) {
      if(canvas.gameActionState[Canvas.GAME_A]) {
        res=true;
      } else if(canvas.isKeyDown('7')) {
        res=true;
      }
    }
    if(code==KEY_QUIT) {
      if(canvas.isKeyDown('#')) {
        res=true;
      }
    }    
    // Keys are cleared only when a check matches, so a failed check never drops input.
    if(res && remove) {
      canvas.clearKeys();
    }
    return res;
  }

  //---------------------------------------------------------------------------------
  // drawLoadingBar: Draw a loading-progress bar
  // Parameter(s):   int percent: Loading percentage
  // Returns:        (none)
  void drawLoadingBar(int percent) {
    int xp=0,yp=0;

    xp=(canvas.clipWidth/2)-(canvas.sprites[IMG_CARD_BASE].getWidth()/2);
    // yp is 33 px above the centre. The white bar is 20 px wide and 26 px tall at 0%, shrinking
    // with progress, for example 23 px at 10% and 0 at 100%.
    yp=(canvas.clipHeight/2)-33;

    canvas.ready=true;

    canvas.drawBorders();
    canvas.fillRect(0,0,canvas.clipWidth,canvas.clipHeight,
        0x66,0xcc,0x00);

    // Logo
    canvas.drawBob(IMG_CARD_BASE,xp*100,yp*100);

    // Loading  bar
    canvas.fillRect(xp+62,yp+3,20,
        ((100-percent)*26)/ 100,255,255,255); 

    canvas.buffer.setColor(0,0,0);
    canvas.update(false);
  }  

  //---------------------------------------------------------------------------------
  // initLevels: initialize levels values
  // Returns: (none)
  public void initLevels() {
    // The col field selects the goal and row is its target. For col 1 the goal is row hands of
    // type value, 2 is a combo, 3 is score and 4 is cards dropped. drawScore, resolveRound,
    // scoreHands and tickLanding read them this way.
    levels[0] =new Cell(1,5,4);
    levels[1] =new Cell(2,2);
    levels[2] =new Cell(3,5000);
    levels[3] =new Cell(4,100);
    levels[4] =new Cell(1,3,3);
    levels[5] =new Cell(3,20000);
    levels[6] =new Cell(4,300);    
    levels[7] =new Cell(2,3);
    levels[8] =new Cell(1,3,2);
    levels[9] =new Cell(4,1000);
    levels[10]=new Cell(3,50000);
    levels[11]=new Cell(1,3,1);
    levels[12]=new Cell(2,4);
    levels[13]=new Cell(1,3,0);
    levels[14]=new Cell(3,200000);
  }

  //---------------------------------------------------------------------------------
  // loadResources: Images and sounds loader
  // Returns: (none)
  public void loadResources() {
    canvas.createBuffer();

    // Screens under 120 px centre a 92 px wide area, and others a 128 px one. The margin is
    // clamped at 0 so a narrow screen never starts the field off-screen.
    if( canvas.clipWidth < 120) {
      leftMargin=(canvas.clipWidth /2)-46;
    }else{
      leftMargin=(canvas.clipWidth /2)-64;
      if(leftMargin<0) leftMargin=0;
    }
    
    canvas.drawBorders();
    
    // Clear keys
    canvas.clearKeys();
    
    canvas.resume();

    // Load logo
    canvas.loadBob(IMG_CARD_BASE,"/pics/title_screen.png");

    drawLoadingBar(10);
    
    // Load sounds
    canvas.handleMessage(1,"/sound/start.ott");
    canvas.handleMessage(4,"/sound/eliminate1.ott");
    canvas.handleMessage(5,"/sound/eliminate2.ott");
    canvas.handleMessage(6,"/sound/eliminate3.ott");
    canvas.handleMessage(3,"/sound/game_over.ott");
    canvas.handleMessage(2,"/sound/drop_piece.ott");

    // Load trigonometric table
    trig.loadTable("/tabella_cos.txt");
    drawLoadingBar(20);

    canvas.loadBob(5       ,"/pics/info_message.png");
    canvas.loadBob(IMG_TILE,"/pics/title_screen_backdrop.png");

    drawLoadingBar(30);
    canvas.loadFont("/fonts/font_num.png");

    drawLoadingBar(40);

    // Menu pics
    canvas.loadBob(IMG_MENU_CENTER,"/pics/menu_center.png");
    canvas.loadBob(2           ,"/pics/menu_up.png");
    canvas.loadBob(3           ,"/pics/menu_down.png");
    canvas.loadBob(IMG_MENU_ARROW ,"/pics/menu_arrow.png");

    drawLoadingBar(50);
    
    // Tens
    canvas.loadBob(IMG_CARD_BASE+0x20 ,"/cards/10_c.png");
    // Card sprites occupy 40 to 59 (IMG_CARD_BASE+0x20 = 40). Sprite 40+code follows rank code/4
    // and suit code%4 in c, d, h, s order.
    canvas.loadBob(IMG_CARD_BASE+0x21 ,"/cards/10_d.png");
    canvas.loadBob(IMG_CARD_BASE+0x22 ,"/cards/10_h.png"); 
    canvas.loadBob(IMG_CARD_BASE+0x23 ,"/cards/10_s.png"); 
    
    drawLoadingBar(60);
    
    // Jacks
    canvas.loadBob(IMG_CARD_BASE+0x24 ,"/cards/j_c.png");
    canvas.loadBob(IMG_CARD_BASE+0x25 ,"/cards/j_d.png");
    canvas.loadBob(IMG_CARD_BASE+0x26 ,"/cards/j_h.png"); 
    canvas.loadBob(IMG_CARD_BASE+0x27 ,"/cards/j_s.png");

    drawLoadingBar(70);

    // Queens
    canvas.loadBob(IMG_CARD_BASE+0x28 ,"/cards/q_c.png");
    canvas.loadBob(IMG_CARD_BASE+0x29 ,"/cards/q_d.png");
    canvas.loadBob(IMG_CARD_BASE+0x2a ,"/cards/q_h.png"); 
    canvas.loadBob(IMG_CARD_BASE+0x2b ,"/cards/q_s.png");

    drawLoadingBar(75);
    canvas.loadBob(IMG_CARD_BASE+0x2c ,"/cards/k_c.png");
    canvas.loadBob(IMG_CARD_BASE+0x2d ,"/cards/k_d.png");
    canvas.loadBob(IMG_CARD_BASE+0x2e ,"/cards/k_h.png"); 
    canvas.loadBob(IMG_CARD_BASE+0x2f ,"/cards/k_s.png");

    drawLoadingBar(80);
    canvas.loadBob(IMG_CARD_BASE+0x30 ,"/cards/a_c.png");
    canvas.loadBob(IMG_CARD_BASE+0x31 ,"/cards/a_d.png");
    canvas.loadBob(IMG_CARD_BASE+0x32 ,"/cards/a_h.png"); 
    canvas.loadBob(IMG_CARD_BASE+0x33 ,"/cards/a_s.png");
    
    drawLoadingBar(85);
    
    // Playfield image background
    canvas.loadBob(11,"/pics/bkground_1.png");
    
    canvas.loadBob(14  ,"/pics/level.png");
    canvas.loadBob(15  ,"/pics/score.png");
    
    drawLoadingBar(90);
    
    // Next piece caption
    canvas.loadBob(IMG_NEXT_CAPTION,"/pics/next.png");

    // "Combo" caption
    canvas.loadBob(18,"/pics/combo.png");
    
    drawLoadingBar(95);
    
    drawLoadingBar(100);

    canvas.resume();

    // The cell size comes from the first card sprite; all card images are taken to share it.
    cellWidth = canvas.sprites[IMG_CARD_BASE+0x20].getWidth();
    symbolHeight=canvas.sprites[IMG_CARD_BASE+0x20].getHeight();

    initLevels();
    
    // Cell height from screen height 
    cellHeight=canvas.clipHeight/9;
    // Example: clipHeight 180 gives cells 20 px high unless the card image is shorter.
    if(cellHeight>symbolHeight)
      cellHeight=symbolHeight;
    
    System.out.println(cellHeight);

    // Slot table
    slotOffsets[0][0][0]=0;
    slotOffsets[0][0][1]=0;
    slotOffsets[0][1][0]=0;
    // Offsets are in hundredths of a pixel, stored as [rotation-1][card][x or y]. The second card
    // sits one cell above, 15 px left, or 15 px right, and in index 2 the first card is the upper
    // one.
    slotOffsets[0][1][1]=-cellHeight*100;
    
    slotOffsets[1][0][0]=0;
    slotOffsets[1][0][1]=0;
    slotOffsets[1][1][0]=-1500;
    slotOffsets[1][1][1]=0;
    
    slotOffsets[2][0][0]=0;
    slotOffsets[2][0][1]=-cellHeight*100;
    slotOffsets[2][1][0]=0;
    slotOffsets[2][1][1]=0;

    slotOffsets[3][0][0]=0;
    slotOffsets[3][0][1]=0;
    slotOffsets[3][1][0]=1500;
    slotOffsets[3][1][1]=0;
    
    canvas.drawBorders();
  }

  //---------------------------------------------------------------------------------
  // setFullClip: set full screen clip
  // Parameter(s): None
  // Returns: (none)
  public void setFullClip() {
    // One pixel larger than the screen so the last row and column are not clipped.
    canvas.buffer.setClip(0,0,canvas.clipWidth+1,canvas.clipHeight+1);    
  }

  //---------------------------------------------------------------------------------
  // drawClipped: draw an image BOB clipped
  // Parameter(s): 
  // int   bob:  Reference to the BOB
  // int   xPos: Current clip area x position
  // int   yPos: Y coordinate
  // int   offset: Position in the clip area
  // int   clipWidth: Clip area width
  // Returns: (none)
  public void drawClipped(int bob,int xPos,int yPos,int offset,int clipWidth) {
    // xPos is in hundredths but the clip needs pixels, hence the /100.
    canvas.buffer.setClip(xPos/100,0,clipWidth,canvas.clipHeight+1);
    canvas.drawBob(bob,xPos-(clipWidth*offset*100),yPos);
  }

  //---------------------------------------------------------------------------------
  // currentRow: get currently positoned row
  // Parameter(s): none
  // Returns: The current row
  int currentRow() {
    // Rows count upward from 0 at the bottom. Example: clipHeight 180 and cellHeight 20 give row 8
    // at yOffset 0 and row 0 at 145 px. From 160 px on the result is -1, meaning below row 0.
    if(yOffset/100>=canvas.clipHeight-cellHeight) {
      return -1;
    }
    return (canvas.clipHeight-cellHeight-(yOffset/100))/cellHeight;
  }
  
  //---------------------------------------------------------------------------------
  // rowY: get given row Y
  // Parameter(s): none
  // Returns: The Y value of the given row
  int rowY(int row) {
    // Top pixel of a row, with row 0 at the bottom. Example: clipHeight 180 and cellHeight 20 give
    // rowY(0)=159 and rowY(9)=-21.
    return canvas.clipHeight-1-(cellHeight*(row+1));
  }

  //---------------------------------------------------------------------------------
  // dropY: get falling sequence y value
  // Parameter(s): none
  // Returns: Y value
  int dropY(long time) {
    // Returns the pair's top y in hundredths of a pixel. When the cell it is entering is taken, it
    // returns the resting y of the row above and starts the landing timer once. tickLanding reads
    // that timer.
    int row=currentRow();
    if(row==-1) {
      if(landingStart==-1)  landingStart=time;
      // Row -1 means the pair has reached the floor, so it rests on row 0.
      return rowY(row+1)*100;
    } 
    if(board[column][row] !=-1) {
      if(landingStart==-1)  landingStart=time;
      return rowY(row+1)*100;
    }
    int moving=MOVE_LEFT|MOVE_RIGHT|MOVE_ROTATE|MOVE_ROTATE_BACK|MOVE_FLIP;

    // A horizontal pair also rests on the neighbouring column's card. This is skipped while a
    // slide or rotation is animating, so the pair is not caught mid-move.
    if(rotation==2 && (moveFlags&moving)==0) {
      if(board[column-1][row] !=-1) {
        if(landingStart==-1)  landingStart=time;
        return rowY(row+1)*100;
      }
    }

    if(rotation==4 && (moveFlags&moving)==0) {
      if(board[column+1][row] !=-1) {
        if(landingStart==-1)  landingStart=time;
        return rowY(row+1)*100;
      }
    }
    
    // reset landing time
    landingStart=-1;

    // If not dropping now
    if((moveFlags&MOVE_DOWN)==0) {
      if(challengeMode) {
        // Fall speed is cellHeight*speed/50 hundredths of a pixel per ms, which is speed/5 cells
        // per second. Example: cellHeight 20 at level 5 adds 2 per ms, one 2000-unit cell per
        // second. Challenge mode always uses 5.
        yOffset+=(int)((time-moveStart)*cellHeight*5/50);
      }else{
        yOffset+=(int)((time-moveStart)*cellHeight*currentLevel/50);
      }      
    }else{
      // Holding down gives a fixed speed of 50, which is 10 cells per second.
      yOffset+=(int)((time-moveStart)*cellHeight*50/50);
    }    
    // moveStart advances every frame, so each increment covers only the time since the last
    // render.
    moveStart=time;

    return yOffset;
  }

  //---------------------------------------------------------------------------------
  // interpolateX: interpolate X value during column slide
  // Parameter(s): None
  // Returns: X offset of the falling pair
  int interpolateX(long time) {
    int tMax=300;

    // Columns are cellWidth-1 pixels apart, so neighbouring cards share one border pixel. Values
    // are in hundredths.
    int xOffs=(cellWidth-1)*100;

    int xp1=column*xOffs;
    int xp2;
    int dT=0;
    
    if((moveFlags&MOVE_LEFT)!=0) {
      dT=(int)(time-slideStart);
      if(dT>tMax) {
        moveFlags&=~MOVE_LEFT;
        return xp1;
      }
      xp2=(column+1)*xOffs;
      // The column has already changed, so the slide blends from the old column at dT 0 to the new
      // one at 300 ms. Example: xOffs 2300 moving from 2 to 1 gives 3450 at 150 ms.
      return (xp1*dT)/tMax+(xp2*(tMax-dT))/tMax;
    }

    if((moveFlags&MOVE_RIGHT)!=0) {
      dT=(int)(time-slideStart);
      if(dT>tMax) {
        moveFlags&=~MOVE_RIGHT;
        return xp1;
      }
      xp2=(column-1)*xOffs;
      return (xp1*dT)/tMax+(xp2*(tMax-dT))/tMax;
    }
    return xp1;    
  }
  
  //---------------------------+-----------------------------------------------------
  // drawFallingPair: draw the two falling cards
  // Parameter(s): int origX: Left origin
  //               int origY: Top origin
  // Returns: (none)
  // 
  void drawFallingPair(int origX,int origY) {
    int xOffs1=0;
    int yOffs1=0;
    int xOffs2=0;
    int yOffs2=0;
    
    int tMax=300;
    int dT;
    int ro1;
    int ro2;

    int xMax;

    // Interpolate flip

    if((moveFlags&MOVE_ROTATE)!=0  || (moveFlags&MOVE_ROTATE_BACK)!=0 || (moveFlags&MOVE_FLIP)!=0) {
      dT=(int)(canvas.elapsedMillis()-keyStart);
      if(dT>tMax) {
        if((moveFlags&MOVE_ROTATE)!=0) {
          moveFlags&=~MOVE_ROTATE;
        }

        if((moveFlags&MOVE_ROTATE_BACK)!=0) {
          moveFlags&=~MOVE_ROTATE_BACK;
        }

        if((moveFlags&MOVE_FLIP)!=0) {
          moveFlags&=~MOVE_FLIP;
        }
      }else{                
        // The index of the current rotation. ro2 is the index of the rotation before the key
        // press, since rotation was already changed in updateInput.
        ro1=rotation-1;
        ro2=ro1;

        if((moveFlags&MOVE_ROTATE)!=0) {
          // Forward rotation came from rotation-1, index rotation-2. From rotation 1 it wraps to
          // index 3.
          ro2=rotation-2;
          if(ro2<0) ro2=3;      
        }

        if((moveFlags&MOVE_ROTATE_BACK)!=0) {
          // Backward rotation came from rotation+1, index rotation. From rotation 4 it wraps to
          // index 0.
          ro2=rotation;
          if(ro2>3) ro2=0;
        }

        if((moveFlags&MOVE_FLIP)!=0) {
          // A flip animates from the opposite vertical layout.
          if(ro1==0) {
            ro2=2;
          } else {
            ro2=0;
          }
        }
        
        // Weights move from ro2 at dT 0 to ro1 at tMax.
        xOffs1=(slotOffsets[ro1][0][0]*dT)/tMax+(slotOffsets[ro2][0][0]*(tMax-dT))/tMax;
        yOffs1=(slotOffsets[ro1][0][1]*dT)/tMax+(slotOffsets[ro2][0][1]*(tMax-dT))/tMax;

        xOffs2=(slotOffsets[ro1][1][0]*dT)/tMax+(slotOffsets[ro2][1][0]*(tMax-dT))/tMax;
        yOffs2=(slotOffsets[ro1][1][1]*dT)/tMax+(slotOffsets[ro2][1][1]*(tMax-dT))/tMax;                
      }
    } 

    if((moveFlags&MOVE_ROTATE)==0 && (moveFlags&MOVE_ROTATE_BACK)==0 && (moveFlags&MOVE_FLIP)==0) {
      xOffs1=slotOffsets[rotation-1][0][0];
      yOffs1=slotOffsets[rotation-1][0][1];
      xOffs2=slotOffsets[rotation-1][1][0];
      yOffs2=slotOffsets[rotation-1][1][1];
    }

    xOffs1+=origX;
    xOffs2+=origX;

    // Clipping
    xMax=leftMargin+(cellWidth-1)*4;
    // Keeps both cards inside columns 0 to 4 while a rotation or slide swings one of them outward.
    if(xOffs1<leftMargin*100) xOffs1=leftMargin*100;
    if(xOffs1>xMax*100) xOffs1=xMax*100;    
    if(xOffs2<leftMargin*100) xOffs2=leftMargin*100;
    if(xOffs2>xMax*100) xOffs2=xMax*100;    

    // The upper card is drawn first so the lower card's image covers the overlap.
    if(rotation==3) {
      canvas.drawBob(40+dropCardA,xOffs1,origY+yOffs1);
      canvas.drawBob(40+dropCardB,xOffs2,origY+yOffs2);
    }else{
      canvas.drawBob(40+dropCardB,xOffs2,origY+yOffs2);
      canvas.drawBob(40+dropCardA,xOffs1,origY+yOffs1);
    }
  }
  
  //---------------------------------------------------------------------------------
  // fillPlayfield: Fill the playing field with green
  // Parameter(s): None
  // Returns: (none)
  void fillPlayfield() {
    canvas.buffer.setColor(0x66,0xcc,00);
    canvas.buffer.fillRect(leftMargin,0,
        (cellWidth-1)*COLUMNS,canvas.clipHeight-1);
  }
  
  //---------------------------------------------------------------------------------
  // drawFrame: Draw the border of the playing field
  // Parameter(s): None 
  // Returns: (none) 
  void drawFrame() {
    canvas.buffer.setColor(0,0,0);
    canvas.buffer.drawRect(leftMargin,0,(cellWidth-1)*COLUMNS,canvas.clipHeight-1);
  }
  
  //---------------------------------------------------------------------------------
  // drawScore: Draw the scores and the hiscore
  // Parameter(s): None 
  // Returns: (none) 
  void drawScore() {
    if(challengeMode) {
      Cell level=levels[currentLevel];

      int value=0;

      int xp,yp;

      xp=canvas.clipWidth/2;
      yp=0;
      canvas.drawBob(5,(xp-(canvas.sprites[5].getWidth()/2))*100,yp*100);

      switch(level.col) {
        case 1:
          // Remaining count; once the goal is passed the display stays at 0.
          if(level.row>levelHandsWon)
            value=level.row-levelHandsWon;
          break;
        case 2:
          value=level.row;
          break;
        case 3:
          if(level.row>score)
            value=level.row-score;
          break;
        case 4:
          if(level.row>cardsDropped)
            value=level.row-cardsDropped;
          break;
        default:
          break;
      }

      canvas.drawTextCentered( 1 ,xp*100,200,buildLevelText(value));
    }else{

      // Keeps hiScore in step with the running score, so playGame's score>=hiScore test holds at
      // game end.
      if(hiScore<score)
        hiScore=score;

      canvas.drawBob(15,leftMargin*100,0);

      canvas.drawTextCentered( 0 ,(leftMargin+63)*100,200,String.valueOf(score));
      canvas.drawTextCentered( 0 ,(leftMargin+63)*100,1000,String.valueOf(hiScore));
    }

  }

  //---------------------------------------------------------------------------------
  // drawLevel: Draw current level
  // Parameter(s): None 
  // Returns: (none) 
  void drawLevel() {
    int mx,my;
    int lvl=currentLevel;

    mx=leftMargin+(cellWidth-1)*COLUMNS;
    my=canvas.clipHeight-(25+cellHeight+symbolHeight);    

    // In challenge mode currentLevel is a zero-based index into levels, so one is added for
    // display.
    if(challengeMode)      lvl++;

    canvas.drawBob(14,mx*100,my*100);
    canvas.drawTextCentered(0 ,(mx+8)*100,(my+10)*100,String.valueOf(lvl));
  }
  
  //---------------------------------------------------------------------------------
  // drawMultiplier: Draw current multiplier
  // Parameter(s): None 
  // Returns: (none) 
  void drawMultiplier() { 
    // Places the combo caption at one thirtieth of the screen size from the top-left corner.
    int x=(canvas.clipWidth*100)/30;
    int y=(canvas.clipHeight*100)/30;

    canvas.drawBob(18,x,y);
    canvas.drawTextCentered(0 ,x+800,y+400,
        String.valueOf(multiplier));
  }
  
  //---------------------------------------------------------------------------------
  // drawBackground: Draw the current background tile
  // Parameter(s): None 
  // Returns: (none) 
  void drawBackground() {
    int backIndex=0;

    // Reset canvas
    canvas.buffer.setColor(0,0,0);
    canvas.buffer.fillRect(0,0,canvas.clipWidth,canvas.clipHeight);


    // Background index from score or level
    if(!challengeMode) {
      // The background changes every 10000 points, or every 5 challenge levels, cycling through
      // three images.
      backIndex=(score/10000) % 3;
    }else{
      backIndex=(currentLevel/5) % 3;
    }
    
    // Draw background only if canvas is wide enough
    if( canvas.clipWidth <120) {
      return;
    }
    
    // Load the background when it changes
    if(backIndex != backgroundIndex) {
      // The image is reloaded only when the index changes. Index 0 matches the bkground_1 image
      // loaded at start.
      backgroundIndex=backIndex;
      canvas.loadBob(11,"/pics/bkground_"+(backgroundIndex+1)+".png");
    }

    if(canvas.sprites[11]!=null) {
      canvas.drawBob(11,(leftMargin+76)*100,0);
    }
  }

  //---------------------------------------------------------------------------------
  // drawNextPiece: Draw the next piece info
  // Parameter(s): None 
  // Returns: (none) 
  void drawNextPiece() {
    int my=canvas.clipHeight-(8+cellHeight+symbolHeight);
    int mx=leftMargin+(cellWidth-1)*COLUMNS;

    canvas.drawBob(IMG_NEXT_CAPTION,mx*100,my*100);
    
    // Draw next cards
    if(nextCardA==-1 || nextCardB==-1) {
      return;
    }
    // Drawn with B above A, the same layout as rotation 1.
    canvas.drawBob(40+nextCardB,mx*100,(my+8)*100);
    canvas.drawBob(40+nextCardA,mx*100,(my+8+cellHeight)*100);
  }  
  
  //---------------------------------------------------------------------------------
  // render: Draw the whole screen
  // Parameter(s): None 
  // Returns: (none) 
  public void render(int drawMode) {
    int xView;
    int bob;

    long elapsed=canvas.elapsedMillis();


    canvas.ready=true;

    xView=leftMargin;
    
    // Draw background  
    if((drawMode&1)!=0) {
      drawBackground();
    }
    
    // Fill the playing field
    fillPlayfield();
    
    // Draw falling pair only while it is active
    if(dropActive) {
      // dropY and interpolateX are not pure reads: they advance yOffset, set or reset landingStart
      // and clear finished slide flags. Every render with dropActive set therefore moves the pair.
      // Scoring calls render(1) only after tickLanding has cleared dropActive.
      drawFallingPair(interpolateX(elapsed)+(xView*100),dropY(elapsed));
    }    

    // Pile rows
    for(int i=0;i<COLUMNS;i++) {
      for(int j=ROWS-1;j>=0;j--) {
        bob=board[i][j];
        if(bob==-1) continue;
        canvas.drawBob(40+bob,(xView+(cellWidth-1)*i)*100,rowY(j)*100);
      }
    }

    // Draw frame
    drawFrame();
    
    // Draw score
    drawScore();
    
    // Next move
    drawNextPiece();
    
    // Current level
    drawLevel();

    // Draw frame rate
	if(showFrameRate) {
	  canvas.drawTextCentered( 1,
		canvas.clipWidth*50,canvas.clipHeight*50,String.valueOf(framesPerSecond));
	}
  }
  
  //---------------------------------------------------------------------------------
  // timeMod:  Reduces current millisecond to given modulus 
  // Parameter(s): modulus modulus to be applied
  // Returns: current time modulo the given value 
  int timeMod(int modulus) {
    // Derived from the clock, so calls within the same millisecond repeat.
    return (int)(System.currentTimeMillis()%modulus);
  }
  
  //---------------------------------------------------------------------------------
  // randomPercent: Draw a random 0-99 number 
  // Parameter(s): None
  // Returns: value 0-99 
  int randomPercent() {
    return timeMod(100);
  }
  
  //---------------------------------------------------------------------------------
  // power: Raise to the power of
  // Parameter(s): base  Base to be raised
  //               exponent Exponent
  // Returns: base raised to exponent 
  long power(int base,int exponent) {
    // A zero or negative exponent returns 1; large results wrap silently in the long.
    long  res=1;
    int i=0;
    for(;i<exponent;i++) res*=base;
    
    return res;
  }

  //---------------------------------------------------------------------------------
  // drawMessage: Draw a whole message
  // Parameter(s): message   Text to be shown
  //               xp        Center to draw at
  //               yp        Middle to draw at
  //               delay     Time to wait while message is on the screen
  //               noSkip    Ignore keys while message is shown
  // Returns: (none)
  void drawMessage(String message,int xp,int yp,int delay,boolean noSkip) {
    boolean done=false;

    long time;

    int halfWidth,y;

    halfWidth=canvas.sprites[5].getWidth()/2; // Half width of the message box

    // Top
    y=yp-canvas.sprites[5].getHeight()/2;

    // Draw multiplier
    if(multiplier>1)
      drawMultiplier();

    time=canvas.elapsedMillis();

    int procTime=300;
    int dT;
    int dx;

    // Slide out
    do {
      dT=(int)(canvas.elapsedMillis()-time);
      // dx is in hundredths and reaches halfWidth*100 after 300 ms. Example: halfWidth 40 at 150
      // ms gives 2000, which is 20 px each side.
      dx=((halfWidth*(dT*100))/procTime);
      if(dx>halfWidth*100)      dx=halfWidth*100;

      // Each half is clipped to a strip growing out from xp and drawn so that the box's outer
      // edges slide outward. The text is clipped to the opened width.
      canvas.buffer.setClip(xp-dx/100,0,dx/100,canvas.clipHeight+1);
      canvas.drawBob(5,xp*100-dx,y*100);
      canvas.buffer.setClip(xp,0,dx/100,canvas.clipHeight+1);
      canvas.drawBob(5,xp*100-halfWidth*2*100+dx,y*100);
      canvas.buffer.setClip(xp-dx/100,0,(dx*2)/100,canvas.clipHeight+1);
      canvas.drawTextCentered(1,xp*100,(y+2)*100,message);
      setFullClip();
      canvas.refresh();
    }while(dT<procTime);

    time=canvas.elapsedMillis();

    // With delay 0 the box is still drawn and refreshed once.
    do {
      dT=(int)(canvas.elapsedMillis()-time);

      canvas.drawBob(5,(xp-halfWidth)*100,y*100);
      canvas.drawTextCentered(1,xp*100,(y+2)*100,message);
      canvas.refresh();

      // With noSkip only the delay ends the message.
      if(!noSkip) {
        if(checkKey(KEY_FIRE,false)==true) done=true;
        if(checkKey(KEY_BACK,false)==true) done=true;
      }

    }while(done==false && dT<delay);
  }
  //---------------------------------------------------------------------------------
  // showMessage: Draw a whole message
  // Parameter(s): message Text to be shown
  //               xp      Center to draw at
  //               yp      Middle to draw at
  //               delay   Time to wait while message is on the screen
  // Returns: (none) 
  void showMessage( String message,int xp,int yp,int delay) {
    drawMessage(message,xp,yp,delay,false);
  }
  
  //---------------------------------------------------------------------------------
  // showCenteredMessage: Draw a message at the center of the screen
  // Parameter(s): message    Text to be shown
  //               delay      Time to wait while message is on the screen
  //               noSkip     Ignore keys while message is shown
  // Returns: (none) 
  void showCenteredMessage( String message,int delay,boolean noSkip) {
    int xp,yp;

    xp=canvas.clipWidth/2;
    yp=canvas.clipHeight/2;

    drawMessage(message,xp,yp,delay,noSkip);
  }
  
  void showDialog( String message,int delay) {
    int xp,yp;

    xp=canvas.clipWidth/2;
    yp=canvas.clipHeight/2;

    drawMessage(message,xp,yp,delay,false);
  }
  
  //---------------------------------------------------------------------------------
  // handleMenuNav: Handle menu keypad navigation
  // Parameter(s): (none)
  // Returns: (none) 
  void handleMenuNav() {
    // Both directions wrap around the menuSize items.
    if(checkKey(KEY_DOWN,true) ) {
      if(menuSelection+1<menuSize) {
        menuSelection++;
      }else{
        menuSelection=0;
      }
    }
    if(checkKey(KEY_UP,true) ) {
      if(menuSelection>0) {
        menuSelection--;
      }else{
        menuSelection=menuSize-1;
      }
    }
  }

  //---------------------------------------------------------------------------------
  // beginFlip: Flip the pair upside down when there is no room to rotate
  // Parameter(s): long time: start time
  // Returns: (none) 
  void beginFlip(long time) {
    
    keyStart=time;
    
    // Set flip flag
    moveFlags|=MOVE_FLIP;
    
    // Rotations 2, 3 and 4 all flip to 1; only 1 flips to 3.
    if(rotation==1) {
      rotation=3;
    }else{
      rotation=1;
    }
  }

  //---------------------------------------------------------------------------------
  // updateInput: Handle game keypad input
  // Parameter(s): (none)
  // Returns: (none) 
  void updateInput() {
    long time;
    int row;
    int startX,endX;

    boolean pushLeft=false;  // Rotated against the right limit
    boolean pushRight=false; // Rotated against the left limit
    
    time=canvas.elapsedMillis();

    // Limits
    startX=0;
    endX  =4;

    if(checkKey(KEY_DOWN,false)==true) {
      moveFlags|=MOVE_DOWN;
    } else{
      moveFlags&=~MOVE_DOWN; 
    }

    // No input while moving or flipping
    if( (moveFlags&MOVE_LEFT )!=0 || (moveFlags&MOVE_RIGHT)!=0
        || (moveFlags&MOVE_ROTATE )!=0 
         || (moveFlags&MOVE_ROTATE_BACK)!=0 || (moveFlags&MOVE_FLIP)!=0) {
      // A new move or rotation starts only after the current 300 ms animation has ended and
      // cleared its flag.
      return;
    }
    
    // Search a line
    row=currentRow();

    // Find free columns around the pair on the row below
    if((++row)<ROWS && row>-1) {
      // The free span is measured on the row the pair rests on when it lands, the same one dropY
      // settles on. startX and endX bound the empty columns around the pair there.
      for(int i=column-1;i>=0;i--) {
        if(board[i][row] !=-1) {
          startX=i+1;
          // Setting i to its limit ends the loop at the first occupied column.
          i=0;
        }
      }
      for(int i=column+1;i<=4;i++) {
        if(board[i][row] !=-1) {
          endX=i-1;
          i=4;
        }
      }    
    }

    // Only rotate if space is available
    if(checkKey(KEY_FIRE,false)==true) {
      
      // A one-column gap has no room for a horizontal pair, so the pair flips vertically instead
      // of rotating.
      if((endX-startX)==0) {
        beginFlip(time);
        return;
      }
      
      rotation++;
      if(rotation>4) rotation-=4;

      // Rotating so that B is on the left at the left limit makes the pair step right. The mirror
      // case makes it step left, so both cards stay on free columns.
      if(rotation==2 && column==startX) {
        pushRight=true;
      }

      if(rotation==4 && column==endX)
        pushLeft=true;        

      moveFlags|=MOVE_ROTATE;
      keyStart=time;
    }

    // Only rotate if space is available
    if(checkKey(KEY_BACK,false)==true) {
      if((endX-startX)==0) {
        beginFlip(time);
        return;
      }
      
      rotation--;
      if(rotation<1) rotation+=4;

      if(rotation==2 && column==startX) {
        pushRight=true;
      }

      if(rotation==4 && column==endX) {
        pushLeft=true;
      }
      
      moveFlags|=MOVE_ROTATE_BACK;
      keyStart=time;
    }

    // Move left only if we are not on an edge
    if(checkKey(KEY_LEFT,false)==true || pushLeft==true) {
      // Check grounding on this column
      if(column==startX || (column==startX+1 && rotation==2) ) {
        return;
      }   

      // Reached only when neither the pair nor a left-hand B would leave the free span. The column
      // changes at once while interpolateX animates the pixels.
      column--;

      moveFlags|=MOVE_LEFT;
      slideStart=time;
    }

    // Move right only if we are not on an edge
    if(checkKey(KEY_RIGHT,false)==true || pushRight==true) {
      // Check grounding on this column
      if(column==endX || (column==endX-1 && rotation==4) ) {
        return;
      }   

      column++;

      moveFlags|=MOVE_RIGHT;
      slideStart=time;
    }
  }


  //---------------------------------------------------------------------------------
  // resetPosition: Reset position for dropping pair
  // Parameter(s): (none)
  // Returns: (none) 
  void resetPosition() {
    // Starts the pair two pixels above one cell down from the top.
    yOffset=(cellHeight-2)*100;
  }

  int firstEmptyRow(int xPos) {
    int i;
    // Returns the highest occupied row of the column, or -1 when it is empty.
    for(i=0;i<ROWS;i++) {
      if(board[xPos][i]!=-1) {
      } else {
        return i-1;
      }
    }
    return i-1;
  }

  //---------------------------------------------------------------------------------
  // animateRows: Bounce the columns where the pair landed
  // Parameter(s): (none)
  // Returns: (none) 
  void animateRows() {
    int xAnim1 = 0;
    int xAnim2 = 0;
    long time;
    long nowTime;

    int fh  = 0;

    // Animated columns
    xAnim1=column;
    xAnim2=xAnim1;

    // Second column only when the pair is horizontal
    if(rotation==2) {
      xAnim1-=1;
    }
    if(rotation==4) {
      xAnim2+=1;
    }

    time=canvas.elapsedMillis();

    int procTime=500;
    int basePT=180; 

    do {
      nowTime=canvas.elapsedMillis();

      // The angle runs from 0 to 180 degrees over the 500 ms, giving one bounce.
      int angle=(int)((nowTime-time)*basePT/procTime);
      
      angle=angle%360;
      
      int rot=trig.getCos(angle);
             
      rot=trig.absolute(rot);

      canvas.ready=true;
      // Fill the playing field
       fillPlayfield();

      for(int i=0;i<COLUMNS;i++) {
        for(int j=ROWS-1;j>=0;j--) {
          int bob=board[i][j];

          // cellHeight is squeezed per card because rowY reads it. The squeezed height is fh/2 at
          // rot 0 and fh at rot 100, and the card is shifted down by fh-cellHeight to keep its
          // base on the row.
          fh=cellHeight;

          // Squeeze moving columns to simulate a bounce
          if(i==xAnim1 ||i==xAnim2)
            cellHeight=((rot*fh)/200)+(fh/2);

          if(bob!=-1)
            canvas.drawBob(40+bob,(leftMargin+(cellWidth-1)*i)*100,(rowY(j)+(fh-cellHeight))*100);
          // Restore before the next card so unanimated columns and later code see the real height.
          cellHeight=fh;
        }
      }

      // Draw frame
      drawFrame();

      // Draw score
      drawScore();
      canvas.refresh();

    }while(nowTime-time<procTime);
  }
  
  //---------------------------------
  // randomScaled: random value from 0 to scale
  public long randomScaled(long scale) {
	long ran;
	long max=0x7fffffff;
	
	// Negating Integer.MIN_VALUE in a long gives 2^31, so ran lies in 0..2^31.
	ran=random.nextInt();
	if(ran<0)
	  ran=0-ran;

    // The result lies in 0..scale. It equals scale only when ran is 2^31-1 or 2^31; for example,
    // scale 20 with ran 2^31-1 gives 20.
    return (scale*ran)/max;
  }

  //---------------------------------------------------------------------------------
  // rollNextCards: Initialization for a new dropping pair
  // Parameter(s): (none)
  // Returns: (none) 
  void rollNextCards() {
    // Card codes index sprite 40+code. Rank is code/4, running 10, J, Q, K, A for 0..4, and suit
    // is code%4, running c, d, h, s, as loaded in loadResources.
    nextCardA=(int)randomScaled(20);
    nextCardB=(int)randomScaled(20);
  }
  
  //---------------------------------------------------------------------------------
  // collapseColumns: let cards fall into empty slots
  // Parameter(s): (none)
  // Returns: (none) 
  void collapseColumns() {
    int startY,endY;    
    long time;
    int yOffs=100;

    int fallingCards;
    
    boolean done;

    // Reset mark array
    for(int i=0;i<COLUMNS*ROWS; i++) {
      // The card lists end at the first -1. At least one of the COLUMNS*ROWS slots must stay
      // unused for the later loops to stop.
      columnCards[i]=-1;
    }

    // Store all cards
    fallingCards=0;
    for(int i=0;i<COLUMNS;i++) {
      for(int j=ROWS-1;j>=0;j--) {
        if(board[i][j]==-1) continue;
        columnCards[fallingCards]=board[i][j];
        columnPositions[fallingCards][0]=i;
        columnPositions[fallingCards][1]=j;
        fallingCards++;
      }
    }

    done=true;

    // Target rows
    for(int i=0;columnCards[i]!=-1;i++) {
      int xPosition=columnPositions[i][0];
      int yPosition=columnPositions[i][1];
      
      // The target row is the current row minus the empty cells below it in the same column.
      // Example: a card in row 5 with rows 2 and 3 empty moves to row 3.
      columnTops[i]=columnPositions[i][1];
      
      for(int j=yPosition;j>=0;j--) {
        if(board[xPosition][j]==-1) {
          columnTops[i]--;
          done=false;
        }
      }
    }

    // Nothing has a gap beneath it, so the board is unchanged and no animation runs.
    if(done==true) return;
    
    time=canvas.elapsedMillis();
    do {
      int offset;

      done=true;

      int i=0;
      // Cards fall at 1 px per ms, held in hundredths like the draw coordinates.
      offset=(int)(canvas.elapsedMillis()-time)*yOffs;

      // Redraw columns
      canvas.ready=true;
      // Fill the playing field
      fillPlayfield();

      for(;columnCards[i] !=-1;i++) {
        int xCoord;

        xCoord=leftMargin+(cellWidth-1)*columnPositions[i][0];
        
        // Row position and target
        startY=rowY(columnPositions[i][1]);
        endY=rowY(columnTops[i]);

        // Draw column card
        int bob=40+columnCards[i];
                
        startY*=100;
        endY  *=100;
       
        // Screen y grows downward, so a card has landed once it passes its target's y.
        if( (startY + offset) > endY) {
          startY=endY;
        } else {
          startY+=offset;
          done=false;
        }
        canvas.drawBob(bob,xCoord*100,startY);
      }

      // Draw frame
      drawFrame();

      // Draw score
      drawScore();
      canvas.refresh();

    }while(done==false);

    // Clear the board
    for(int i=0;i<COLUMNS;i++) {
      // The board is rebuilt from the stored list, so cards can be written straight to their
      // targets without overwriting one another.
      for(int j=0;j<ROWS;j++) {
        board[i][j]=-1;
      }
    }    

    // Place cards at their target rows
    for(int i=0;columnCards[i]!=-1;i++) {
      int xPosition=columnPositions[i][0];
      int yPosition=columnTops[i];
              
      board[xPosition][yPosition]=(byte)columnCards[i];
    }
  }

  boolean sameRank(Point start,Point end) {
    byte startBob,endBob;

    startBob=board[start.col][start.row];
    endBob  =board[end.col  ][end.row  ];
    // Rank is code/4. Example: codes 4..7 are all jacks.
    if(startBob/4 == endBob/4)
      return true;
    return false;
  }

  boolean sameSuit(Point start, Point end) {
    byte startBob,endBob;

    startBob=board[start.col][start.row];
    endBob  =board[end.col  ][end.row];
    // Suit is code%4. Example: codes 1, 5 and 9 share a suit.
    if(startBob % 4 == endBob % 4)
      return true;
    return false;
  }
  
  boolean matchesRun(Point start, Point end,int direction) {
    int startRank,endRank,nextRank;

    // Here start is the scanned cell and end is the run's origin.
    startRank=board[start.col][start.row]/4;
    endRank  =board[end.col  ][end.row  ]/4;

    // For neighbours the rank difference must be exactly 1. At distance 0 it must be 0, which lets
    // the origin match itself.
    if(start.chebyshevDistance(end)<2) {
      if(start.chebyshevDistance(end)==trig.absolute(startRank-endRank))
        return true;
      return false;
    }

    // Card next to the run start gives the run direction
    Point next=step(end,direction);

    // The cell one step from the origin sets the run direction. If its rank is lower, the run
    // descends along the direction, so the scanned cell must be distance below the origin's rank;
    // otherwise it must be distance above.
    nextRank=board[next.col][next.row] / 4;
    if(endRank>nextRank) {
      if(start.chebyshevDistance(end)==endRank-startRank) {
        return true;
      }
    }else{
      if(start.chebyshevDistance(end)==startRank-endRank) {
        return true;
      }
    }

    return false;
  }
    
  int runLength(int hand) {
    switch(hand) {
      // Royal: 10 j q k a
    case HAND_ROYAL:
      return 5;

      // Straight:
    case HAND_STRAIGHT:
      return 5;

      // Flush:
    case HAND_FLUSH:
      return 5;

      // Poker:
    case HAND_POKER:
      return 4;

      // Tris:
    case HAND_TRIS:
      return 3;
    default:
      return 0;
    }
  }
  
  void markRun(Point one,Point two,int hand) {
    int   xStep=0,yStep=0;
    int   length;
    boolean found=false;

    Point current=new Point(one);

    if(one.col<two.col) xStep=1;
    if(one.col>two.col) xStep=-1;
    if(one.row<two.row) yStep=1;
    if(one.row>two.row) yStep=-1;

    length=runLength(hand);

    current.copyFrom(one);

    // Check lockGrid already marked
    // check if we have found atleast one unlocked
    // card, so remarking is superfluous
    for(int i=0;i<length;i++) {
      // A run counts only if at least one of its cells is still unlocked. The same run found again
      // from its other end, or a run fully inside a stronger hand found earlier, therefore adds
      // nothing.
      if(lockGrid[current.col][current.row]==-1) {
        found=true;
      }
      current.col+=xStep;
      current.row+=yStep;
    }

    if(!found) 
      return;
    
    // Multiple hands counter
    handCounts[hand]++;
    
    // Step CURRENT back to original ONE step
    current.copyFrom(one);

    for(int i=0;i<length;i++) {
      // A cell shared by two counted hands keeps the later hand's type. Only != -1 is tested when
      // removing cards.
      lockGrid[current.col][current.row]=hand;
      current.col+=xStep;
      current.row+=yStep;
    }
  }
  
  // Find next cell in a line
  Point step(Point start,int direction) {
    Point result=new Point(start);
    switch(direction) {
      case 0:
        result.row++;
        break;
      case 1:
        result.col++;
        result.row++;
        break;
      case 2:
        result.col++;
        break;
      case 3:
        result.col++;
        result.row--;
        break;
      case 4:
        result.row--;
        break;
      case 5:
        result.col--;
        result.row--;
        break;
      case 6:
        result.col--;
        break;
      case 7:
        result.col--;
        result.row++;
        break;
      default:
        break;
    }
    return result;
  }
  
  /**
   * Recursive walk from start toward direction. Every visited cell must match the origin for the
   * hand type, and at distance length-1 the run is marked. The walk stops silently at the board
   * edge or at an empty cell.
   */
  void scanLine(Point origin,Point start,int direction,int hand) {
    // Current scanning position
    Point current=new Point(start);

    int length=0;

    // Get distance
    length=runLength(hand);

    // Avoid out of bounds odds
    if(current.col<0 || current.col>=COLUMNS
       || current.row<0 || current.row>=ROWS) {
      return;
    }

    // Empty cells are no runs
    if(board[current.col][current.row]==-1) {
      return;
    }

    // Tris needs the same rank
    if(hand==HAND_TRIS) {
      if(!sameRank(current,origin)) {
        return;
      }
    }
    
    // Poker needs the same rank
    if(hand==HAND_POKER) {
      if(!sameRank(current,origin)) {
        return;
      }
    }

    // Flush needs the same suit
    if(hand==HAND_FLUSH) {
      if(!sameSuit(current,origin)) {
        return;
      }
    }

    // Straight needs consecutive ranks
    if(hand==HAND_STRAIGHT) {
      if(!matchesRun(current,origin,direction)) {
        return;
      }
    }

    // Royal straight needs consecutive ranks of one suit
    if(hand==HAND_ROYAL) {
      if(!matchesRun(current,origin,direction) || !sameSuit(current,origin)) {
        return;
      }
    }

    // Check distance required length-1
    if(current.chebyshevDistance(origin)==length-1) {
      // Chebyshev distance equals the step count along any of the eight directions.
      markRun(origin,current,hand);
      return; // Ok!
    }

    // Not an hand yet, again
    scanLine(origin,step(current,direction),direction,hand);
  }

  // Sound subsystem
  void playSound(int index,int times) {
  }

  //---------------------------------------------------------------------------------
  // flashWinningCards: Flash current winning cards
  // Parameter(s): (None)
  // Returns: (none) 
  void flashWinningCards() {
    int xcard,ycard;   // X,Y coordinates of looked up cell
    int bob;           // Bob image in the current cell
    long nowTime;

    long flashToggle=500;
    long flashDuration=2000;
    
    long startTime=canvas.elapsedMillis();
    
    int xCoord,yCoord;

    do {
      nowTime=canvas.elapsedMillis();

      canvas.ready=true;

      // Fill the playing field
      fillPlayfield();

      // Redraw columns
      for(xcard=0;xcard<COLUMNS;xcard++) {
        for(ycard=ROWS-1;ycard>=0;ycard--) {
          bob=board[xcard][ycard];
          if(bob==-1) {
            continue;
          }
          
          xCoord=leftMargin+(cellWidth-1)*xcard;
          yCoord=rowY(ycard);
          
          // Draw column card
          if( ((nowTime/flashToggle)%2)==0 || lockGrid[xcard][ycard]==-1) {
            canvas.drawBob(40+bob,xCoord*100,yCoord*100);
          }
        }
      }

      // Draw frame
      drawFrame();

      // Draw score
      drawScore();

      // Draw multiplier
      if(multiplier>1)
        drawMultiplier();

      canvas.refresh();

    }while(nowTime-startTime<flashDuration);

    if(multiplier<3 ) {
      playSound(4+(multiplier-1),1);
    }else{
      playSound(6,1);
    }
  }
  
  //---------------------------------------------------------------------------------
  // waitMillis: wait given milliseconds (cpu consuming)
  // Parameter(s): long millis: Time
  // Returns: (none) 
  void waitMillis(long millis) {
    long elapsed=canvas.elapsedMillis();
    
    // This busy-waits without polling keys, so presses made meanwhile stay in the key state.
    while(true) {
      if((canvas.elapsedMillis()-elapsed) >= millis)
        break;
    }
  }
  
  //---------------------------------------------------------------------------------
  // scoreHands: Count score for triggered hands sequence
  // Parameter(s): amount  Score factor
  //               hands   Number of hand types found
  // Returns: (none) 
  void scoreHands(int amount,int hands) throws GameException {
    int scoreAmount;
    int msgPos=0;
    int x=canvas.clipWidth/2;
    // Messages are stacked 16 px apart. Starting 8 px per type above centre keeps the stack
    // roughly centred.
    int y=canvas.clipHeight/2-(hands*8);

    String amText;

    for(int i=0;i<=4;i++) {

      // Score grows with the cube of same-type hands and with the number of types found. Example:
      // amount 5, one type and 2 tris give 5*1*8=40, so score rises by 400. Tris plus poker (hands
      // 2) give 100 and 1000.
      scoreAmount=amount*hands*(handCounts[i]*handCounts[i]*handCounts[i]);

      if(handCounts [i] == 0) continue;

      // Multiple hands
      if(handCounts[i]==1) {
        amText="";
      }else{
        amText=handCounts[i]+" x ";
      }
      System.out.println(amText);
      
      switch(i) {
        case HAND_TRIS:
          System.out.println("Found "+handCounts[i] +" tris");
          score+=10*scoreAmount;
          drawScore();
          amText+=strings.getString(16);
          showMessage(amText,x,y+msgPos*16,0);
          msgPos++;
          break;

        case HAND_POKER:
          System.out.println("Found "+handCounts[i] +" poker");
          score+=100*scoreAmount;
          drawScore();
          amText+=strings.getString(17);
          showMessage(amText,x,y+msgPos*16,0);
          msgPos++;
          break;

        case HAND_FLUSH:
          System.out.println("Found "+handCounts[i] +" flush");
          score+=500*scoreAmount;
          drawScore();
          amText+=strings.getString(18);
          showMessage(amText,x,y+msgPos*16,0);
          msgPos++;
          break;

        case HAND_STRAIGHT:
          System.out.println("Found "+handCounts[i] +" straight");
          score+=2000*scoreAmount;
          drawScore();          
          amText+=strings.getString(19);
          showMessage(amText,x,y+msgPos*16,0);
          msgPos++;
          break;

        case HAND_ROYAL:
          System.out.println("Found "+handCounts[i] +" royal straight");
          score+=10000*scoreAmount;
          drawScore();
          amText+=strings.getString(20);
          showMessage(amText,x,y+msgPos*16,0);
          msgPos++;
          break;
      }
    }

    // Wait a second
    waitMillis(1000);
    
    // Redraw area
    render(1);

    // Challenges checker
    if(challengeMode) {
      Cell level;
      level=levels[currentLevel];

      // Scoring levels
      if(level.col==3) {
        // Scoring can complete a score goal, which ends the level through GameException caught in
        // playGame.
        if(score>=level.row)
          throw new GameException();
      }
    }
  }
  
  //---------------------------------------------------------------------------------
  // resolveRound: Find and count complete sequences
  // Parameter(s): (none)
  // Returns: true if any hand was found 
  boolean resolveRound () throws GameException {
    Point point=new Point(); // Scan position

    // Clear lock grid
    for(int i=0;i<COLUMNS;i++) {
      for(int j=0;j<ROWS;j++) {
        lockGrid[i][j]=-1;
      }
    }

    for(int i=0;i<HAND_COUNT;i++) {
      handCounts[i]=0;
    }
    
    // Pick a starting point
    for(int hand=0;hand<=4;hand++) {
      // Hand types are scanned from royal (0) to tris (4). Cells locked by a stronger hand make
      // the same cells not count again as a weaker one.
      point.col=0;
      while(point.col<COLUMNS) {
        point.row=0;
        while(point.row<ROWS) {
          // Skip empty cells
          if(board[point.col][point.row] ==-1) {
            point.row++;
            continue;
          }

          // Only directions 0 to 6 are tried from each occupied cell.
          for(int direction=0;direction<7;direction++) {
            // Test one row
            scanLine(point,point,direction,hand);
          }

          point.row++;
        }
        // Next column
        point.col++;
      }
    }

    // Sum up scores
    int hands      =0; // Hands detected
    boolean handFound=false;

    // Match each hand with level requirements
    for(int i=0;i<=4;i++) {
      if(handCounts[i] !=0) {
        if(challengeMode) {
          Cell level=levels[currentLevel];
          
          // Hands of a given type
          if(level.col==1) {
            // Reaching a hand-count goal throws before flashing, scoring or removal. The level
            // ends with this round's cards still on the board.
            if(i==level.value) {
              levelHandsWon+=handCounts[i];
              if(levelHandsWon>=level.row)
                throw new GameException();
            }
          }
        }
        
        hands++;
        handFound=true;
      }
    }
    
    // No hand found
    if(handFound==false)
      return false;
    
    System.out.println("");
    
    // Play flash sequence
    flashWinningCards();
      
    if(!challengeMode)
      scoreHands(multiplier*currentLevel,hands);
    else
      scoreHands(multiplier*5,hands);

    // Remove cards of found hands
    for(int i=0;i<COLUMNS;i++) {
      for(int j=0;j<ROWS;j++) {
        if(lockGrid[i][j]!=-1) {
          // Cards are removed only after scoreHands has shown the messages, so the flash and score
          // use the full board.
          board[i][j]=-1;
        }
      }
    }
    collapseColumns();
    return true;
}  

  /**
   * Puts the card in the lowest empty slot. A full column is left unchanged.
   */
  void dropCard(int column,byte code) {
    for(int row=0;row<ROWS;row++) {
      if(board[column][row]==-1) {
        board[column][row]=code;
        break;
      }
    }
  }
  
  //---------------------------------------------------------------------------------
  // tickLanding: Place the pair once it has rested on the pile long enough
  // Parameter(s): (None)
  // Returns: True if game not over 
  boolean tickLanding() throws GameException {
    long deltaT;
    int row;
    
    if(landingStart==-1) return true;
    
    deltaT=canvas.elapsedMillis()-landingStart;
    
    // The pair may still slide or rotate for 500 ms after touching down. Only then is it placed.
    if(deltaT>500) {
      landingStart=-1;
      dropActive=false;
    } else return true;
    
    // Board is full
    row=currentRow()+1;
    System.out.println("Row "+row);
    // The game ends when the pair rests with its lower card in row 8 or above. The two cards need
    // rows row and row+1 of a 10-row board.
    if(row>=8) {
      return false;
    }

    // Vertical mode
    if(rotation==1) {
      // dropCard fills the lowest empty slot, so the first card placed ends up underneath. This
      // matches the slotOffsets layout: B above A in rotation 1, A above B in rotation 3.
      dropCard(column,(byte)dropCardA);
      dropCard(column,(byte)dropCardB);
	}

    // Second card on the left
    if(rotation==2) {
      dropCard(column  ,(byte)dropCardA);
      dropCard(column-1,(byte)dropCardB);
    }
    
    // Vertical mode
    if(rotation==3) {
      dropCard(column,(byte)dropCardB);
      dropCard(column,(byte)dropCardA);
    } 
    
    // Second card on the right
    if(rotation==4) {
      dropCard(column  ,(byte)dropCardA);
      dropCard(column+1,(byte)dropCardB);
    }
    
    // Let cards fall
    collapseColumns();
        
    // Add a single level point
    score+=currentLevel;

    if(challengeMode) {
      Cell level=levels[currentLevel];
      if(level.col==3) {
        if(score>=level.row)
          throw new GameException();
      }
    }
    
    // Drop sound
    playSound(2,1);
    
    animateRows();

    // Reset combo multiplier
    multiplier=1;
    
    // Find continous streams on the board
    do {
      // Each successful round removes cards and collapses the board, which can form new hands.
      // Round n runs with multiplier n, so chained hands score more.
      if(resolveRound()) {
        multiplier++;
        
        // Test for goal scoring
        if(challengeMode) {
          Cell level=levels[currentLevel];
          if(level.col==2) {
            // After the k-th successful round multiplier is k+1. A target row of 2 is therefore
            // met on the second chained round.
            if(multiplier>level.row)
              throw new GameException();
          }
        }
      }else{
        break;
      }
    }
    while(true);
    dropCardA=nextCardA;
    dropCardB=nextCardB;
    rollNextCards();
    cardsDropped+=2;
    
    // 40 cards is 20 pairs.
    if(cardsDropped>=20*2) {
      if(fullGame==true) {
        multiplier=1;
        showCenteredMessage(strings.getString(21),5000,true);
        notifyDestroyed();
      }
    }

    // Level up
    if(!challengeMode) {
      // One level per 10 pairs. Example: initialLevel 5 after 40 cards gives level 7.
      currentLevel=initialLevel+cardsDropped/20;
    }else{
      Cell level=levels[currentLevel];
      if(level.col==4) {
        // Cleared amount
        if(cardsDropped>=level.row)
          throw new GameException();
      }
    }
    dropActive=true;
    
    resetPosition();
    // Each new pair starts vertical in the middle column. The speed clock restarts so the time
    // spent on scoring is not counted as fall time.
    column=2;
    rotation=1;
    
    moveStart=canvas.elapsedMillis();
    
    return true;
  }

  //---------------------------------------------------------------------------------
  // updateFps: Calculate frame rate
  // Parameter(s): (None)
  // Returns: (none) 
  void updateFps() {
	int deltaT;
	int peLen=100;
	
	deltaT=(int)(canvas.elapsedMillis()-frameTimeStamp);
	
	frameCount++;
	
	if(frameCount==peLen) {
	  frameCount=0;
	  
	  if(deltaT==0) {
		framesPerSecond=0;
	  }else{
		// Example: 100 frames in 5000 ms give 20.
		framesPerSecond=((peLen*1000)/deltaT);
	  } 
	  
	  frameTimeStamp=canvas.elapsedMillis();
	}	
	
  }

  //---------------------------------------------------------------------------------
  // playGame: The main loop
  // Parameter(s): (None)
  // Returns: true if the challenge goal was reached 
  boolean playGame() {
    boolean gameOver=false;
    
    // Initialize playing field
    for(int col=0;col<COLUMNS;col++) {
      for(int row=0;row<ROWS;row++) {
        board[col][row]=-1;
      }
    }
    
    score        =0;

	// Challenge mode keeps the level index that startGame set.
	if(!challengeMode)
	  currentLevel =initialLevel;
    
    cardsDropped  =0;

    dropActive=false;

    nextCardA  =-1;
    nextCardB  =-1;

    // Force render new mode
    render(1);

    playSound(1,1);

    if(challengeMode) {
      showChallengeIntro();
    }else{
      showDialog(strings.getString(22),2000);
    }

    dropActive=true;

    column =2; // Begin column (in the middle of the playing field)
    // The first pair and the first next pair are fixed, not random.
    dropCardA  =5;
    dropCardB  =11;

    // First next cards
    nextCardA  =8;
    nextCardB  =18;

    resetPosition();
  
    // -1 means not landing. tickLanding returns at once until dropY sets it.
    landingStart=-1;
    moveStart=canvas.elapsedMillis();

    render(1);

    // Play main loop
    while(gameOver==false) {
      try {
        if(tickLanding()==false) {
          // Game is over
          gameOver=true;
          multiplier=1;
          showMessage(strings.getString(23),
              canvas.clipWidth/2,canvas.clipHeight/2,0);
          playSound(3,1);

          // Avoid keypad buffering
          waitMillis(3800);
        }
    
        render(0);
        canvas.refresh();
      } catch (GameException exc) {
        // Goal reached
        multiplier=1;
        // GameException is only thrown when a challenge goal is reached, so this is the level-won
        // exit.
        return true;
      }
      // getch
      if(gameOver==false)
        updateInput();

      if(checkKey(KEY_QUIT,true)) {
        gameOver=true;
      }
      
      // Update FPS counter
      updateFps();
    }
    
    // Challenge scores are never saved as the high score.
    if(score>=hiScore && !challengeMode) {
      hiScore=score;
      saveHiScore();
    }

    return false;
  }
  
  //---------------------------------------------------------------------------------
  // drawTiledBackground: Draw a scrolling tiled background
  // Parameter(s): (None)
  // Returns: (none) 
  void drawTiledBackground() {

    long time;

    int xStart,yStart;

    boolean odd;

    // Scroll offset from time
    time=canvas.elapsedMillis();
    // The offset moves 1 px per 100 ms and repeats every 96 px, twice the tile step, so the
    // staggered rows line up again.
    xStart=-(int)((time/100)%96);
    yStart=-(int)((time/100)%96)-32;

    for(int y=yStart;y<canvas.clipHeight;y+=32) {
      odd=true;
      for(int x=xStart;x<canvas.clipWidth;x+=48) {
        // Tiles lying entirely left of or above the screen are skipped.
        if(x+48>=0 && y+48>=0) {
          if(odd==true) {
            canvas.drawBob(IMG_TILE   ,(x)*100     ,(y)*100);
          } else {
            canvas.drawBob(IMG_TILE   ,(x)*100     ,(y+16)*100);
          }
        }
        odd=(odd==false);
      }
    }
  }
  
  //---------------------------------------------------------------------------------
  // drawMenuBox: Draw a menu box
  // Parameter(s): xp     Left position (x100)
  //               yp     Top position (x100)
  //               showCursor Draw the selection cursor
  // Returns: (none) 
  void drawMenuBox(int xp,int yp,boolean showCursor) {
    int i=0;

    // y Offsets for cursor & texts
    int yCursor,yText;

    int xOff=0; // x Offset for cursor

    long time;

    int rot;

    yCursor=yp;

    // Top border
    canvas.drawBob(2,xp,yp);
    // The top border is 8 px and each row is 12 px, all in hundredths.
    yp+=800;

    // Menu rows
    for(i=0;i<menuSize;i++) {
      canvas.drawBob(IMG_MENU_CENTER ,xp,yp);
      yp+=1200;
    }

    // Bottom border
    canvas.drawBob(3 ,xp,yp);  

    // Text voices
    yText=yCursor+800;

    for(i=0;i<menuSize;i++) {

      // Blinking menu
      if(menuItems[i]!=strings.getString(5) || ((canvas.elapsedMillis()/200)% 3)>0) {
        // The item from getString(5) blinks, hidden one 200 ms slot in three. The test compares
        // references, not equals().
        canvas.drawText(1,xp+500,yText+200,menuItems[i]);
      }

      yText+=1200;
    }

    // Selector
    if(showCursor==true) {
      time=(canvas.elapsedMillis()/2);
      rot=trig.getCos( (int) (time % 360) );
      xOff=(rot*3);
      canvas.drawBob(IMG_MENU_ARROW,xp-xOff-1400,yCursor+800+1200*menuSelection);
    }
  }

  //---------------------------------------------------------------------------------
  // wrapIndex: Find where a text line must be broken
  // Parameter(s): text     Text line
  //               start    First character of the line
  //               maxWidth Maximum width in pixels
  // Returns: End index of the line
  private int wrapIndex(String text,int start,int maxWidth) {
    Font font=canvas.buffer.getFont();
    int i=start,astop=-1;
    do {
      // The rest of the text fits
      if(i>=text.length()) {
        // An empty or fully fitting remainder returns its length. An empty line still yields one
        // wrapped line.
        return i;
      }
      // A space at start is skipped so a line can never end where it begins.
      if(text.charAt(i)==' ' && i!=start) {
        astop=i;
      }
      i++;
    } while(font.stringWidth(text.substring(start,i))<maxWidth);

    // Break at the last space
    if(astop>=0) {
      return astop;
    }

    // Break inside the word
    int end=start;
    int last;
    do {
      // Steps back one character so the returned cut is the longest prefix narrower than maxWidth.
      last=end;
      end++;
    } while(font.stringWidth(text.substring(start,end))<maxWidth);

    return last;
  }

  //---------------------------------------------------------------------------------
  // showTextFile: Display a text file
  // Parameter(s): baseName  File name without language suffix
  //               waitInput Scroll by keys instead of automatically
  // Returns: (none) 
  void showTextFile(String baseName,boolean waitInput) {
    String fileName=null;
    Class ourClass=this.getClass();
    String language=strings.getString(0);
    String subCode="en";

    if(language.equals("italiano")) {
      subCode="it";
    }

    fileName=baseName+subCode+".txt";

    if(ourClass.getResourceAsStream(fileName)==null) {
      System.out.println("Couldn't find desired text file "+fileName);
      fileName=baseName+"en.txt";
      if(ourClass.getResourceAsStream(fileName)==null) {
        System.out.println("Couldn't find desired text file "+fileName);
        return;
      }
    }

    showMessage(strings.getString(15),canvas.clipWidth/2,canvas.clipHeight/2,0);

    String lines[]=strings.loadLines(fileName);

    int result=0;

    // The counting pass and the filling pass must wrap identically, or the array size and the
    // number of lines written differ.
    for(int i=0;i<lines.length;i++) {
      int pos=0;

      do {
        pos=wrapIndex(lines[i],pos,canvas.clipWidth-10);
        result++;
      } while(pos<lines[i].length());
    }

    String wrappedLines[]=new String[result];
    int current=0;

    for(int i=0;i<lines.length;i++) {
      int pos=0;

      do {
        int cut=wrapIndex(lines[i],pos,canvas.clipWidth-10);
        wrappedLines[current]=lines[i].substring(pos,cut);
        pos=cut;
        current++;
      } while(pos<lines[i].length());
    }

    int fontHeight=canvas.buffer.getFont().getHeight();

    int pixelsV=20*40;
    long animStart=canvas.elapsedMillis();
    // This is the scroll limit in pixels. Example: 50 lines of 12 px on a 180 px screen give 450.
    // Short texts give a negative value, which the clamp below turns into 0.
    int totalHeight=wrappedLines.length*fontHeight-canvas.clipHeight+30;
    int y=0;
    int scrolling=0;

    if(!waitInput) {
      scrolling=1;
    }

    result=-1;

    do {
      int oldY=result;
      // Automatic scrolling moves one line every 800 ms. In key mode scrolling stays 0, so result
      // jumps straight to y.
      result=(int)(scrolling*(canvas.elapsedMillis()-animStart)*fontHeight/pixelsV)+y;
      if(result>totalHeight) {
        result=totalHeight;
        scrolling=0;
        animStart=canvas.elapsedMillis();
        y=result;
      }
      if(result<0) {
        result=0;
        scrolling=0;
        animStart=canvas.elapsedMillis();
        y=result;
      }

      if(waitInput) {
        if(checkKey(KEY_DOWN,true)) {
          animStart=canvas.elapsedMillis();
          // Each key press moves four lines; the clamps above keep the position inside the text.
          y=result+fontHeight*4;
        }
        if(checkKey(KEY_UP,true)) {
          animStart=canvas.elapsedMillis();
          y=result-fontHeight*4;
        }
      }

      // result starts at -1, so the first frame is always drawn. After that, redrawing happens
      // only when the offset changes.
      if(oldY!=result) {
        canvas.fillRect(0,0,canvas.clipWidth,canvas.clipHeight,255,204,51);

        canvas.buffer.setColor(0,0,0);
        // Draw lines
        int yp;

        for(int i=0;i<wrappedLines.length;i++) {
          yp=i*fontHeight-result;
          if(yp<=-fontHeight || yp>=canvas.clipHeight) {
            continue;
          }
          canvas.buffer.drawString(wrappedLines[i],5,yp,Graphics.TOP|Graphics.LEFT);
        }
      }
      canvas.refresh();
    } while(!checkKey(KEY_FIRE,true));

    wrappedLines=null;
    lines=null;
    System.gc();
  }

  void showAbout() {
    showTextFile("/game_about_",false);
  }

  void showHelp() {
    showTextFile("/game_help_",true);
  }
    
  //---------------------------------------------------------------------------------
  // optionsMenu: Handle options menu
  // Parameter(s): (None)
  // Returns: (none) 
  void optionsMenu() {
    boolean goOut=false;
    int xScr,yScr;

    do {
      // Leave the menu
      if(goOut==true) break; 

      // Clear background
      drawTiledBackground();

      // Draw logo if space is available
      if(canvas.clipHeight>=100) {
        drawLogo();
      }

      // Initial level
      menuItems[0]=""+initialLevel;
      menuSize=1;

      xScr=(canvas.clipWidth/2)+10;
      yScr=(canvas.clipHeight)-60;

      // This first box shows initialLevel beside the real menu without a cursor. menuItems is then
      // overwritten.
      drawMenuBox(xScr*100,yScr*100,false);

      // Actual menu
      menuItems[0]=strings.getString(13);
      if(fullGame==true) {
        menuItems[1]=strings.getString(11);
        menuItems[2]=strings.getString(12);      
        menuSize=3;
      }else{
        menuItems[1]=strings.getString(12);      
        menuSize=2;
      }
      xScr=canvas.clipWidth/2-40;
      drawMenuBox(xScr*100,yScr*100,true);
      canvas.refresh();  

      // Menu check
      handleMenuNav();      

      // Fire button
      if(checkKey(KEY_FIRE,true)==true) {
        if(menuSelection==0) {
          initialLevel++;
          // initialLevel cycles through 1 to 19.
          if(initialLevel==20)
            initialLevel=1;
        }
        // Help in the full edition
        if(fullGame) {
          if(menuSelection==1) {
            showHelp();
          }
        }else{
          // Back
          if(menuSelection==1) {
            goOut=true;
          }
        }
        if(fullGame) {
          // Back
          if(menuSelection==2) {
            goOut=true;
          }
        }
      }
    } while(true);
}

  String buildLevelText(int amount) {
    Cell level=levels[currentLevel];

    String text="";

    switch(level.col) {
      // Hands of a given type
      case 1:
        text=strings.getString(24)+" "+amount+" ";
        switch(level.value) {
          case HAND_TRIS:
            text+=strings.getString(25);
            break;
          case HAND_POKER:
            text+=strings.getString(26);
            break;
          case HAND_FLUSH:
            text+=strings.getString(27);
            break;
          case HAND_STRAIGHT:
            text+=strings.getString(28);
            break;
          case HAND_ROYAL:
            text+=strings.getString(29);
            break;
        }
        break;
      // Combo
      case 2:        
        text=strings.getString(30)+" "+amount+" "+strings.getString(31);
        break;
        // Score
      case 3:
        text=strings.getString(32)+" "+amount+" "+strings.getString(33);
        break;
      // Cards dropped
      case 4:
        text=strings.getString(34)+" "+amount+" "+strings.getString(35);
        break;
    }
    return text;
  }

  void showChallengeIntro() {

    showMessage(buildLevelText(levels[currentLevel].row),
                  canvas.clipWidth/2,canvas.clipHeight/2,0);

    waitMillis(3000);
  }


  void startGame() {
    if(!challengeMode) {
      playGame();
      return;
    }

    // Levels are played in order from index 0. A lost level returns to the menu and a won one
    // advances.
    currentLevel=0;

    do {
      // Reset goal counter
      levelHandsWon=0;
      // Stop when the goal was not reached
      if(!playGame()) {
        return;
      }

      // Next level
      showMessage(strings.getString(36),canvas.clipWidth/2,canvas.clipHeight/2,0);
      waitMillis(3000);

      currentLevel++;
    }while(currentLevel!=levels.length);

    showMessage(strings.getString(37),canvas.clipWidth/2,canvas.clipHeight/2,0);
    waitMillis(3000);   
    showMessage(strings.getString(38),canvas.clipWidth/2,canvas.clipHeight/2,0);
    waitMillis(3000);
  }

  //---------------------------------------------------------------------------------
  // modeMenu: Game mode submenu
  // Parameter(s): None
  // Returns: True if a game should start
  boolean modeMenu() {
    boolean goOut=false;

    int xp=0;
    int yp=0;

    do {
      if(goOut==true) return true; 
      
      menuItems[0]=strings.getString(39);
      menuItems[1]=strings.getString(40);

      menuSize=2;

      // Clear background
      drawTiledBackground();
      
      // Draw logo &co.
      if(canvas.clipHeight>=100) {
        drawLogo();
      }

      xp=(canvas.clipWidth/2)-25;
      yp=(canvas.clipHeight)-45;

      drawMenuBox(xp*100,yp*100,true);
      canvas.refresh();  
      handleMenuNav();

      if(checkKey(KEY_FIRE,true)==true) {

        switch(menuSelection) {
          // Classic mode
          case 0:
            challengeMode=false;
            break;

            // Challenge mode
          case 1:
            challengeMode=true;
            break;
        }
        return true;
      }

    }while(checkKey(KEY_BACK,true)==false);

    return false;
  }

  //---------------------------------------------------------------------------------
  // mainMenu: Main menu
  // Parameter(s): (None)
  // Returns: (none) 
  void mainMenu() {
    boolean goOut=false;
    boolean isActive=false;

    int xp=0;
    int yp=0;

    do {
      if(goOut==true) break; 
      menuItems[0]=strings.getString(2);
      menuItems[1]=strings.getString(3);
      menuItems[2]=strings.getString(4);
      if(fullGame==true) {
        menuItems[3]=strings.getString(5);
      }else{
        menuItems[3]=strings.getString(11);
      }
      menuItems[4]=strings.getString(6);
      menuSize=5;

      // Clear background
      drawTiledBackground();

      // Draw logo &co.
      if(canvas.clipHeight>=100) {
        drawLogo();
      }

      xp=(canvas.clipWidth/2)-25;
      yp=(canvas.clipHeight)-(menuSize+1)*12;
      drawMenuBox(xp*100,yp*100,true);
      canvas.refresh();  
      handleMenuNav();
      if(checkKey(KEY_FIRE,true)==true) {

        // Begin new games
        if(menuSelection==0) {
          isActive=modeMenu();
          if(isActive==true) {
            startGame();
          }
          // Resetting to 0 after each action keeps the later selection tests in this same pass
          // from firing.
          menuSelection=0;
        }

        // Options
        if(menuSelection==1) {
          optionsMenu();
          menuSelection=0;
        }

        if(menuSelection==2) {
          showAbout();
          menuSelection=0;
        }
        
        if(menuSelection==3) {
          if(!fullGame) {
            showHelp();
          }
          menuSelection=0;
        }

        if(menuSelection==4) {
          goOut=true;
        }
      }
    }while(true);
  }
  
  //---------------------------------------------------------------------------------
  // showIntro: Show intro screen
  // Parameter(s): (None)
  // Returns: (none) 
  void showIntro() {

    int xpos,ypos;

    boolean done=false;

    canvas.ready=true;

    xpos=canvas.clipWidth/2;
    ypos=canvas.clipHeight/4;

    int boxHalf=(canvas.sprites[5].getWidth()/2);

    do {
      // Scroll background
      drawTiledBackground();

      // Draw logo
      drawLogo();

      // The prompt shows for two seconds out of every three.
      if( (canvas.elapsedMillis()/1000)%3 !=0) {
        canvas.drawBob(5,(xpos-boxHalf)*100,ypos*3*100);
        canvas.drawTextCentered(1 ,xpos*100,(ypos*3+2)*100,strings.getString(9));
      }

      canvas.refresh();
      if(checkKey(KEY_FIRE,true)) done=true;

    }while(done==false);
  }

  //---------------------------------------------------------------------------------
  // loadHiScore: Load the high score from RMS
  // Parameter(s): (None)
  // Returns: (none)
  void loadHiScore() {
    int recordCount;  // actual number of records
    int lastRecord;

    String recordData; // data saved value
    
    // default data
    String ourData="0000000000";

    if(records.openStore("JalriTorData")==true) {
      recordCount=records.numRecords();
      if(recordCount==0) {
        System.out.println("RMS data created");
        // The default text parses to 0, so a new store gives a high score of 0.
        records.addRecord("",ourData);
      }else{
        System.out.println("RMS data opened ("+recordCount+" records)");
      }
      try {
        lastRecord=records.store.getNextRecordID();
        recordData=records.readLastRecord(lastRecord);
        System.out.println("Load saved data: "+recordData);
        hiScore=Integer.parseInt(recordData);
      } catch(Exception e) {
        System.out.println("RMS error: Cannot read data");
      }

      System.out.println("HiScore Loaded: "+hiScore);

    }  // RMS Load sequence
  } // function
    
  //---------------------------------------------------------------------------------
  // saveHiScore: Save the high score in the RMS
  // Parameter(s): (None)
  // Returns: (none)
  void saveHiScore() {
    try {
      // Used as a check that the store opened in loadHiScore is still usable before writing.
      records.store.getNextRecordID();
    } catch(Exception e) {
      System.out.println("RMS error: Cannot getNextRecordID for writing data");
      return;
    }

    int recordIndex=1;
    String ourData=""+hiScore;

    // Salvo i dati
    byte[] recorddata = ourData.getBytes();
    
    try {
      // RMS numbers the first record 1, so this overwrites the record loadHiScore created or read.
      records.store.setRecord(recordIndex,recorddata,0,recorddata.length);
    } catch(RecordStoreNotOpenException e) {
      System.out.println("RMS error: RecordStoreNotOpenException");
    } catch(InvalidRecordIDException e) {
      System.out.println("RMS error: InvalidRecordIDException");
    } catch(RecordStoreException e) {
      System.out.println("RMS error: RecordStoreException");
    }
  }

  //---------------------------------------------------------------------------------
  // closeStore: Close the open RMS file
  // Parameter(s): (None)
  // Returns: (none)
  void closeStore() {
    try {
      records.store.closeRecordStore();
    } catch(Exception e) {
      System.out.println("RMS error: Cannot close record");
    }
  }

  //---------------------------------------------------------------------------------
  // deleteRecords: Delete the current RMS file
  // Parameter(s): (None)
  // Returns: (none)
  void deleteRecords() {
    try {
      records.store.deleteRecordStore("JalriTorData");
      System.out.println("Delete saved data");
    } catch(Exception e) {
      System.out.println("RMS error: Cannot delete record");
    }
  }

  //---------------------------------------------------------------------------------
  // languageMenu: Language menu
  // Parameter(s): (None)
  // Returns: (none)
  void languageMenu() {
    boolean goOut=false; // Side exit
    int left, top,gap; // Position

    // Get language menu number
    menuSize=strings.getLanguageCount();

    // Each language is selected in turn to read its own name.
    for(int i=0;i<menuSize;i++) {
      strings.setLanguage(i);
      menuItems [i]=strings.getString(0);
    }

    // Default (English)
    strings.setLanguage(0);
    
    // Menu top and text top
    left=(canvas.clipWidth/2)-60;
    top=(canvas.clipHeight/10)-12;

    gap=0;

    // Clear background
    canvas.buffer.setColor(0,0,0);
    canvas.buffer.fillRect(0,0,canvas.clipWidth,canvas.clipHeight);  

    if( canvas.clipHeight < 100) {
      showDialog(strings.getString(1),2000);
    }

    canvas.clearKeys();

    // The selection is applied as the language each frame, so the title and items show in the
    // highlighted language.
    do {
      // Leave on fire
      if(checkKey(KEY_FIRE,true)==true) break; 
      
      // Set language to selection
      strings.setLanguage(menuSelection);
      
      // Clear background
      drawTiledBackground();

      // Draw title if the screen is high enough
      if(canvas.clipHeight>=100) {
        canvas.drawBobCentered(5,(left+60)*100,(top+12)*100);
        canvas.drawTextCentered(1,(left+60)*100,(top+10-4)*100,strings.getString(1));
      }

      // Final menu
      drawMenuBox(((canvas.clipWidth/2)-25)*100 ,
          ((canvas.clipHeight/2)-(menuSize+1)*6)*100,true);
      
      canvas.refresh();
      handleMenuNav();

    } while(goOut==false);

    // Reset menu selection
    menuSelection=0;
    
    // Release unused language
    strings.releaseInactive();
  }

  //---------------------------------------------------------------------------------
  // showSplash: Show a splash screen with a wave effect for a given time in ms
  // Parameter(s): String splashName: Splash screen filename
  //               int  maxTimeMillis: Total display time
  // Returns: (none)
  void showSplash(String splashName,int maxTimeMillis) {
    int imageHeight;    // image height
    int line;           // current line

    int xOffset;    // image left
    int yOffset;    // image top

    long time;      // Time start 

    // Length of the animation
    int waveTime=1500;

    int percent;    // Animation progress (0-1000)

    Image image; // Splash image

    // Read image from file
    try {
      image = Image.createImage(splashName);
    } catch(IOException e) {
      System.out.println("Cannot show SplashScreen "+splashName);
      return;
    }

    // Start animation
    time=canvas.elapsedMillis();

    // Image height
    imageHeight=image.getHeight(); 

    // Center the image
    xOffset=(canvas.clipWidth/2)-image.getWidth()/2;
    yOffset=(canvas.clipHeight/2)-imageHeight/2;

    // Clear screen
    canvas.buffer.setColor(0,0,0);
    canvas.buffer.fillRect(0, 0,canvas.clipWidth, canvas.clipHeight);

    // Wave motion animation
    do {
      // Erasing one row above and below the image removes the previous frame's shifted lines.
      canvas.buffer.fillRect(0, yOffset-1,canvas.clipWidth, imageHeight+2);

      // Ratio
      percent=(int)(canvas.elapsedMillis()-time);
      // Progress runs 0 to 1000 over waveTime. Each line's sway is (1000-percent)*cos/2000 with
      // the phase shifted 20 degrees per line, so the swing fades to 0 at 1500 ms.
      percent=(percent*1000/waveTime);

      // Progress the sway amount from progress
      for(line=0;line<imageHeight; line++) {
        // One line at a time
        canvas.buffer.setClip(0,yOffset+line,canvas.clipWidth,1);

        // Wave offset of the line
        canvas.buffer.drawImage(image,xOffset+
            (1000-percent)*trig.getCos(
                ( (percent*360/1000) + ((line *20) %360)) %360  
                )/2000,
            yOffset,
            Graphics.TOP|Graphics.LEFT);
      }
      setFullClip();
      canvas.refresh();

      if(percent>=1000) {
        break;
      }
    }while(true);

    // Clear full canvas (without waves)
    canvas.buffer.fillRect(0, 0,canvas.clipWidth, canvas.clipHeight);
    canvas.buffer.drawImage(image,xOffset,yOffset,Graphics.TOP|Graphics.LEFT);
    canvas.refresh();

    // Wait remaining time
    time=canvas.elapsedMillis();
    do {
      // Waits out the rest of maxTimeMillis. Example: 3000 leaves 1500 ms after the wave; a total
      // shorter than waveTime exits at once.
      if( (canvas.elapsedMillis()-time) >= (maxTimeMillis-waveTime) ) break;
    }while(true);

    // Free image
    image=null;

    // Run the GC 
    System.gc();
  }
  
  //---------------------------------------------------------------------------------
  // runGame: Load resources and run the game
  // Parameter(s): (None)
  // Returns: (none)
  public void runGame() {
    // Resources must load first because every screen draws through the canvas buffer and sprites.
    // loadHiScore opens the store that saveHiScore and closeStore use.
    loadResources();      
    loadHiScore();

    showSplash("/sony_logo.png",3000);
    showSplash("/microforum_logo.png",3000);

    languageMenu();
    showIntro();
    mainMenu();
    
    closeStore();

    notifyDestroyed();
  }

  //---------------------------------------------------------------------------------
  // drawLogo: Draw the logo 
  // Parameter(s): none
  // Returns: none
  void drawLogo() {
    // Draw the big logo
    canvas.drawBob(IMG_CARD_BASE,
                   (canvas.clipWidth/2-canvas.sprites[IMG_CARD_BASE].getWidth() /2 ) *100,
                   (canvas.clipHeight/16) *100);
  }
}
