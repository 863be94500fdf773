package unnamed;

import main.EventList;

/**
 * The joints that hold one body.
 */
public final class JointList {
	private final EventList joints = new EventList();

	public final void add(Joint joint) {
		joints.add(joint);
	}

	public final void remove(Joint joint) {
		joints.remove(joint);
	}

	/**
	 * Whether one of these joints also holds other.
	 */
	public final boolean isConnected(Body other) {
		for (int i = 0; i < joints.size(); i++) {
			Joint joint = (Joint) joints.get(i);
			// Joints are matched by identity, and a match on either end counts.
			if (joint.getBodyA() == other || joint.getBodyB() == other) {
				return true;
			}
		}
		return false;
	}
}
