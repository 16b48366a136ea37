package JalriTor;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: runs the real MainPRG in MicroEmulator's Headless host and presses its keys as the phone does.
class Phone {
  static final long TIMEOUT=120000; // generous: the game busy-waits on 2 noisy cores

  //---------------------------------------------------------------------------------
  // start: let the host start the MIDlet and wait for its language menu
  static MainPRG start() {
    // --usesystemclassloader loads MainPRG with the test's class loader, so the instanceof and
    // cast below work and the tests reach its fields.
    Thread host=new Thread(() -> Headless.main(new String[]{"--usesystemclassloader","JalriTor.MainPRG"}));
    // A daemon thread, so the host does not keep the JVM alive after the tests.
    host.setDaemon(true);
    host.start();
    waitFor("the MIDlet to start",() -> MIDletBridge.getCurrentMIDlet() instanceof MainPRG);
    MainPRG game=(MainPRG)MIDletBridge.getCurrentMIDlet();
    waitForLoop(game,"languageMenu");
    return game;
  }

  //---------------------------------------------------------------------------------
  // waitFor: poll a condition until it holds
  static void waitFor(String what,BooleanSupplier condition) {
    long end=System.currentTimeMillis()+TIMEOUT;
    while(!condition.getAsBoolean()) {
      if(System.currentTimeMillis()>end) fail("timed out waiting for "+what);
      // Poll every millisecond until the condition holds or the time runs out.
      try { Thread.sleep(1); } catch(InterruptedException e) { fail("interrupted waiting for "+what); }
    }
  }

  //---------------------------------------------------------------------------------
  // calls: the game thread is in callee, called from caller (null: from anywhere)
  static boolean calls(MainPRG game,String caller,String callee) {
    if(game.thread==null) return false; // startApp has not run yet
    StackTraceElement[] stack=game.thread.getStackTrace();
    // The caller is the next frame down the stack, so stop one frame short of the end.
    for(int i=0;i+1<stack.length;i++) {
      if(stack[i].getMethodName().equals(callee)
         && (caller==null || stack[i+1].getMethodName().equals(caller))) return true;
    }
    return false;
  }

  //---------------------------------------------------------------------------------
  // waitForLoop: wait until the game thread repaints from the loop of a screen
  static void waitForLoop(MainPRG game,String screen) {
    // refresh called straight from the screen's method means that screen's loop is running.
    waitFor("the loop of "+screen,() -> calls(game,screen,"refresh"));
  }

  //---------------------------------------------------------------------------------
  // pressKey: press a key by code (* is 42, # is 35) and release it once the game has taken it
  static void pressKey(MainPRG game,int code) {
    game.canvas.keyPressed(code);
    // Release only after the game has read the key, so a short press is never missed.
    waitFor("the game to take key code "+code,() -> !game.canvas.isKeyDown(code));
    game.canvas.keyReleased(code);
  }

  //---------------------------------------------------------------------------------
  // press: press a game action (Canvas.FIRE, ...) and wait until the game has gone on
  //        to repaint a new frame, so what the key did is done
  static void press(MainPRG game,int action) {
    pressKey(game,game.canvas.getKeyCode(action));
    // Wait out any refresh already under way, so the next refresh is a new frame drawn after the
    // key.
    waitFor("the game to end the frame",() -> !calls(game,null,"refresh"));
    // A key that ends the game thread draws no more frames.
    waitFor("the next frame",() -> calls(game,null,"refresh") || !game.thread.isAlive());
  }

  //---------------------------------------------------------------------------------
  // hold: hold a game action down until a condition holds
  static void hold(MainPRG game,int action,String what,BooleanSupplier until) {
    int code=game.canvas.getKeyCode(action);
    // The key stays down for as many frames as the condition takes.
    game.canvas.keyPressed(code);
    waitFor(what,until);
    game.canvas.keyReleased(code);
  }

  //---------------------------------------------------------------------------------
  // toMainMenu: from the language menu, pick English and pass the intro
  static void toMainMenu(MainPRG game) {
    // Fire on the first entry picks English.
    press(game,Canvas.FIRE);
    waitForLoop(game,"showIntro");
    press(game,Canvas.FIRE);
    waitForLoop(game,"mainMenu");
  }

  //---------------------------------------------------------------------------------
  // newGame: from the language menu, start a classic or a challenge game
  static MainPRG newGame(boolean challenge) {
    MainPRG game=start();
    toMainMenu(game);
    press(game,Canvas.FIRE);
    waitForLoop(game,"modeMenu");
    if(challenge) press(game,Canvas.DOWN);
    press(game,Canvas.FIRE);
    waitForLoop(game,"playGame");
    return game;
  }

  //---------------------------------------------------------------------------------
  // lay: put cards on the board, each column from the bottom up
  static void lay(MainPRG game,int[][] columns) {
    for(int col=0;col<columns.length;col++)
      for(int row=0;row<columns[col].length;row++)
        game.board[col][row]=(byte)columns[col][row];
  }
}
