/*
 * Loads short sound effects from a packed resource and a looping MIDI background track, and plays
 * them only while GameScene.soundOn is set. The pack begins with a count byte, followed for each
 * sound by a short length and that many WAV bytes, which loadSound reads in order. An exception
 * anywhere in the constructor stops loading at that point and leaves later resources null.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager
{
  private Sound[] sounds;
  private int currentIndex;
  private Player winMusic;
  private Player bgMusic;

  public SoundManager()
  {
    byte soundCount = 0;
    try
    {
      InputStream is = getClass().getResourceAsStream("/sound.pak");
      DataInputStream dis = new DataInputStream(is);
      soundCount = dis.readByte();
      GameScene.logMessage("sounds count:" + soundCount);
      sounds = new Sound[soundCount];

      for (int i = 0; i < soundCount; i++)
      {
        // Each length must be read just before its data, because the stream is consumed in
        // sequence.
        sounds[i] = loadSound(dis, dis.readShort());
      }
      dis.close();

      InputStream winStream = getClass().getResourceAsStream("/dinowin.mid");
      winMusic = Manager.createPlayer(winStream, "audio/midi");

      InputStream musicStream = getClass().getResourceAsStream("/dino.mid");
      bgMusic = Manager.createPlayer(musicStream, "audio/midi");
      bgMusic.prefetch();
      // A loop count of -1 repeats the track indefinitely.
      bgMusic.setLoopCount(-1);
      musicStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void playFightSound()
  {
    // Effect indices 0 to 2 refer to the first three sounds in the pack.
    playSound(2);
  }

  public final void playBoneSound()
  {
    playSound(1);
  }

  public final void playCaughtSound()
  {
    playSound(0);
  }

  public final void startMusic()
  {
    if (bgMusic != null && GameScene.soundOn)
    {
      try
      {
        bgMusic.start();
      }
      catch (Exception e)
      {
      }
    }
  }

  public final void startRunningSound()
  {
    startMusic();
  }

  public final void stopMusic()
  {
    if (bgMusic != null)
    {
      try
      {
        bgMusic.stop();
      }
      catch (Exception e)
      {
      }
    }
  }

  public final void pause()
  {
  }

  public final void resume()
  {
  }

  public final void release()
  {
  }

  private Sound loadSound(DataInputStream dataInputStream, int len) throws IOException
  {
    GameScene.logMessage("load sound: len = " + len);
    byte[] data = new byte[len];
    for (int i = 0; i < len; i++)
    {
      data[i] = dataInputStream.readByte();
    }
    // The logging here requires each sound to hold at least 4 bytes.
    GameScene.logMessage("first bytes read: = " + Integer.toHexString(data[0])
                       + "|" + Integer.toHexString(data[1])
                       + "|" + Integer.toHexString(data[2])
                       + "|" + Integer.toHexString(data[3]));
    GameScene.logMessage("last bytes read: = " + Integer.toHexString(data[len - 4])
                       + "|" + Integer.toHexString(data[len - 3])
                       + "|" + Integer.toHexString(data[len - 2])
                       + "|" + Integer.toHexString(data[len - 1]));
    return new Sound(data, Sound.FORMAT_WAV);
  }

  public final boolean isAvailable()
  {
    return true;
  }

  public final boolean isMuted()
  {
    return false;
  }

  private void playSound(int index)
  {
    if (isAvailable() && GameScene.soundOn)
    {
      try
      {
        // Stops the effect played last, if it is still playing, so only one effect sounds at a
        // time. currentIndex is updated even when sound is off.
        if (sounds[currentIndex].getState() == Sound.SOUND_PLAYING)
        {
          sounds[currentIndex].stop();
        }
        sounds[index].play(1);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    currentIndex = index;
  }
}
