/*
 * Checks the rules the jobs rest on, one area at a time. FixedMath and Sprite are called directly,
 * while level, image, text, arrow and save code is reached by reflection through one GameDriver
 * shared by all tests in the class. Values are fixed point with 128 units to one, so fixed builds
 * expected values and near compares within a given number of those units. Tests write shared
 * statics such as the world's tiles, the camera and the storage object, and each sets the values
 * it reads itself.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. FixedMath and Sprite are plain and are called directly; the rest is
 * reached in one game started in the headless emulator, which stays on its intro screens.
 */
public class RulesTest
{
  /**
   * Started once before all tests and stopped after them; the game stays on its intro screens.
   */
  static GameDriver game;

  @BeforeClass
  public static void start() throws Exception
  {
    game = new GameDriver();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    game.stop();
  }

  static int fixed(double value)
  {
    // Scales by 128 and rounds: fixed(2.5) is 320, fixed(45) is 5760.
    return (int) Math.round(value * 128);
  }

  static void near(double expected, int actual, int units)
  {
    // units is the tolerance in 1/128 steps, so 128 allows one whole unit.
    assertTrue("expected " + expected + " but was " + actual / 128.0, Math.abs(fixed(expected) - actual) <= units);
  }

  @Test
  public void fixedPointRoundingMultiplyAndDivide()
  {
    // toInt rounds halves upward: 2.5 gives 3, while -2.5 gives -2.
    assertEquals(3, FixedMath.toInt(fixed(2.5)));
    assertEquals(-2, FixedMath.toInt(fixed(-2.5)));
    assertEquals(2, FixedMath.round(fixed(2.75)));
    assertEquals(3, FixedMath.setPrecision(13));
    assertEquals(fixed(45), FixedMath.fortyFive);

    // A product of two fixed values stays at scale 128: 384 × 192 = 73728, divided by 128, is 576,
    // which is 4.5.
    assertEquals(fixed(4.5), FixedMath.multiply(fixed(3), fixed(1.5)));
    assertEquals(fixed(3.75), FixedMath.multiply(fixed(1.5), fixed(2.5)));
    assertEquals(fixed(-3.75), FixedMath.multiply(fixed(-1.5), fixed(2.5)));
    // operands past 2^24 are shrunk before they are multiplied
    near(300000.75, FixedMath.multiply(fixed(200000.5), fixed(1.5)), 256);

    assertEquals(fixed(3.5), FixedMath.divide(fixed(7), fixed(2)));
    // -1/128 halved truncates toward zero, giving 0 and not -1.
    assertEquals(0, FixedMath.divide(-1, fixed(2)));
    assertEquals(fixed(2), FixedMath.divide(fixed(3), fixed(1.5)));
    assertEquals(fixed(-2), FixedMath.divide(fixed(-3), fixed(1.5)));
    try
    {
      // A zero divisor throws ArithmeticException.
      FixedMath.divide(fixed(1), 0);
      fail("divided by zero");
    }
    catch (ArithmeticException e)
    {
    }
  }

  @Test
  public void squareRootsAndTrigonometry()
  {
    // Square roots come within one step of 1/128, and a negative argument throws.
    near(4, FixedMath.sqrt(fixed(16)), 1);
    near(Math.sqrt(2), FixedMath.sqrt(fixed(2)), 1);
    assertEquals(0, FixedMath.sqrt(0));
    try
    {
      FixedMath.sqrt(-1);
      fail("square root of a negative");
    }
    catch (ArithmeticException e)
    {
    }
    int pi = FixedMath.pi;
    // Sine and cosine are checked within two steps, at the quarter points and at 2 radians.
    near(1, FixedMath.sin(pi / 2), 2);
    near(-1, FixedMath.sin(-pi / 2), 2);
    near(0, FixedMath.sin(pi), 2);
    near(Math.sin(2), FixedMath.sin(fixed(2)), 2);
    near(1, FixedMath.cos(0), 2);
    near(-1, FixedMath.cos(pi), 2);

    // atan2 takes the numerator first
    assertEquals(0, FixedMath.atan2(0, fixed(1)));
    assertEquals(pi / 2, FixedMath.atan2(fixed(1), 0));
    // Even a denominator of 39 steps, about 0.3, still gives exactly pi/2.
    assertEquals(pi / 2, FixedMath.atan2(fixed(1), 39));
    assertEquals(-pi / 2, FixedMath.atan2(fixed(-1), 0));
    near(Math.atan2(1, 2), FixedMath.atan2(fixed(1), fixed(2)), 2);
    // The left quadrants come out near ±3π/4, within three steps.
    near(3 * Math.PI / 4, FixedMath.atan2(fixed(1), fixed(-1)), 3);
    near(-3 * Math.PI / 4, FixedMath.atan2(fixed(-1), fixed(-1)), 3);
    near(180, FixedMath.toDegrees(pi), 128);
    near(Math.PI / 2, FixedMath.toRadians(fixed(90)), 1);
  }

