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
    Thread host=new Thread(() -> Headless.main(new String[]{"--usesystemclassloader","JalriTor.MainPRG"}));
    host.setDaemon(true);
    host.start();
    waitFor("the MIDlet to start",() -> MIDletBridge.getCurrentMIDlet() instanceof MainPRG);
    MainPRG game=(MainPRG)MIDletBridge.getCurrentMIDlet();
    waitForLoop(game,"runMenu");
    return game;
  }

  //---------------------------------------------------------------------------------
  // waitFor: poll a condition until it holds
  static void waitFor(String what,BooleanSupplier condition) {
    long end=System.currentTimeMillis()+TIMEOUT;
    while(!condition.getAsBoolean()) {
      if(System.currentTimeMillis()>end) fail("timed out waiting for "+what);
      Thread.yield();
    }
  }

  //---------------------------------------------------------------------------------
  // calls: the game thread is in callee, called from caller (null: from anywhere)
  static boolean calls(MainPRG game,String caller,String callee) {
    if(game.thread==null) return false; // startApp has not run yet
    StackTraceElement[] stack=game.thread.getStackTrace();
    for(int i=0;i+1<stack.length;i++) {
      if(stack[i].getMethodName().equals(callee)
         && (caller==null || stack[i+1].getMethodName().equals(caller))) return true;
    }
    return false;
  }

  //---------------------------------------------------------------------------------
  // waitForLoop: wait until the game thread repaints from the loop of a screen
  static void waitForLoop(MainPRG game,String screen) {
    waitFor("the loop of "+screen,() -> calls(game,screen,"refresh"));
  }

  //---------------------------------------------------------------------------------
  // pressKey: press a key by code (* is 42, # is 35) and release it once the game has taken it
  static void pressKey(MainPRG game,int code) {
    game.canvas.keyPressed(code);
    waitFor("the game to take key code "+code,() -> !game.canvas.isKeyDown(code));
    game.canvas.keyReleased(code);
  }

  //---------------------------------------------------------------------------------
  // press: press a game action (Canvas.FIRE, ...) and wait until the game has gone on
  //        to repaint a new frame, so what the key did is done
  static void press(MainPRG game,int action) {
    pressKey(game,game.canvas.getKeyCode(action));
    waitFor("the game to end the frame",() -> !calls(game,null,"refresh"));
    waitFor("the next frame",() -> calls(game,null,"refresh") || !game.thread.isAlive());
  }

  //---------------------------------------------------------------------------------
  // mainMenu: from the language menu, pick English and pass the intro
  static void toMainMenu(MainPRG game) {
    press(game,Canvas.FIRE);
    waitForLoop(game,"showIntro");
    press(game,Canvas.FIRE);
    waitForLoop(game,"mainLoop");
  }
}
