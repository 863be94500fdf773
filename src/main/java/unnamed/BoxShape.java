package unnamed;

import main.FixedVector;

/**
 * A width by height rectangle centred on the body.
 */
public final class BoxShape extends Shape {
	private final Sweep size;

	public BoxShape(FixedVector width, FixedVector height) {
		// Corners sit at half sizes: width 10 and height 4 give (±5, ±2).
		super(corners(width.multiply(FixedVector.HALF), height.multiply(FixedVector.HALF)));
		size = new Sweep(width, height);
	}

	// top left, top right, bottom right, bottom left
	private static Sweep[] corners(FixedVector w, FixedVector h) {
		// This order makes Geometry.perpendicular point outward; the top edge gives (0, -width).
		return new Sweep[] { new Sweep(w.negate(), h.negate()), new Sweep(w, h.negate()),
				new Sweep(w, h), new Sweep(w.negate(), h) };
	}

	/**
	 * The width as x and the height as y.
	 */
	public final Pair getSize() {
		return size;
	}
}
