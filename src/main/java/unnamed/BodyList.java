/*
 * Keeps bodies in the order they were added by handing each call to an EventList; Body keeps one
 * to record the bodies it touched in the world's last step.
 */
package unnamed;

import main.EventList;

/**
 * Bodies in the order they were added.
 */
public final class BodyList {
	private final EventList bodies = new EventList();

	public final void add(Body body) {
		bodies.add(body);
	}

	public final boolean remove(Body body) {
		return bodies.remove(body);
	}

	/**
	 * Only bodies go in through add, so the cast back to Body holds.
	 */
	public final Body get(int i) {
		return (Body) bodies.get(i);
	}

	public final int size() {
		return bodies.size();
	}

	public final boolean contains(Body body) {
		return bodies.contains(body);
	}

	public final void clear() {
		bodies.clear();
	}
}
