package unnamed;

/**
 * Touch tests for the game.
 */
public final class Overlap {
	/**
	 * Whether a and b had contact points in the world's last step.
	 */
	public static boolean test(Body a, Body b) {
		// Only a's list is asked, so the answer is what was recorded on a.
		return a.isTouching(b);
	}
}
