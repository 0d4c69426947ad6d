import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chases the boy while free. While carrying a captured dog it stands still until chaseTimer passes
 * chaseLimit, then it puts the captive back.
 */
public class Dog extends Sprite {

    public boolean chasing = false;
    final int chaseLimit = MathUtil.toFixed(5000);
    final int chaseStep = MathUtil.toFixed(1000);
    int chaseTimer = 0; // Timer in fixed-point
    Image idleImage; // Instance-specific idle image
    int turnRate; // Rate at which the dog can turn, in fixed-point
    Dog target;

    public Dog() {
        moveSpeed = MathUtil.toFixed(32);
        turnRate = MathUtil.toFixed(40); // Convert to fixed-point
        heading = 0;
        // A random start frame of 0 to 3 keeps dogs from animating in step.
        animFrame = MathUtil.toFixed(Math.abs(random.nextInt() % 4));
        idleImage = GameScene.lbt;
        image = GameScene.lbt;
        // The sheet has 5 direction columns and 3 animation rows.
        setFrameGrid(5, 3);
        frameCount = 3;
    }

    public final void update(int delta) {
        if (active) {
            animSpeed = MathUtil.ANIM_STEP;
            if (chasing) {
                // Once the timer passes chaseLimit the chase ends and the captive is released.
                chaseTimer += MathUtil.mul(chaseStep, delta);
                if (chaseTimer > chaseLimit) {
                    releaseTarget();
                }
            } else {
                // Calculate angle difference between dog and boy
                int targetAngle = GameScene.computeAngle(x, y, GameScene.boy.x, GameScene.boy.y);
                int angleDifference = normalizeAngle(targetAngle - heading);

                // Rotate towards the boy, but smoothly
                if (angleDifference > 0) {
                    // Each turn is capped at turnRate*delta. Taking the smaller of that and the
                    // gap means the heading never passes the target angle.
                    heading += MathUtil.min(MathUtil.mul(turnRate, delta), MathUtil.abs(angleDifference));
                } else if (angleDifference < 0) {
                    heading -= MathUtil.min(MathUtil.mul(turnRate, delta), MathUtil.abs(angleDifference));
                }
                // Turning can push the heading past HALF_TURN, so it is wrapped back.
                heading = normalizeAngle(heading);

                // Move forward in the direction the dog is facing
                move(delta);
            }
            updateAnimation(delta);
        }
    }

    // Draws the dog and arrow to find dog
    public final void draw(Graphics g) {
        if (active) {
            // findPath returns null when no arrow is drawn. Otherwise [0] and [1] are a world
            // pixel position and [2] is the cell index in arrowsDogImage.
            int[] arrow = GameScene.findPath(GameScene.boy.x, GameScene.boy.y, x, y, MathUtil.toFixed(Level.cameraX), MathUtil.toFixed(Level.cameraY), true);
            if (arrow != null && GameScene.arrowsDogImage != null) {
                // Arrow cells are square, so the strip height is also one cell's width.
                int arrowWidth = GameScene.arrowsDogImage.getHeight();
                // Clamped only at the right and bottom edges, so the whole cell stays on screen
                // there.
                int arrowX = Math.min(GameScene.screenWidth - arrowWidth, arrow[0] - Level.cameraX);
                int arrowY = Math.min(GameScene.screenHeight - arrowWidth, arrow[1] - Level.cameraY);

                g.setClip(arrowX, arrowY, arrowWidth, arrowWidth);
                // Shifting the strip left by arrow[2] cells puts the chosen cell under the clip.
                g.drawImage(GameScene.arrowsDogImage, arrowX - arrow[2] * arrowWidth, arrowY, Graphics.TOP | Graphics.LEFT);
            }
        }
        super.draw(g);
    }

    // Checks if another dog is near the current dog
    public final boolean isNear(Dog otherDog) {
        // A dog is never near itself.
        if (this == otherDog) {
            return false;
        }
        // Uses a box test per axis, in pixels, sized by this dog's half frame. An inactive dog
        // never reports being near.
        if (active && MathUtil.toPixel(MathUtil.abs(x - otherDog.x)) < this.frameWidth / 2 &&
                MathUtil.toPixel(MathUtil.abs(y - otherDog.y)) < this.frameHeight / 2) {
            return true;
        }
        return false;
    }

    // Checks if the boy is near the current dog
    public final boolean isNearBoy(Boy boy) {
        // The box here is a third of the frame, tighter than isNear, and active is not checked.
        if (MathUtil.toPixel(MathUtil.abs(x - boy.x)) < this.frameWidth / 3 &&
                MathUtil.toPixel(MathUtil.abs(y - boy.y)) < this.frameHeight / 3) {
            return true;
        }
        return false;
    }

    // Initiates a chase with the target dog
    public final void startChase(Dog targetDog) {
        target = targetDog;
        chasing = true;
        heading = 0;
        image = GameScene.asd;
        // The chase sheet has one column and four animation rows, which also sets frameCount to 4.
        setFrameGrid(1, 4);
        // The captive is hidden while carried; releaseTarget reactivates it.
        targetDog.active = false;
    }

    // Releases the chased target and resets the dog
    private void releaseTarget() {
        heading = MathUtil.START_HEADING;
        image = idleImage;
        setFrameGrid(5, 3);
        frameCount = 3;
        animFrame = MathUtil.abs(MathUtil.toFixed(random.nextInt() % 4));
        chasing = false;
        chaseTimer = 0;
        int attempt = 0;
        do {
            // Position the target dog relative to the current dog
            target.x = this.x - MathUtil.toFixed(this.frameWidth / 4 + random.nextInt() % 2 * this.frameWidth);
            target.y = this.y - MathUtil.toFixed(this.frameHeight / 4 + random.nextInt() % 2 * this.frameHeight);
            // After 21 failed tries, this dog jumps to a random map spot on each round, which
            // gives the captive a new anchor.
            if (attempt > 20) {
                // Fallback: move this dog to a random spot on the map
                x = MathUtil.abs(MathUtil.toFixed(random.nextInt() % GameScene.level.mapWidth));
                y = MathUtil.abs(MathUtil.toFixed(random.nextInt() % GameScene.level.mapHeight));
            }
            attempt++;
        } while (GameScene.level.overlapsWall(MathUtil.toPixel(target.x), MathUtil.toPixel(target.y), frameWidth, frameHeight) || isNear(target));
        target.heading = -MathUtil.START_HEADING;
        target.active = true;
    }
}
