/*
 * Drives the game through whole player tasks in the emulator. Each test gets a new GameDriver in
 * start, which is stopped in stop by setting the exit state. Most tests pass the intro with
 * skipIntro and begin a level with newGame. Before play they reshape the level by reflection:
 * emptying the dog array, switching bones off, or moving sprites next to the boy. They then send
 * keys and wait on gameState or fields with waitUntil, which fails after eight seconds. Positions,
 * angles and speeds are fixed-point values, so pixel amounts pass through fixed, and saved games
 * are read back through the MIDlet's storage object.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job, each on a freshly started game in the headless emulator.
 */
public class JobsTest
{
  /**
   * Made anew before every test, so level edits and key presses from one test never reach another.
   */
  GameDriver game;

  @Before
  public void start() throws Exception
  {
    game = new GameDriver();
  }

  @After
  public void stop() throws Exception
  {
    // stop only writes EXIT into gameState and does not wait for the game loop to notice it.
    game.stop();
  }

  int fixed(int pixels)
  {
    // Gives the fixed-point value the game stores in posX, posY, angle and speed, so results can
    // be compared with those fields directly.
    return FixedMath.toFixed(pixels);
  }

  /** Puts a sprite px pixels to the right of the boy, where he walks at angle 0. */
  void aheadOfBoy(Object sprite, int px) throws Exception
  {
    // Only x is offset; copying posY keeps the sprite on the boy's row, so a boy facing angle 0
    // reaches it after px pixels.
    game.set(sprite, "posX", game.i(game.player(), "posX") + fixed(px));
    game.set(sprite, "posY", game.i(game.player(), "posY"));
  }

  /** Leaves only the first count bones active. */
  void keepBones(int count) throws Exception
  {
    Object[] bones = game.bones();
    // Switched-off bones stay in the array. itemsRemaining is rewritten to match the active ones,
    // the same agreement newGameAtEachDifficulty checks on a fresh level.
    for (int i = 0; i < bones.length; i++) game.set(bones[i], "active", i < count);
    game.set("GameScene", "itemsRemaining", count);
  }

  @Test
  public void startShowsIntroThenMainMenu() throws Exception
  {
    // The driver already waited for introImages; the splash has exactly two of them.
    assertEquals(2, ((Image[]) game.get("GameScene", "introImages")).length);
    // A raw number key moves the intro one step while the state stays SPLASH, and the second press
    // leads on to the menu.
    game.key(Canvas.KEY_NUM5);
    assertEquals(1, game.i(game.get(game.midlet, "gameScene"), "introStep"));
    assertEquals(GameDriver.SPLASH, game.state());
    game.key(Canvas.KEY_NUM5);
    // The state alone is not enough, so the test also waits for menuVisible before reading the
    // menu.
    game.waitUntil(() -> game.state() == GameDriver.MENU && game.is("GameScene", "menuVisible"));
    // With no save, item 0 of the main menu can't be selected, so the selection starts on item 1.
    assertEquals(1, game.selection());
    assertEquals(0, game.i("GameScene", "menuType"));
    assertFalse((Boolean) game.call("GameScene", "isSelectable", 0));
  }

  @Test
  public void menuSelectionMovesWithinTheMenu() throws Exception
  {
    game.skipIntro();
    game.press(Canvas.DOWN);
    assertEquals(2, game.selection());
    // Five downs from item 2 stop at 4, and six ups from 4 stop at 1, so the selection is held
    // between the first selectable item and the last one instead of wrapping.
    for (int i = 0; i < 5; i++) game.press(Canvas.DOWN);
    assertEquals(4, game.selection());
    for (int i = 0; i < 6; i++) game.press(Canvas.UP);
    assertEquals(1, game.selection());
  }

  @Test
  public void newGameAtEachDifficulty() throws Exception
  {
    game.skipIntro();
    // Of the four dogs, this many use the fast dog frames at difficulty 0, 1 and 2.
    int[] fastDogs = { 0, 2, 4 };
    for (int difficulty = 0; difficulty < 3; difficulty++)
    {
      game.newGame(difficulty);
      assertEquals(difficulty, game.i("GameScene", "difficulty"));
      // Bones grow by five a difficulty: 10, 15 and 20.
      assertEquals(10 + 5 * difficulty, game.bones().length);
      int active = 0;
      for (int i = 0; i < game.bones().length; i++) active += game.is(game.bones()[i], "active") ? 1 : 0;
      assertEquals(active, game.i("GameScene", "itemsRemaining"));
      Object[] dogs = game.dogs();
      assertEquals(4, dogs.length);
      int fast = 0;
      for (int i = 0; i < dogs.length; i++)
      {
        // Identity check: a dog counts as fast when it shares the scene's dogDogFrames array, and
        // every such dog must move at fixed(100).
        if (game.get(dogs[i], "frames") == game.get("GameScene", "dogDogFrames"))
        {
          assertEquals(fixed(100), game.i(dogs[i], "speed"));
          fast++;
        }
      }
      assertEquals(fastDogs[difficulty], fast);
      // The right soft key on the level banner returns to MENU, so the next pass chooses its
      // difficulty from the main menu.
      game.key(GameDriver.SOFT_RIGHT);
      game.await(GameDriver.MENU);
    }
  }

