import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test run in MicroEmulator's headless host.
 */
public final class Host
{
  private static boolean started = false;

  public static synchronized void start() throws Exception
  {
    if(started) return;
    started = true;
    Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "GameMidlet" });
    for(int i = 0 ; i < 100 && GameCanvas.instance == null ; i++) Thread.sleep(50);
  }
}
