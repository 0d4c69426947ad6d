/*
 * Callbacks a game screen uses to hand off painting and keys.
 */
import javax.microedition.lcdui.Graphics;

public interface Controller {

    void draw(Graphics g);

    void handleKey(int keyCode);

    void attach(GameScreen gameScreen);
}