  @Test
  public void boyStartsTurnsWalksAndTheCameraAndArrowFollow() throws Exception
  {
    game.skipIntro();
    game.newGame(0);
    game.noDogs();
    Object boy = game.player();
    Object world = game.get("GameScene", "world");
    int[][] tiles = (int[][]) game.get(world, "tiles");
    int startX = game.i(boy, "posX");
    // tiles is indexed [x][y] with 16-pixel tiles, and the boy begins on the tile coded 55, the
    // boy's start.
    assertEquals(55, tiles[FixedMath.toInt(startX) / 16][FixedMath.toInt(game.i(boy, "posY")) / 16]);
    keepBones(1);
    Object bone = game.bones()[0];
    // The single bone goes to x 300 px, one tile above the boy's row, so it lies to his right.
    game.set(bone, "posX", fixed(300));
    game.set(bone, "posY", game.i(boy, "posY") - fixed(16));

    // FIRE leaves the level banner, and the boy starts walking once the state is RUNNING.
    game.press(Canvas.FIRE);
    game.await(GameDriver.RUNNING);
    // Each RIGHT adds 45 degrees and each LEFT takes 45 away: +45, then 0, then -45, and RIGHT
    // again brings him back to 0, walking right.
    game.press(Canvas.RIGHT);
    assertEquals(fixed(45), game.i(boy, "angle"));
    game.press(Canvas.LEFT);
    game.press(Canvas.LEFT);
    assertEquals(-fixed(45), game.i(boy, "angle"));
    game.press(Canvas.RIGHT);
    // Waits until he is more than a tile past his start and the scene has picked the only active
    // bone as nearestItem.
    GameDriver.waitUntil(() -> game.i(boy, "posX") > startX + fixed(16) && game.get("GameScene", "nearestItem") == bone);

    // The left soft key pauses the game, so the position and camera read next stay still.
    game.key(GameDriver.SOFT_LEFT);
    int x = game.i(boy, "posX");
    int cameraX = game.i("Level", "cameraX");
    int width = game.i("GameScene", "screenWidth"), height = game.i("GameScene", "screenHeight");
    // The camera centres the boy but is held so the view never passes the 320-pixel map edge. For
    // example, a width of 240 and a boy at 200 px give min(80, 80) = 80.
    assertEquals(Math.min(320 - width, FixedMath.toInt(x) - width / 2), cameraX);
    assertEquals(Math.min(320 - height, FixedMath.toInt(game.i(boy, "posY")) - height / 2), game.i("Level", "cameraY"));
    // findArrowPoint takes fixed-point positions, the camera included, and returns x, y and an
    // arrow frame. The bone at 300 px lies past the view's right side, so the arrow is frame 1 and
    // sits on the right edge.
    int[] arrow = (int[]) game.call("GameScene", "findArrowPoint", x, game.i(boy, "posY"), game.i(bone, "posX"),
        game.i(bone, "posY"), fixed(cameraX), fixed(game.i("Level", "cameraY")), false);
    assertEquals(1, arrow[2]);
    assertEquals(cameraX + width, arrow[0]);
  }

