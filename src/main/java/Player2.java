import javax.microedition.lcdui.Graphics;

/** 
 * Class that holds an animated character, the Player.
 */

public class Player2 extends Sprite
{
	/** 
	 * Creates a new instance of player.
	 */
	public Player2()
	{
		// This is a placeholder until initBoy finds the start tile. GameScene.world must already
		// exist, because centerCamera is called below.
		posX = FixedMath.ten;
		posY = FixedMath.ten;

		resetPlayer();
		GameScene.world.centerCamera(posX, posY);
		frameIndex = 1;
	}

	/** 
	 * Resets the player to the primary animation.
	 */
	public final void resetPlayer()
	{
		frames = GameScene.boyFrames;

		setFrames(8, 3);
		speed = FixedMath.toFixed(100);
		// Animation runs at a tenth of the movement speed.
		animSpeed = FixedMath.divide(speed, FixedMath.ten);
		frameIndex = FixedMath.initialFrame;
		angle = 0;
	}

	/** 
	 * Resets the frame set of the player.
	 */
	public final void useEndFrames()
	{
		frames = GameScene.boyEndFrames;
		
		setFrames(1, 4);
		frameIndex = 1;
		angle = 0;
	}
	
	/** 
	 * Resets the frame set of the player.
	 */
	public final void useFightFrames()
	{
		frames = GameScene.fightFrames;
		
		setFrames(1, 4);
		frameIndex = 1;
		angle = 0;
	}
	
	/** 
	 * Updates the player and performs camera movement.
	 * @param frameRate Frames per second, in fixed point.
	 */
	public final void update(int frameRate)
	{
		move(frameRate);
		advanceAnimation(frameRate);
		GameScene.world.centerCamera(posX, posY);
	}

	/** 
	 * Rotates the player. Note that the animation is not affected
	 * by the rotation.
	 */
	public final void turnLeft()
	{
		// Turns in 45-degree steps. wrapAngle keeps the angle in range.
		angle = wrapAngle(angle - FixedMath.fortyFive);
	}

	/** 
	 * Rotates the player. Note that the animation is not affected
	 * by the rotation.
	 */
	public final void turnRight()
	{
		angle = wrapAngle(angle + FixedMath.fortyFive);
	}

	/** 
	 * Paints the player.
	 * @param g Graphics context to paint to.
	 */
	public final void paint(Graphics g)
	{
		super.paint(g);
	}
	
	/** 
	 * Determines whether this player collides with another sprite.
	 * @param sprite Sprite to check in relation to the boy.
	 * @return True if this sprite collides with the one passed.
	 */
	public final boolean collidesWith(StaticSprite sprite)
	{
		// Horizontal reach is 1.5 times the item width; vertical reach is the player's own height.
		// Differences are fixed point and converted before comparing.
		if(FixedMath.toInt(FixedMath.abs(posX-sprite.posX)) < sprite.width*3/2 && Math.abs(FixedMath.toInt(posY-sprite.posY)) < this.height)
			return true;
		return false;
	}
}
