package unnamed;

import main.FixedVector;

/**
 * The event of two bodies starting to touch, as PhysicsWorld builds it for its listeners: when,
 * which bodies, the contact's point and normal, and its friction impulse.
 */
public final class ContactSolver {
	public final FixedVector time;
	public final Body bodyA;
	public final Body bodyB;
	public final Sweep point;
	public final Sweep normal;
	public final FixedVector friction;

	public ContactSolver(FixedVector time, Body bodyA, Body bodyB, Sweep point, Sweep normal,
			FixedVector friction) {
		// Only time is copied. Point, normal and friction stay shared with the caller.
		this.time = new FixedVector(time);
		this.bodyA = bodyA;
		this.bodyB = bodyB;
		this.point = point;
		this.normal = normal;
		this.friction = friction;
	}
}
