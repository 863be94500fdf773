package unnamed;

import main.EventList;

/**
 * The contact pairs a world keeps from one step to the next. Pairs are equal when they hold the
 * same two bodies.
 */
public final class ContactStore {
	private final EventList pairs = new EventList();

	public final void add(ContactPair pair) {
		pairs.add(pair);
	}

	public final boolean contains(ContactPair pair) {
		// Lookups compare by the two bodies, so a newly built pair for the same bodies finds the
		// stored one.
		return pairs.contains(pair);
	}

	public final int indexOf(ContactPair pair) {
		return pairs.indexOf(pair);
	}

	public final ContactPair get(int i) {
		return (ContactPair) pairs.get(i);
	}

	public final boolean remove(ContactPair pair) {
		return pairs.remove(pair);
	}

	public final int size() {
		return pairs.size();
	}

	public final void clear() {
		pairs.clear();
	}
}
