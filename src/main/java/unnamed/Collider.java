/*
 * Builds contact points between two polygon bodies. computeContacts places each body's vertices at
 * its position and angle, then pairs edges with a Segmenter along the line between the two
 * centroids. clipEdges turns those pairs into EdgeRef groups through ContactBuilder, and
 * emitContacts writes each group as one or two entries of the caller's ContactPoint array. The
 * centroid Sweeps come from the Collision pool and are handed back with releaseSweep once the
 * groups are built.
 */
package unnamed;

import main.Collision;
import main.FixedVector;

public class Collider implements CollisionSource {
	
	public int computeContacts(ContactPoint[] contacts, Body bodyA, Body bodyB){
		Shape shapeA = (Shape)bodyA.getShape();
		Shape shapeB = (Shape)bodyB.getShape();
		Sweep[] edgesA = shapeA.getVertices(bodyA.getPosition(), bodyA.getAngle());
		Sweep[] edgesB = shapeB.getVertices(bodyB.getPosition(), bodyB.getAngle());
		// The centroid is offset by the body position.
		Sweep centerA = Collision.createSweep(shapeA.getCentroid());
		centerA.add(bodyA.getPosition());
		Sweep centerB = Collision.createSweep(shapeB.getCentroid());
		centerB.add(bodyB.getPosition());
		EdgeRef[][] edges = clipEdges(edgesA, edgesB, findEdgePairs(centerA, centerB, edgesA, edgesB));
		Collision.releaseSweep(centerA);
		Collision.releaseSweep(centerB);
		return emitContacts(contacts, edgesA, edgesB, edges);
	}
	
	/**
	 * The axis is centerB minus centerA and is not normalized. Each returned pair holds an A edge
	 * index at [0] and a B edge index at [1], which is what clipEdges reads.
	 */
	private int[][] findEdgePairs(Sweep centerA, Sweep centerB, Sweep[] edgesA, Sweep[] edgesB){
		Sweep axis = Collision.createSweep(centerB);
		axis.subtract(centerA);
		Segmenter segmenter = new Segmenter(axis);
		segmenter.addEdges(true, edgesA);
		segmenter.addEdges(false, edgesB);
		return segmenter.getPairs();
	}
	
	public boolean canCollide(Body bodyA, Body bodyB){
		return false;
	}

	public static EdgeRef[][] clipEdges(Sweep[] edgesA, Sweep[] edgesB, int[][] points){
		// With no pairs an empty group array comes back, so emitContacts returns 0 and leaves
		// every contact untouched.
		if(points.length == 0) return new EdgeRef[0][2];
		ContactBuilder cb = new ContactBuilder(edgesA, edgesB);
		for(int i = 0; i < points.length; i++){
			cb.add(points[i][0], points[i][1]);
		}
		return cb.build();
	}

	public final int emitContacts(ContactPoint[] contacts, Sweep[] edgesA, Sweep[] edgesB, EdgeRef[][] edges){
		if(edges.length == 0) return 0;
		int contactCount = 0;
		for(int i = 0; i < edges.length; i++ ){
			// Once every slot is filled the array length is returned, even if groups remain.
			if(contactCount >= contacts.length)
				return contacts.length;
			// A two-point group needs two free slots. With contacts.length 3 and two such groups,
			// the first fills slots 0 and 1, the second is skipped because 2 < 2 fails, and 2 is
			// returned. Groups of any other length are passed over.
			if(edges[i].length == 2
					&& contactCount < contacts.length-1){
				addEdgeContact(contacts[contactCount], 
						contacts[contactCount+1],
						edges[i][0], edges[i][1],
						edgesA, edgesB);
				contactCount+=2;
			} else if(edges[i].length == 1){
				addVertexContact(contacts[contactCount],
						edges[i][0], edgesA, edgesB);
				contactCount++;
			}
		}
		return contactCount;
	}

	public static void addVertexContact(ContactPoint contact, EdgeRef edge,
			Sweep[] edgesA, Sweep[] edgesB){
		Sweep startA = edgesA[edge.indexA];
		// The modulo wraps the last vertex back to vertex 0, so edge i runs from vertex i to
		// vertex i+1.
		Sweep endA = edgesA[(edge.indexA+1) % edgesA.length];
		Sweep startB = edgesB[edge.indexB];
		Sweep endB = edgesB[(edge.indexB+1) % edgesB.length];
		// The normal is the difference of the two edges' perpendiculars, normalized. The
		// separation is zero, and the feature carries only the two edge indices.
		Sweep collisionNormal = Geometry.perpendicular(startA, endA);
		collisionNormal.subtract(Geometry.perpendicular(startB, endB));
		collisionNormal.normalize();
		contact.setNormal(collisionNormal);
		contact.setSeparation(FixedVector.ZERO);
		contact.setFeature(new Feature(edge.indexA, edge.indexB, 0, 0));
		contact.setPosition(edge.point);
	}

	public static void addEdgeContact(ContactPoint c1, ContactPoint c2, 
			EdgeRef e1, EdgeRef e2, Sweep[] edgesA, Sweep[] edgesB){
		Sweep pointA = e1.point;
		Sweep pointB = e2.point;
		// Both contacts get the same normal, separation and Feature instance. The normal is
		// perpendicular to the line through the two clip points, and the ToiSolver depth is
		// negated and multiplied by DEPTH_SCALE.
		Sweep collisionNormal = Geometry.perpendicular(pointA, pointB);
		Feature feature = new Feature(e1.indexA, e1.indexB, e2.indexA, e2.indexB);
		FixedVector depth = ToiSolver.computeDepth(e1, e2, collisionNormal, edgesA, edgesB).negate().multiply(FixedVector.DEPTH_SCALE);
		c1.setSeparation(depth);
		c1.setNormal(collisionNormal);
		c1.setPosition(pointA);
		c1.setFeature(feature);
		c2.setSeparation(depth);
		c2.setNormal(collisionNormal);
		c2.setPosition(pointB);
		c2.setFeature(feature);
	}
}
