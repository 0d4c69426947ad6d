import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Manages a grid-based level that is built from
 * tiles and objects.
 */

public class Level
{
	/** 
	 * Graphics to be used when drawing the tiles.
	 */
	Image wallImage = GameScene.loadImage("/wall.png"), grassImage = GameScene.loadImage("/grass.png");

	/** 
	 * Tile indices.
	 */
	public int[][] tiles;
	
	/** 
	 * Number of objects on the level. Read from the map
	 * file and reset when the bones are placed.
	 */
	public int count;
	
	/** 
	 * Current camera offset coordinates.
	 */
	public static int cameraX, cameraY;
	
	/** 
	 * Size of a single wall tile and of a grass tile.
	 */
	static int tileSize, grassSize;

	/** 
	 * Number of tiles that can be drawn at once.
	 */
	static int visibleTileCount;
	
	/** 
	 * Size of the map measured in pixels, and the
	 * currently loaded level.
	 */
	int pixelWidth, pixelHeight, currentLevel;

	/** 
	 * Creates a new level and measures the tile graphics.
	 */
	public Level()
	{
		// The wall image is a horizontal strip of tileSize-wide frames, one per wall code, so its
		// height gives the tile size.
		tileSize = wallImage.getHeight();
		grassSize = grassImage.getWidth();
		// The +2 covers partly visible tiles at both edges. A 176x208 screen with 16-pixel tiles
		// gives max(11, 13) + 2 = 15.
		visibleTileCount = Math.max(GameScene.screenWidth / tileSize, GameScene.screenHeight / tileSize) + 2;
	}

	/** 
	 * Reads a new level from file and prepares it for
	 * rendering.
	 * @param index Level to be loaded.
	 */
	public final void loadLevel(int index)
	{
		GameScene.logMessage("init level"+index);

		try 
		{
			if (currentLevel != index)
			{
				// readLevel takes a zero-based index, one less than index.
				readLevel(index - 1);
				currentLevel = index;
			}
		} 
		catch (Exception e) 
		{
			// On any failure the level is aborted and the pixel sizes keep their old values.
			GameScene.abortLevel();
			return;
		}

		GameScene.logMessage("Map Loaded!");

		// tiles is indexed [x][y], so its length is the width in tiles.
		pixelWidth = tiles.length * tileSize;
		pixelHeight = tiles[0].length * tileSize;
	}

	/** 
	 * Loads a level from the level file, reads it into memory
	 * and closes the stream again.
	 * @param index Level to be loaded.
	 * @throws IOException
	 */
	private void readLevel(int index) throws IOException
	{
		GameScene.logMessage("load Map " + index);
		DataInputStream dis;  
		dis = new DataInputStream(getClass().getResourceAsStream("/l"));
		try
		{
			// read number of levels
			int num = dis.readUnsignedByte();
			if (num <= index) {
				throw new RuntimeException("No such level " + index);
			}
			GameScene.maxLevel = num;
		
			dis.skip(index * 2);
			// skip previous levels
			int offset = dis.readShort();
			// Offsets count from the byte after the level count. After reading offset i, the stream is
			// at 3 + 2*i. For index 2 and offset 40, this skips 34 bytes and lands on byte 41.
			int skip = offset - (2 + 2 * index);
			dis.skip(skip);
		
			// This value is replaced by initBones.
			count = dis.readUnsignedByte();
			// unused header byte
			dis.readUnsignedByte();
		
			// read the map dimensions
			int height = dis.readUnsignedByte();
			int width = dis.readUnsignedByte();

			// Codes are signed bytes: 0 is open, 1 to 14 are walls, 15 is a dog start and 55 is the
			// boy start.
			tiles = new int[width][height];
			for (int i=0; i<tiles.length; i++)
				for (int j=0; j<tiles[0].length; j++)
					tiles[i][j] = dis.readByte();
		
		}
		finally
		{
			dis.close();
		}
		dis = null;
		System.gc();
	}

