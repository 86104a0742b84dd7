/*
 * Starts the MIDlet, checks that the canvas is current with matching size fields, then shows that
 * startApp runs the loop and pauseApp stops it, using blinkBits as a frame counter.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest
{
  @Test
  public void midletShowsTheCanvasAndRunsItsLoop() throws Exception
  {
    GameCanvas game = Host.start();
    assertSame(game, Display.getDisplay(game.midlet).getCurrent());
    assertEquals(game.getWidth(), game.width);
    assertEquals(game.getHeight() / 2, game.midY);
    // The host resumes the MIDlet: the loop runs; it pauses it: the loop stops.
    game.midlet.startApp();
    try
    {
      int frames = GameCanvas.blinkBits;
      Thread.sleep(400);
      assertTrue(GameCanvas.blinkBits > frames);
      game.midlet.pauseApp();
      // The 100 ms wait lets a frame already running finish before the still counter is sampled.
      Thread.sleep(100);
      frames = GameCanvas.blinkBits;
      Thread.sleep(300);
      assertEquals(frames, GameCanvas.blinkBits);
    }
    finally
    {
      game.pause();
    }
  }
}
