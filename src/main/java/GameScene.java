import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

// Main game scene: owns the game loop, menus, HUD, camera and all resources.
public class GameScene implements Runnable, Screen {
	// names for state codes, used by the debug log only.
	// keep in sync with the state constants below.
        private static final String[] stateNames = {
            "GAME_INIT",
            "GAME_LEVEL_START",
            "RUNNING",
            "PAUSED",
            "COUGHT",
            "LEVEL_END",
            "",
            "WIN",
            "EXIT",
            "MENU",
            "SPLASH"
        };
	// Game States
	public static final int GAME_INIT = 0;
	public static final int GAME_LEVEL_START = 1;
	public static final int GAME_RUNNING = 2;
	public static final int GAME_PAUSED = 3;
	public static final int GAME_CAUGHT = 4;
	public static final int GAME_LEVEL_END = 5;
	/**
	 * Code 6 is unused; stateNames keeps an empty entry at index 6 so every state code can index
	 * it directly, and a new state needs a matching entry there.
	 */
	public static final int GAME_WIN = 7;
	public static final int GAME_EXIT = 8;
	public static final int MAIN_MENU = 9;
	public static final int GAME_SPLASH = 10;
	// soft key codes
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;
	private static cMIDlet midlet;
	private static volatile int gameState = GAME_INIT;
	public static Image minimapImage; //map image
	static Image[] boyFrames; //boy images
        static Image[] boyEndFrames; // boy images at the level's end
	static Image[] dogFrames; // dog images
	static Image[] dogDogFrames;
	static Image[] fightFrames; //fight images
	static Image boneImage; //bone image
	static Image arrowsDogImage; // small arrow images for dogs
	private static Image arrowsBoneImage; // small arrow pointing to the nearest bone
	private static Image textBgImage; // text background image
	private static Image fontImage; //font images
	private static Image hudImage; // HUD image
	private static Image difficultyIcons; //difficulty icons in HUD
	private static SoundManager soundManager;
	static boolean soundOn = true;
	static int soundVolume = 5; // range: 0-10
	static boolean vibrationOn = true;

	private static Image[] introImages;
	/******************** Game Objects - Player *************************/
	static Player2 player;
	static Enemy[] enemies;
	static StaticSprite[] items;
	private static StaticSprite nearestItem; // bone
	/******************** Game Objects **********************************/

	static int screenWidth;
	static int screenHeight;
	static int centerX;
	static int centerY;
        private static int screenWidthFixed;
        private static int screenHeightFixed;
	static Level world;
	private static int itemsRemaining = 0;
	static int maxLevel = 25;
	static byte difficulty = 1;
	private static byte levelIndex = 1;
	private static byte[] savedGame; //level, difficulty
	private static boolean isRunning;
	private static String overlayMessage;
	static int[] scratchBuffer;
	private static int loadProgress;

	private static boolean sceneImagesLoaded;
	
	
	/******************** Menu Objects **********************************/
	private static String[] mainMenuItems;
	private static String[] difficultyItems;
	private static String[] confirmItems;
	private static int longestItem;

	private static String[] messageLines;
	private static int linesPerPage; // Number of lines of text on the screen
	private static int pageIndex; // Current page
	private static final Font normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font emphasisFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
	private static final int spaceWidth = normalFont.charWidth(' ');
	private static byte menuSelection = 1;
	private static Image itemImage;
	private static Image mainSelectImage;
	private static Image difficultySelectImage;
	private static Image confirmSelectImage;
	private static Image settingsSelectImage;
	private static Image scrollArrowImage;
	private static Image menuBackground;
	// all menu elements are stored as an array.
	private static String[] activeMenu;
	private static String[] optionItems = new String[3];
	private static int menuStartY; //the distance between start of game canvas and menu items
        static GameCanvas canvas;   
	private boolean repaintPending;
	private long lastTick;
	private int introStep;
	int lastFrameCount = 0;
	private static int lineGap = 1; //space between text lines
	/******************** Localisation **********************************/
	private static final String[] localeCodes = { "en", "da", "fr", "de", "es" };	// language resource file names
	private static final String[] localeNames = { "Eng", "Dan", "Fran", "Deu", "Esp" };	// shown in the settings menu
	// Currently selected language.
	static int currentLocale = -1;	// Force a reload by setting to an invalid value
	static int savedLocale = -1;
	private static int stringCount = 32;	// number of strings per language file
	 private static String[] strings = new String[stringCount];

	/**
	 * setScreenSize must come before Level, and loadMenuItems copies from strings, so the locale
	 * has to be loaded before attach.
	 */
	public final void attach(GameCanvas g) {
		 logMessage("scene: setting game canvas" + g);
		 canvas = g;
		// copy dims
		setScreenSize(g.getWidth(), g.getHeight());
		// create the level
		world = new Level();
		loadMenuItems();
	}

	public static final void setScreenSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		logMessage("scene heigth:" +screenHeight);
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;

