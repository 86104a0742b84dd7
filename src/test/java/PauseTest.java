/*
 * Drives the pause menu, the saved progress and the sound switch with Host's key and frame calls.
 * The right soft key opens the pause menu during a match, and Back, RESUME or Quit close it.
 * Progress is saved by opening the pause menu and read back with loadProgress. The sound test
 * toggles the main menu's sound item and reads SoundPlayer's private tone array by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseTest
{
  @Test
  public void pauseHoldsTheMatchUntilResumed() throws Exception
  {
    GameCanvas game = Host.start();
    RaceScreen race = Host.play(1, 0);
    Host.frames(3);
    // SOFT_RIGHT is key -7, which setKey turns into exitRequested.
    Host.press(Host.SOFT_RIGHT);
    assertTrue(race.pauseMenuOpen);
    int countdown = race.countdown;
    Host.frames(10);
    // Ten frames pass with the menu open and the countdown does not change.
    assertEquals("nothing moves while paused", countdown, race.countdown);
    // In the pause menu exitRequested counts as Back, so updatePauseMenu resumes.
    Host.press(Host.SOFT_RIGHT);
    assertFalse("Back resumes", race.pauseMenuOpen);
    Host.frame();
    // A single frame after Back, the countdown runs again.
    assertTrue(race.countdown < countdown);

    // The user serves with FIRE; that press is no pick in the pause menu opened after it.
    while(race.stage == 0) Host.frame();
    Host.press(Host.FIRE);
    Host.press(Host.SOFT_RIGHT);
    // No key is pressed in these frames.
    Host.frames(10);
    assertTrue("the menu stays", race.pauseMenuOpen);
    // FIRE sets skipPressed, which updatePauseMenu takes as a pick; pauseItem is 0, RESUME.
    Host.press(Host.FIRE);
    assertFalse("RESUME resumes", race.pauseMenuOpen);
    assertTrue(game.matchActive);
  }

  @Test
  public void quitReturnsToTheMenu() throws Exception
  {
    GameCanvas game = Host.start();
    // Menu item 2 starts a training match on court 0.
    RaceScreen race = Host.play(2, 0);
    Host.press(Host.SOFT_RIGHT);
    // Key 8 sets down, moving pauseItem to 1; the left soft key (-6) sets actionPressed and picks
    // that item, which ends the match and releases its images.
    Host.press(Canvas.KEY_NUM8);
    Host.press(Host.SOFT_LEFT);
    assertFalse(race.pauseMenuOpen);
    assertFalse(game.matchActive);
    assertNull(game.resources.images[SpriteBank.sideBStart]);
    assertNull(race.background);
  }

  @Test
  public void progressIsSavedAndLoadedBack() throws Exception
  {
    GameCanvas game = Host.start();
    SpriteBank bank = game.resources;
    RaceScreen race = Host.play(1, 0);
    // One value from each part of the record: totalWins, an upgrade level, and an entry of
    // race.upgrades written by race.serialize.
    setProgress(bank, race, 7, 65, 42);
    // Opening the pause menu saves.
    Host.press(Host.SOFT_RIGHT);
    Host.toMenu();
    // Overwritten so that only a load can bring back 7, 65 and 42.
    setProgress(bank, race, 0, 50, 0);
    bank.loadProgress();
    assertProgress(bank, race, 7, 65, 42);

    // With no record store, the values stay as they are.
    RecordStore.deleteRecordStore("progress");
    setProgress(bank, race, 3, 50, 0);
    // loadProgress opens the store without creating it, so the failure is caught and nothing is
    // assigned.
    bank.loadProgress();
    assertProgress(bank, race, 3, 50, 0);
    // Leaves totalWins at 0 after the test.
    bank.totalWins = 0;
  }

  private static void setProgress(SpriteBank bank, RaceScreen race, int wins, int level, int tracker)
  {
    bank.totalWins = wins;
    bank.upgradeLevels[3] = level;
    race.upgrades[2][3] = tracker;
  }

  private static void assertProgress(SpriteBank bank, RaceScreen race, int wins, int level, int tracker)
  {
    assertEquals(wins, bank.totalWins);
    assertEquals(level, bank.upgradeLevels[3]);
    assertEquals(tracker, race.upgrades[2][3]);
  }

  @Test
  public void soundOffLeavesThePlayerSilent() throws Exception
  {
    GameCanvas game = Host.start();
    Host.toMenu();
    // Host.start paused the game and with it the sound player.
    game.soundPlayer.resume();
    try
    {
      // Three presses of 8 move menuItem to 3, the sound item; FIRE toggles soundEnabled and stops
      // the current music.
      for(int i = 0 ; i < 3 ; i++) Host.press(Canvas.KEY_NUM8);
      Host.press(Host.FIRE);
      assertFalse(game.soundEnabled);
      Host.frames(15);
      game.soundPlayer.play(SoundPlayer.hitSound, 128, 1);
      // With sound off, the play call leaves the player silent.
      assertFalse(game.soundPlayer.isPlaying());
      // A second FIRE on the same item turns sound on and starts the menu music.
      Host.press(Host.FIRE);
      assertTrue(game.soundEnabled);
      // Past the half second in which a started player shuts out other sounds.
      Host.frames(15);
      game.soundPlayer.play(SoundPlayer.hitSound, 128, 1);
      assertTrue(game.soundPlayer.isPlaying());

      // A tone gives way to an equal or higher priority only.
      Field field = SoundPlayer.class.getDeclaredField("sounds");
      field.setAccessible(true);
      // The private static array of Nokia Sound objects, indexed by sound id.
      Sound[] tones = (Sound[])field.get(null);
      game.soundPlayer.play(SoundPlayer.lungeSound, 128, 1);
      assertEquals(Sound.SOUND_PLAYING, tones[SoundPlayer.lungeSound].getState());
      assertFalse(tones[SoundPlayer.hitSound].getState() == Sound.SOUND_PLAYING);
      // Played after lungeSound, hitSound does not replace it.
      game.soundPlayer.play(SoundPlayer.hitSound, 128, 1);
      assertEquals("the higher tone plays on", Sound.SOUND_PLAYING, tones[SoundPlayer.lungeSound].getState());
      assertFalse(tones[SoundPlayer.hitSound].getState() == Sound.SOUND_PLAYING);
    }
    finally
    {
      // Turns sound back on and pauses the player again, as Host.start left it.
      game.soundEnabled = true;
      game.soundPlayer.pause();
    }
  }
}
