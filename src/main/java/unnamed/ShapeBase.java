package unnamed;

import main.FixedVector;

/**
 * What a body is made of. Coordinates are local: the body's position is the origin and the body
 * turns about it.
 */
public abstract class ShapeBase {
	private final Bounds bounds;

	protected ShapeBase(FixedVector radius) {
		// The bounds hold only a radius about the local origin, so they stay the same however the
		// body turns.
		bounds = new Bounds(radius);
	}

	/**
	 * The bounds that the broad phase tests before the narrow phase.
	 */
	public final Bounds getBounds() {
		return bounds;
	}

	/**
	 * The moment of inertia about the origin of a body of this shape and mass.
	 */
	abstract FixedVector inertia(FixedVector mass);
}
