package unnamed;

/**
 * Finds the contacts between two bodies of the shapes it knows.
 */
public interface CollisionSource {
	/**
	 * Fills contacts from the start and returns how many were filled.
	 */
	int computeContacts(ContactPoint[] contacts, Body bodyA, Body bodyB);

	/**
	 * CollisionDispatcher calls only computeContacts and never asks this.
	 */
	boolean canCollide(Body bodyA, Body bodyB);
}
