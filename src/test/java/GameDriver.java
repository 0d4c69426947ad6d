import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cMIDlet in MicroEmulator's headless host with a fresh memory record store and reaches the
 * game's classes through the emulator's MIDlet class loader. Fields and methods are read, set and
 * called by reflection; keys go to the canvas's keyPressed as the phone sends them.
 */
public class GameDriver
{
  static final int RUNNING = 2, PAUSED = 3, CAUGHT = 4, LEVEL_END = 5, WIN = 7, EXIT = 8, MENU = 9, SPLASH = 10;
  static final int LEVEL_START = 1, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  interface Check
  {
    boolean ok() throws Exception;
  }

  MIDlet midlet;
  ClassLoader loader;
  Canvas canvas;

  GameDriver() throws Exception
  {
    System.setProperty("java.awt.headless", "true");
    MIDlet previous = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] { "--rms", "memory", "cMIDlet" });
    waitUntil(() -> MIDletBridge.getCurrentMIDlet() != previous);
    midlet = MIDletBridge.getCurrentMIDlet();
    loader = midlet.getClass().getClassLoader();
    waitUntil(() -> state() == SPLASH && get("GameScene", "introImages") != null);
    canvas = (Canvas) get("GameScene", "canvas");
  }

  void stop() throws Exception
  {
    set("GameScene", "gameState", EXIT);
  }

  static void waitUntil(Check check) throws Exception
  {
    long end = System.currentTimeMillis() + 8000;
    while (!check.ok())
    {
      Assert.assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  void await(int state) throws Exception
  {
    waitUntil(() -> state() == state);
  }

  int state() throws Exception
  {
    return i("GameScene", "gameState");
  }

  Class type(String name) throws Exception
  {
    return loader.loadClass(name);
  }

  Object[] array(String type, int length) throws Exception
  {
    return (Object[]) Array.newInstance(type(type), length);
  }

  private Field field(Object owner, String name) throws Exception
  {
    for (Class c = owner instanceof String ? type((String) owner) : owner.getClass(); ; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e)
      {
        if (c.getSuperclass() == null) throw e;
      }
    }
  }

  /** owner is a class name for a static member, or the object itself. */
  Object get(Object owner, String name) throws Exception
  {
    return field(owner, name).get(owner instanceof String ? null : owner);
  }

  int i(Object owner, String name) throws Exception
  {
    return ((Number) get(owner, name)).intValue();
  }

  boolean is(Object owner, String name) throws Exception
  {
    return ((Boolean) get(owner, name)).booleanValue();
  }

  void set(Object owner, String name, Object value) throws Exception
  {
    Field f = field(owner, name);
    if (f.getType() == byte.class) value = ((Number) value).byteValue();
    f.set(owner instanceof String ? null : owner, value);
  }

  Object call(Object owner, String name, Object... args) throws Exception
  {
    for (Class c = owner instanceof String ? type((String) owner) : owner.getClass(); c != null; c = c.getSuperclass())
    {
      for (Method m : c.getDeclaredMethods())
      {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
        {
          m.setAccessible(true);
          try
          {
            return m.invoke(owner instanceof String ? null : owner, args);
          }
          catch (InvocationTargetException e)
          {
            throw (Exception) e.getCause();
          }
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** A raw key code, as the phone sends it. */
  void key(int code) throws Exception
  {
    call(canvas, "keyPressed", code);
  }

  /** The key of a game action such as Canvas.FIRE. */
  void press(int action) throws Exception
  {
    key(canvas.getKeyCode(action));
  }

  void skipIntro() throws Exception
  {
    key(canvas.getKeyCode(Canvas.FIRE));
    key(canvas.getKeyCode(Canvas.FIRE));
    waitUntil(() -> state() == MENU && is("GameScene", "menuVisible"));
  }

  int selection() throws Exception
  {
    return i("GameScene", "menuSelection");
  }

  /** Moves the menu selection to item with up and down, then selects it. */
  void choose(int item) throws Exception
  {
    while (selection() < item) press(Canvas.DOWN);
    while (selection() > item) press(Canvas.UP);
    press(Canvas.FIRE);
  }

  /** From a main menu with no game and no save: New game at a difficulty, up to the level's banner. */
  void newGame(int difficulty) throws Exception
  {
    choose(1);
    choose(difficulty);
    await(LEVEL_START);
  }

  /** Leaves no dog on the level, so none can catch the boy. */
  void noDogs() throws Exception
  {
    set("GameScene", "enemies", array("Enemy", 0));
  }

  Object player() throws Exception
  {
    return get("GameScene", "player");
  }

  Object[] bones() throws Exception
  {
    return (Object[]) get("GameScene", "items");
  }

  Object[] dogs() throws Exception
  {
    return (Object[]) get("GameScene", "enemies");
  }

  String string(int index) throws Exception
  {
    return ((String[]) get("GameScene", "strings"))[index];
  }

  Object storage() throws Exception
  {
    return get("cMIDlet", "storage");
  }
}