  @Test
  public void bonesCountDownAndTheLastEndsTheLevel() throws Exception
  {
    game.skipIntro();
    game.newGame(0);
    game.noDogs();
    // The second bone is kept at 24,24 px until it is moved ahead of the boy, so the level can't
    // end early.
    keepBones(2);
    Object[] bones = game.bones();
    aheadOfBoy(bones[0], 24);
    game.set(bones[1], "posX", fixed(24));
    game.set(bones[1], "posY", fixed(24));
    game.press(Canvas.FIRE);
    // Walking over the first bone switches it off and counts down by one, and the game keeps
    // RUNNING with one bone left.
    GameDriver.waitUntil(() -> !game.is(bones[0], "active"));
    assertEquals(1, game.i("GameScene", "itemsRemaining"));
    assertEquals(GameDriver.RUNNING, game.state());

    aheadOfBoy(bones[1], 24);
    // The last bone ends the level and saves the next level with the difficulty as two bytes:
    // level 2, difficulty 0.
    game.await(GameDriver.LEVEL_END);
    assertArrayEquals(new byte[] { 2, 0 }, (byte[]) game.call(game.storage(), "loadGame"));
    // FIRE at the level's end loads level 2, 24 tiles wide, with 10 bones on difficulty 0.
    game.press(Canvas.FIRE);
    assertEquals(GameDriver.LEVEL_START, game.state());
    assertEquals(2, game.i("GameScene", "levelIndex"));
    assertEquals(24, ((int[][]) game.get(game.get("GameScene", "world"), "tiles")).length);
    assertEquals(10, game.bones().length);

    // a new game after level 2 plays level 1's map again
    game.key(GameDriver.SOFT_RIGHT);
    // A save now exists, so New game asks first: item 0 of that question goes on to the difficulty
    // menu, and item 0 there is the easiest.
    game.choose(1);
    game.choose(0);
    game.choose(0);
    game.await(GameDriver.LEVEL_START);
    assertEquals(20, ((int[][]) game.get(game.get("GameScene", "world"), "tiles")).length);
  }

  @Test
  public void aDogThatReachesTheBoyCatchesHimAndStartReplaysTheLevel() throws Exception
  {
    game.skipIntro();
    game.newGame(0);
    Object dog = game.dogs()[0];
    // A dog placed on the boy catches him on the first update.
    aheadOfBoy(dog, 0);
    game.press(Canvas.FIRE);
    game.await(GameDriver.CAUGHT);
    // The catching dog is switched off, and the boy is drawn with the fight frames.
    assertFalse(game.is(dog, "active"));
    assertSame(game.get("GameScene", "fightFrames"), game.get(game.player(), "frames"));

    // FIRE after a catch restarts the same level, with every dog active again and the boy's own
    // frames back.
    game.press(Canvas.FIRE);
    assertEquals(GameDriver.LEVEL_START, game.state());
    assertEquals(1, game.i("GameScene", "levelIndex"));
    Object[] dogs = game.dogs();
    for (int i = 0; i < dogs.length; i++) assertTrue(game.is(dogs[i], "active"));
    assertSame(game.get("GameScene", "boyFrames"), game.get(game.player(), "frames"));
  }

  @Test
  public void dogsThatMeetFightAndTheHiddenOneComesBack() throws Exception
  {
    game.skipIntro();
    game.newGame(0);
    Object[] dogs = game.dogs();
    // Only two dogs remain, the second on top of the first, so they meet at once.
    Object[] two = game.array("Enemy", 2);
    two[0] = dogs[0];
    two[1] = dogs[1];
    game.set("GameScene", "enemies", two);
    game.set(two[1], "posX", game.i(two[0], "posX"));
    game.set(two[1], "posY", game.i(two[0], "posY"));
    game.press(Canvas.FIRE);
    // Either dog may be the one flagged fighting; the other is hidden while the fight lasts.
    GameDriver.waitUntil(() -> game.is(two[0], "fighting") || game.is(two[1], "fighting"));
    Object fighting = game.is(two[0], "fighting") ? two[0] : two[1];
    Object hidden = fighting == two[0] ? two[1] : two[0];
    assertFalse(game.is(hidden, "active"));
    assertFalse(game.is(hidden, "fighting"));
    assertSame(game.get("GameScene", "fightFrames"), game.get(fighting, "frames"));

    // Moving fightTimer up to fightLimit ends the fight on the next update. The hidden dog then
    // returns, the fighter gets plain dog frames again, and the two no longer overlap.
    game.set(fighting, "fightTimer", game.i(fighting, "fightLimit"));
    GameDriver.waitUntil(() -> game.is(hidden, "active"));
    assertFalse(game.is(fighting, "fighting"));
    assertSame(game.get("GameScene", "dogFrames"), game.get(fighting, "frames"));
    assertFalse((Boolean) game.call(fighting, "collidesWith", hidden));
  }

  @Test
  public void theLastBoneOfTheLastLevelWinsAndSavesNothingNew() throws Exception
  {
    // Saved before the menu is built, so item 0 continues at level 3, the last one, and the first
    // FIRE selects it.
    game.call(game.storage(), "saveGame", (byte) 3, (byte) 0);
    game.skipIntro();
    game.press(Canvas.FIRE);
    game.await(GameDriver.LEVEL_START);
    assertEquals(3, game.i("GameScene", "levelIndex"));
    game.noDogs();
    keepBones(1);
    aheadOfBoy(game.bones()[0], 24);
    game.press(Canvas.FIRE);
    game.await(GameDriver.WIN);
    // Winning writes nothing, so the save still holds level 3, difficulty 0.
    assertArrayEquals(new byte[] { 3, 0 }, (byte[]) game.call(game.storage(), "loadGame"));
  }

