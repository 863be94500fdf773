package unnamed;

import main.FixedVector;

/**
 * A rigid body: a shape with a position, an angle and their velocities. The solvers write into the
 * velocities and the bias velocities, and World moves the body by both, then drops the bias.
 */
public class Body {
	/**
	 * The side of the square world that GameCanvas walls in.
	 */
	private static final FixedVector WORLD_SIZE = new FixedVector(176L);

	public int fillColor;
	public int lineColor;
	/**
	 * A velocity kept for later: the ball's launch, or what a static body gives the ball once.
	 */
	public Sweep initialVelocity;
	public boolean inInventory;

	private final String name;
	private final ShapeBase shape;
	private final FixedVector invMass;
	private final FixedVector invInertia;
	private final Sweep position = new Sweep();
	private FixedVector angle = FixedVector.ZERO;
	private final Sweep velocity = new Sweep();
	private FixedVector angularVelocity = FixedVector.ZERO;
	private final Sweep biasVelocity = new Sweep();
	private FixedVector biasAngularVelocity = FixedVector.ZERO;
	private FixedVector friction = FixedVector.HALF;
	private FixedVector restitution = FixedVector.HALF;
	int collisionGroup = 0;
	private boolean awake = false;
	private boolean collidable = true;
	private final JointList joints = new JointList();
	// the bodies met in the world's last step
	private final BodyList touching = new BodyList();

	/**
	 * A mass of zero makes a body that never moves.
	 */
	public Body(String name, ShapeBase shape, FixedVector mass) {
		this.name = name;
		this.shape = shape;
		// A zero mass gives zero inverse mass and inertia, so impulses scale to nothing instead of
		// dividing by zero.
		if (mass.isZero()) {
			invMass = FixedVector.ZERO;
			invInertia = FixedVector.ZERO;
		} else {
			invMass = FixedVector.ONE.divide(mass);
			// For example, a CircleShape of radius 2 and mass 3 has inertia 6, so invInertia is
			// 1/6.
			invInertia = FixedVector.ONE.divide(shape.inertia(mass));
		}
	}

	public Body(ShapeBase shape, FixedVector mass) {
		this(null, shape, mass);
	}

	public final String toString() {
		// Without a name, Object's own text is used.
		return name == null ? super.toString() : name;
	}

	public final ShapeBase getShape() {
		return shape;
	}

	/**
	 * The values are copied, so the body never changes what it was given.
	 */
	public final void setPosition(FixedVector x, FixedVector y) {
		position.x = new FixedVector(x);
		position.y = new FixedVector(y);
	}

	public final Pair getPosition() {
		// This returns the body's own Sweep, so a caller holding it sees later moves.
		return position;
	}

	public final void setAngle(FixedVector angle) {
		this.angle = new FixedVector(angle);
	}

	public final FixedVector getAngle() {
		return angle;
	}

	public final void setVelocity(Sweep v) {
		velocity.x = new FixedVector(v.x);
		velocity.y = new FixedVector(v.y);
	}

	public final Pair getVelocity() {
		return velocity;
	}

	public final FixedVector getAngularVelocity() {
		return angularVelocity;
	}

	// The velocities are replaced, never changed in place, so readers keep what they read.
	public final void addVelocity(Sweep dv) {
		velocity.x = velocity.x.add(dv.x);
		velocity.y = velocity.y.add(dv.y);
	}

	public final void addAngularVelocity(FixedVector dw) {
		angularVelocity = angularVelocity.add(dw);
	}

	public final Pair getBiasVelocity() {
		return biasVelocity;
	}

	public final FixedVector getBiasAngularVelocity() {
		return biasAngularVelocity;
	}

	public final void addBiasVelocity(Sweep dv) {
		biasVelocity.x = biasVelocity.x.add(dv.x);
		biasVelocity.y = biasVelocity.y.add(dv.y);
	}

	public final void addBiasAngularVelocity(FixedVector dw) {
		biasAngularVelocity = biasAngularVelocity.add(dw);
	}

	public final FixedVector getInvMass() {
		return invMass;
	}

	public final FixedVector getInvInertia() {
		return invInertia;
	}

	/**
	 * Zero inverse mass: neither gravity nor any impulse moves the body.
	 */
	public final boolean isFixed() {
		return invMass.isZero();
	}

	public final FixedVector getFriction() {
		return friction;
	}

	public final FixedVector getRestitution() {
		return restitution;
	}

	public final void setRestitution(FixedVector restitution) {
		// The given value is kept as it is, unlike setPosition and setAngle, which copy.
		this.restitution = restitution;
	}

	/**
	 * Stops the body: all velocities back to zero.
	 */
	public final void resetMotion() {
		// The components are replaced, not the Sweeps, so a Pair taken earlier from getVelocity
		// now reads zero.
		velocity.x = FixedVector.ZERO;
		velocity.y = FixedVector.ZERO;
		angularVelocity = FixedVector.ZERO;
		biasVelocity.x = FixedVector.ZERO;
		biasVelocity.y = FixedVector.ZERO;
		biasAngularVelocity = FixedVector.ZERO;
	}

	/**
	 * A placed object may stay on a restart while its position is inside the walled world.
	 */
	public final boolean isPlacementValid() {
		// Both edges count as inside: 0 and 176 are valid on either axis.
		return position.x.isNonNegative() && position.y.isNonNegative()
				&& !position.x.greaterThan(WORLD_SIZE) && !position.y.greaterThan(WORLD_SIZE);
	}

	/**
	 * Bodies whose groups share a bit never collide.
	 */
	public final int getCollisionGroup() {
		return collisionGroup;
	}

	public final JointList getJoints() {
		return joints;
	}

	/**
	 * Set while the body is in a world.
	 */
	public final void setAwake(boolean awake) {
		this.awake = awake;
	}

	/**
	 * A held object is not collidable: it stays in the world but meets nothing.
	 */
	public final void setCollidable(boolean collidable) {
		this.collidable = collidable;
	}

	/**
	 * Whether the world looks for this body's contacts: it is in the world and collidable.
	 */
	public final boolean isAwake() {
		// The world skips a body that is held or out of the world.
		return awake && collidable;
	}

	public final void addContact(Body other) {
		// Each other body is listed once, however many contact points the step gave.
		if (!touching.contains(other)) {
			touching.add(other);
		}
	}

	final boolean isTouching(Body other) {
		return touching.contains(other);
	}

	/**
	 * Moves and turns the body by its velocities over dt, then drops the bias velocities and the
	 * contacts of the step.
	 */
	final void integrate(FixedVector dt) {
		// The body moves by velocity plus bias. For example, velocity 2, bias 1 and dt 0.5 move it
		// 1.5.
		position.x = position.x.add(velocity.x.add(biasVelocity.x).multiply(dt));
		position.y = position.y.add(velocity.y.add(biasVelocity.y).multiply(dt));
		angle = angle.add(angularVelocity.add(biasAngularVelocity).multiply(dt));
		// The bias only acts for the step in which it was added.
		biasVelocity.x = FixedVector.ZERO;
		biasVelocity.y = FixedVector.ZERO;
		biasAngularVelocity = FixedVector.ZERO;
	}

	/**
	 * After this, Overlap.test gives false until addContact records the body again.
	 */
	final void clearContacts() {
		touching.clear();
	}
}
