import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's one screen and its loop. Each frame measures frameMillis, ticks the sound, runs the
 * current screen (main menu, match loading or the match) and paints it. Key events set the input
 * flags that Racer, RaceScreen and SpriteBank read; held keys stay set until released, except
 * where the code clears them.
 */
public class GameCanvas extends Canvas implements Runnable
{
  public static GameCanvas instance = null;

  /**
   * Index of the language block in /mfsd; only English (0) ships.
   */
  public static int language = 0;

  /**
   * Counts frames; its low bits make things blink.
   */
  public static int blinkBits = 0;

  /**
   * String ids of the soft-key labels: Continue, Pause, Select and Back.
   */
  public static final int continueLabel = 0, pauseLabel = 1, selectLabel = 2, backLabel = 3;

  private static final int frameDelay = 40;

  private static final Random rnd = new Random();

  private static final int[] sinTable = new int[256];

  public final GameMidlet midlet;
  public final SoundPlayer soundPlayer;
  public final SpriteBank resources;
  public final RaceScreen race;

  public int width, height, centerX, midY;

  /**
   * Milliseconds since the last frame.
   */
  public long frameMillis = 0;

  public boolean soundEnabled = true;
  public boolean matchActive = false;
  public boolean repaintRequested = true;

  public boolean[] keys = new boolean[10];
  public boolean left, right, up, down, fire1, fire2;
  public boolean actionPressed, skipPressed, exitRequested;

  private final Font[] fonts =
  {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
  };

  public final int[] lineHeights = new int[fonts.length];

  private final int[] releases = new int[8];
  private int releaseCount = 0;

  private volatile boolean running = false;
  private volatile boolean paused = false;

  static
  {
    // 256 steps make a full turn; values are scaled by 1024.
    for(int i = 0 ; i < 256 ; i++) sinTable[i] = (int)Math.floor(Math.sin(i * Math.PI / 128) * 1024 + 0.5);
  }

  public GameCanvas(GameMidlet midlet)
  {
    instance = this;
    this.midlet = midlet;
    setFullScreenMode(true);
    sizeChanged(getWidth(), getHeight());
    for(int i = 0 ; i < fonts.length ; i++) lineHeights[i] = fonts[i].getHeight();
    soundPlayer = new SoundPlayer(this);
    resources = new SpriteBank(this);
    race = new RaceScreen(this);
  }

  protected void sizeChanged(int w, int h)
  {
    width = w;
    height = h;
    centerX = w >> 1;
    midY = h >> 1;
  }

  public void start()
  {
    Strings.init();
    Strings.load();
    soundPlayer.loadSounds();
    soundPlayer.resume();
    resources.loadProgress();
    resources.showMenu(SoundPlayer.bgm1Id);
    running = true;
    new Thread(this).start();
  }

  public void pause()
  {
    paused = true;
    soundPlayer.pause();
  }

  public void resume()
  {
    paused = false;
    soundPlayer.resume();
  }

  public void stop()
  {
    running = false;
    soundPlayer.pause();
    resources.saveProgress();
  }

  public void run()
  {
    long last = System.currentTimeMillis();
    while(running)
    {
      long now = System.currentTimeMillis();
      if(!paused)
      {
        frameMillis = now - last;
        step();
        if(repaintRequested || !matchActive)
        {
          repaintRequested = false;
          repaint();
          serviceRepaints();
        }
      }
      last = now;
      long wait = frameDelay - (System.currentTimeMillis() - now);
      try { Thread.sleep(wait > 5 ? wait : 5); } catch(InterruptedException e) { }
    }
  }

  /**
   * One frame of the game without painting: the sound, then the screen that is up.
   */
  public void step()
  {
    blinkBits++;
    soundPlayer.tick();
    if(resources.loading)
    {
      if(race.advanceLoad()) race.reset(true);
    }
    else if(matchActive) race.update();
    else resources.updateMenu();
    applyReleases();
  }

  protected void paint(Graphics g)
  {
    // The MIDlet shows the canvas before start() has loaded the strings.
    if(!running) return;
    if(resources.loading) resources.drawProgress(g);
    else if(matchActive) race.paint(g);
    else resources.paintMenu(g);
  }

