import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test run in MicroEmulator's headless host, then holds its loop so
 * that the tests run the frames themselves: step, paint, keys.
 */
public final class Host
{
  public static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2;

  static GameCanvas game;
  private static Graphics screen;

  public static synchronized GameCanvas start() throws Exception
  {
    if(game == null)
    {
      Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "GameMidlet" });
      for(int i = 0 ; i < 100 && GameCanvas.instance == null ; i++) Thread.sleep(50);
      game = GameCanvas.instance;
      Thread.sleep(200);
      game.pause();
      Thread.sleep(100);
      screen = Image.createImage(game.width, game.height).getGraphics();
    }
    return game;
  }

  /**
   * One frame of 40 ms, painted as the loop paints it.
   */
  public static void frame()
  {
    game.frameMillis = 40;
    game.step();
    game.paint(screen);
  }

  public static void frames(int n)
  {
    for(int i = 0 ; i < n ; i++) frame();
  }

  public static void press(int keyCode)
  {
    game.keyPressed(keyCode);
    game.keyReleased(keyCode);
    frame();
  }

  /**
   * From wherever the game is, back to the main menu with nothing loaded.
   */
  public static void toMenu() throws Exception
  {
    start();
    if(game.matchActive || game.resources.loading)
    {
      while(game.resources.loading) frame();
      game.race.pauseMenuOpen = true;
      game.keyPressed(DOWN);
      frame();
      press(SOFT_LEFT);
    }
    game.resources.showMenu(SoundPlayer.bgm1Id);
    frame();
  }

  /**
   * Picks a menu item (0 tournament, 1 exhibition, 2 training) and a court, and loads the match.
   */
  public static RaceScreen play(int item, int court) throws Exception
  {
    toMenu();
    for(int i = 0 ; i < item ; i++) press(Canvas.KEY_NUM8);
    press(FIRE);
    for(int i = 0 ; i < court ; i++) press(Canvas.KEY_NUM8);
    press(FIRE);
    while(game.resources.loading) frame();
    return game.race;
  }
}
