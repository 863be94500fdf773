package unnamed;

import main.Collision;
import main.EventList;
import main.FixedVector;

/**
 * Steps a set of bodies and keeps the contact pairs found between them from one pass to the next.
 * Each step is handed to a StepListener, which decides what to run.
 */
public class PhysicsWorld {
	protected BodyList bodies = new BodyList();
	protected ContactStore contactStore =
		new ContactStore();
	
	private StepListener listener;
	
	private EventList events = new EventList();
	private FixedVector elapsed =
		new FixedVector( 0L );
	
	public PhysicsWorld( StepListener listener ) {
		this.listener = listener;
	}
	
	/**
	 * The elapsed total grows before the listener runs, so the listener and any solver built in
	 * this step see the time including dt.
	 */
	public final void step( FixedVector dt ) {
		elapsed.addAssign( dt );
		listener.onStep( this, bodies, dt );
	}
	
	public void clear() {
		bodies.clear();
		contactStore.clear();
	}
	
	public void addBody( Body body ) {
		body.setAwake( true );
		bodies.add( body );
	}
	
	public void removeBody( Body body ) {
		body.setAwake( false );
		bodies.remove( body );
	}
	
	public final BodyList getBodies() {
		return bodies;
	}
	
	/**
	 * Checks each unordered pair once (j starts at i + 1). Bodies that are not awake and
	 * collidable are skipped, and so are
	 * pairs sharing a collision group bit, pairs joined by a joint, and pairs where both inverse
	 * masses are zero.
	 */
	public final void updateContacts( BodyList bodies, FixedVector stepValue ) {
		for ( int i = 0, size = bodies.size();
			i < size; i++ ) {
			Body A;
			if (!(A = bodies.get(i)).isAwake()) {
				continue;
			} else {
				for ( int j = i + 1;
					j < size; j++ ) {
					Body B;
					if (!(B = bodies.get(j)).isAwake() ||
							(A.getCollisionGroup() & B.getCollisionGroup()) != 0 ||
							A.getJoints().isConnected(B) ||
							(A.getInvMass().isZero() && B.getInvMass().isZero())
							) {
						continue;
					} else {
						ContactPair pair;
						pair = Collision.createPair(A, B);
						if (A.getShape().getBounds().testOverlap(A.getPosition().x,
								A.getPosition().y, B.getShape().getBounds(),
								B.getPosition().x, B.getPosition().y)) {
							pair.updateContacts(stepValue);
							if (pair.getContactCount() > 0) {
								A.addContact(B);
								B.addContact(A);
								// A pair already stored keeps its stored object and only takes the
								// new contact points. The fresh pair goes back to the pool, so the
								// store never holds two copies of the same pair.
								if (contactStore.contains(pair)) {
									ContactPair existing = contactStore.get(contactStore.indexOf(pair));
									existing.setContacts(pair.getContacts(), pair.getContactCount());
									Collision.releasePair(pair);
									continue;
								} else {
									// A new pair's first contact point gives the point, the normal
									// and the friction impulse. This read assumes a contact count
									// above zero, which was checked above.
									ContactPoint cp = pair.getContact( 0 );
									Sweep sweepA = cp.position;
									Sweep sweepB = cp.normal;
									FixedVector friction = cp.tangentImpulse;
									if ( events.size() != 0 ) {
										new ContactSolver( elapsed, A, B, sweepA, sweepB, friction );
										for ( int k = 0;
											k < events.size(); k++ ) {
											events.get( k );
										}
									}
									contactStore.add( pair );
									pair.updateFriction();
									continue;
								}
							}
						}
						// no overlap or no contact points: drop the pair
						Collision.releasePair( pair );
						contactStore.remove( pair );
					}
				}
			}
		}
	}
	
}
