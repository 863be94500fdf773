package unnamed;

import main.FixedVector;

/**
 * A square around a shape's origin that holds the whole shape at any angle: the half side is the
 * distance to the farthest point.
 */
public final class Bounds {
	private final FixedVector radius;

	public Bounds(FixedVector radius) {
		this.radius = radius;
	}

	public final FixedVector getRadius() {
		return radius;
	}

	/**
	 * Whether these bounds at (x1, y1) and other at (x2, y2) overlap. Touching counts.
	 */
	public final boolean testOverlap(FixedVector x1, FixedVector y1, Bounds other,
			FixedVector x2, FixedVector y2) {
		FixedVector reach = radius.add(other.radius);
		// The axes are tested apart, on squares. Radii 2 and 3 at dx = dy = 5 pass, though the
		// centres are about 7.07 apart.
		return !FixedVector.abs(x1.subtract(x2)).greaterThan(reach)
				&& !FixedVector.abs(y1.subtract(y2)).greaterThan(reach);
	}
}
