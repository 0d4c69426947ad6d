/**
 * A sprite showing a single frame, never turned by heading.
 */
public class Bone extends Sprite {

    public Bone() {
        image = GameScene.ng;
        setFrameGrid(1, 1);
    }

    public final int getDirectionFrame() {
        return 0;
    }
}