  @Test
  public void anglesWrapAndPickOneOfEightDirections() throws Exception
  {
    // Sprite is made as an empty anonymous subclass so its angle helpers can be called without the
    // game.
    Sprite sprite = new Sprite() {};
    // Angles wrap into the range above -180 up to 180: 190 becomes -170, -190 becomes 170, and 180
    // stays.
    assertEquals(fixed(-170), sprite.wrapAngle(fixed(190)));
    assertEquals(fixed(170), sprite.wrapAngle(fixed(-190)));
    assertEquals(fixed(180), sprite.wrapAngle(fixed(180)));
    // Eight 45-degree sectors are centred on 0, 45, …; 22 falls in frame 0 and 23 in frame 1, -23
    // in frame 7, -157 in frame 5 and -158 in frame 4. Frames run clockwise because y grows
    // downward.
    int[] degrees = { 0, 22, 23, 45, 90, 135, 180, -22, -23, -24, -90, -135, -157, -158 };
    int[] frames = { 0, 0, 1, 1, 2, 3, 4, 0, 7, 7, 6, 5, 5, 4 };
    for (int i = 0; i < degrees.length; i++)
    {
      sprite.angle = fixed(degrees[i]);
      assertEquals("angle " + degrees[i], frames[i], sprite.getDirectionFrame());
    }
    // y grows downwards, so a point below lies at 90 degrees
    near(90, (Integer) game.call("GameScene", "angleBetween", 0, 0, 0, fixed(10)), 128);
    // abs is used because left may come out as 180 or -180.
    near(180, Math.abs((Integer) game.call("GameScene", "angleBetween", 0, 0, fixed(-10), 0)), 128);
  }

  @Test
  public void imageSetsBecomeImagesAndAShortStreamKeepsThoseBuilt() throws Exception
  {
    Object loader = game.type("ImageLoader").newInstance();
    // The boy image set holds 24 frames, each 16 by 16 pixels.
    Image[] images = (Image[]) game.call(loader, "loadImages", getClass().getResourceAsStream("/boy.img"), null);
    assertEquals(24, images.length);
    for (int i = 0; i < images.length; i++)
    {
      assertEquals(16, images[i].getWidth());
      assertEquals(16, images[i].getHeight());
    }

    InputStream in = getClass().getResourceAsStream("/boy.img");
    byte[] data = new byte[in.available()];
    new DataInputStream(in).readFully(data);
    // Given half the bytes, loadImages still returns 24 slots: the frames read before the stream
    // ran out, then nulls.
    images = (Image[]) game.call(loader, "loadImages", new ByteArrayInputStream(data, 0, data.length / 2), null);
    assertEquals(24, images.length);
    assertNotNull(images[0]);
    assertNull(images[23]);
  }

  @Test
  public void levelsAreReadAtTheirOffsets() throws Exception
  {
    Object world = game.get("GameScene", "world");
    // Width by height in tiles for the three levels; tiles.length is the width.
    int[][] sizes = { { 20, 20 }, { 24, 22 }, { 28, 26 } };
    for (int level = 0; level < 3; level++)
    {
      game.call(world, "readLevel", level);
      int[][] tiles = (int[][]) game.get(world, "tiles");
      assertEquals(sizes[level][0], tiles.length);
      assertEquals(sizes[level][1], tiles[0].length);
      int boys = 0;
      for (int x = 0; x < tiles.length; x++)
      {
        for (int y = 0; y < tiles[x].length; y++)
        {
          boys += tiles[x][y] == 55 ? 1 : 0;
          boolean edge = x == 0 || y == 0 || x == tiles.length - 1 || y == tiles[x].length - 1;
          // Each border tile has a code from 1 to 14, and each level has exactly one boy start
          // (55).
          assertTrue(!edge || tiles[x][y] > 0 && tiles[x][y] < 15);
        }
      }
      assertEquals(1, boys);
    }
    assertEquals(3, game.i("GameScene", "maxLevel"));
  }

