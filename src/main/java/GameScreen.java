/*
 * Full-screen canvas that hands painting and key input to one controller, then draws up to two
 * prebuilt text bars over the result. The tile strip and font are loaded once in the static block
 * and shared by every instance. Setting a text renders its bar image once, so each paint only
 * blits it; null removes the bar.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas {
    Controller controller;
    String topText;
    String bottomText;
    Image topImage;
    Image bottomImage;
    final static Image tileImage;
    public static int tileHeight = 0;
    public static Font font;

    static {
        tileImage = GameScene.loadImage("/hb.png");
        tileHeight = tileImage.getHeight();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    }

    /**
     * The controller gets the screen before any paint or key event reaches it.
     */
    public GameScreen(Controller controller) {
        this.controller = controller;
        this.controller.attach(this);
    }

    public final void setTopText(String text) {
        // This is a reference comparison, so an equal string held in another object still rebuilds
        // the image.
        if (topText != text) {
            if (text != null) {
                char[] chars = text.toCharArray();
                // The 4 extra pixels hold the 2-pixel caps at each side; the height follows the
                // tile strip.
                this.topImage = Image.createImage(font.charsWidth(chars, 0, chars.length) + 4, tileImage.getHeight());
                drawBar(this.topImage.getGraphics(), text, this.topImage.getWidth(), this.topImage.getHeight());
            } else {
                topImage = null;
            }
            topText = text;
        }
    }

    public final void setBottomText(String text) {
        if (bottomText != text) {
            if (text != null) {
                char[] chars = text.toCharArray();
                this.bottomImage = Image.createImage(font.charsWidth(chars, 0, chars.length) + 4, tileImage.getHeight());
                drawBar(this.bottomImage.getGraphics(), text, this.bottomImage.getWidth(), this.bottomImage.getHeight());
            } else {
                bottomImage = null;
            }
            bottomText = text;
        }
    }

    private void drawBar(Graphics g, String text, int width, int height) {
        g.setColor(0xA8C26B); // background color
        g.fillRect(0, 0, width, height); // fill background
        // The strip must be at least 6 pixels wide: pixels 0-1 are the left cap, 2-3 the repeated
        // middle and 4-5 the right cap.
        g.setClip(0, 0, 2, tileImage.getHeight());
        g.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Each slice clips to 2 columns and shifts the tile left by 2, showing tile pixels 2-3;
        // for width 10 slices land at x = 2, 4 and 6.
        for (int x = 2; x < width - 2; x += 2) {
            g.setClip(x, 0, 2, tileImage.getHeight());
            g.drawImage(tileImage, x - 2, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.fillRect(width - 2, 0, 2, tileImage.getHeight());
        g.setClip(width - 2, 0, 2, tileImage.getHeight());
        // Drawing at width - 6 puts tile pixels 4-5 into the last two columns.
        g.drawImage(tileImage, width - 6, 0, Graphics.TOP | Graphics.LEFT);

        // This widens the clip again so the text is not cut to the right cap.
        g.setClip(0, 0, width, height);
        g.setFont(font);
        g.setColor(0x000000);
        g.drawString(text, 2, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void paint(Graphics g) {
        controller.draw(g);

        // The controller may leave a narrower clip behind.
        g.setClip(0, 0, getWidth(), getHeight());
        if (topImage != null) {
            // Both bars sit on the bottom edge: this one at the left corner, the next at the
            // right.
            g.drawImage(topImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
        if (bottomImage != null) {
            g.drawImage(bottomImage, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    protected final void keyPressed(int key) {
        controller.handleKey(toGameAction(key));
    }

    private int toGameAction(int key) {
        int action = getGameAction(key);
        // getGameAction gives 0 for unmapped keys, so handleKey receives a mix of game actions and
        // raw codes.
        if (action == 0 || key == -6 || key == -7) return key; // soft keys keep their raw key codes
        return action;
    }
}
