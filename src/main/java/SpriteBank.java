import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The match images and their sprite table, the player's progress and its record store, and the
 * screens around a match: the main menu with its court list, the loading bar and the pause menu.
 */
public class SpriteBank
{
  // ---- Image slots, loaded by RaceScreen.loadImage from loadBase to loadEnd - 1 ----------------
  public static final int fontImage = 0, tableImage = 1, ballImageSlot = 2, overlayImage = 3;
  private static final int propsImage = 4;
  // Player sheets, four each: B is racers[1] (frameTableB), A is racers[0] (frameTableA).
  public static final int sideBStart = 5, sideBEnd = 8, sideAStart = 9, sideAEnd = 12;
  public static final int sideBAltStart = 13, sideBAltEnd = 16, sideAAltStart = 17, sideAAltEnd = 20;
  public static final int loadBase = 0, loadEnd = 21;

  public static final String[] imagePaths =
  {
    "/Font.png", "/Score.png", "/Ball.png", "/Net.png", "/Props.png",
    "/SideB1.png", "/SideB2.png", "/SideB3.png", "/SideB4.png",
    "/SideA1.png", "/SideA2.png", "/SideA3.png", "/SideA4.png",
    "/SideBAlt1.png", "/SideBAlt2.png", "/SideBAlt3.png", "/SideBAlt4.png",
    "/SideAAlt1.png", "/SideAAlt2.png", "/SideAAlt3.png", "/SideAAlt4.png"
  };

  /**
   * The byte length of each recoloured sheet's PNG file: 1..4 sideB, 5..8 sideA, 10..13 sideBAlt,
   * 14..17 sideAAlt.
   */
  public static final int[] sheetLengths =
  {
    0, 883, 886, 880, 880, 872, 870, 870, 873,
    0, 882, 883, 879, 880, 873, 873, 865, 873
  };

  // ---- Sprite table: {source x, source y, width, height, image slot} -------------------------
  public static final int letterBase = 0, eAcuteFrame = 26, aGraveFrame = 27, uDiaeresisFrame = 28,
    oAcuteFrame = 29, periodFrame = 30, spaceFrame = 31;
  public static final int digit0 = 32, digit1 = 33, digit3 = 34, digit4 = 35, digit5 = 36;
  public static final int scoreWord1 = 37, scoreWord2 = 38, scoreWord3 = 39, scoreWord4 = 40,
    scoreWord5 = 41, scoreWord6 = 42, scoreWord7 = 43, scoreWord8 = 44, scoreWord9 = 45,
    scoreWord10 = 46, scoreWord11 = 47, scoreWord12 = 48, scoreWord13 = 49, scoreWord14 = 50;
  public static final int separatorFrame = 51, panelFrame = 52, markerFrame = 53, tieFrame = 54;
  public static final int effectFrameBase = 55, ballFrame = 59, trailFrame = 60, overlayFrame = 61;
  public static final int slot1Sprite = 62, slot2Sprite = 63, slot3Sprite = 64;