  @Test
  public void wallsAndTheMapEdgeBlockAndTheCameraStaysOnTheMap() throws Exception
  {
    Object world = game.get("GameScene", "world");
    // tile 0,0 open, 0,1 a dog start, 1,0 the boy start, 1,1 a wall
    game.set(world, "tiles", new int[][] { { 0, 15 }, { 55, 14 } });
    // With 16-pixel tiles, the open tile, the dog start and the boy start pass, the wall blocks,
    // and any point off the 2×2 map blocks.
    assertFalse((Boolean) game.call(world, "isBlocked", 5, 5));
    assertFalse((Boolean) game.call(world, "isBlocked", 5, 20));
    assertFalse((Boolean) game.call(world, "isBlocked", 20, 5));
    assertTrue((Boolean) game.call(world, "isBlocked", 20, 20));
    assertTrue((Boolean) game.call(world, "isBlocked", -1, 5));
    assertTrue((Boolean) game.call(world, "isBlocked", 5, 32));
    assertFalse((Boolean) game.call(world, "overlapsTiles", 8, 8, 10, 10));
    // A box near the top-left stays clear, but shifting it to 12,12 or widening it to 18 makes it
    // touch a blocked tile.
    assertTrue((Boolean) game.call(world, "overlapsTiles", 12, 12, 10, 10));
    assertTrue((Boolean) game.call(world, "overlapsTiles", 8, 8, 18, 4));

    int width = game.i("GameScene", "screenWidth"), height = game.i("GameScene", "screenHeight");
    game.set(world, "pixelWidth", 320);
    game.set(world, "pixelHeight", 320);
    // centerCamera centres the view on the point and holds it between 0 and the map size less the
    // screen: 10,10 gives 0,0, and y 310 is held at 320 - height.
    game.call(world, "centerCamera", fixed(10), fixed(10));
    assertEquals(0, game.i("Level", "cameraX"));
    assertEquals(0, game.i("Level", "cameraY"));
    game.call(world, "centerCamera", fixed(150), fixed(310));
    assertEquals(150 - width / 2, game.i("Level", "cameraX"));
    assertEquals(320 - height, game.i("Level", "cameraY"));
    game.set(world, "pixelWidth", 160);
    game.call(world, "centerCamera", fixed(150), fixed(150));
    // On a 160-pixel-wide map, x is held at 160 - width.
    assertEquals(160 - width, game.i("Level", "cameraX"));
  }

  @Test
  public void aLevelTheFileLacksAbortsTheGame() throws Exception
  {
    // Level 4 isn't in the file, so loading it sets EXIT and stops the game loop.
    game.call(game.get("GameScene", "world"), "loadLevel", 4);
    assertEquals(GameDriver.EXIT, game.state());
    assertFalse(game.is("GameScene", "isRunning"));
  }

  @Test
  public void arrowsStandOnTheEdgeWhereTheLineLeavesTheView() throws Exception
  {
    int width = game.i("GameScene", "screenWidth"), height = game.i("GameScene", "screenHeight");
    // Camera at 0,0 and the boy at mid-screen: frame 0 is the top edge, 1 the right, 2 the bottom
    // and 3 the left, and odd frames check arrow x, even ones arrow y.
    int cx = width / 2, cy = height / 2;
    // bone x, bone y, frame, the coordinate that lies on the edge (-1: x, else y)
    int[][] cases = {
        { cx + 30, -100, 0, 0 },
        { width + 200, cy - 20, 1, width },
        { -100, cy - 20, 3, 0 },
        { width + 200, cy + 20, 1, width },
        { cx + 30, height + 300, 2, height },
        { -100, cy + 20, 3, 0 },
        { cx - 30, height + 300, 2, height },
        { width, 10, 1, width },
        { width + 200, cy, 1, width },
        { cx, -100, 0, 0 } };
    for (int i = 0; i < cases.length; i++)
    {
      int[] c = cases[i];
      int[] arrow = (int[]) game.call("GameScene", "findArrowPoint", fixed(cx), fixed(cy), fixed(c[0]), fixed(c[1]), 0, 0, false);
      assertEquals("case " + i, c[2], arrow[2]);
      assertEquals("case " + i, c[3], c[2] % 2 == 1 ? arrow[0] : arrow[1]);
    }
    // A bone inside the view gets no arrow.
    assertNull(game.call("GameScene", "findArrowPoint", fixed(cx), fixed(cy), fixed(50), fixed(50), 0, 0, false));
    // With the last flag true, a bone less than a screen height above the view gets an arrow, and
    // one further away gets none.
    assertNotNull(game.call("GameScene", "findArrowPoint", fixed(cx), fixed(cy), fixed(cx), fixed(-height + 10), 0, 0, true));
    assertNull(game.call("GameScene", "findArrowPoint", fixed(cx), fixed(cy), fixed(cx), fixed(-height - 10), 0, 0, true));
  }

