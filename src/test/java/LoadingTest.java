/*
 * Checks a match load through the shown Host calls: which image slots are filled, that player
 * sheets take their colours from the palette rows in /Clothes.pal, that the unlock flag swaps in
 * the alternate sheets, and that buildImage returns null when the image or the palette file gives
 * it no palette.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LoadingTest
{
  /**
   * Takes the top-left pixel and masks off its alpha byte.
   */
  private static int pixel(Image image)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /**
   * The palette file is read as ten rows of 288 bytes; the first three bytes of a row are taken as
   * one RGB colour.
   */
  private static int paletteEntry0(int row) throws Exception
  {
    byte[] pal = new byte[2880];
    InputStream in = LoadingTest.class.getResourceAsStream("/Clothes.pal");
    // A single read must return the whole file.
    assertEquals(2880, in.read(pal));
    in.close();
    int i = 288 * row;
    return (pal[i] & 0xff) << 16 | (pal[i + 1] & 0xff) << 8 | (pal[i + 2] & 0xff);
  }

  @Test
  public void aMatchLoadsEverySlotWithRecolouredSheets() throws Exception
  {
    GameCanvas game = Host.start();
    Host.toMenu();
    // These two values are cleared so that the normal sheets load; the second test sets both.
    game.resources.totalWins = 0;
    game.resources.upgradeLevels[6] = 0;
    RaceScreen race = Host.play(1, 1);
    SpriteBank bank = game.resources;
    assertTrue(game.matchActive);
    // loadStep ends one past the number of slots: 21 - 0 + 1 = 22.
    assertEquals(SpriteBank.loadEnd - SpriteBank.loadBase + 1, race.loadStep);
    assertEquals(1, race.skin);
    // The court's own background: Grass, not Sand.
    assertEquals(0x3c8c3c, pixel(race.background));
    for(int i = SpriteBank.loadBase ; i < SpriteBank.loadEnd ; i++)
    {
      // With upgradeLevels[6] at 0, slots 13 and up stay empty and every slot below them holds an
      // image.
      boolean alternate = i >= SpriteBank.sideBAltStart;
      assertEquals("slot " + i, !alternate, bank.images[i] != null);
    }
    // sideBStart is a sheet of racers[1], sideAEnd one of racers[0]; each sheet's top-left pixel
    // takes its racer's skinA row.
    assertEquals(paletteEntry0(race.racers[1].skinA), pixel(bank.images[SpriteBank.sideBStart]));
    assertEquals(paletteEntry0(race.racers[0].skinA), pixel(bank.images[SpriteBank.sideAEnd]));

    // New skins for racers[0] rebuild its sheets.
    race.racers[0].skinA = 9;
    // Rebuilds racers[0]'s sheets with palette row 9.
    race.reloadOpponentImages();
    assertEquals(paletteEntry0(9), pixel(bank.images[SpriteBank.sideAStart]));

    Host.toMenu();
    // Back at the menu, every slot from loadBase to loadEnd - 1 is released.
    for(int i = SpriteBank.loadBase ; i < SpriteBank.loadEnd ; i++) assertNull(bank.images[i]);
  }

  @Test
  public void winsAndTheUnlockLoadTheAlternateSheets() throws Exception
  {
    GameCanvas game = Host.start();
    Host.toMenu();
    SpriteBank bank = game.resources;
    int wins = bank.totalWins;
    bank.totalWins = 10;
    bank.upgradeLevels[6] = 1;
    try
    {
      RaceScreen race = Host.play(1, 0);
      // With the unlock set, the eight normal player sheets stay empty and the eight alternate
      // ones load.
      for(int i = SpriteBank.sideBStart ; i <= SpriteBank.sideAEnd ; i++) assertNull(bank.images[i]);
      for(int i = SpriteBank.sideBAltStart ; i <= SpriteBank.sideAAltEnd ; i++) assertNotNull(bank.images[i]);
      assertEquals(paletteEntry0(race.racers[1].skinA), pixel(bank.images[SpriteBank.sideBAltStart]));
      Host.frames(5);
    }
    finally
    {
      // Puts back the values the other tests expect, even when an assertion fails.
      bank.totalWins = wins;
      bank.upgradeLevels[6] = 0;
      Host.toMenu();
    }
  }

  @Test
  public void buildImageFailsWithoutPaletteChunkOrPaletteFile() throws Exception
  {
    GameCanvas game = Host.start();
    Host.toMenu();
    RaceScreen race = game.race;
    // A null palette makes buildImage read the palette file again.
    race.palette = null;
    // An RGB image has no PLTE chunk.
    assertNull(race.buildImage(false, "/Net.png", 125, 0, 0, 0, 0, 0));

    race.palette = null;
    File pal = new File(LoadingTest.class.getResource("/Clothes.pal").toURI());
    File moved = new File(pal.getPath() + ".moved");
    // The palette file is renamed away so that reading it fails.
    assertTrue(pal.renameTo(moved));
    try
    {
      assertNull(race.buildImage(false, SpriteBank.imagePaths[SpriteBank.sideBStart], SpriteBank.sheetLengths[1], 0, 0, 0, 0, 0));
      // A failed read leaves the palette null.
      assertNull(race.palette);
    }
    finally
    {
      // The file is restored before the next assertion reads it again.
      assertTrue(moved.renameTo(pal));
    }
    // The next call reads the palette again.
    assertNotNull(race.buildImage(false, SpriteBank.imagePaths[SpriteBank.sideBStart], SpriteBank.sheetLengths[1], 0, 0, 0, 0, 0));
    race.palette = null;
  }
}
