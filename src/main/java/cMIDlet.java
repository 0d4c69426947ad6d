import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** 
 * Wrapper class between the application manager and the rest of the game.
 * Initializes RMS data and runs the game thread.
 */

public class cMIDlet extends MIDlet
{
	/** 
	 * Main scene containing all the sprites and backgrounds.
	 */
	GameScene gameScene;
	
	/** 
	 * Settings that can be saved to file.
	 */
	static SaveManager storage;
	
	/** 
	 * Defines whether the game has already claimed some
	 * memory and started the thread.
	 */
	private boolean started;
	
	/** 
	 * Initializes the game's resources and threads. This method may be
	 * called several times throughout the lifetime of the application,
	 * so some initialization has to be skipped.
	 */
	protected final void startApp()
	{
		GameScene.logMessage("midlet:startApp");
		
		// startApp runs again after every resume. The flag keeps one save manager, one scene and
		// one thread.
		if (!started)
		{
			// game data
			storage = new SaveManager();
			// Settings are loaded before the scene is built.
			storage.loadSettings();
			GameScene.logMessage("midlet: rms - done");
			gameScene = new GameScene(this);
			GameScene.loadLocale();
			GameScene.logMessage("midlet: scene - done");
			
			// canvas
			GameCanvas canvas = new GameCanvas(gameScene);
			GameScene.logMessage("midlet: canvas - done");

			// threads
			Thread sceneThread = new Thread(gameScene);
			sceneThread.start();
			started = true;
		}
		
		// display canvas
		Display.getDisplay(this).setCurrent(GameScene.canvas);
		GameScene.logMessage("midlet:startApp - done");
	}
	
	/** 
	 * Pauses the game by returning to the main menu.
	 */
	protected final void pauseApp()
	{
		GameScene.logMessage("midlet: pause");
		// A pause sends the game to the main menu, so resuming does not continue mid-level.
		GameScene.showMainMenu();
	}
	
	/** 
	 * Destroys game data.
	 * @param unconditional Whether destruction is unconditional; not used.
	 */
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		if (gameScene != null)
		{
			// The level is aborted before the scene is dropped. notifyDestroyed runs whether or
			// not a scene exists.
			GameScene.abortLevel();
			gameScene = null;
		}
		notifyDestroyed();
	}
}