  String[] wrap(String text, int width) throws Exception
  {
    // Wraps to a width in pixels measured with normalFont.
    return (String[]) game.call("GameScene", "wrapText", text, width);
  }

  @Test
  public void textIsWrappedAtSpacesNewlinesAndLongWords() throws Exception
  {
    Font font = (Font) game.get("GameScene", "normalFont");
    String text = "one two three four five six seven eight nine ten eleven twelve";
    String[] lines = wrap(text, 60);
    StringBuffer words = new StringBuffer();
    for (int i = 0; i < lines.length; i++)
    {
      assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
      // Joining the trimmed lines gives back the text, so no word is lost or split between spaces.
      words.append(' ').append(lines[i].trim().replaceAll(" +", " "));
    }
    assertEquals(" " + text, words.toString());
    assertTrue(lines.length > 3);

    // A newline always breaks the line.
    assertArrayEquals(new String[] { "ab", "cd" }, wrap("ab\ncd", 100));
    lines = wrap("abcdefghijklmnopqrstuvwxyz", 40);
    assertTrue(lines.length > 2);
    assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", lines));
    // a word is cut before the letter at which the line reaches the width
    for (int i = 0; i < lines.length - 1; i++)
    {
      assertTrue(lines[i], font.stringWidth(lines[i]) >= 40);
      assertTrue(lines[i], font.substringWidth(lines[i], 0, lines[i].length() - 1) < 40);
    }
  }

  @Test
  public void justifySpreadsThePaddingOverTheSpaces() throws Exception
  {
    // Padding is spread over the gaps, with the left gaps getting more: "a b c d" needs 5 more
    // characters over 3 gaps, making gaps of 3, 3 and 2. With no spaces the text is padded at its
    // end, and a width below the text's length leaves it unchanged.
    assertEquals("a   b   c  d", game.call("GameScene", "justify", "a b c d".toCharArray(), 12));
    assertEquals("abc  ", game.call("GameScene", "justify", "abc".toCharArray(), 5));
    assertEquals("a b", game.call("GameScene", "justify", "a b".toCharArray(), 2));
  }

  @Test
  public void savesAndSettingsRoundTrip() throws Exception
  {
    // the last start left the store with one record: records 1 and 2 are made again
    Object store = game.get(game.storage(), "recordStore");
    // Without record 2, a fresh SaveManager finds no saved game, so loadGame returns null.
    game.call(store, "deleteRecord", 2);
    game.call(store, "closeRecordStore");
    Object storage = game.type("SaveManager").newInstance();
    game.set("cMIDlet", "storage", storage);
    assertNull(game.call(storage, "loadGame"));
    game.call(storage, "saveGame", (byte) 2, (byte) 1);
    assertArrayEquals(new byte[] { 2, 1 }, (byte[]) game.call(storage, "loadGame"));

    game.set("GameScene", "currentLocale", 3);
    game.set("GameScene", "soundOn", false);
    game.set("GameScene", "soundVolume", 7);
    game.set("GameScene", "vibrationOn", false);
    // After saving, the in-memory settings are changed so that only loading from another
    // SaveManager can restore them.
    game.call(storage, "saveSettings");
    game.set("GameScene", "soundOn", true);
    game.set("GameScene", "soundVolume", 5);
    game.set("GameScene", "vibrationOn", true);
    game.call(game.type("SaveManager").newInstance(), "loadSettings");
    // The locale comes back in savedLocale rather than currentLocale; loadLocale applies it later.
    assertEquals(3, game.i("GameScene", "savedLocale"));
    assertFalse(game.is("GameScene", "soundOn"));
    assertEquals(7, game.i("GameScene", "soundVolume"));
    assertFalse(game.is("GameScene", "vibrationOn"));
  }
}