                // Fixed-point copies for comparisons against fixed-point positions in
                // findArrowPoint.
                screenWidthFixed = FixedMath.toFixed(screenWidth);
		screenHeightFixed = FixedMath.toFixed(screenHeight);
	}

	public GameScene(cMIDlet midlet) {
		GameScene.midlet = midlet;
		soundManager = new SoundManager();
		logMessage("scene: constructed");
	}

	// Do game start here
        //game setup.
	public static final void beginPlay() {
		soundManager.stopMusic();
		unloadMenuImages();
		loadSceneImages();
                // A running game resumes as it was. Otherwise the level and difficulty come from
                // savedGame, or play starts at level 1.
                if (isRunning) {
			loadHudImages();
			setGameState(GAME_RUNNING);
		} else {
                        if (savedGame != null) {
				levelIndex = savedGame[0];
				difficulty = savedGame[1];
			} else {
				levelIndex = 1;
			}
			startGame(levelIndex);
			loadHudImages();
			setGameState(GAME_LEVEL_START);
		}

	}
	
	 //init level, player, opponent.
         //spread items in level.
         //init scene var.
         
        public static final void startGame(byte level) {
		overlayMessage = strings[STR_LOADING];
		
		world.loadLevel(level);
		// Initialise game data
		world.initBoy();
		world.initDogs();
		world.initBones();
		nearestItem = new StaticSprite();
		nearestItem.active = false;
		itemsRemaining = world.count;

		System.gc();
		// isRunning must be true before the single update below, because updateGame moves enemies
		// and collects items only while it is set. A rate of 100 fixed-point frames per second is
		// a 10 ms step.
		isRunning = true;
		// update game world once before the first frame
		updateGame(FixedMath.toFixed(100));
		overlayMessage = null;

	}
         //game logic: ------------------
        // controls movement of the game.
	public static final void updateGame(int frameRate) {
		// update player pos
		player.update(frameRate);
		
		if (isRunning) {
			// update opponent pos
			for (int i = 0; i < enemies.length; i++) {
				Enemy dog = enemies[i];
				dog.update(frameRate);
				if (dog.touchesDino(player)) {
					// if dog enemy have intercepted the player
					resolveEnemyHit(dog);
				}
			}
			//if some enemy have intercepted each others
			for (int i = 0; i < enemies.length; i++) {
				Enemy di = enemies[i];

				for (int j = 0; j < enemies.length; j++) {
					Enemy dj = enemies[j];
					// Every ordered pair is visited, so a fighting pair is handled from both sides
					// in one update. Enemies already fighting, or inactive, never start a fight.
					if (!di.fighting && !dj.fighting && di.active && dj.active && di.collidesWith(dj)) {
						// they are fighting each other
						di.attack(dj);
						soundManager.playFightSound();
					}

				}

			}
		
			// sort dog sprite for depth effect
			for (int i = enemies.length; --i >= 0;) {
				boolean change = false;

				for (int j = 0; j < i; j++) {

					// This swaps neighbours toward ascending posY. render depends on that order:
					// its first pass paints enemies until the first one not above the player, and
					// the second pass paints the rest.
					if (enemies[j].posY > enemies[j + 1].posY) {
						Enemy dog = enemies[j];
						enemies[j] = enemies[j + 1];
						enemies[j + 1] = dog;
						change = true;
					}

				}
				if (!change)
					break;
			}

			// collect item
			for (int i = 0; i < items.length; i++) {
				if (items[i].active) {

					if (player.collidesWith(items[i])) {

						items[i].active = false;
						itemsRemaining--;
						soundManager.playBoneSound();
						if (itemsRemaining == 0) {
							// Once the last item is taken, the next level is saved before the
							// banner. The GAME_LEVEL_END key handler then starts it with
							// startGame(levelIndex). After maxLevel nothing is saved and GAME_WIN
							// is shown.
							isRunning = false;
							player.speed = 0;
							if (levelIndex < maxLevel) {
								levelIndex++;
								cMIDlet.storage.saveGame(levelIndex, difficulty);
								setGameState(GAME_LEVEL_END);  //show level end banner
							} else {
								setGameState(GAME_WIN);
							}
						}

					}
				
					// nearestItem starts as an inactive placeholder. While it is inactive, the
					// next active item in the scan replaces it without a distance check.
					if (!nearestItem.active) {
						nearestItem = items[i];
					} else {

						int dxi = items[i].posX - player.posX;
						int dyi = items[i].posY - player.posY;
						int deltai = FixedMath.sqrt(FixedMath.multiply(dxi, dxi) + FixedMath.multiply(dyi, dyi));

						int dxn = nearestItem.posX - player.posX;
						int dyn = nearestItem.posY - player.posY;
						int deltan = FixedMath.sqrt(FixedMath.multiply(dxn, dxn) + FixedMath.multiply(dyn, dyn));

						if (deltai < deltan) {
							nearestItem = items[i];
						}

					}

				}
			}
		}

	}

         private static void resolveEnemyHit(Enemy dog) {
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].speed = 0;
			enemies[i].frameIndex = 0;
		}
		// The catching dog is deactivated, and every dog stops on frame 0 while the GAME_CAUGHT
		// banner is shown. The FIRE key restarts the same level.
		dog.active = false;
		player.speed = 0;
		isRunning = false;
		setGameState(GAME_CAUGHT);
		soundManager.playCaughtSound();
	}
	
	public final void render(Graphics g) {

		// draw based on game state
		switch (gameState) {
		case GAME_INIT:
		case GAME_EXIT:
			// do nothing
			break;
		case MAIN_MENU:
			if (!menuVisible) {
				drawLoadingBar(g);
			} else {
				drawMenu(g);
			}
			break;
		case GAME_SPLASH:
			if (introImages == null)
			// intro already finished
				return;
			//draw a white background and the appropriate intro image centered
			g.setColor(0xffffff);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			g.drawImage(introImages[introStep], canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.VCENTER
					| Graphics.HCENTER);
			break;
		default: {
			int i;

			g.setFont(normalFont);
			// Draw Basic Background
			g.setColor(0x000000); //background is black
			g.fillRect(0, 0, screenWidth, screenHeight);

			// Draw World
			world.draw(g);
			
			// Draw Bones
			for (i = 0; i < items.length; i++) {
				items[i].paint(g);
			}
			// Draw Opponents if ones are above the player
			for (i = 0; i < enemies.length; i++)
				if (enemies[i].posY < player.posY)
					enemies[i].paint(g);
				else
					break;


			// Draw Player
			player.paint(g);

			// draw Opponent if ones are under player
			for (i = 0; i < enemies.length; i++)
				if (enemies[i].posY >= player.posY)
					enemies[i].paint(g);

			// draw arrow pointing to the nearest bone
			int[] arrowPoint = findArrowPoint(player.posX, player.posY,
			// nearest item position
					nearestItem.posX, nearestItem.posY, FixedMath.toFixed(Level.cameraX), FixedMath.toFixed(Level.cameraY) // camera position
					, false);

			// arrowPoint holds world pixels plus a frame index. arrowsBoneImage is a strip of
			// square frames, each as wide as the image is high.
			if (arrowPoint != null && arrowsBoneImage != null) {

				int IW = arrowsBoneImage.getHeight();

				// This converts to screen pixels and keeps the whole arrow on screen on the right
				// and bottom. The left and top are not clamped.
				arrowPoint[0] = Math.min(screenWidth - IW, arrowPoint[0] - Level.cameraX);
				arrowPoint[1] = Math.min(screenHeight - IW, arrowPoint[1] - Level.cameraY);
				g.setClip(arrowPoint[0], arrowPoint[1], IW, IW);
				// Shifting the image left by frame * IW puts that frame under the clip set above.
				g.drawImage(arrowsBoneImage, arrowPoint[0] - arrowPoint[2] * IW, arrowPoint[1], Graphics.TOP
						| Graphics.LEFT);
			}

			// other messages
			g.setClip(0, 0, screenWidth, screenHeight);
			switch (gameState) {
			case GAME_LEVEL_START:
				drawBanner(g, strings[STR_LEVEL] + levelIndex);
				break;
			case GAME_CAUGHT:
				drawBanner(g, strings[STR_DISCOVERED]);
				break;
			case GAME_PAUSED:
				if (minimapImage != null) {
					g.drawImage(minimapImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					g.setColor(0xffffff);
					g.setFont(smallFont);
					g.drawString(strings[STR_LOADING], 4, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				}
				break;
			case GAME_WIN:
				drawBanner(g, strings[STR_WIN]);
				break;
			case GAME_LEVEL_END:
				// draw level completed banner
				drawBanner(g, strings[STR_LEVEL_COMPLETED]);
				break;
			}

			g.setColor(0xffffff);
			g.setClip(0, 0, screenWidth, screenHeight);
			if(hudImage != null) {
			g.drawImage(hudImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			// fontImage is a strip of 6 px digit glyphs, and digit d starts at 6 * d.
			drawDigits(g, hudImage.getWidth() - 12 - 3, hudImage.getHeight() - fontImage.getHeight() - 1,
					itemsRemaining);} //show bones remaining in HUD
			if (difficultyIcons != null) {
				// difficultyIcons is a strip of 50 px frames. Shifting it 50 * difficulty left shows
				// frame number difficulty. For example, difficulty 1 draws at screenWidth - 102,
				// so pixels 50 to 99 fall in the clip.
				g.setClip(screenWidth - 50 - 2, 2, 50, difficultyIcons.getHeight());//difficulty image section in HUD 
				g.drawImage(difficultyIcons, screenWidth - 50 * (difficulty + 1) - 2, 2, Graphics.LEFT | Graphics.TOP);
								
			}

			if (overlayMessage != null) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawString(overlayMessage, 0, 0, Graphics.LEFT | Graphics.TOP);
				 logMessage("scene: out message" + overlayMessage);
			}
			break;
		} 
		}
	} 

	
	//draw loading bar
	
	private void drawLoadingBar(Graphics g) {
		// Progress above 100 draws no bar at all.
		if (loadProgress > 100) {
			return;
		}
		
		int barH = GameCanvas.barImage.getHeight();		
		// loadBarEnd is the x where the bar ends. For example, a 176 px canvas at 50 % gives 83.
		int loadBarEnd = loadProgress * (canvas.getWidth() - 10) / 100;
		g.setColor(0xa8c26b);
		int lbX = 10;
		int lbY = canvas.getHeight() / 2 - barH / 2;

                // draw loading bar elements
		// loading bar start
		g.setClip(lbX, lbY, 3, barH);
                // barImage holds 3 px pieces: start at pixels 0 to 2, fill at 3 to 5 and end at 6
                // to 8.
                g.drawImage(GameCanvas.barImage, lbX, lbY, Graphics.TOP | Graphics.LEFT);
		// loading bar
		for (int dx = 3 + lbX; dx < loadBarEnd - 3; dx += 3) {
			g.setClip(dx, lbY, 3, barH);
			// dx - 3 puts the fill piece under each 3 px clip.
			g.drawImage(GameCanvas.barImage, dx - 3, lbY, Graphics.TOP | Graphics.LEFT);
		}
		// loading bar end
		g.setClip(loadBarEnd - 3, lbY, 3, GameCanvas.barImage.getHeight());
		// The offset of -9 from the clip start shows the end piece.
		g.drawImage(GameCanvas.barImage, loadBarEnd - 3 - 6, lbY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
                
                 //loading message
		g.setColor(0x000000);
		g.setFont(smallFont);
		g.drawString(strings[STR_LOADING], lbX + 3, lbY + 1, Graphics.TOP | Graphics.LEFT);
	}

	// Draw bones number
	private void drawDigits(Graphics g, int x, int y, int number) {

		// Hundreds are drawn at x - 8, tens at x and ones at x + 8. Leading zeros are skipped, and
		// a value of 0 draws nothing.
		int hundreds_digit = number / 100;
		int tens_digit = (number % 100) / 10;
		int ones_digit = number % 10;

		if (hundreds_digit > 0) {
			g.setClip(x - 6 - 2, y, 6, fontImage.getHeight());
			g.drawImage(fontImage, x - 6 - 2 - 6 * hundreds_digit, y, Graphics.TOP | Graphics.LEFT);
		}
		if (tens_digit > 0 || hundreds_digit > 0) {
			g.setClip(x, y, 6, fontImage.getHeight());
			g.drawImage(fontImage, x - 6 * tens_digit, y, Graphics.TOP | Graphics.LEFT);
		}
		if (ones_digit > 0 || tens_digit > 0 || hundreds_digit > 0) {
			g.setClip(x + 6 + 2, y, 6, fontImage.getHeight());
			// x + 8 - 6 * ones_digit puts glyph ones_digit under the clip at x + 8.
			g.drawImage(fontImage, x + 2 - 6 * ones_digit + 6, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawBanner(Graphics g, String message) {
		g.setColor(0xffffff);

		int IH = textBgImage.getHeight();
		// textBgImage is three IH by IH tiles side by side: left cap, middle fill and right cap. N
		// middle tiles cover the text width, rounded down.
		int N = g.getFont().stringWidth(message) / IH;

		// Draw the first tile, the middle tiles and the last tile
		int bx, by;
		// The banner is N + 2 tiles wide and centred. For example, 70 px of text with IH 16 gives
		// N = 4 and 96 px, starting at centerX - 48.
		bx = centerX - (N * IH / 2) - IH;
		by = 10;
		g.setClip(bx, by, IH, IH);
		g.drawImage(textBgImage, bx, by, Graphics.TOP | Graphics.LEFT);

		for (int i = 1; i <= N; i++) {
			g.setClip(bx + i * IH, by, IH, IH);
			// The offset of -IH shows the middle tile.
			g.drawImage(textBgImage, bx + i * IH - IH, by, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(bx + ((N + 1) * IH), by, IH, IH);
		// The offset of -2 * IH shows the right cap.
		g.drawImage(textBgImage, bx + ((N + 1) * IH) - IH * 2, by, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString(message, centerX, by + (IH / 2 - g.getFont().getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
	}

	// Threading - Run, render and update game object logic

	public final void run() {

		int fps = 0;
		long timemsfps = 0;
		long timems = System.currentTimeMillis();
		boolean timeUpdate = false;
		int time = 0;
		lastTick = System.currentTimeMillis();
		setGameState(GAME_SPLASH);

		// Load the intro images
		introImages = new Image[] { loadImage("/logo.png"), loadImage("/splash.png") };

		// Main Game Loop
		while (gameState != GAME_EXIT) {
			boolean currentDrawMode = true;
			// Check state to determine run, pause, or menu modes
			switch (gameState) {
			case GAME_INIT:
				currentDrawMode = false;
				timeUpdate = false;
				openMenu();
				break;

			// After the timer check, this case has no break and falls into the level-start case,
			// so the splash is redrawn every pass with the frame clock stopped.
			case GAME_SPLASH:
				// switch to the next intro image after 3 seconds
				if (System.currentTimeMillis() - lastTick > 3 * 1000) {
					advanceIntro();
					lastTick = System.currentTimeMillis();

				}

			case GAME_LEVEL_START:

				currentDrawMode = true;
				timeUpdate = false;
				break;

			default:
				currentDrawMode = true;
				timeUpdate = false;
				break;

			case GAME_LEVEL_END:
			case GAME_CAUGHT:
			case GAME_RUNNING:
				// Other states clear timeUpdate, so the clock restarts here after a pause or
				// banner and the time spent away is not fed into the first update.
				if (!timeUpdate) {
					timeUpdate = true;
					timems = System.currentTimeMillis();
					time = 0;
				}
				// update game fps
				if (System.currentTimeMillis() - timemsfps > 1 * 1000) {
					// timemsfps starts at 0, so the first pass always resets the counter. After
					// that, lastFrameCount holds the frames counted in the previous second.
					timemsfps = System.currentTimeMillis();
					lastFrameCount = fps;
					fps = 0;
				}
				// continue to update game
				if (time != 0) {
					timems = System.currentTimeMillis();
					// The argument is frames per second in fixed point, 1000 / time. For example,
					// a 40 ms frame gives 25. The time != 0 guard avoids a divide by zero, so a
					// frame shorter than 1 ms skips the update.
					updateGame(FixedMath.divide(FixedMath.thousand, FixedMath.toFixed(time)));
				}
                                currentDrawMode = true;
				break;

			case MAIN_MENU:
				if (menuType == MENU_ABOUT) {
					if (messageLines == null) {
						// Text is wrapped here on the loop thread rather than in the key handler.
						// Until it is ready, drawMenu shows the loading string.
						messageLines = wrapText(strings[STR_ABOUT], canvas.getWidth() - 6);
					
						overlayMessage = null;
						repaintPending = true;

					}
				}
				if(menuType == MENU_HELP){
					if (messageLines == null) {
						messageLines = wrapText(strings[STR_HELP], canvas.getWidth() - 6);
					
						overlayMessage = null;
						repaintPending = true;

					}
				}
				// MAIN_MENU ends with continue and skips the render step below, so only
				// repaintPending, set by handleKey and the text setup above, causes a menu
				// repaint.
				if (repaintPending) {
					canvas.repaint();
					canvas.serviceRepaints();
					repaintPending = false;
				}
				// the menu is only repainted on changes
				continue;

			}
			// Render the current frame
			if (currentDrawMode) {
				refreshCanvas();
				if (timeUpdate) {
					// time covers this loop's update and render. The next pass turns it into the
					// frame rate.
					time = (int) (System.currentTimeMillis() - timems);
					fps++;
				}
				
			}

		}
	}

	// stop the game and leave the main loop
	public static final void abortLevel() {
		isRunning = false;
		setGameState(GAME_EXIT);
	}

	
	// angle in degrees from point a to point b
	public static final int angleBetween(int x_a, int y_a, int x_b, int y_b) {
		return FixedMath.toDegrees(FixedMath.atan2(y_b - y_a, x_b - x_a));
	}

	public final void handleKey(int key) {

		switch (gameState) {
		 
               // start the level
		case GAME_LEVEL_START:
			if (key == Canvas.FIRE || key == KEY_SOFT_LEFT)
				setGameState(GAME_RUNNING);
			else if (key == KEY_SOFT_RIGHT)
				openMenu();
			break;
		case GAME_RUNNING:

			// The first repaint shows the loading text while the minimap is built. render draws
			// minimapImage once it is non-null.
			if (key == KEY_SOFT_LEFT) {
				setGameState(GAME_PAUSED);
				refreshCanvas();
				minimapImage = world.buildMinimap();
			} else if (key == KEY_SOFT_RIGHT)
				openMenu();
			// control player movement
			else if (key == Canvas.LEFT)
				player.turnLeft();
			else if (key == Canvas.RIGHT)
				player.turnRight();
			break;
		case GAME_PAUSED:
			if (key == KEY_SOFT_RIGHT) {
				minimapImage = null;
				setGameState(GAME_RUNNING);
			}
			break;
		case GAME_CAUGHT:
			if (key == Canvas.FIRE || key == KEY_SOFT_LEFT) {
				setGameState(GAME_LEVEL_START);
				startGame(levelIndex);
			} else if (key == KEY_SOFT_RIGHT)
				openMenu();
			break;
		case GAME_LEVEL_END:
			if (key == Canvas.FIRE || key == KEY_SOFT_LEFT) {
					setGameState(GAME_LEVEL_START);
					startGame(levelIndex);
				
			} else if (key == KEY_SOFT_RIGHT)
				openMenu();
			break;
		// handle menu input
		case MAIN_MENU:
			switch (key) {
			case KEY_SOFT_LEFT:
			case Canvas.FIRE:
				if (menuVisible) {
					handleMenuAction();
				}
				break;
			case Canvas.UP:
				if (menuType == MENU_HELP || menuType == MENU_ABOUT) {
					handleBack();
				} else {
					// The lower bound is 1 while item 0 is hidden, so UP cannot select it.
					menuSelection = (byte) Math.max((menuType == MENU_MAIN && isRunning == false && savedGame == null ? 1 : 0),
							--menuSelection);
				}
				break;
			case Canvas.DOWN:
				if (menuType == MENU_HELP || menuType == MENU_ABOUT) {
					handleMenuAction();
				} else {
					menuSelection = (byte) Math.min(activeMenu.length - 1, ++menuSelection);
				}
				break;

			case Canvas.LEFT:
				if (menuType == MENU_SETTINGS) {
					switch (menuSelection) {
					// decrease sound volume
					case MENU_INDEX_VOLUME:
						soundVolume = Math.max(soundVolume - 1, 0);
						break;
					 default:
						       break;
					}
				}
				break;
			case Canvas.RIGHT:
				if (menuType == MENU_SETTINGS) {
					// change setting based on current menu selection
					switch (menuSelection) {
                                        // increase sound volume
					case MENU_INDEX_VOLUME:
						soundVolume = Math.min(soundVolume + 1, 10);
						break;
					 default:
						       break;
					}
				}
				break;
			case KEY_SOFT_RIGHT:
				handleBack();
				break;
			}
			repaintPending = true;
			logMessage("menu changed");
			break;
		case GAME_SPLASH:
			// Any key skips to the next intro image. After the second one, GAME_INIT opens the
			// menu.
			advanceIntro();
			break;
		
		}
	}

	private void advanceIntro() {
		// if first splash - let's display the second splash
		if (introStep == 0) {
			introStep = 1;
			refreshCanvas();
		} else {
			setGameState(GAME_INIT);
			// release splash already loaded images
			introImages = null;
		}
	}


	
	   
	/******************** Game State Management *************************/

	public static final void setGameState(int newState) {
		 logMessage("scene: set game state:" + stateNames[newState]);
		gameState = newState;
		if (newState != GAME_RUNNING)  {
			logMessage("running stop");
			soundManager.resume();
		}

		switch (newState) {

		case GAME_LEVEL_START:
			player.resetPlayer();
			canvas.setLabel(strings[STR_START]);
			canvas.setHint(strings[STR_BACK]);
			break;

		case GAME_RUNNING:
			soundManager.startRunningSound();
			canvas.setLabel(strings[STR_SELECT]);
			canvas.setHint(strings[STR_BACK]);
			break;

		case GAME_PAUSED:
			canvas.setLabel(null);
			canvas.setHint(strings[STR_BACK]);
			break;

		case GAME_CAUGHT:
                        
			player.useFightFrames();
			canvas.setLabel(strings[STR_START]);
			break;

		case GAME_LEVEL_END:
			player.useEndFrames();
			soundManager.release();
			canvas.setLabel(strings[STR_START]);
			canvas.setHint(strings[STR_BACK]);
			break;

		case GAME_WIN:
			canvas.setLabel(strings[STR_START]);
			canvas.setHint(null);
			break;

		default:
			break;
		}
	}
		/******************** Menu Management *******************************/
	public static final void openMenu() {
		setGameState(MAIN_MENU);
		loadProgress = 0;
		logMessage("menu: show menu");
		unloadSceneImages();
		loadMenuImages();
		// The save is read again each time the menu opens, and it decides whether item 0 is
		// offered.
		savedGame = cMIDlet.storage.loadGame();
		logMessage("menu: save game " + savedGame);

                if (isRunning) {
		// Item 0 is preselected and relabelled as pause for a running game, or start for a saved
		// one.
		menuSelection = 0;
		mainMenuItems[STR_MAIN_CONTINUE] = strings[STR_PAUSE];
		}else if(savedGame != null){
		menuSelection = 0;
		mainMenuItems[STR_MAIN_CONTINUE] = strings[STR_START];
		}
		
		setMenu(MENU_MAIN, mainMenuItems, mainSelectImage);
		
		canvas.setLabel(strings[STR_MAIN]);
		canvas.setHint(strings[STR_MANUAL_MENU]);
		refreshCanvas();
		loadProgress = 0;
		soundManager.startMusic();
		
	}
	//show menu to the screen
	private static void refreshCanvas() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	// Image Loading
	public static final void loadSceneImages() {

		if (sceneImagesLoaded == true)
			return;

		logMessage("scene: loadImages");
		
		// The four steps add 68 to loadProgress. loadHudImages adds 119 more, and drawLoadingBar
		// stops drawing once the total passes 100.
		final int LOAD_STEP = 17;
		// game player image loading
		boyFrames = loadImageSet("/boy.img", LOAD_STEP);
		dogFrames = loadImageSet("/dog.img", LOAD_STEP);
		dogDogFrames = 	loadImageSet("/dogdog.img", LOAD_STEP);
		boneImage = loadImageWithProgress("/bone.png", LOAD_STEP);
		sceneImagesLoaded = true;
	}


		 private static boolean hudImagesLoaded; //set true if init
        //HUD
	public static final void loadHudImages() {
		final int LOAD_STEP = 17;
		if (hudImagesLoaded)
			return;
		
		boyEndFrames = loadImageSet("/boy_end.img", LOAD_STEP);
		fightFrames = loadImageSet("/fight.img", LOAD_STEP);
		arrowsDogImage = loadImageWithProgress("/arrows_dog.png", LOAD_STEP);
		arrowsBoneImage = loadImageWithProgress("/arrows_bone.png", LOAD_STEP);
		fontImage = loadImageWithProgress("/font.png", LOAD_STEP);
		textBgImage = loadImageWithProgress("/textbg.png", LOAD_STEP);
		hudImage = loadImageWithProgress("/he.png", LOAD_STEP);
		hudImagesLoaded = true;

	}

	
	public static final void unloadSceneImages() {
		if (sceneImagesLoaded  == false  && hudImagesLoaded == false) return; //already done
		logMessage("scene: unloadImages");
		// player images
		sceneImagesLoaded = false;
		hudImagesLoaded = false;
		boyFrames = null;
		boyEndFrames = null;
		dogFrames = null;
		dogDogFrames = null;
		fightFrames = null;
		boneImage = null;
		
		// hud images
		arrowsDogImage = null;
		arrowsBoneImage = null;
		fontImage = null;
		textBgImage = null;
		hudImage = null;
		
		System.gc();
		loadProgress = 0;
	}

	
	public static final Image[] loadImageSet(String filename, int loadStep) {
		// Progress is raised and painted before the read, so the bar already shows the step that
		// is loading.
		loadProgress += loadStep;
		canvas.repaint();
		canvas.serviceRepaints();
		Image[] frames = imageLoader.loadImages((midlet.getClass().getResourceAsStream(filename)),null);
		logMessage("scene: laodImageSet :" + filename + ", count = " + frames.length);
		return frames;
	}


		 public static final Image loadImageWithProgress(String filename, int progressIncrement) {
		loadProgress += progressIncrement;
		refreshCanvas();
		return loadImage(filename);
	}

	
	public static final Image loadImage(String filename) {
		Image img = null;

		// A missing image gives null. Callers check for null before drawing the HUD, the arrow and
		// the header.
		try {
			img = Image.createImage(filename);
		} catch (IOException ex) {
			logMessage("scene: error:" + "unable to load " + filename);
		}

		return img;
	}

	
	public static final void logMessage(String s) {
		// logging is disabled
	}

	// Finds where the line from a to b leaves the camera view (cx, cy).
	// Returns {x, y, arrow frame} or null if b is visible.
	public static final int[] findArrowPoint(int x_a, int y_a, int x_b, int y_b, int cx, int cy,
	// camera position
			boolean nearOnly) {

		// All inputs are fixed point, with the camera corner at (cx, cy). dy is flipped so that
		// positive means b lies above a.
		int dx = x_b - x_a;
		int dy = y_a - y_b;

		// b strictly inside the view needs no arrow. Points on an edge still get one.
		if (x_b < screenWidthFixed + cx && x_b > cx && y_b < screenHeightFixed + cy
				&& y_b > cy)
			return null;

		// bounds check if nearOnly is set
		if (nearOnly) {
			// With nearOnly, points more than one screen beyond any side of the view also
			// return null.
			if (x_b < cx - screenWidthFixed || x_b > cx + 2 * screenWidthFixed
					|| y_b < cy - screenHeightFixed || y_b > cy + 2
					* screenHeightFixed) {
				return null;
			}

		}

		int[] q = null;

		// b is up and right, or straight right: try the top edge (frame 0), then the right edge
		// (frame 1). Arrow frames by edge are top 0, right 1, bottom 2, left 3.
		if (dx > 0 && dy >= 0) {

			q = pointOnLineAtY(x_a, y_a, x_b, y_b, cy, cx);
			if (q == null) {

				q = pointOnLineAtX(x_a, y_a, x_b, y_b, cx + screenWidthFixed, cy);
				if (q != null)
					q[2] = 1;

			} else
				q[2] = 0;

		} else if (dx <= 0 && dy > 0) {

			// b is up and left, or straight up: try the left edge (frame 3), then the top edge.
			q = pointOnLineAtX(x_a, y_a, x_b, y_b, cx, cy);
			if (q == null) {
				q = pointOnLineAtY(x_a, y_a, x_b, y_b, cy, cx);
				if (q != null)
					q[2] = 0;

			} else
				q[2] = 3;

		} else if (dx > 0 && dy < 0) {

			// b is down and right: try the right edge, then the bottom edge (frame 2).
			q = pointOnLineAtX(x_a, y_a, x_b, y_b, cx + screenWidthFixed, cy);
			if (q == null) {
				q = pointOnLineAtY(x_a, y_a, x_b, y_b, cy + screenHeightFixed, cx);
				if (q != null)
					q[2] = 2;

			} else
				q[2] = 1;

		} else {

			// b is down and left, straight down or straight left: try the left edge, then the
			// bottom edge.
			q = pointOnLineAtX(x_a, y_a, x_b, y_b, cx, cy);
			if (q == null) {

				q = pointOnLineAtY(x_a, y_a, x_b, y_b, cy + screenHeightFixed, cx);
				if (q != null) {
					q[2] = 2;
				}

			} else
				q[2] = 3;

		}

		return q;
	}

	// Crossing of the line a-b with the vertical line x,
	// if it lies between y = top and y = top + screen height.
	private static int[] pointOnLineAtX(int x_a, int y_a, int x_b, int y_b, int x, int top) {
		int[] q = new int[3];

		if (x_b - x_a == 0)
			return null;

		// v is y on line a-b at x, from slope (y_b - y_a) / (x_b - x_a) in fixed point. A
		// vertical line has no such crossing, so it returns null above. Both ends of the range are
		// inclusive.
		int v = FixedMath.multiply(FixedMath.divide(y_b - y_a, x_b - x_a), x - x_a) + y_a;

		if (v <= top + screenHeightFixed && v >= top) {

			q[0] = FixedMath.toInt(x);
			q[1] = FixedMath.toInt(v);

			return q;

		} else
			return null;
	}

	// Crossing of the line a-b with the horizontal line y,
	// if it lies between x = left and x = left + screen width.
	private static int[] pointOnLineAtY(int x_a, int y_a, int x_b, int y_b, int y, int left) {
		int[] q = new int[3];

		if ((y_b - y_a) == 0)
			return null;

		// u is x on line a-b at y. A horizontal line returns null above. Both ends of the
		// range are inclusive.
		int u = FixedMath.multiply(FixedMath.divide(x_b - x_a, y_b - y_a), y - y_a) + x_a;

		if (u <= left + screenWidthFixed && u >= left) {

			q[0] = FixedMath.toInt(u);
			q[1] = FixedMath.toInt(y);

			return q;

		} else
			return null;
	}
        
	 public static final int STR_MAIN_CONTINUE = 0;
	 public static final int STR_MAIN_PLAY = 1;
	 public static final int STR_MAIN_SETTINGS = 2;
	 public static final int STR_MAIN_HELP = 3;
	 public static final int STR_MAIN_ABOUT = 4;
	 public static final int STR_EASY = 5;
	 public static final int STR_NORMAL = 6;
	 public static final int STR_HARD = 7;
	 public static final int STR_CONFIRM_CONTINUE = 8;
	 public static final int STR_CONFIRM_RESTART = 9;
	 public static final int STR_MAIN = 10;
	 public static final int STR_MANUAL_MENU = 11;
	 public static final int STR_BACK = 12;
	 public static final int STR_SOUND = 13;
	 public static final int STR_START = 15;
	 public static final int STR_PAUSE = 16;
	 public static final int STR_CONFIRM_NEW = 17;
	 public static final int STR_LANG = 18;
	 public static final int STR_ON = 19;
	 public static final int STR_OFF = 20;
	 public static final int STR_SOUND_OFF = 21;
	 public static final int STR_DISCOVERED = 23;
	 private static final int STR_LEVEL = 24;
	 private static final int STR_LEVEL_COMPLETED = 25;
	 public static final int STR_WIN = 26;
	 public static final int STR_SELECT = 27;
	 private static final int STR_HELP = 28;
	 private static final int STR_ABOUT = 29;
	 public static final int STR_LOADING = 30;
	/******************** Menu Types *************************/

	public static final int MENU_MAIN = 0;
	public static final int MENU_DIFFICULTY = 1;
	public static final int MENU_CONFIRM = 2;
	public static final int MENU_SETTINGS = 3;
	public static final int MENU_HELP = 4;
	public static final int MENU_ABOUT = 5;
	public static final int MENU_NONE = 6;
	private static int menuType;
	private static boolean menuVisible;

	// used for indexing submenu item
	private static final int MENU_INDEX_LANGUAGE = 0;
	private static final int MENU_INDEX_VOLUME = 1;
	private static final int MENU_INDEX_VIBRATION = 2;

	/******************** Menu Items ************************************/

	// builds the menu item lists from the loaded strings
	private static void loadMenuItems() {
		optionItems[MENU_INDEX_LANGUAGE] = strings[STR_LANG];
		if (soundManager.isAvailable()) {
			optionItems[MENU_INDEX_VOLUME] = strings[STR_SOUND];
			if (soundManager.isMuted()) {
				optionItems[MENU_INDEX_VIBRATION] = strings[STR_SOUND_OFF];
			}
		}

		
		mainMenuItems = new String[] { strings[STR_MAIN_CONTINUE], strings[STR_MAIN_PLAY], strings[STR_MAIN_SETTINGS],
        strings[STR_MAIN_HELP], strings[STR_MAIN_ABOUT] };
		if (isRunning) {
		mainMenuItems[STR_MAIN_CONTINUE] = strings[STR_PAUSE];
		}
		difficultyItems = new String[] { strings[STR_EASY], strings[STR_NORMAL],
		strings[STR_HARD] };
		confirmItems = new String[] { strings[STR_CONFIRM_CONTINUE], strings[STR_CONFIRM_RESTART] };
	}
	
	private static final ImageLoader imageLoader = new ImageLoader(); // manages all image operations

	// load menu images
	private static final void loadMenuImages() {
		logMessage("menu: images loading");

		// These five steps add 90. The bar is drawn only while menuVisible is false, which is
		// until the end of this method.
		settingsSelectImage = loadImageWithProgress("/ms.png", 30);
                mainSelectImage = loadImageWithProgress("/mm.png", 20);
		difficultySelectImage = loadImageWithProgress("/md.png", 10);
		confirmSelectImage = loadImageWithProgress("/mn.png", 20);
		scrollArrowImage = loadImageWithProgress("/scroll.png", 10);
		buildMenuBackground();

		// menuStartY comes from buildMenuBackground, so this must run after it. For example,
		// height 208, menuStartY 40, barHeight 20 and a 13 px font give (208 - 40 - 20 - 20) / 14
		// = 9 lines.
		linesPerPage = (canvas.getHeight() - menuStartY - GameCanvas.barHeight - 20) / (normalFont.getHeight() + lineGap);
		logMessage("menu: canvas.height" + canvas.getHeight());
		logMessage("menu: menuStartY" + menuStartY);
		logMessage("menu: canvas.hud.height" + GameCanvas.barHeight);
		logMessage("menu: fontHeight: " + normalFont.getHeight());
		logMessage("menu: linesOnScreen: " + linesPerPage);

		menuVisible = true;

		logMessage("menu: images loaded");
		
		
	}

	private static final void unloadMenuImages() {
		logMessage("menu: images unloaded");
		menuVisible = false;

		settingsSelectImage = null;
		mainSelectImage = null;
                confirmSelectImage = null;
		difficultySelectImage = null;
		
		scrollArrowImage = null;
		menuBackground = null;
			
	}

	// creates the background for the menu. The loaded tiles are tiled onto the
	// image.
	private static final void buildMenuBackground() {
		menuBackground = Image.createImage(screenWidth, screenHeight);
		Graphics g = menuBackground.getGraphics();

		Image bgTile = loadImage("/mb.png");
		int x = 0;
		int y = 0;
		while (y < screenHeight) {
			while (x < screenWidth) {
				g.drawImage(bgTile, x, y, Graphics.LEFT | Graphics.TOP);
				x += bgTile.getWidth();
			}
			x = 0;
			y += bgTile.getHeight();
		}

		// draw header
		Image header = loadImage("/mh.png");

		menuStartY = 0;
		if (header != null) {
                        
			// The header height plus 5 px moves menu items and text below the header. Without a
			// header they start at the top.
			menuStartY = header.getHeight() +5;
			g.drawImage(header, centerX, 0, Graphics.TOP | Graphics.HCENTER);
		}
		logMessage("menu: menuStartY " + menuStartY);
	}

	// activeMenu is array of strings, static and dynamic menu are supported
	private static final void setMenu(int type, String[] menuItems, Image menuImage) {
		menuType = type;
		activeMenu = menuItems;

		if (menuItems != null)
			longestItem = longestItemIndex(menuItems);
		itemImage = menuImage;
	}

	/**
	 * Only selectable items count, so a hidden item 0 never sets the centring.
	 */
	private static final int longestItemIndex(String[] items) {
		int length = 0;
		int index = 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i] != null && items[i].length() > length && isSelectable(i)) {
				length = items[i].length();
				index = i;
			}
		}
		return index;
	}

	private static final void drawMenu(Graphics g) {
		if (menuVisible == false)
			return;
		logMessage("drawing menu");
		g.setFont(normalFont);
		g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		g.setColor(0x000000);
		logMessage("longest item:" + longestItem);
		
		int y = menuStartY;
		int x = 0;
		switch (menuType) {
		case MENU_NONE:
		
			break;
		case MENU_ABOUT:
		case MENU_HELP:
			if (messageLines != null) {
			drawPagedLines(g, y + scrollArrowImage.getHeight(), messageLines, Graphics.LEFT);
			break;
		} else {
		
			g.setColor(0xffffff);
			g.setFont(smallFont);
			g.drawString(strings[STR_LOADING], 4, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			break;
			}
		// After drawing the question, this case has no break and falls into default, with y moved
		// below the question to draw the choices.
		case MENU_CONFIRM:
				g.setColor(0xff0000);
	
				//draw the question above the choices
				drawPagedLines(g, menuStartY + itemImage.getHeight(), messageLines, Graphics.HCENTER);
				g.setColor(0x000000);
				y += itemImage.getHeight() + (g.getFont().getHeight() + lineGap) * messageLines.length;
		default:

			// This centres the longest selectable item. The left margin is never less than one
			// icon width.
			x = Math.max(mainSelectImage.getHeight(),
				(canvas.getWidth() / 2)	- ((g.getFont().stringWidth(activeMenu[longestItem])) / 2));

			if (menuType == MENU_SETTINGS) {
				x = Math.max(mainSelectImage.getHeight(), canvas.getWidth() / 2
						- (g.getFont().stringWidth(activeMenu[MENU_INDEX_LANGUAGE] + " " + localeNames[currentLocale])) / 2);
			}
			//used for scrolling
			int itemsOnScreen = Math.min(activeMenu.length, (canvas.getHeight() - menuStartY - GameCanvas.barHeight) / itemImage.getHeight());
			
			// This keeps the selection near the middle of the visible window. For example, with 5
			// items, 3 on screen and selection 4: max(0, 4 - 1) = 3, capped at 5 - 3 = 2, so items
			// 2 to 4 are shown.
			int firstMenuItem = Math.min(activeMenu.length - itemsOnScreen, Math.max(0, menuSelection - itemsOnScreen / 2));

			// Both arrows are skipped while item 0 is not selectable.
			if (firstMenuItem > 0 && isSelectable(0))
				drawScrollArrow(g, canvas.getWidth(), y, 1);
			if (firstMenuItem < activeMenu.length - itemsOnScreen && isSelectable(0))
				drawScrollArrow(g, canvas.getWidth(), y + itemImage.getHeight() * itemsOnScreen - scrollArrowImage.getHeight(), 2);
			g.setClip(0, 0, screenWidth, screenHeight);
			// used for drawing menu items scroll on page
			for (int i = firstMenuItem; i < activeMenu.length && itemsOnScreen > 0; i++) {
				g.setColor(0x000000);

				if (activeMenu[i] != null && isSelectable(i)) {
					itemsOnScreen--;
					int underLineWidth = g.getFont().stringWidth(activeMenu[i]);
					//used for font centering
					int offset = (itemImage.getHeight() - normalFont.getBaselinePosition());

					if (menuType == MENU_SETTINGS) {
						switch (i) {
						case MENU_INDEX_LANGUAGE:
							// draw locale
							g.drawString(localeNames[currentLocale], x + normalFont.stringWidth(activeMenu[i]) + spaceWidth, y + offset
									/ 2, Graphics.LEFT | Graphics.TOP);
							underLineWidth += normalFont.stringWidth(localeNames[currentLocale]) + spaceWidth;
							break;
						
						
						case MENU_INDEX_VOLUME:
							String setting = soundOn ? strings[STR_ON] : strings[STR_OFF];

							g.drawString(setting, x + normalFont.stringWidth(activeMenu[i]) + spaceWidth, y + offset / 2, Graphics.LEFT
									| Graphics.TOP);
							underLineWidth += normalFont.stringWidth(setting) + spaceWidth;
							break;
						case MENU_INDEX_VIBRATION:
							String toggle = vibrationOn ? strings[STR_ON] : strings[STR_OFF];

							g.drawString(toggle, x + normalFont.stringWidth(activeMenu[i]) + spaceWidth, y + offset / 2, Graphics.LEFT
									| Graphics.TOP);
							underLineWidth += normalFont.stringWidth(toggle) + spaceWidth;
							break;
						
						}
					}

					g.setClip(x - itemImage.getHeight(), y, itemImage.getHeight(), itemImage.getHeight());
					// itemImage holds one square icon per item, side by side. Shifting by i *
					// height shows icon i left of the text.
					g.drawImage(itemImage, x - itemImage.getHeight() - i * itemImage.getHeight(), y, Graphics.LEFT | Graphics.TOP);

					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawString(activeMenu[i], x, y + offset / 2, Graphics.LEFT | Graphics.TOP);
					// highlight this item
					if (i == menuSelection) {
						// underline
						g.setColor(0xb7b700);
						g.drawRect(x - 1, y + offset / 2 + normalFont.getHeight(), underLineWidth, 1);
					}

					y += itemImage.getHeight();
				}
			}
			break;
		

		}
	}

	
	// draw a scroll arrow at specified coordinates
	// menu image must be set to correct width
	private static void drawScrollArrow(Graphics g, int x, int y, int align) {
		// scrollArrowImage is two frames side by side, and the clip ends at x. align 1 shows the
		// right frame, and align 2 shows the left one.
		g.setClip(x - scrollArrowImage.getWidth() / 2, y, scrollArrowImage.getWidth() / 2, scrollArrowImage.getHeight());
		g.drawImage(scrollArrowImage, x - (scrollArrowImage.getWidth() / align), y, Graphics.TOP | Graphics.LEFT);
	}

	private static boolean isSelectable(int i) {
		// Only item 0 of the main menu can be unselectable. It stays hidden until a game is
		// running or a save exists.
		return i != 0 || menuType != MENU_MAIN || isRunning  || savedGame != null;
	}
        //menu action, such as manual play, step.
	private void handleMenuAction() {

		switch (menuType) {
		case MENU_MAIN:
			switch (menuSelection) {
			case 0: // continue
				messageLines = null;
				logMessage("menu: continue isRunning:" + isRunning);
				menuType = MENU_NONE;
				setMenu(menuType, null, null);
				refreshCanvas();
				beginPlay();
				break;
			case 1: // new game
				if (savedGame != null) {
					setMenu(MENU_CONFIRM, confirmItems, confirmSelectImage);
					// A save already exists, so starting a new game first asks for confirmation.
					// Choice 0 goes on to the difficulty menu, and any other choice returns to the
					// main menu.
					messageLines = wrapText(strings[STR_CONFIRM_NEW], canvas.getWidth() - 6);
					pageIndex = 0;
					setBackHint();
					break;
				}
				setMenu(MENU_DIFFICULTY, difficultyItems, difficultySelectImage);
				setBackHint();
				break;
				
			case 2: // settings
				menuSelection = 0;
				setMenu(MENU_SETTINGS, optionItems, settingsSelectImage);
				setBackHint();
				break;
			case 3: // help
				overlayMessage = strings[STR_LOADING];
				menuType = MENU_HELP;
				repaintPending = true;
				refreshCanvas();
				pageIndex = 0;
				canvas.setLabel(strings[STR_START]);
				setBackHint();
				break;

			case 4: // about
				overlayMessage = strings[STR_LOADING];
				menuType = MENU_ABOUT;
				repaintPending = true;
				refreshCanvas();
				pageIndex = 0;
				canvas.setLabel(strings[STR_START]);
				setBackHint();
				break;
			}
			break;
		
		case MENU_DIFFICULTY:
			savedGame = null;
			levelIndex = 1;
			// The row index becomes the difficulty, from 0 to difficultyItems.length - 1. With
			// savedGame cleared and isRunning false, beginPlay starts level 1.
			difficulty = (byte) menuSelection;
			logMessage("difficulty : " + difficulty);
			menuType = MENU_NONE;
			isRunning = false;
			refreshCanvas();
			beginPlay();
                        loadHudImages();
                       setGameState(GAME_LEVEL_START);
			break;
		case MENU_CONFIRM:
			messageLines = null;
			if (menuSelection == 0) {
				setMenu(MENU_DIFFICULTY, difficultyItems, difficultySelectImage);
			} else {
				setMenu(MENU_MAIN, mainMenuItems, mainSelectImage);//return to main menu
			}
			break;
		case MENU_SETTINGS:
			switch (menuSelection) {
			case MENU_INDEX_LANGUAGE:
				// Steps to the next language and wraps to 0 after the last.
				int nextLocale = currentLocale;
				nextLocale++;
				if (nextLocale == localeCodes.length)
					nextLocale = 0;
				setLocale(nextLocale);
				canvas.setLabel(strings[STR_MAIN]);
				canvas.setHint(strings[STR_BACK]);
				// optionItems is refilled in place, so the settings menu that shows it picks up
				// the new language. The other lists are rebuilt as new arrays.
				loadMenuItems();
				break;
		
			case MENU_INDEX_VOLUME:
				if (soundOn) {
					soundOn = false;
					soundManager.stopMusic();
					break;
				} else {
					soundOn = true;
					soundManager.startMusic();
					break;
				}
			case MENU_INDEX_VIBRATION:
				vibrationOn = !vibrationOn;
				break;

			}
			break;

		case MENU_HELP:
		case MENU_ABOUT:
			// Each press shows the next page. For example, 23 lines at 10 per page gives pages 0
			// to 2, and the third press returns to the main menu.
			logMessage("menu: menuState :" + menuType);
			// continue to display more pages of text
			if (messageLines != null && ++pageIndex * linesPerPage >= messageLines.length) {
				pageIndex = 0;
				setMenu(MENU_MAIN, mainMenuItems, mainSelectImage);
				canvas.setLabel(strings[STR_MAIN]);
				canvas.setHint(strings[STR_MANUAL_MENU]);
				messageLines = null;
			}

			break;
		}
		canvas.repaint();
		canvas.serviceRepaints();
	}

	private void setBackHint() {
		canvas.setHint(strings[STR_BACK]);
	}

	public final void handleBack() {
		switch (menuType) {
		case MENU_MAIN:
			quit();
			break;
		// SETTINGS saves and then falls through to the shared preselect. That in turn falls into
		// the HELP and ABOUT path, which returns to the main menu only while pageIndex is 0.
		case MENU_SETTINGS:
			cMIDlet.storage.saveSettings();
		case MENU_DIFFICULTY:
		case MENU_CONFIRM:
			// preselect the first selectable main menu item
			if (!isRunning && savedGame == null) {
				menuSelection = 1;
			} else
				menuSelection = 0;
		case MENU_HELP:
		case MENU_ABOUT:
			if (pageIndex == 0) {
				// return to main menu
				setMenu(MENU_MAIN, mainMenuItems, mainSelectImage);
				canvas.setLabel(strings[STR_MAIN]);
				canvas.setHint(strings[STR_MANUAL_MENU]);
				messageLines = null;
			} else {
				pageIndex--;
			}
			canvas.repaint();
			canvas.serviceRepaints();
			break;
		}
	}

	private void quit() {
		isRunning = false;
		soundManager.stopMusic();
		setGameState(GAME_EXIT);
		try {
			midlet.destroyApp(true);
		} catch (MIDletStateChangeException ex) {
		}
	}

	private static void drawPagedLines(Graphics g, int y, String[] messageLines, int alignment) {
		int firstLine = pageIndex * linesPerPage;
		int x = 3;
		if (alignment == Graphics.HCENTER)
			x = canvas.getWidth() / 2;

		for (int i = 0; i < messageLines.length - firstLine; ++i) {
			g.drawString(messageLines[i + firstLine], x, y + i * (normalFont.getHeight() + lineGap), Graphics.TOP | alignment);
			if (i + 1 == linesPerPage)
				break;
		}

		if (pageIndex > 0) {
			drawScrollArrow(g, canvas.getWidth(), y - scrollArrowImage.getHeight(), 1);
		}
		if ((pageIndex + 1) * linesPerPage < messageLines.length) {
			drawScrollArrow(g, canvas.getWidth(), y + linesPerPage * (normalFont.getHeight() + lineGap), 2);
		}
	}

	// Word Wrap Algorithm
	
	private static String[] wrapText(String text, int maxWidth) {
		  // Lines are broken at the last space before the text reaches maxWidth pixels. A word
		  // with no space before that point is cut. Broken lines are justified, while lines ending
		  // at '\n' and the final line are not.
		  Vector linesList = new Vector();
			int wordStart = 0;
			int lastSpace = 0;

			char[] arr = new char[text.length()];
			text.getChars(0, text.length(), arr, 0);

			int i = 0;
			while (i < arr.length) {
				// Out of space, justify and add to vector, start a new line
				if (normalFont.charsWidth(arr, wordStart, i - wordStart) >= maxWidth) {
					int len;
					// With no space since wordStart, the line is cut before character i.
					if (lastSpace <= wordStart) {
						len = i - wordStart;
						lastSpace = i - 1;
					} else
						len = lastSpace - wordStart;

					char[] subStr = new char[len];
					System.arraycopy(arr, wordStart, subStr, 0, len);
					// The target length in characters is len plus the spare pixels divided by
					// spaceWidth. For example, 150 px of text in 170 px with 4 px spaces gives 5
					// more characters.
					linesList.addElement(justify(subStr, len + (maxWidth - normalFont.charsWidth(arr, wordStart, len)) / spaceWidth));
					// Scanning resumes just after the break, so the rest of the line is measured
					// again.
					wordStart = lastSpace + 1;
					// Redo as we have part of this line left over
					i = lastSpace;
				}
				// We found a space character, record the position
				else if (arr[i] == ' ' && i != 0) {
					// A space right after a break is skipped instead of starting the line.
					if (i == wordStart)
						wordStart = i + 1;
					else
						lastSpace = i;
				} else if (arr[i] == '\n') {
					linesList.addElement(new String(arr, wordStart, i - wordStart));
					wordStart = i + 1;
					i++;
					lastSpace = i - 1;
				}

				i++;
			}
			// Last part of the string
			linesList.addElement(new String(arr, wordStart, arr.length - wordStart));

			String[] lines = new String[linesList.size()];
			linesList.copyInto(lines);
			return lines;
	}

	private static String justify(char[] subStr, int length) {

		// length is a character count, not pixels.
		if (length <= subStr.length)
			return new String(subStr, 0, subStr.length);
		char[] justifiedStr = new char[length];
		short[] spaces = new short[subStr.length];
		int numSpaces = 0;
		for (int i = 0; i < subStr.length; ++i) {
			if (subStr[i] == ' ') {
				spaces[numSpaces++] = (short) i;
			}
		}

		// The padding is spread over the spaces, with the first mod spaces getting one extra. For
		// example, 3 spaces padded by 5 become runs of 3, 3 and 2.
		int padding = length - subStr.length;
		int mod = 0;
		int toAlloc = 0;
		if (numSpaces > 0) {
			mod = padding % numSpaces;
			toAlloc = padding / numSpaces;
		}

		int j = 0;
		for (int i = 0; i < subStr.length; i++) {
			if (subStr[i] == ' ') {
				int a = 0;
				while (a <= toAlloc) {
					justifiedStr[j++] = ' ';
					a++;
				}

				// If there's remainder, add one space
				if (mod > 0) {
					justifiedStr[j++] = ' ';
					mod--;
				}
			} else
				justifiedStr[j++] = subStr[i];
		}
		// A line without spaces is padded at its end instead.
		while (length > j) {
			justifiedStr[j++] = ' ';

		}
		return new String(justifiedStr, 0, justifiedStr.length);
	}

        public static final void showMainMenu() {
		openMenu();
	}

	/******************** Localisation **********************************/
	static final void loadLocale() {
		int locale = savedLocale;

		if (locale >= 0 && locale < localeCodes.length) {
			logMessage("resources: Loading saved locale " + locale);
			setLocale(locale);
		} else {
			// The two-letter language prefix of this property is matched against localeCodes. For
			// example, "de-DE" becomes "de", which is index 3.
			String s = System.getProperty("microedition.locale");
			if (s != null && s.length() > 2)
				s = s.substring(0, 2);	// We only need language
			logMessage("resources: Loading default locale " + s);
			if (s != null) {
				// Select default language based on locale setting
				for (int i = 0; i < localeCodes.length; i++) {
					if (s.equals(localeCodes[i])) {
						setLocale(i);	// Found matching language. Load it.
						return;
					}
				}
			}

			// Default.
			setLocale(0);	// English.
		}
	}

	private static void setLocale(int locale) {
		if (locale == currentLocale)	// Already using it?
			return;

		try {
			 // currentLocale is set only after loadStrings returns, so a locale that throws is
			 // loaded again on the next attempt.
			 loadStrings(localeCodes[locale]);
			currentLocale = locale;
		} catch (Exception e) {
			logMessage("Error loading " + localeCodes[locale]);
			logMessage(e.getMessage());
			e.printStackTrace();
		}
	}

	private static void loadStrings(String filename) throws IOException {
                logMessage("resources: loading from file");
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/" + filename));
                // Strings are read in STR_ order, stringCount of them. A read failure is caught
                // here, so the remaining entries keep the previous locale's text and setLocale
                // still records the new locale.
                try {
			 for (int i = 0; i < stringCount; i++)
			strings[i] = dis.readUTF();
		} catch (Exception e) {
			logMessage(e.getMessage());
		} finally {
			if (dis != null) {
				dis.close();
				dis = null;
			}
                          }
		}
	
}
