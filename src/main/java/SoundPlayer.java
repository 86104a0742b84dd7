/*
 * Plays sound effects and music by byte id: ids are handed out in order from a static counter, and
 * each id indexes priorities, soundPaths and toneDataTable. loadSounds builds a media Player for
 * each id with a resource path and a Nokia tone Sound for each id with tone data, and play prefers
 * the Player when an id has both. play is gated by the sound setting, a pause flag and a cooldown
 * that tick counts down, and a tone may interrupt a playing tone of no higher priority.
 * currentSound and sounds are static, so all instances share them.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
  /**
   * Hands out ids in declaration order; its final value is the number of ids and the length of
   * each per-id table.
   */
  private static byte nextSoundIndex = 0;

  public static final byte applauseId = nextSoundIndex++;
  public static final byte hitSound = nextSoundIndex++;
  public static final byte powerHitSound = nextSoundIndex++;
  public static final byte altHitSound = nextSoundIndex++;
  public static final byte lungeSound = nextSoundIndex++;
  public static final byte bgm3Id     = nextSoundIndex++;
  public static final byte bgm2Id     = nextSoundIndex++;
  public static final byte bgm1Id     = nextSoundIndex++;
  
  private static byte soundCount = nextSoundIndex;

  /**
   * Per-id priority; a tone may replace a playing tone whose priority is equal or lower.
   */
  private static final byte[] priorities =
  {
    10, 10, 10, 10,
    20,
    50, 50, 50
  };

  /**
   * Resource path per id, null for none; a path containing none of .wav, .amr or .mid gets .mid
   * appended, so /bgm3 loads /bgm3.mid as MIDI.
   */
  private static final String[] soundPaths =
  {
    "/applause", null, null, null, null,
    "/bgm3", "/bgm2", "/bgm1" 
  };

  /**
   * Tone-format data handed to Sound with FORMAT_TONE; toneDataTable maps ids to these arrays.
   */
  public static final byte[] toneData0 =
  {
    (byte)0x02,
    (byte)0x4a, (byte)0x3a, (byte)0x40, (byte)0x04, 
    (byte)0x00, (byte)0x07, (byte)0x1c,
    (byte)0x83, (byte)0x40,
    (byte)0x00, (byte)0x00,
    (byte)0x00
  };

  public static final byte[] toneData1 =
  {
    (byte)0x02,
    (byte)0x4a, (byte)0x3a, (byte)0x40, (byte)0x04, 
    (byte)0x00, (byte)0x07, (byte)0x1c,
    (byte)0x82, (byte)0x6c,
    (byte)0x00, (byte)0x00,
    (byte)0x00
  };

  public static final byte[] toneData2 =
  {
    (byte)0x02,
    (byte)0x4a, (byte)0x3a, (byte)0x40, (byte)0x04, 
    (byte)0x00, (byte)0x07, (byte)0x1c,
    (byte)0x82, (byte)0x6c,
    (byte)0x00, (byte)0x00,
    (byte)0x00
  };

  public static final byte[] toneData3 =
  {
    (byte)0x02,
    (byte)0x4a, (byte)0x3a, (byte)0x40, (byte)0x04, 
    (byte)0x00, (byte)0x07, (byte)0x1c,
    (byte)0x82, (byte)0x6c,
    (byte)0x00, (byte)0x00,
    (byte)0x00
  };

  public static final byte[] toneData4 =
  {
    (byte)0x02,
    (byte)0x4a, (byte)0x3a, (byte)0x40, (byte)0x04, 
    (byte)0x00, (byte)0x07, (byte)0x1c,
    (byte)0x82, (byte)0x6c,
    (byte)0x00, (byte)0x00,
    (byte)0x00
  };

  public static final byte[] toneData5 =
  {
    (byte)0x02,
    (byte)0x4a, (byte)0x3a, (byte)0x40, (byte)0x04, 
    (byte)0x00, (byte)0x27, (byte)0x1e,
    (byte)0x83, (byte)0x2c, (byte)0x32, (byte)0xc3, (byte)0x8c, (byte)0x39, (byte)0x04, (byte)0x92,
    (byte)0x61, (byte)0x28, (byte)0x13, (byte)0x61, (byte)0x46, (byte)0x17, (byte)0x61, (byte)0x96,
    (byte)0x97, (byte)0x69, (byte)0x46, (byte)0x20, (byte)0xd3, (byte)0x4c, (byte)0xb4, (byte)0xbb,
    (byte)0x00, (byte)0x00
  };

  public static final byte[] toneData6 =
  {
    (byte)0x02,
    (byte)0x4a, (byte)0x3a, (byte)0x40, (byte)0x04, 
    (byte)0x00, (byte)0x25, (byte)0x1c,
    (byte)0x82, (byte)0xb4, (byte)0x2b, (byte)0x02, (byte)0x10, (byte)0x2f, (byte)0x42, (byte)0xf0,
    (byte)0x21, (byte)0x03, (byte)0x54, (byte)0x35, (byte)0x02, (byte)0x10, (byte)0x39, (byte)0x04,
    (byte)0x91, (byte)0x81, (byte)0x28, (byte)0x93, (byte)0x81, (byte)0x08, (byte)0x15,
    (byte)0x00, (byte)0x00
  };

  /**
   * Indexed by id; bgm1 has no tone data.
   */
  private static final byte[][] toneDataTable =
  {
    toneData0, toneData1, toneData2, toneData3, toneData4, toneData5, toneData6,  null
  };

  private GameCanvas game;

  /**
   * Starts true, so play does nothing until resume is called.
   */
  private volatile boolean paused = true;

  /**
   * Id of the sound last started, -1 when none; static like sounds, so shared by all instances.
   */
  private static int currentSound = -1;

  private Player[] players = null;

  private static Sound[] sounds = null;

  /**
   * Milliseconds left before play may start another sound; set to 500 after a Player start.
   */
  private int cooldown = 0;

  /**
   * Priority of the tone now playing, compared in play's tone branch.
   */
  private volatile int currentPriority = 0;

  /**
   * Only the game's sound setting is checked; the id is not used.
   */
  private final boolean canPlay(int id)
  {
    if(!game.soundEnabled) return false;

    return true;
  }

  SoundPlayer(GameCanvas game)
  {
    this.game = game;
  }

  public void tick()
  {
    // Counts down by the tick interval. play refuses to start anything until it reaches zero or
    // below.
    if(cooldown > 0) cooldown -= game.frameMillis;
  }


  private synchronized void setPaused(boolean pause)
  {
    paused = pause;
  }

  /**
   * The paused flag is set before stopping, so a play call arriving meanwhile sees it and starts
   * nothing.
   */
  void pause()
  {
    setPaused(true);
    stopCurrent();
    onPause();
  }

  void resume()
  {
    setPaused(false);
  }

  public boolean isReady()
  {
    return true;
  }

  /**
   * Each table is built once, guarded by its null check, so later calls do not reload. A tone that
   * fails to build leaves null for that id.
   */
  public void loadSounds()
  {
    if(players == null)
    {
      players = new Player[nextSoundIndex];
      for(int i = 0 ; i < soundCount ; i++)
      {
        if(soundPaths[i] != null)
        {
          if(soundPaths[i].indexOf(".wav") != -1)
            players[i] = createPlayer(soundPaths[i], "audio/x-wav");
          else if(soundPaths[i].indexOf(".amr") != -1)
            players[i] = createPlayer(soundPaths[i], "audio/amr");
          else if(soundPaths[i].indexOf(".mid") != -1)
            players[i] = createPlayer(soundPaths[i], "audio/midi");
          else
            players[i] = createPlayer(soundPaths[i] + ".mid", "audio/midi");
        }
      }
    }
    if(sounds == null)
    {
      sounds = new Sound[nextSoundIndex];
      for(int i = 0 ; i < soundCount ; i++)
      {
        if(toneDataTable[i] != null)
        {
          try
          {
            sounds[i] = new Sound(toneDataTable[i], Sound.FORMAT_TONE);
          }
          catch(Exception ex) { }
        }
      }
    }
  }

  /**
   * Builds a realized Player from a class resource, busy-waiting up to 250 ms for REALIZED and,
   * for AMR and WAV, up to another 250 ms for PREFETCHED. Any exception yields null, leaving that
   * id without a Player.
   */
  private Player createPlayer(String path, String type)
  {
    Player player = null;
    try
    {
      player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
      player.realize();
      long start = System.currentTimeMillis();
      while(player.getState() != Player.REALIZED && (System.currentTimeMillis() - start < 250)) { }
      // The == comparison matches because loadSounds passes string literals, which Java interns.
      if(type == "audio/amr" || type == "audio/x-wav")
      {
        start = System.currentTimeMillis();
        while(player.getState() != Player.PREFETCHED && (System.currentTimeMillis() - start < 250)) { }
      }
      return player;
    }
    catch(Exception ex) { }
    return null;
  }

  /**
   * A sound with a Player takes precedence over a tone with the same id.
   */
  public void play(byte id, int volume, int repeat)
  {
    if(!canPlay(id)) return;
    if(cooldown <= 0 && !paused)
    {
      // A tone that is still playing is left to the priority check below when the new sound is a
      // tone too.
      if(players != null && players[id] != null || currentSound == -1 || sounds == null || sounds[currentSound] == null
          || sounds[currentSound].getState() != Sound.SOUND_PLAYING)
        stopCurrent();

      if(players != null && players[id] != null)
      {
        currentSound = id;

        // 0 means loop: setLoopCount(-1) plays indefinitely.
        if(repeat == 0) repeat = -1;

        // Errors from stopping a player that is not started are ignored.
        try { players[id].stop(); } catch(Exception exc) { }

        // Paths without .wav or .amr are MIDI: prefetch again since stopCurrent deallocates,
        // rewind, then apply repeat. WAV and AMR play once whatever repeat is.
        if(soundPaths[id].indexOf(".wav") == -1 && soundPaths[id].indexOf(".amr") == -1)
        {
          try
          {
            players[id].prefetch();
            long start = System.currentTimeMillis();
            while(players[id].getState() != Player.PREFETCHED && (System.currentTimeMillis() - start < 250)) { }
            players[id].setMediaTime(0);
            players[id].setLoopCount(repeat);
            players[id].start();
          }
          catch(Exception exc)
          {
            System.out.println("Exception caught! (" + exc.toString() + ")");
            currentSound = -1;
            currentPriority = 0;
          }
        }
        else
        {
          try
          {
            players[id].setLoopCount(1);
            players[id].start();
          }
          catch(Exception exc)
          {
            System.out.println("Exception caught! (" + exc.toString() + ")");
            currentSound = -1;
            currentPriority = 0;
          }
        }
        // Set whether or not the start succeeded; tones set no cooldown.
        cooldown = 500;
      }
      else if(sounds != null && sounds[id] != null)
      {
        try
        {
          // If another tone is still playing, the new one replaces it only with equal or higher
          // priority; otherwise the request is dropped.
          if(currentSound != -1 && sounds[currentSound].getState() == Sound.SOUND_PLAYING)
          {
            if(priorities[id] >= currentPriority)
            {
              sounds[currentSound].stop();
              currentSound = id;
              sounds[currentSound].play(repeat);
              currentPriority = priorities[id];
            }
          }
          else
          {
            currentSound = id;
            sounds[currentSound].play(repeat);
            currentPriority = priorities[id];
          }

        }
        catch(Exception e) { currentSound = -1; currentPriority = 0; }
      }
    }
  }

  public void stopCurrent()
  {
    // Stops whichever of Player or tone the current id uses; currentPriority is left unchanged.
    if(currentSound != -1)
    {
      try
      {
        if(players != null && players[currentSound] != null)
        {
          players[currentSound].stop();
          // Deallocating frees the player's resources, so the next play on this id prefetches it
          // again.
          players[currentSound].deallocate();
        }
        else if(sounds != null && sounds[currentSound] != null)
        {
          sounds[currentSound].stop();
        }
      }
      catch(Exception ex) { }

      currentSound = -1;
    }
  }

  public boolean isPlaying()
  {
    // True only while the current id's Player is STARTED or its tone is SOUND_PLAYING.
    if(currentSound == -1) return false;

    if(players != null && players[currentSound] != null && players[currentSound].getState() == Player.STARTED)
      return true;
    else if(sounds != null && sounds[currentSound] != null && sounds[currentSound].getState() == Sound.SOUND_PLAYING)
      return true;

    return false;
  }

  /**
   * Called at the end of pause; empty here.
   */
  public void onPause() { }

}
