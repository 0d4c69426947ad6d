/*
 * Shared state and behaviour for game objects: a fixed-point world position, an angle in degrees,
 * a speed and an animation strip. The frames array is laid out as frameCount groups of direction
 * images. paint picks the direction from the angle and the group from frameIndex, and draws
 * nothing when the sprite is off screen. move steps along the angle and slides along walls, and
 * advanceAnimation loops frameIndex. setFrames must run after frames is assigned, and one Random
 * is shared by all sprites.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
{
  static Random random = new Random();

  int posX = 0;
  int posY = 0;
  public int angle;
  int speed;
  public boolean active = true;
  Image[] frames;
  int frameIndex = 0;
  int animSpeed = FixedMath.ten;
  int frameCount = 4;
  int height;
  int width;

  /**
   * 22.5 degrees, half of a 45-degree sector, so each of the 8 directions covers angles within
   * 22.5 degrees of its centre.
   */
  private static final int halfSector = FixedMath.toFixed(22) + FixedMath.divide(FixedMath.unit, FixedMath.two);

  public void paint(Graphics g)
  {
    if (active)
    {
      if (frames != null)
      {
        int x = FixedMath.toInt(posX) - Level.cameraX - width / 2;
        int y = FixedMath.toInt(posY) - Level.cameraY - height / 2;

        int direction = getDirectionFrame();
        int frame = FixedMath.toInt(frameIndex);

        if (x >= GameScene.screenWidth || x + width <= 0
         || y >= GameScene.screenHeight || (y + height) <= 0)
        {
          return;
        }
        // With 24 frames and a frameCount of 6 there are 4 direction images per group, so
        // direction 2 in frame 1 is index 6.
        int index = (direction) + (frame * (frames.length / frameCount));
        if (index >= frames.length)
        {
          GameScene.logMessage("sprite index out of bounds: index = " + index + "," + getClass().getName());
          return;
        }

        g.setClip(0, 0, GameScene.screenWidth, GameScene.screenHeight);
        g.drawImage(frames[index], x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public final int wrapAngle(int value)
  {
    if (value > FixedMath.oneEighty)
    {
      value = FixedMath.subtract(value, FixedMath.threeSixty);
    }
    else if (value < -FixedMath.oneEighty)
    {
      value = FixedMath.add(value, FixedMath.threeSixty);
    }
    return value;
  }

  public int getDirectionFrame()
  {
    int frame;
    // Because round floors, angles from -22.5 to 180 map to sectors 0 to 4, with 90 giving 2.
    // Lower angles add 8: -90 gives -1.5 + 8 = 6.5, which becomes 6.
    if (angle < -halfSector)
    {
      frame = FixedMath.round(FixedMath.divide(angle + halfSector, FixedMath.fortyFive) + FixedMath.eight);
    }
    else
    {
      frame = FixedMath.round(FixedMath.divide(angle + halfSector, FixedMath.fortyFive));
    }
    return FixedMath.abs(frame);
  }

  protected final void move(int frameRate)
  {
    int angRad = FixedMath.toRadians(angle);
    int velo = FixedMath.divide(speed, frameRate);

    int saveX = posX;
    int saveY = posY;
    posX += FixedMath.multiply(FixedMath.cos(angRad), velo);
    posY += FixedMath.multiply(FixedMath.sin(angRad), velo);

    // When the new spot hits tiles, the sprite first tries keeping only the Y step and then only
    // the X step. If both are blocked it stays put, and an Enemy also holds frame 0 for that
    // update, since Enemy.update restores animSpeed on every call.
    if (GameScene.world.overlapsTiles(FixedMath.toInt(posX), FixedMath.toInt(posY), width, height))
    {
      if (!GameScene.world.overlapsTiles(FixedMath.toInt(saveX), FixedMath.toInt(posY), width, height))
      {
        posX = saveX;
      }
      else if (!GameScene.world.overlapsTiles(FixedMath.toInt(posX), FixedMath.toInt(saveY), width, height))
      {
        posY = saveY;
      }
      else
      {
        if (this instanceof Enemy)
        {
          animSpeed = 0;
          frameIndex = 0;
        }
        posX = saveX;
        posY = saveY;
      }
    }
  }

  protected final void advanceAnimation(int frameRate)
  {
    frameIndex = FixedMath.add(frameIndex, FixedMath.divide(animSpeed, frameRate));
    // Wraps to 0 instead of subtracting frameCount, so any fraction past the end is dropped.
    if (FixedMath.toInt(frameIndex) >= frameCount)
    {
      frameIndex = 0;
    }
  }

  /**
   * Size comes from frames[0]. rows becomes frameCount, which callers may override afterwards.
   */
  protected final void setFrames(int columns, int rows)
  {
    if (frames == null)
    {
      throw new IllegalStateException("Sprite can't be null");
    }
    else
    {
      width = frames[0].getWidth();
      height = frames[0].getHeight();
      frameCount = rows;
    }
  }
}