  public static final int[][] frameTable =
  {
    { 0, 0, 9, 12, 0 }, { 9, 0, 9, 12, 0 }, { 18, 0, 9, 12, 0 }, { 27, 0, 9, 12, 0 },
    { 36, 0, 9, 12, 0 }, { 45, 0, 9, 12, 0 }, { 54, 0, 9, 12, 0 }, { 63, 0, 9, 12, 0 },
    { 72, 0, 9, 12, 0 }, { 81, 0, 9, 12, 0 }, { 90, 0, 9, 12, 0 }, { 99, 0, 9, 12, 0 },
    { 108, 0, 9, 12, 0 }, { 117, 0, 9, 12, 0 }, { 126, 0, 9, 12, 0 }, { 135, 0, 9, 12, 0 },
    { 144, 0, 9, 12, 0 }, { 153, 0, 9, 12, 0 }, { 162, 0, 9, 12, 0 }, { 171, 0, 9, 12, 0 },
    { 180, 0, 9, 12, 0 }, { 189, 0, 9, 12, 0 }, { 198, 0, 9, 12, 0 }, { 207, 0, 9, 12, 0 },
    { 216, 0, 9, 12, 0 }, { 225, 0, 9, 12, 0 }, { 0, 12, 9, 12, 0 }, { 9, 12, 9, 12, 0 },
    { 18, 12, 9, 12, 0 }, { 27, 12, 9, 12, 0 }, { 36, 12, 4, 12, 0 }, { 40, 12, 5, 12, 0 },
    { 0, 0, 10, 16, 1 }, { 10, 0, 10, 16, 1 }, { 20, 0, 10, 16, 1 }, { 30, 0, 10, 16, 1 },
    { 40, 0, 10, 16, 1 }, { 50, 0, 10, 16, 1 }, { 60, 0, 10, 16, 1 }, { 70, 0, 10, 16, 1 },
    { 80, 0, 10, 16, 1 }, { 90, 0, 10, 16, 1 }, { 100, 0, 10, 16, 1 }, { 110, 0, 10, 16, 1 },
    { 120, 0, 10, 16, 1 }, { 130, 0, 10, 16, 1 }, { 140, 0, 10, 16, 1 }, { 150, 0, 10, 16, 1 },
    { 160, 0, 10, 16, 1 }, { 170, 0, 10, 16, 1 }, { 180, 0, 10, 16, 1 }, { 0, 16, 6, 16, 1 },
    { 0, 32, 128, 60, 1 }, { 128, 32, 10, 10, 1 }, { 138, 32, 10, 10, 1 }, { 14, 0, 12, 8, 2 },
    { 26, 0, 12, 8, 2 }, { 38, 0, 12, 8, 2 }, { 50, 0, 12, 8, 2 }, { 0, 0, 8, 8, 2 },
    { 8, 0, 6, 6, 2 }, { 0, 0, 180, 24, 3 }, { 0, 0, 16, 32, propsImage }, { 16, 0, 16, 32, propsImage },
    { 32, 0, 24, 40, propsImage }
  };

  /**
   * Offsets in the games panel: a column per game played, a row per racer.
   */
  public static final int[] markerX = { 88, 102, 116 };
  public static final int[] markerY = { 17, 40 };

