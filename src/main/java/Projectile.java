/**
 * Projectile.java
 *
 * Trajectory from a start point to an end point, with a bomb animation.
 */
public final class Projectile {

    /** Starting position */
    int startX, startY;

    /** Ending position (target) */
    int endX, endY;

    /** Horizontal speed */
    int speedX;

    /** Vertical speed */
    int speedY;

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
        startX = srcX;
        startY = srcY;
        endX = dstX;
        endY = dstY;

        // Compute X and Y speed proportional to the distance ratio
        int dx = Math.abs(srcX - dstX);
        int dy = Math.abs(srcY - dstY);

        if (dx > dy) {
            speedX = speed;
            speedY = Math.abs(srcY - dstY) * speedX / Math.abs(srcX - dstX);
        } else {
            speedY = speed;
            // A flight to its own start point has no distance on either axis and stays put.
            speedX = dy == 0 ? 0 : Math.abs(srcX - dstX) * speedY / Math.abs(srcY - dstY);
        }

        // Load the bomb animation
        bombAv = new AnimPlayer();
        bombAv.load("/av/bombAv1.av");
    }
}
