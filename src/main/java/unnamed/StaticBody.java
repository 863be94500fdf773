package unnamed;

import main.FixedVector;

/**
 * A body that never moves: zero inverse mass and inertia. Static bodies share one collision group,
 * so they are never tested against each other.
 */
public final class StaticBody extends Body {
	public StaticBody(ShapeBase shape) {
		super(shape, FixedVector.ZERO);
		// Group 1 is shared by every static body, which keeps static bodies out of each other's
		// pairs.
		collisionGroup = 1;
	}
}