  protected synchronized void keyPressed(int keyCode)
  {
    setKey(keyCode, true);
  }

  /**
   * A release takes effect after the next frame, so that a tap shorter than a frame is still
   * seen.
   */
  protected synchronized void keyReleased(int keyCode)
  {
    if(releaseCount < releases.length) releases[releaseCount++] = keyCode;
  }

  private synchronized void applyReleases()
  {
    for(int i = 0 ; i < releaseCount ; i++) setKey(releases[i], false);
    releaseCount = 0;
  }

  private void setKey(int keyCode, boolean down)
  {
    if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) keys[keyCode - KEY_NUM0] = down;
    if(keyCode == KEY_POUND) fire2 = down;
    int action = 0;
    try { action = getGameAction(keyCode); } catch(Exception e) { }
    if(action == LEFT || keyCode == KEY_NUM4) left = down;
    else if(action == RIGHT || keyCode == KEY_NUM6) right = down;
    else if(action == UP || keyCode == KEY_NUM2) up = down;
    else if(action == DOWN || keyCode == KEY_NUM8) this.down = down;
    else if(action == FIRE) fire1 = down;
    if(!down) return;
    // The soft keys and FIRE are taken as presses, kept until the code clears them.
    if(keyCode == -6) actionPressed = true;
    else if(keyCode == -7) exitRequested = true;
    else if(action == FIRE || keyCode == KEY_NUM5) skipPressed = true;
  }

  public void clearInput()
  {
    for(int i = 0 ; i < keys.length ; i++) keys[i] = false;
    left = right = up = down = fire1 = fire2 = false;
    actionPressed = skipPressed = exitRequested = false;
  }

  /**
   * System-font text. Anchor VCENTER (2) centres it on y, which Graphics.drawString does not
   * take; colour -1 is white. Every caller passes flag false, and it changes nothing.
   */
  public void drawText(Graphics g, String s, int x, int y, int anchor, int colour, int font, boolean flag)
  {
    g.setClip(0, 0, width, height);
    g.setFont(fonts[font]);
    if((anchor & Graphics.VCENTER) != 0)
    {
      anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
      y -= lineHeights[font] >> 1;
    }
    g.setColor(colour == -1 ? 0xffffff : colour);
    g.drawString(s, x, y, anchor);
  }

  public int textWidth(String s, int font)
  {
    return fonts[font].stringWidth(s);
  }

  /**
   * Paints the two soft-key labels, given as string ids; -1 leaves a side empty.
   */
  public void drawSoftKeys(Graphics g, int leftId, int rightId)
  {
    if(leftId != -1) drawSoftKey(g, Strings.get(leftId), 0, Graphics.LEFT);
    if(rightId != -1) drawSoftKey(g, Strings.get(rightId), width, Graphics.RIGHT);
  }

  private void drawSoftKey(Graphics g, String s, int x, int side)
  {
    int w = textWidth(s, 3) + 4;
    g.setClip(0, 0, width, height);
    g.setColor(0);
    g.fillRect(side == Graphics.LEFT ? x : x - w, height - lineHeights[3] - 2, w, lineHeights[3] + 2);
    drawText(g, s, side == Graphics.LEFT ? x + 2 : x - 2, height - 1, Graphics.BOTTOM | side, -1, 3, false);
  }

  /**
   * a is on a 256-step circle; the result is scaled by 1024.
   */
  public static int sin(int a)
  {
    return sinTable[a & 0xff];
  }

  public static int cos(int a)
  {
    return sinTable[(a + 64) & 0xff];
  }

  /**
   * The angle whose sin follows dx and whose cos follows -dy: the direction that carries the ball
   * by (dx, -dy) in Projectile.step.
   */
  public static short angleTo(int dx, int dy)
  {
    int best = 0;
    long bestDot = Long.MIN_VALUE;
    for(int a = 0 ; a < 256 ; a++)
    {
      long dot = (long)sin(a) * dx - (long)cos(a) * dy;
      if(dot > bestDot)
      {
        bestDot = dot;
        best = a;
      }
    }
    return (short)best;
  }

  /**
   * 0 to n-1; 0 when n is 0 or less.
   */
  public static int random(int n)
  {
    if(n <= 0) return 0;
    return (rnd.nextInt() >>> 1) % n;
  }
}
