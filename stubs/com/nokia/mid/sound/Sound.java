/*
 * Stand-in for the Nokia phone's tone player (com.nokia.mid.sound.Sound), which no registry
 * serves. It holds only what SoundPlayer calls: it checks the tone data, reports SOUND_PLAYING
 * from play() until stop(), and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound
{
  public static final int FORMAT_TONE = 1;
  public static final int SOUND_PLAYING = 0;
  private static final int STOPPED = 1;

  private int state = STOPPED;

  public Sound(byte[] data, int type)
  {
    if(data == null || type != FORMAT_TONE) throw new IllegalArgumentException();
  }

  public int getState()
  {
    return state;
  }

  public void play(int loops)
  {
    state = SOUND_PLAYING;
  }

  public void stop()
  {
    state = STOPPED;
  }
}