  @Test
  public void theMapPausesTheGameUntilBack() throws Exception
  {
    game.skipIntro();
    game.newGame(0);
    game.noDogs();
    game.press(Canvas.FIRE);
    game.await(GameDriver.RUNNING);
    game.key(GameDriver.SOFT_LEFT);
    assertEquals(GameDriver.PAUSED, game.state());
    Image map = (Image) game.get("GameScene", "minimapImage");
    // The map fits 20 tiles into the screen less an 8-pixel margin at a whole scale, plus 16
    // pixels. For example, a 240×320 screen gives min(11, 15) = 11 and a 236-pixel image.
    int scale = Math.min((game.i("GameScene", "screenWidth") - 8) / 20, (game.i("GameScene", "screenHeight") - 8) / 20);
    assertEquals(20 * scale + 16, map.getWidth());
    int x = game.i(game.player(), "posX");
    // Same position after 100 ms: nothing moves while the map is up.
    Thread.sleep(100);
    assertEquals(x, game.i(game.player(), "posX"));

    // The right soft key drops the map image and resumes play, after which the boy moves again.
    game.key(GameDriver.SOFT_RIGHT);
    assertEquals(GameDriver.RUNNING, game.state());
    assertNull(game.get("GameScene", "minimapImage"));
    GameDriver.waitUntil(() -> game.i(game.player(), "posX") != x);
  }

  @Test
  public void backToTheMenuAndResumeTheGameAsItWas() throws Exception
  {
    game.skipIntro();
    game.newGame(0);
    game.noDogs();
    keepBones(1);
    // A far-off bone keeps the level from ending while the test waits.
    game.set(game.bones()[0], "posX", fixed(24));
    game.set(game.bones()[0], "posY", fixed(24));
    game.press(Canvas.FIRE);
    game.await(GameDriver.RUNNING);
    // The right soft key during play opens the main menu with item 0, strings[16], selected.
    game.key(GameDriver.SOFT_RIGHT);
    assertEquals(GameDriver.MENU, game.state());
    assertEquals(0, game.selection());
    assertEquals(game.string(16), ((String[]) game.get("GameScene", "mainMenuItems"))[0]);
    Thread.sleep(50);
    Object[] bones = game.bones();
    int remaining = game.i("GameScene", "itemsRemaining");
    int x = game.i(game.player(), "posX");

    game.press(Canvas.FIRE);
    assertEquals(GameDriver.RUNNING, game.state());
    // Resuming keeps the same bones array and count, and the boy within 4 px of where he stood,
    // allowing the frames that ran after FIRE.
    assertSame(bones, game.bones());
    assertEquals(remaining, game.i("GameScene", "itemsRemaining"));
    assertTrue(Math.abs(game.i(game.player(), "posX") - x) < fixed(4));
  }

  @Test
  public void aSavedGameContinuesAndNewGameAsksFirst() throws Exception
  {
    // The save is made before the menu is built, so the menu is built with it in place.
    game.call(game.storage(), "saveGame", (byte) 2, (byte) 1);
    game.skipIntro();
    assertEquals(0, game.selection());
    // With a save, item 0 is strings[15] and is selected from the start.
    assertEquals(game.string(15), ((String[]) game.get("GameScene", "mainMenuItems"))[0]);
    game.press(Canvas.FIRE);
    game.await(GameDriver.LEVEL_START);
    assertEquals(2, game.i("GameScene", "levelIndex"));
    assertEquals(1, game.i("GameScene", "difficulty"));
    assertEquals(2, game.i(game.get("GameScene", "world"), "currentLevel"));

    game.key(GameDriver.SOFT_RIGHT);
    game.choose(1);
    // With a save, New game first shows a question (menuType 2) with message lines.
    assertEquals(2, game.i("GameScene", "menuType"));
    assertNotNull(game.get("GameScene", "messageLines"));
    // Item 1 declines, returning to the main menu and clearing the message; item 0 accepts and
    // opens the difficulty menu (menuType 1).
    game.choose(1);
    assertEquals(0, game.i("GameScene", "menuType"));
    assertNull(game.get("GameScene", "messageLines"));
    game.choose(1);
    game.choose(0);
    assertEquals(1, game.i("GameScene", "menuType"));
  }