  // ---- Tournaments and opponents -------------------------------------------------------------
  /**
   * One row per tournament: {court skin, index into levelStarts}. Level 5 is the semi-final and 6
   * the final.
   */
  public static final int[][] levelTable = { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 } };
  public static final int[] levelStarts = { 4, 3, 2, 0 };

  /**
   * The computer's player by level: {name id, the five attributes, skins A to E}. An exhibition
   * plays the middle row.
   */
  private static final int[][] opponents =
  {
    { 24, 20, 1, 2, 3, 4, 5 }, { 25, 30, 2, 3, 4, 5, 6 }, { 26, 40, 3, 4, 5, 6, 7 },
    { 27, 50, 4, 5, 6, 7, 8 }, { 28, 60, 6, 7, 8, 9, 0 }, { 29, 70, 7, 8, 9, 0, 1 },
    { 30, 80, 9, 0, 1, 2, 3 }
  };
  private static final int exhibitionLevel = 3;
  private static final int[] playerSkins = { 0, 1, 0, 3, 4 };
  private static final int playerNameId = 17;

  private static final int[] mainItems = { 4, 5, 6, 7, 9 };
  private static final int soundOffId = 8, helpId = 16;
  private static final int[] courtItems = { 10, 11, 12, 13, 3 };
  private static final int[] pauseItems = { 14, 15 };

  private static final String storeName = "progress";

  private final GameCanvas game;

  public final Image[] images = new Image[loadEnd];

  /**
   * The palette row that RaceScreen.buildImage swaps with row 0 for the mirrored player.
   */
  public int defaultSkin = 5;

  /**
   * The player's skills 0..4 in the order RaceScreen.addProgress raises them; 6 is set once a
   * tournament final is won and switches racers[1] to its alternate sheets.
   */
  public int[] upgradeLevels = { 50, 50, 50, 50, 50, 0, 0 };
  public int totalWins = 0;
  public int progressStep = 0;
  public int selectedCourt = 0;

  public boolean loading = false;
  private int progress = 0;

  private boolean courtMenu = false;
  private int menuItem = 0;
  private int chosenMode = 0;
  private int pauseItem = 0;

  public SpriteBank(GameCanvas game)
  {
    this.game = game;
  }

  /**
   * Draws one frame of the sprite table, clipped from its image, at the anchor given.
   */
  public void drawSprite(Graphics g, int frame, int x, int y, int transform, int anchor)
  {
    int[] f = frameTable[frame];
    if(images[f[4]] == null) return;
    g.setClip(0, 0, game.width, game.height);
    g.drawRegion(images[f[4]], f[0], f[1], f[2], f[3], transform, x, y, anchor);
  }

  /**
   * Puts n in place of the first '%' of text.
   */
  public String formatString(String text, int n)
  {
    int i = text.indexOf('%');
    if(i < 0) return text;
    return text.substring(0, i) + n + text.substring(i + 1);
  }

  // ---- Loading bar ----------------------------------------------------------------------------
  public void setProgress(int p)
  {
    progress = p > 100 ? 100 : p;
  }

  public void finishLoad()
  {
    loading = false;
  }

  public void drawProgress(Graphics g)
  {
    g.setClip(0, 0, game.width, game.height);
    g.setColor(0);
    g.fillRect(0, 0, game.width, game.height);
    int w = game.width * 2 / 3;
    int x = game.centerX - (w >> 1);
    g.setColor(0x40c040);
    g.fillRect(x, game.midY - 4, w * progress / 100, 8);
    g.setColor(0xffffff);
    g.drawRect(x, game.midY - 4, w, 8);
  }

  // ---- Main menu and court list ---------------------------------------------------------------
  public void showMenu(byte music)
  {
    courtMenu = false;
    menuItem = 0;
    game.clearInput();
    game.soundPlayer.play(music, 64, music == SoundPlayer.bgm1Id ? 0 : 1);
  }

  public void updateMenu()
  {
    int count = courtMenu ? courtItems.length : mainItems.length;
    if(game.up)
    {
      game.up = false;
      menuItem = (menuItem + count - 1) % count;
    }
    if(game.down)
    {
      game.down = false;
      menuItem = (menuItem + 1) % count;
    }
    boolean back = game.exitRequested;
    if(!back && !game.actionPressed && !game.skipPressed) return;
    game.clearInput();
    if(courtMenu)
    {
      if(back || menuItem == courtItems.length - 1)
      {
        courtMenu = false;
        menuItem = chosenMode;
      }
      else startMatch(chosenMode, menuItem);
    }
    else if(back) return;
    else if(menuItem < 3)
    {
      // Tournament, exhibition and training are RaceScreen's modes 0, 1 and 2.
      chosenMode = menuItem;
      courtMenu = true;
      menuItem = 0;
    }
    else if(menuItem == 3)
    {
      game.soundEnabled = !game.soundEnabled;
      if(game.soundEnabled) game.soundPlayer.play(SoundPlayer.bgm1Id, 64, 0);
      else game.soundPlayer.stopCurrent();
    }
    else game.midlet.exit();
  }

  public void paintMenu(Graphics g)
  {
    g.setClip(0, 0, game.width, game.height);
    g.setColor(0x204020);
    g.fillRect(0, 0, game.width, game.height);
    int[] items = courtMenu ? courtItems : mainItems;
    int step = game.lineHeights[3] + 6;
    int y = game.midY - (items.length * step >> 1);
    for(int i = 0 ; i < items.length ; i++, y += step)
    {
      int id = items[i];
      if(!courtMenu && i == 3 && !game.soundEnabled) id = soundOffId;
      game.drawText(g, Strings.get(id), game.centerX, y, Graphics.TOP | Graphics.HCENTER, i == menuItem ? 0xffff00 : -1, 3, false);
    }
    game.drawText(g, Strings.get(helpId), game.centerX, game.height - 2 * game.lineHeights[3] - 4, Graphics.TOP | Graphics.HCENTER, -1, 3, false);
    game.drawSoftKeys(g, GameCanvas.selectLabel, courtMenu ? GameCanvas.backLabel : -1);
  }

  /**
   * Sets up both players and starts loading the match on the court of levelTable[court].
   */
  private void startMatch(int mode, int court)
  {
    RaceScreen race = game.race;
    selectedCourt = court;
    race.mode = mode;
    race.skin = levelTable[court][0];
    if(mode == 0) progressStep = levelStarts[levelTable[court][1]];
    Racer player = race.racers[1];
    player.label = Strings.get(playerNameId);
    player.skill = upgradeLevels[0];
    player.aggression = upgradeLevels[1];
    player.fear = upgradeLevels[2];
    player.accuracy = upgradeLevels[3];
    player.caution = upgradeLevels[4];
    setSkins(player, playerSkins, 0);
    setOpponent(mode == 0 ? progressStep : exhibitionLevel);
    game.soundPlayer.stopCurrent();
    race.loadStep = 0;
    progress = 0;
    loading = true;
  }

  private void setOpponent(int level)
  {
    int[] row = opponents[level];
    Racer r = game.race.racers[0];
    r.label = Strings.get(row[0]);
    r.skill = r.aggression = r.fear = r.accuracy = r.caution = row[1];
    setSkins(r, row, 2);
  }

  /**
   * The five palette rows from skins[from] on.
   */
  private static void setSkins(Racer r, int[] skins, int from)
  {
    r.skinA = skins[from];
    r.skinB = skins[from + 1];
    r.skinC = skins[from + 2];
    r.skinD = skins[from + 3];
    r.skinE = skins[from + 4];
  }

  /**
   * The end of a match. A won match counts in totalWins; in a tournament it leads to the next
   * round, and a won final unlocks the player's alternate sheets.
   */
  public void endMatch()
  {
    RaceScreen race = game.race;
    byte music = SoundPlayer.bgm1Id;
    if(race.playerWon) totalWins++;
    if(race.mode == 0 && race.playerWon)
    {
      if(progressStep < 6)
      {
        progressStep++;
        setOpponent(progressStep);
        race.reloadOpponentImages();
        saveProgress();
        race.reset(true);
        return;
      }
      upgradeLevels[6] = 1;
      music = SoundPlayer.bgm2Id;
    }
    saveProgress();
    race.releaseImages();
    showMenu(music);
  }

  // ---- Pause menu -----------------------------------------------------------------------------
  /**
   * Runs the pause menu for one frame: Select or FIRE picks, Back resumes. A closed menu opens
   * again on its first item.
   */
  public void updatePauseMenu()
  {
    if(game.up) pauseItem = 0;
    if(game.down) pauseItem = 1;
    boolean back = game.exitRequested;
    if(!back && !game.actionPressed && !game.skipPressed) return;
    game.clearInput();
    RaceScreen race = game.race;
    race.pauseMenuOpen = false;
    boolean resume = back || pauseItem == 0;
    pauseItem = 0;
    if(resume)
    {
      race.redraw = true;
      return;
    }
    game.matchActive = false;
    race.releaseImages();
    showMenu(SoundPlayer.bgm1Id);
  }

  public void drawPauseMenu(Graphics g)
  {
    int step = game.lineHeights[3] + 6;
    int w = game.width * 2 / 3;
    g.setClip(0, 0, game.width, game.height);
    g.setColor(0);
    g.fillRect(game.centerX - (w >> 1), game.midY - step - 4, w, 2 * step + 8);
    for(int i = 0 ; i < pauseItems.length ; i++)
    {
      game.drawText(g, Strings.get(pauseItems[i]), game.centerX, game.midY - step + i * step, Graphics.TOP | Graphics.HCENTER, i == pauseItem ? 0xffff00 : -1, 3, false);
    }
  }

  // ---- Saved progress -------------------------------------------------------------------------
  /**
   * Saves totalWins, upgradeLevels and the race's training progress.
   */
  public void saveProgress()
  {
    RecordStore store = null;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(totalWins);
      for(int i = 0 ; i < upgradeLevels.length ; i++) out.writeInt(upgradeLevels[i]);
      game.race.serialize(null, out, true);
      byte[] data = bytes.toByteArray();
      store = RecordStore.openRecordStore(storeName, true);
      if(store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
      else store.setRecord(1, data, 0, data.length);
    }
    catch(Exception e) { }
    close(store);
  }

  /**
   * A missing or unreadable store keeps the defaults.
   */
  public void loadProgress()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(storeName, false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      int wins = in.readInt();
      int[] levels = new int[upgradeLevels.length];
      for(int i = 0 ; i < levels.length ; i++) levels[i] = in.readInt();
      game.race.serialize(in, null, false);
      totalWins = wins;
      upgradeLevels = levels;
    }
    catch(Exception e) { }
    close(store);
  }

  private static void close(RecordStore store)
  {
    if(store == null) return;
    try { store.closeRecordStore(); } catch(Exception e) { }
  }
}
