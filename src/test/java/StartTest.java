import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest
{
  @Test
  public void midletShowsTheCanvasAndRunsItsLoop() throws Exception
  {
    Host.start();
    GameCanvas game = GameCanvas.instance;
    assertNotNull(game);
    assertSame(game, Display.getDisplay(game.midlet).getCurrent());
    assertEquals(game.getWidth(), game.width);
    assertEquals(game.getHeight(), game.height);
    assertEquals(game.getHeight() / 2, game.midY);
    int frames = GameCanvas.blinkBits;
    Thread.sleep(500);
    assertTrue(GameCanvas.blinkBits > frames);
  }
}
