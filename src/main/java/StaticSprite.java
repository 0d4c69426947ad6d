/*
 * Sprite that shows the single bone image, always using direction frame 0.
 */
import javax.microedition.lcdui.Image;

public class StaticSprite extends Sprite
{
  public StaticSprite()
  {
    frames = new Image[] { GameScene.boneImage };
    setFrames(1, 1);
  }

  public final int getDirectionFrame()
  {
    return 0;
  }
}
