/*
 * Contract for whatever GameCanvas shows: it draws, gets mapped key codes and is attached at
 * canvas creation.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
  public void render(Graphics g);

  public void handleKey(int code);

  public void attach(GameCanvas c);
}
