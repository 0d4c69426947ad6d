// Stand-in for the Nokia UI API's Sound, which no registry serves: only what the game calls. It
// hands the sound data on to MIDP's own media Manager.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound implements PlayerListener
{
  public static final int FORMAT_WAV = 5;
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private byte[] data;
  private Player player;
  private boolean playing;

  public Sound(byte[] data, int type)
  {
    this.data = data;
  }

  public int getState()
  {
    return playing ? SOUND_PLAYING : SOUND_STOPPED;
  }

  /**
   * Plays the sound once; the game passes 1. Each play gets a new player, since the emulator
   * closes a sampled-audio player when it has played to its end.
   */
  public void play(int loops)
  {
    try
    {
      player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
      player.addPlayerListener(this);
      playing = true;
      player.start();
    }
    catch (Exception e)
    {
      playing = false;
      e.printStackTrace();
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

  /**
   * The emulator's player does not report its state, but it sends END_OF_MEDIA when it stops.
   */
  public void playerUpdate(Player source, String event, Object eventData)
  {
    if (source == player && END_OF_MEDIA.equals(event))
    {
      playing = false;
    }
  }
}
