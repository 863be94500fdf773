package unnamed;

import main.FixedVector;

/**
 * A disc centred on the body.
 */
public final class CircleShape extends ShapeBase {
	private final FixedVector radius;

	public CircleShape(FixedVector radius) {
		super(radius);
		this.radius = radius;
	}

	public final FixedVector getRadius() {
		return radius;
	}

	// m * r * r / 2
	final FixedVector inertia(FixedVector mass) {
		// Mass 4 and radius 3 give 4 * 3 * 3 / 2 = 18.
		return mass.multiply(radius).multiply(radius).multiply(FixedVector.HALF);
	}
}