	/** 
	 * Checks whether a given sprite bounding box overlaps
	 * with the tiles. Just checks the edges and center points
	 * for efficiency.
	 * @param s1x X-coordinate of the sprite.
	 * @param s1y Y-coordinate of the sprite.
	 * @param w Width of sprite bounding box.
	 * @param h Height of sprite bounding box.
	 * @return True if the sprite collides with the tiles.
	 */
	public final boolean overlapsTiles(int s1x, int s1y, int w, int h)
	{
		// (s1x, s1y) is the box center, so half sizes give the edge offsets for the eight probe
		// points.
		w /= 2;
		h /= 2;

		return (isBlocked(s1x - w, s1y - h)
				|| isBlocked(s1x + w, s1y - h)
				|| isBlocked(s1x - w, s1y + h)
				|| isBlocked(s1x + w, s1y + h)
				|| isBlocked(s1x, s1y + h)
				|| isBlocked(s1x, s1y - h)
				|| isBlocked(s1x + w, s1y)
				|| isBlocked(s1x - w, s1y));
	}

	/** 
	 * Checks whether a certain point inside the game world is blocked
	 * by a wall tile or lies outside the map.
	 * @param x X-coordinate to check.
	 * @param y Y-coordinate to check.
	 * @return True if the specified point is blocked.
	 */
	public final boolean isBlocked(int x, int y)
	{
		// outside the map
		if (outOfBounds(x, y))
			return true;

		// tiles 1 to 14 are walls
		return (tiles[x / tileSize][y / tileSize] < 15
				&& tiles[x / tileSize][y / tileSize] > 0);
	}

	/** 
	 * Checks whether a point passed lies outside the map.
	 * @param x X-coordinate to check.
	 * @param y Y-coordinate to check.
	 * @return True if the specified point is not located inside the map.
	 */
	private boolean outOfBounds(int x, int y)
	{
		// The negative check is needed because integer division truncates toward zero: -1 /
		// tileSize is 0 and would otherwise hit column 0.
		return (x < 0 || y < 0 || x / tileSize >= tiles.length || y / tileSize >= tiles[0].length);
	}

