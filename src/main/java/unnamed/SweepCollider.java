/*
 * Builds contacts between a polygon body a and a circle body b. clipSegment projects the polygon's
 * edges and the circle's diameter onto the unit axis from the circle center toward the polygon
 * centroid, and a Segmenter returns the candidate edges. Each candidate is then tested by the
 * squared distance from the circle center to that edge segment. A hit yields one contact at the
 * closest point on the edge, with the normal running from that point to the circle center.
 * canCollide runs the same test and stops at the first hit.
 */
package unnamed;

import main.Collision;
import main.FixedVector;

public final class SweepCollider extends Collider {
    /**
     * Scratch segment reused for every edge test in computeContacts instead of building a new
     * Segment per edge.
     */
    private static Segment sharedSegment = new Segment(FixedVector.ZERO, FixedVector.ZERO);

    public final int computeContacts(ContactPoint[] contacts, Body a, Body b) {
        Shape aShape = (Shape)a.getShape();
        CircleShape bShape = (CircleShape)b.getShape();
        
        Sweep[] contactEdges = aShape.getVertices(a.getPosition(), a.getAngle());
        
        Sweep centerA = Collision.createSweep(aShape.getCentroid());
        centerA.add(a.getPosition());

        int[][] edges = clipSegment(
                            contactEdges,
                            centerA, 
                            bShape.getRadius(), 
                            b.getPosition()
                        );
        int contactCount = 0;
        Sweep push = Collision.createSweep(null);
        Sweep point = Collision.createSweep(null);
        for(int i = 0; i < edges.length; i++ ){
            // When the array is full its length is returned and the remaining edges are not
            // tested.
            if(contactCount >= contacts.length)
                return contacts.length;
            Sweep p1 = contactEdges[edges[i][0]];
            // Only edges[i][0] is read, as the index of the edge's start vertex; the modulo wraps
            // the last vertex back to vertex 0.
            Sweep p2 = contactEdges[(edges[i][0]+1) % contactEdges.length];

            sharedSegment.set(p1, p2);
            FixedVector distanceSquared = sharedSegment.distanceSquared(b.getPosition());
            // The comparison is strict, so a circle exactly touching an edge produces no contact.
            if(distanceSquared.lessThan(bShape.getRadius().multiply(bShape.getRadius()))){
                push.x = FixedVector.ZERO;
                push.y = FixedVector.ZERO;
                sharedSegment.closestPoint(b.getPosition(), push);

                point.setFrom(b.getPosition());
                // point runs from the closest edge point to the circle center; its length is the
                // distance used for the separation.
                point.subtract(push);

                FixedVector separation = new FixedVector(bShape.getRadius());
                separation.subtractAssign(point.length());
                point.normalize();
                // The separation is −(radius − distance): radius 2 at distance 1.5 gives −0.5, so
                // overlap shows up as a negative value.
                separation.mantissa = - separation.mantissa;

                contacts[contactCount].setSeparation(separation);
                contacts[contactCount].setPosition(push);
                contacts[contactCount].setNormal(point);
                // Every contact from this collider gets a default-constructed Feature.
                contacts[contactCount].setFeature(new Feature());
                contactCount++;
            }
        }
        Collision.releaseSweep(push);
        Collision.releaseSweep(point);
        return contactCount;
   }

    public final boolean canCollide(Body a, Body b){
        Shape aShape = (Shape)a.getShape();
        CircleShape bShape = (CircleShape)b.getShape();

        Sweep[] contactEdges = aShape.getVertices(a.getPosition(), a.getAngle());
        Sweep centerA = Collision.createSweep(aShape.getCentroid());
        centerA.add(a.getPosition());

        int[][] edges = clipSegment(
            contactEdges,
            centerA,
            bShape.getRadius(),
            b.getPosition()
        );
        for(int i = 0; i < edges.length; i++ ){
            Sweep p1 = contactEdges[edges[i][0]];
            Sweep p2 = contactEdges[(edges[i][0]+1) % contactEdges.length];
            Segment segment = new Segment(p1, p2);
            FixedVector distanceSquared = segment.distanceSquared(b.getPosition());
            if(distanceSquared.lessThan(bShape.getRadius().multiply(bShape.getRadius()))){
                return true;
            }
        }

        Collision.releaseSweep(centerA);
        return false;
    }

    private static int[][] clipSegment(Sweep[] contactEdges, Pair centerA, FixedVector radius, Pair bPosition){
        Sweep axis = Collision.createSweep(centerA);
        axis.subtract(bPosition);
        axis.normalize();
        Segmenter segmenter = new Segmenter(axis);
        segmenter.addEdges(true, contactEdges);

        // center is the circle center's coordinate along the axis. The circle's range on that axis
        // runs from center − radius to center + radius, and both ends go in under index 0 on the B
        // side. A circle at (0,0) with radius 1 and a centroid at (3,0) give axis (1,0) and the
        // range −1 to 1.
        FixedVector center = bPosition.dot(axis);

        segmenter.addRange(0, false, center.subtract(radius));
        segmenter.addRange(0, false, radius.add(center));

        return segmenter.getPairs();
    }
 }
