/*
 * MIDlet entry point that reads the app version, creates the canvas and forwards lifecycle calls
 * to it. startApp tells a first start from a resume by whether a screen is already current, and
 * exit runs destroyApp before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
  public GameCanvas game = null;

  public static String version = "?";

  public GameMidlet()
  {
    version = getAppProperty("MIDlet-Version");
    // getAppProperty returns null when the attribute is absent, so version is then null rather
    // than "?".
    if(version != null) version = version.trim();

    game = new GameCanvas(this);
  }

  public void startApp()
  {
    Displayable current = Display.getDisplay(this).getCurrent();
    if(current == null)
    {
      Display.getDisplay(this).setCurrent(game);
      game.start();
    }
    else
    {
      Display.getDisplay(this).setCurrent(current);
      if(game != null) game.resume();
    }
  }

  public void pauseApp()
  {
    if(game != null) game.pause();
    this.notifyPaused();
  }

  public void destroyApp(boolean unconditional)
  {
    if(game != null) game.stop();
  }

  void exit()
  {
    destroyApp(false);
    notifyDestroyed();
  }
}
