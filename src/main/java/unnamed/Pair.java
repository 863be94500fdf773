package unnamed;

import main.FixedVector;

/**
 * Two FixedVector components. Body positions, box sizes and joint anchors are handed out as Pair.
 */
public abstract class Pair {
	/**
	 * The fields are public, and their owners replace them, so a held Pair shows later values.
	 */
	public FixedVector x;
	public FixedVector y;

	/**
	 * Returns the dot product of this and p.
	 */
	public abstract FixedVector dot(Pair p);
}
