/*
 * Enemies chase the player. Each update turns the enemy toward the player's bearing at a limited
 * rate and moves it through Sprite.move, which slides along tiles. Once attack() pairs it with
 * another Enemy, the enemy hides that partner, switches to fight frames and stays put while a
 * timer climbs. respawn() then restores the walking frames and places the partner close by, at a
 * spot that overlaps neither tiles nor this enemy. paint draws a pointer arrow from the player's
 * position toward this enemy before the sprite itself. Positions, angles and timers are all
 * FixedMath fixed-point values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chases the player; after attack() it fights in place, then respawns its target.
 */
public class Enemy extends Sprite
{
  public boolean fighting = false;

  final int fightLimit = FixedMath.toFixed(5000);
  final int fightStep = FixedMath.toFixed(1000);
  /**
   * Advanced only while fighting, and reset to zero by respawn.
   */
  int fightTimer = 0;

  Enemy target;
  int turnRate;

  /**
   * Keeps the walking frames so that respawn can restore them after attack swaps in fightFrames.
   */
  Image[] alternateFrames;

  public Enemy()
  {
    speed = FixedMath.toFixed(80);
    turnRate = FixedMath.toFixed(90);

    angle = 0;
    // The starting animation frame is a random whole frame from 0 to 3, so enemies do not animate
    // in step.
    frameIndex = FixedMath.toFixed(Math.abs(random.nextInt() % 4));

    alternateFrames = GameScene.dogFrames;
    frames = GameScene.dogFrames;
    setFrames(4, 6);
    // Set after setFrames, which would otherwise leave frameCount at its rows value of 6.
    frameCount = 3;
  }

  public final void update(int frameRate)
  {
    if (!active) { return; }

    animSpeed = FixedMath.eight;
    if (fighting)
    {
      // With frameRate = toFixed(20), each call adds toFixed(50), so the fight ends after 101
      // calls.
      fightTimer += FixedMath.divide(fightStep, frameRate);
      if (fightTimer > fightLimit)
      {
        respawn();
      }
    }
    else
    {
      int angleBetween = GameScene.angleBetween(posX, posY, GameScene.player.posX, GameScene.player.posY);
      // Turns the shorter way, at most turnRate / frameRate per call, and never past the player's
      // bearing.
      int diff = wrapAngle(angleBetween - angle);
      if (diff > 0)
      {
        angle += FixedMath.min(FixedMath.divide(turnRate, frameRate), FixedMath.abs(diff));
      }
      else if (diff < 0)
      {
        angle -= FixedMath.min(FixedMath.divide(turnRate, frameRate), FixedMath.abs(diff));
      }
      // The turn step can carry angle past 180, so it is wrapped back into -180 to 180 for
      // getDirectionFrame.
      angle = wrapAngle(angle);
      move(frameRate);
    }
    advanceAnimation(frameRate);
  }

  public final void paint(Graphics g)
  {
    if (active)
    {
      // arrow holds pixel coordinates plus, in [2], the column of the arrow strip. The clip
      // shows one square cell kept within the right and bottom screen edges.
      int[] arrow = GameScene.findArrowPoint(GameScene.player.posX, GameScene.player.posY, posX, posY,
                                             FixedMath.toFixed(Level.cameraX), FixedMath.toFixed(Level.cameraY), true);

      if (arrow != null && GameScene.arrowsDogImage != null)
      {
        int sz = GameScene.arrowsDogImage.getHeight();
        int arrowX = Math.min(GameScene.screenWidth - sz, arrow[0] - Level.cameraX);
        int arrowY = Math.min(GameScene.screenHeight - sz, arrow[1] - Level.cameraY);
        g.setClip(arrowX, arrowY, sz, sz);
        g.drawImage(GameScene.arrowsDogImage, arrowX - sz * arrow[2], arrowY, Graphics.TOP | Graphics.LEFT);
      }
    }
    super.paint(g);
  }

  public final boolean collidesWith(Enemy dog)
  {
    if (this == dog)
    {
      return false;
    }
    // Compares centres in whole pixels against half of this sprite's size on each axis. Only this
    // sprite's active flag is checked, not the other's.
    if (active
        && FixedMath.toInt(FixedMath.abs(posX - dog.posX)) < ((width / 2))
        && FixedMath.toInt(FixedMath.abs(posY - dog.posY)) < (height / 2))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public final boolean touchesDino(Player2 d)
  {
    // This box is tighter than the one in collidesWith, at one third of the size on each axis, and
    // active is not checked.
    if (FixedMath.toInt(FixedMath.abs(posX - d.posX)) < ((width / 3))
        && FixedMath.toInt(FixedMath.abs(posY - d.posY)) < (height / 3))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public final void attack(Enemy dog)
  {
    target = dog;
    fighting = true;
    angle = 0;
    frames = GameScene.fightFrames;
    setFrames(1, 4);
    // The partner stays hidden until respawn reactivates it.
    dog.active = false;
  }

  private void respawn()
  {
    angle = FixedMath.ninety;
    frames = alternateFrames;
    setFrames(4, 6);
    frameCount = 3;
    frameIndex = FixedMath.abs(FixedMath.toFixed(random.nextInt() % 4));
    fighting = false;
    fightTimer = 0;
    int attempt = 0;
    // nextInt() % 2 is -1, 0 or 1, so the partner lands at one of three offsets on each axis. With
    // width 24 it sits 18 px right, 6 px left or 30 px left of this enemy. After 20 failed tries,
    // this enemy also jumps to a random spot in the world on every pass, until the partner
    // overlaps neither tiles nor this enemy.
    do
    {
      target.posX = posX
                  - FixedMath.toFixed(width / 4 + (random.nextInt() % 2) * width);
      target.posY = posY
                  - FixedMath.toFixed(height / 4 + (random.nextInt() % 2) * height);
      if (attempt > 20)
      {
        posX = FixedMath.abs(FixedMath.toFixed(random.nextInt() % GameScene.world.pixelWidth));
        posY = FixedMath.abs(FixedMath.toFixed(random.nextInt() % GameScene.world.pixelHeight));
      }
      attempt++;
    }
    while ((GameScene.world.overlapsTiles(FixedMath.toInt(target.posX), FixedMath.toInt(target.posY), width, height))
           || (collidesWith(target)));

    // The freed partner starts facing -90 degrees.
    target.angle = -FixedMath.ninety;
    target.active = true;
  }
}