  @Test
  public void settingsChangeLanguageAndSoundAndTheNextStartLoadsThem() throws Exception
  {
    game.skipIntro();
    // Item 2 opens the settings menu (menuType 3).
    game.choose(2);
    assertEquals(3, game.i("GameScene", "menuType"));
    java.util.Set words = new java.util.HashSet();
    for (int i = 0; i < 5; i++)
    {
      game.press(Canvas.FIRE);
      // FIRE on item 0 steps the locale modulo 5, and each locale gives its first menu item a
      // different word.
      assertEquals((i + 1) % 5, game.i("GameScene", "currentLocale"));
      words.add(((String[]) game.get("GameScene", "activeMenu"))[0]);
    }
    assertEquals(5, words.size());
    // After five presses the locale is back at 0, and two more leave it at 2.
    game.press(Canvas.FIRE);
    game.press(Canvas.FIRE);
    // Sound starts on: choosing item 1 turns it off, the next FIRE turns it on, and the last turns
    // it off again.
    game.choose(1);
    assertFalse(game.is("GameScene", "soundOn"));
    game.press(Canvas.FIRE);
    assertTrue(game.is("GameScene", "soundOn"));
    game.press(Canvas.FIRE);
    game.key(GameDriver.SOFT_RIGHT);
    assertEquals(0, game.i("GameScene", "menuType"));

    // the next start: startApp makes a save manager, loads the settings, then the locale
    game.set("GameScene", "soundOn", true);
    // A locale of -1 and sound on undo the in-memory settings, so only the store can bring back
    // locale 2 and sound off.
    game.set("GameScene", "currentLocale", -1);
    game.set("cMIDlet", "storage", game.type("SaveManager").newInstance());
    game.call(game.storage(), "loadSettings");
    // loadSettings only fills the saved values; loadLocale then applies the language, as the
    // comment above orders.
    game.call("GameScene", "loadLocale");
    assertEquals(2, game.i("GameScene", "currentLocale"));
    assertFalse(game.is("GameScene", "soundOn"));
    assertEquals("Nouvelle partie", game.string(1));
  }

  @Test
  public void helpAndAboutAreWrappedPagedAndLeadBack() throws Exception
  {
    game.skipIntro();
    javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) game.get("GameScene", "normalFont");
    // The text area is the canvas width less 6 pixels.
    int width = game.canvas.getWidth() - 6;
    for (int item = 3; item <= 4; item++)
    {
      game.choose(item);
      GameDriver.waitUntil(() -> game.get("GameScene", "messageLines") != null);
      String[] lines = (String[]) game.get("GameScene", "messageLines");
      for (int i = 0; i < lines.length; i++) assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
      // The first line is filled to within two spaces' width of the area, so lines are packed full
      // rather than cut early.
      assertTrue(font.stringWidth(lines[0]) > width - 2 * font.charWidth(' '));
      int perPage = game.i("GameScene", "linesPerPage");
      // Pages are rounded up: for example, 13 lines at 6 a page make 3 pages.
      int pages = (lines.length + perPage - 1) / perPage;
      if (item == 3)
      {
        // Help (item 3) has at least two pages: DOWN turns to the next and UP turns back.
        assertTrue(pages >= 2);
        game.press(Canvas.DOWN);
        assertEquals(1, game.i("GameScene", "pageIndex"));
        game.press(Canvas.UP);
        assertEquals(0, game.i("GameScene", "pageIndex"));
      }
      // DOWN on the last page returns to the main menu and resets pageIndex to 0.
      for (int i = 0; i < pages; i++) game.press(Canvas.DOWN);
      assertEquals(0, game.i("GameScene", "menuType"));
      assertEquals(0, game.i("GameScene", "pageIndex"));
    }
    assertNull(game.get("GameScene", "overlayMessage"));
    // The settings menu also goes back to the main menu on the right soft key.
    game.choose(2);
    game.key(GameDriver.SOFT_RIGHT);
    assertEquals(0, game.i("GameScene", "menuType"));
  }

  @Test
  public void exitEndsTheMidletAndAHostPauseOpensTheMenu() throws Exception
  {
    game.skipIntro();
    game.newGame(0);
    game.press(Canvas.FIRE);
    game.await(GameDriver.RUNNING);
    // A pause from the host during play opens the main menu.
    MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
    assertEquals(GameDriver.MENU, game.state());
    assertEquals(0, game.i("GameScene", "menuType"));

    // The right soft key on the main menu exits: the state becomes EXIT and the MIDlet drops its
    // gameScene.
    game.key(GameDriver.SOFT_RIGHT);
    assertEquals(GameDriver.EXIT, game.state());
    assertNull(game.get(game.midlet, "gameScene"));
  }
}
