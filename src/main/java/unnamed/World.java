package unnamed;

import main.Collision;
import main.EventList;
import main.FixedVector;

/**
 * The game's world: bodies under gravity, their contacts, and joints, moved in fixed steps of
 * 1/100 s.
 */
public final class World extends PhysicsWorld {
	private static final FixedVector STEPS_PER_SECOND = new FixedVector(100L);
	/**
	 * 1 / 100 = 0.01 s.
	 */
	private static final FixedVector TIME_STEP = FixedVector.ONE.divide(STEPS_PER_SECOND);

	private final Sweep gravity;
	private final int iterations;
	private final EventList joints = new EventList();

	/**
	 * iterations is the number of solver passes in each step.
	 */
	public World(Sweep gravity, int iterations, StepListener listener) {
		super(listener);
		this.gravity = gravity;
		this.iterations = iterations;
	}

	public final void addJoint(Joint joint) {
		joints.add(joint);
		joint.getBodyA().getJoints().add(joint);
		joint.getBodyB().getJoints().add(joint);
	}

	/**
	 * Drops every body, joint and contact pair. The pairs were the only ones taken from the pool,
	 * so the whole pool is free again.
	 */
	public final void clear() {
		// Each joint is taken off both of its bodies' lists before the world's list is cleared.
		for (int i = 0; i < joints.size(); i++) {
			Joint joint = (Joint) joints.get(i);
			joint.getBodyA().getJoints().remove(joint);
			joint.getBodyB().getJoints().remove(joint);
		}
		joints.clear();
		super.clear();
		// This comes after super.clear, once no stored pair is in use any more.
		Collision.resetContacts();
	}

	/**
	 * One step: gravity, the contacts (found through PhysicsWorld.step), the solver's passes over
	 * contacts and joints, then the move. Only awake bodies fall and move: a held one stays where
	 * it is put.
	 */
	public final void step() {
		BodyList bodies = getBodies();
		// The velocity added each step: gravity * 0.01.
		Sweep fall = Geometry.scale(gravity, TIME_STEP);
		for (int i = 0; i < bodies.size(); i++) {
			Body body = bodies.get(i);
			// Contacts are cleared before the step, so isTouching below sees only contacts from
			// this step.
			body.clearContacts();
			if (body.isAwake() && !body.isFixed()) {
				body.addVelocity(fall);
			}
		}
		step(TIME_STEP);
		// A stored pair whose bodies did not touch in this step is dropped: one of them was held,
		// taken out of the world or moved away. A body taken out is not awake, and its own list of
		// touching bodies was not cleared.
		for (int i = contactStore.size() - 1; i >= 0; i--) {
			ContactPair pair = contactStore.get(i);
			if (!pair.getBodyA().isAwake() || !pair.getBodyA().isTouching(pair.getBodyB())) {
				// Walking from the end keeps the indices still to be visited valid when an entry
				// is removed.
				contactStore.remove(pair);
				// The pair goes back to the pool only after it has left the store.
				Collision.releasePair(pair);
			}
		}
		for (int i = 0; i < contactStore.size(); i++) {
			contactStore.get(i).integrate(STEPS_PER_SECOND, TIME_STEP, FixedVector.ONE);
		}
		for (int i = 0; i < joints.size(); i++) {
			((Joint) joints.get(i)).computeEffectiveMass(STEPS_PER_SECOND);
		}
		// Within each pass, contacts are solved before joints. More passes let the two settle
		// against each other.
		for (int pass = 0; pass < iterations; pass++) {
			for (int i = 0; i < contactStore.size(); i++) {
				contactStore.get(i).solve();
			}
			for (int i = 0; i < joints.size(); i++) {
				((Joint) joints.get(i)).solveVelocity();
			}
		}
		// Positions move only after every velocity pass is done.
		for (int i = 0; i < bodies.size(); i++) {
			Body body = bodies.get(i);
			if (body.isAwake() && !body.isFixed()) {
				body.integrate(TIME_STEP);
			}
		}
	}
}