	/** 
	 * Draws the level to a graphics context.
	 * @param g Graphics context that will contain the level.
	 */
	public final void draw(Graphics g)
	{
		int i, j;
		int startX, startY, startR, endR, endC, startC, offX, offY, x, y;
		// Grass scrolls by the camera position modulo its size. With cameraX 37 and 16-pixel
		// grass, drawing starts at x = -5. A negative camera means the map is narrower than the
		// screen, and the map is shifted right.
		x = -(cameraX % grassSize);
		if (cameraX < 0)
			x = -cameraX;
		y = -(cameraY % grassSize);
		if (cameraY < 0)
			y = -cameraY;
		// startX temporarily holds the first grass row y.
		startX = y;
		for (; x < Math.min(pixelWidth - cameraX, GameScene.screenWidth); x += grassSize)
		{
			for (y = startX; y < Math.min(pixelHeight - cameraY, GameScene.screenHeight); y += grassSize)
			{
				g.drawImage(grassImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		// C bounds the x (first) index, R the y index.
		startC = startX = tileIndex(cameraX);
		startR = startY = tileIndex(cameraY);
		endC = tileEnd(startX, tiles.length);
		endR = tileEnd(startY, tiles[0].length);

		// This is zero or negative. With cameraX 37 and tileSize 16, it is 2 * 16 - 37 = -5.
		offX = tileOffset(cameraX);
		offY = tileOffset(cameraY);

		// draw map on screen
		g.setColor(0x000000);
		for (i = startC; i < endC; i++)
		{
			for (j = startR; j < endR; j++)
			{
				if (tiles[i][j] > 0 && tiles[i][j] < 15)
				{
					x = offX + (i - startC) * tileSize;
					y = offY + (j - startR) * tileSize;

					if (x < GameScene.screenWidth && y < GameScene.screenHeight)
					{
						g.setClip(x, y, tileSize, tileSize);
						// The clip shows one tile, and shifting the strip left by (code - 1) tiles
						// selects the frame. Code 3 shifts by 2 * tileSize.
						g.drawImage(wallImage, x - (tiles[i][j] - 1) * tileSize, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		// The clip is restored so later drawing is not limited to the last tile.
		g.setClip(0, 0, GameScene.screenWidth, GameScene.screenHeight);
	}

	/** 
	 * Calculates the offset for a tile drawn at given coordinates.
	 * @param pixel Coordinate to compute offset for.
	 * @return Offset of the tile.
	 */
	public final static int tileOffset (int pixel)
	{
		return tileIndex(pixel) * tileSize - pixel;
	}

	/** 
	 * Computes the index of a tile that is to be found at the given
	 * coordinates.
	 * @param pixel Coordinate to compute index for.
	 * @return Tile index.
	 */
	public final static int tileIndex (int pixel)
	{
		// Negative coordinates clamp to tile 0.
		if (pixel < 0)
			return 0;
		return pixel / tileSize;
	}

	/** 
	 * Calculates the maximum index of a tile that can be rendered at once.
	 * This prevents drawing too many tiles at offscreen positions.
	 * @param index Current index.
	 * @param maximum Maximum number.
	 * @return Index of the tile that is last in view or the maximum index.
	 */
	public final static int tileEnd(int index, int maximum)
	{
		return Math.min(index + visibleTileCount, maximum);
	}

	/** 
	 * Places the bones to be picked up by the player throughout
	 * the level.
	 */
	public final void initBones()
	{
		GameScene.logMessage("init bones");
		// 10 bones at difficulty 0, 15 at 1, 20 at 2. Any other value keeps 10.
		count = 10;
		switch (GameScene.difficulty)
		{
			case 1:
				count += 5;
				break;
			case 2:
				count += 10;
				break;
		}
		StaticSprite[] aBones = new StaticSprite[count];

		for (int i = 0; i < aBones.length; i++)
		{
			StaticSprite bone = new StaticSprite();
			placeRandomly(bone);
			aBones[i] = bone;
		}
		GameScene.items = aBones;
	}

	/** 
	 * Places the dogs on the level.
	 */
	public final void initDogs()
	{
		GameScene.logMessage("init dogs");
		Enemy dog;
		Vector vDogs = new Vector();

		for (int x = 0; x < tiles.length; x++)
		{
			for (int y = 0; y < tiles[0].length; y++)
			{
				if (tiles[x][y] == 15)
				{
					dog = new Enemy();
					// Dogs start at the tile center, converted to fixed point.
					dog.posX = FixedMath.toFixed(x * tileSize + tileSize / 2);
					dog.posY = FixedMath.toFixed(y * tileSize + tileSize / 2);
					vDogs.addElement(dog);
				}
			}
		}

		GameScene.enemies = new Enemy[vDogs.size()];
		// The scratch buffer is resized so it holds one slot per dog.
		GameScene.scratchBuffer = new int[GameScene.enemies.length];
		vDogs.copyInto(GameScene.enemies);
		assignDogStates();
		vDogs = null;
	}

	/** 
	 * Initializes the boy.
	 */
	public final void initBoy()
	{
		GameScene.logMessage("init boy");
		if (GameScene.player == null) GameScene.player = new Player2();

		for (int x = 0; x < tiles.length; x++)
		{
			for (int y = 0; y < tiles[x].length; y++)
			{
				if (tiles[x][y] == 55)
				{
					GameScene.player.posX = FixedMath.toFixed(x * tileSize + tileSize / 2);
					GameScene.player.posY = FixedMath.toFixed(y * tileSize + tileSize / 2);
					// This leaves only the inner loop, so with several start tiles the last column
					// holding one wins. With none, the position is left as it was.
					break;
				}
			}
		}

		GameScene.player.resetPlayer();
	}

	/** 
	 * Prepares dogs to use dog frames and higher speed
	 * depending on the difficulty.
	 */
	public final static void assignDogStates()
	{
		Enemy dog;

		switch (GameScene.difficulty)
		{
			case 1:
				int dogLen = FixedMath.toFixed(GameScene.enemies.length);
				// At difficulty 1, about n / 1.6 dogs are changed. 8 dogs give round(5.0) = 5.
				// With no dogs the array is empty and the modulo never runs.
				byte[] dogIndices = new byte[(byte)FixedMath.round(FixedMath.divide(dogLen, FixedMath.divide(FixedMath.toFixed(16), FixedMath.toFixed(10))))];
				boolean duplicate; 
				
				for (int j=0; j < dogIndices.length; j++)
				{
					duplicate = true;
					
					while (duplicate)
					{
						duplicate=false;
						// Rejection sampling: an index already chosen is drawn again, so the
						// chosen dogs are distinct. Indices are held in bytes.
						byte i = (byte)Math.abs(Sprite.random.nextInt() % GameScene.enemies.length);
						for (int j2 = 0; j2 < j; j2++)
						{
							if (dogIndices[j2] == i)
							{
								duplicate=true;
								
								break;
							}
								else duplicate=false;
						}
						
						if (!duplicate)
							dogIndices[j]=i;
					}
				}
				for (int i = 0; i < (dogIndices.length); i++)
				{
					dog = GameScene.enemies[dogIndices[i]];
					dog.alternateFrames = GameScene.dogDogFrames;
					dog.frames = GameScene.dogDogFrames;
					dog.speed = FixedMath.toFixed(100);
				}
				break;
			case 2:
				for (int i = 0; i < GameScene.enemies.length; i++)
				{
					dog = GameScene.enemies[i];
					dog.alternateFrames = GameScene.dogDogFrames;
					dog.frames = GameScene.dogDogFrames;
					dog.speed = FixedMath.toFixed(100);
				}
				break;
		}
	}

	/** 
	 * Places a sprite randomly on unobstructed pitch.
	 * @param sprite Sprite to place.
	 */
	public final void placeRandomly(Sprite sprite)
	{
		do
		{
			// The modulo can be negative, and abs folds it back onto the map.
			sprite.posX = FixedMath.abs(FixedMath.toFixed(sprite.random.nextInt() % pixelWidth));
			sprite.posY = FixedMath.abs(FixedMath.toFixed(sprite.random.nextInt() % pixelHeight));
		} 
		// Retries with no limit until a box 1.5 times the sprite size clears every wall and the
		// map edge.
		while (overlapsTiles(FixedMath.toInt(sprite.posX),
					FixedMath.toInt(sprite.posY),
					sprite.width * 3 / 2,
					sprite.height * 3 / 2));
	}

	/** 
	 * Given a camera center, moves the camera to where the center is
	 * visible on screen. Additionally, this stops the camera from moving
	 * beyond the map boundaries.
	 * @param x X-coordinate of the camera center.
	 * @param y Y-coordinate of the camera center.
	 */
	public final void centerCamera(int x, int y)
	{
		// min is applied last, so on a map smaller than the screen the camera goes negative. A
		// 160-pixel map on a 176-pixel screen gives cameraX = -16.
		cameraX = Math.min(pixelWidth - GameScene.screenWidth, Math.max(FixedMath.toInt(x) - GameScene.centerX, 0));
		cameraY = Math.min(pixelHeight - GameScene.screenHeight, Math.max(FixedMath.toInt(y) - GameScene.centerY, 0));
	}

	/** 
	 * Builds a minimap of the level showing the remaining items,
	 * the dogs and the player.
	 * @return Minimap for the level.
	 */
	public final Image buildMinimap()
	{
		int x, y, mapscale;
		Image mapTiles = GameScene.loadImage("/p.png");
		Image playerIcon = GameScene.loadImage("/pw.png");
		Image dogIcon = GameScene.loadImage("/pd.png");
		Image boneIcon = GameScene.loadImage("/pe.png");

		int iconSize = mapTiles.getHeight();
		x = tiles.length;
		y = tiles[0].length;
		// At least 1 pixel per tile. A 176-pixel width, 8-pixel icons and 40 tiles give 168 / 40 =
		// 4.
		mapscale = Math.max(Math.min((GameScene.screenWidth - iconSize) / x, (GameScene.screenHeight - iconSize) / y), 1);
		GameScene.logMessage("map: mapscale = " + mapscale);

		// Leaves a one-icon border on every side.
		Image mapped = Image.createImage(x * mapscale + iconSize * 2, y * mapscale + iconSize * 2);
		Graphics mg = mapped.getGraphics();

		mg.setColor(0x6A813D);
		mg.fillRect(0, 0, mapped.getWidth(), mapped.getHeight());
		mg.setColor(0x000000);

		for (int i = 1; i <= x * mapscale / iconSize + 1; i++)
		{
			mg.setClip(i * iconSize, 0, iconSize, iconSize);
			// mapTiles is a strip of icon-sized cells. Each setClip plus negative x offset picks
			// one cell.
			mg.drawImage(mapTiles, i * iconSize - iconSize * 7, 0, Graphics.TOP | Graphics.LEFT);
			mg.setClip(i * iconSize, y * mapscale + iconSize, iconSize, iconSize);
			mg.drawImage(mapTiles, i * iconSize - iconSize * 7, y * mapscale + iconSize, Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 1; i <= y * mapscale / iconSize + 1; i++)
		{
			mg.setClip(0, i * iconSize, iconSize, iconSize);
			mg.drawImage(mapTiles, -iconSize * 6, (i * iconSize), Graphics.TOP | Graphics.LEFT);
			mg.setClip(x * mapscale + iconSize, i * iconSize, iconSize, iconSize);
			mg.drawImage(mapTiles, x * mapscale + iconSize - iconSize * 6, i * iconSize, Graphics.TOP | Graphics.LEFT);
		}

		mg.setClip(0, 0, iconSize, iconSize);
		mg.drawImage(mapTiles, -iconSize * 2, 0, Graphics.TOP | Graphics.LEFT);
		mg.setClip(0, y * mapscale + iconSize, iconSize, iconSize);
		mg.drawImage(mapTiles, -iconSize * 4, y * mapscale + iconSize, Graphics.TOP | Graphics.LEFT);
		mg.setClip(x * mapscale + iconSize, 0, iconSize, iconSize);
		mg.drawImage(mapTiles, x * mapscale + iconSize - iconSize * 3, 0, Graphics.TOP | Graphics.LEFT);
		mg.setClip(x * mapscale + iconSize, y * mapscale + iconSize, iconSize, iconSize);
		mg.drawImage(mapTiles, x * mapscale + iconSize - iconSize * 5, y * mapscale + iconSize, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < x; i++)
		{
			for (int j = 0; j < y; j++)
			{
				// The clip is icon-sized, but tiles are only mapscale apart, so later tiles
				// overdraw earlier ones.
				mg.setClip((i + 1) * mapscale, (j + 1) * mapscale, iconSize, iconSize);
				if (tiles[i][j] > 0 && tiles[i][j] < 15)
				{
					mg.drawImage(mapTiles, (i + 1) * mapscale - iconSize, (j + 1) * mapscale, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					mg.drawImage(mapTiles, (i + 1) * mapscale, (j + 1) * mapscale, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		Sprite item;
		mg.setClip(0, 0, GameScene.screenWidth, GameScene.screenHeight);
		for (int i = 0; i < GameScene.items.length; i++)
		{
			item = GameScene.items[i];
			if (item.active)
			{
				// World pixels go to tile, then to minimap pixels, shifted by the border.
				mg.drawImage(boneIcon, FixedMath.toInt(item.posX) / tileSize * mapscale + iconSize, FixedMath.toInt(item.posY) / tileSize * mapscale + iconSize, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		Sprite enemy;
		for (int i = 0; i < GameScene.enemies.length; i++)
		{
			enemy = GameScene.enemies[i];
			if (enemy.active)
			{
				mg.drawImage(dogIcon, FixedMath.toInt(enemy.posX) / tileSize * mapscale + iconSize, FixedMath.toInt(enemy.posY) / tileSize * mapscale + iconSize, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		mg.drawImage(playerIcon, FixedMath.toInt(GameScene.player.posX) / tileSize * mapscale + iconSize, FixedMath.toInt(GameScene.player.posY) / tileSize * mapscale + iconSize, Graphics.HCENTER | Graphics.VCENTER);
		return mapped;
	}
}
