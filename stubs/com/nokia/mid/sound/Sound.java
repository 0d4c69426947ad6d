// Stand-in for the Nokia UI API's Sound, which no registry serves: only what the game calls. It
// hands the sound data on to MIDP's own media Manager.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound
{
  public static final int FORMAT_WAV = 5;
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private Player player;

  public Sound(byte[] data, int type)
  {
    try
    {
      player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public int getState()
  {
    return player != null && player.getState() == Player.STARTED ? SOUND_PLAYING : SOUND_STOPPED;
  }

  public void play(int loops)
  {
    if (player != null)
    {
      try
      {
        player.setLoopCount(loops);
        player.start();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public void stop()
  {
    if (player != null)
    {
      try
      {
        player.stop();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
