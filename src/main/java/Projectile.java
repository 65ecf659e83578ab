/**
 * Projectile.java
 *
 * Trajectory from a start point to an end point, with a bomb animation.
 */
public final class Projectile {

    /** Current position: the start, moved toward the target each frame */
    int x, y;

    /** Ending position (target) */
    int targetX, targetY;

    /** Horizontal speed */
    int stepX;

    /** Vertical speed */
    int stepY;

    /** Bomb animation */
    AnimPlayer bombAv;

    /**
     * Initialize the projectile trajectory and its bomb animation.
     *
     * @param srcX  Source X position
     * @param srcY  Source Y position
     * @param dstX  Destination X position
     * @param dstY  Destination Y position
     * @param speed Base speed (used to compute both X and Y speed proportionally)
     */
    public final void init(int srcX, int srcY, int dstX, int dstY, int speed) {
        x = srcX;
        y = srcY;
        targetX = dstX;
        targetY = dstY;

        // Compute X and Y speed proportional to the distance ratio
        int dx = Math.abs(srcX - dstX);
        int dy = Math.abs(srcY - dstY);

        if (dx > dy) {
            stepX = speed;
            stepY = Math.abs(srcY - dstY) * stepX / Math.abs(srcX - dstX);
        } else {
            stepY = speed;
            // A flight to its own start point has no distance on either axis and stays put.
            stepX = dy == 0 ? 0 : Math.abs(srcX - dstX) * stepY / Math.abs(srcY - dstY);
        }

        // Load the bomb animation
        bombAv = new AnimPlayer();
        bombAv.load("/av/bombAv1.av");
    }
}
