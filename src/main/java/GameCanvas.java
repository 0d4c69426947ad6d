/*
 * Full-screen canvas that hands drawing and key presses to a Screen, then overlays two text bars.
 * setLabel and setHint each render their text once into an off-screen image built from the tiled
 * bar graphic. paint draws the screen first, then the label at the bottom left and the hint at the
 * bottom right. Keys are translated to game actions, except soft keys and keys that have none. The
 * static block loads the bar image and small proportional font shared by every instance.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
{
  String labelText;
  String hintText;
  Image labelImage;
  Image hintImage;
  Screen screen;

  static final Image barImage = GameScene.loadImage("/hb.png");
  public static int barHeight = 0;
  public static Font font;

  static
  {
    barHeight = barImage.getHeight();
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public GameCanvas(Screen s)
  {
    screen = s;
    // Registers this canvas with the screen before any paint or key event reaches it.
    screen.attach(this);
  }

  public final void setLabel(String str)
  {
    // This is a reference comparison. Passing the same String object skips the rebuild, while an
    // equal but different String rebuilds the image.
    if (labelText != str)
    {
      if (str != null)
      {
        char[] chars = str.toCharArray();
        // The width is the text width plus 3 pixels of cap on each side, and the height is that of
        // the bar image.
        labelImage = Image.createImage(font.charsWidth(chars, 0, chars.length) + 6, barImage.getHeight());
        renderBar(labelImage.getGraphics(), str, labelImage.getWidth(), labelImage.getHeight());
      }
      else
      {
        labelImage = null;
      }
      labelText = str;
    }
  }

  public final void setHint(String str)
  {
    if (hintText != str)
    {
      if (str != null)
      {
        char[] chars = str.toCharArray();
        hintImage = Image.createImage(font.charsWidth(chars, 0, chars.length) + 6, barImage.getHeight());
        renderBar(hintImage.getGraphics(), str, hintImage.getWidth(), hintImage.getHeight());
      }
      else
      {
        hintImage = null;
      }
      hintText = str;
    }
  }

  /**
   * barImage must be at least 9 pixels wide. Image columns 0-2 form the left cap, 3-5 are tiled
   * across the middle, and 6-8 form the right cap.
   */
  private void renderBar(Graphics g, String text, int w, int h)
  {
    g.setColor(0xA8C26B);
    g.fillRect(0, 0, w, h);

    g.setClip(0, 0, 3, barImage.getHeight());
    g.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // Stops before the last 3 columns. fillRect then repaints the background there, and the right
    // cap is drawn from columns 6-8 by placing the image at w - 9.
    for (int i = 3; i < w - 3; i += 3)
    {
      g.setClip(i, 0, 3, barImage.getHeight());
      g.drawImage(barImage, i - 3, 0, Graphics.TOP | Graphics.LEFT);
    }
    g.fillRect(w - 3, 0, 3, barImage.getHeight());
    g.setClip(w - 3, 0, 3, barImage.getHeight());
    g.drawImage(barImage, w - 9, 0, Graphics.TOP | Graphics.LEFT);

    g.setClip(0, 0, w, h);
    g.setFont(font);
    g.setColor(0x000000);
    g.drawString(text, 3, 1, Graphics.TOP | Graphics.LEFT);
  }

  protected final void paint(Graphics g)
  {
    screen.render(g);
    // Resets the clip, since the screen's render may leave a narrower one set.
    g.setClip(0, 0, getWidth(), getHeight());
    if (labelImage != null)
    {
      g.drawImage(labelImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    }
    if (hintImage != null)
    {
      g.drawImage(hintImage, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  protected final void keyPressed(int code)
  {
    screen.handleKey(mapKey(code));
  }

  // soft keys (-6, -7) and keys without a game action keep their raw code
  private int mapKey(int code)
  {
    int action = getGameAction(code);
    // Game action 0 means the key has no game action.
    if (action != 0 && code != -6 && code != -7)
    {
      return action;
    }
    return code;
  }
}
