/*
 * Measures the overlap depth between two clip points of two outlines. computeDepth projects onto
 * t, the vector from edgeA's point to edgeB's point, and steps one Cursor through A's vertices and
 * one through B's in increasing projection. At each projection inside [offsetA, offsetB] it takes
 * the difference of the two cursors' depths at that spot and keeps the largest. Cursor reads the
 * direction and offsets through the static accessors.
 */
package unnamed;

import main.Collision;
import main.FixedVector;

public final class ToiSolver {
	private Sweep sweepA;
	private Sweep sweepB;
	private FixedVector offsetA = new FixedVector(), offsetB = new FixedVector();
	
	private ToiSolver(Sweep sweepA, Sweep sweepB, Sweep pointA, Sweep pointB){
		this.sweepA = sweepA;
		this.sweepB = sweepB;
		this.offsetA.set(pointA.dot(sweepB));
		// offsetB − offsetA equals t·t, which is never negative, so the window is ordered. Points
		// (0,0) and (2,0) give offsets 0 and 4.
		this.offsetB.set(pointB.dot(sweepB));
	}
	
	public static FixedVector computeDepth(EdgeRef edgeA, EdgeRef edgeB, Sweep sweep,
			Sweep[] edgesA, Sweep[] edgesB){
		Sweep t = Collision.createSweep(edgeB.point);
		t.subtract(edgeA.point);
		ToiSolver ret = new ToiSolver(sweep, t, edgeA.point, edgeB.point);
		Cursor edgeAC = new Cursor(ret, edgesA, edgeA.indexA, edgeB.indexA, false);
		Cursor edgeBC = new Cursor(ret, edgesB, (edgeB.indexB+1) % edgesB.length, (edgeA.indexB+1) % edgesB.length, true);
		// Starting at ZERO means the result is never negative and stays zero when no sample falls
		// inside the window.
		FixedVector range = FixedVector.ZERO;
		
		FixedVector a1, a2;
		
		// walk both outlines in projection order, keeping the largest gap inside the offset range
		while(edgeAC.hasNext() || edgeBC.hasNext()){
			// Cursor A steps when its next projection is smaller or B has no more vertices; on
			// equal projections B steps first.
			if(edgeAC.hasNext()
					&& (edgeAC.nextProjection().lessThan(edgeBC.nextProjection())
							|| !edgeBC.hasNext())){
				edgeAC.advance();
				if(edgeAC.currentProjection().lessThan(ret.offsetA) 
						|| edgeAC.currentProjection().greaterThan(ret.offsetB)) continue;
				a1 = edgeAC.currentDepth();
				a2 = edgeBC.depthAt(edgeAC.currentProjection());
			} else {
				edgeBC.advance();
				if(edgeBC.currentProjection().lessThan(ret.offsetA)
						|| edgeBC.currentProjection().greaterThan(ret.offsetB)) continue;
				a1 = edgeAC.depthAt(edgeBC.currentProjection());
				a2 = edgeBC.currentDepth();
			}
			a1 = a1.subtract(a2);
			range = FixedVector.max(range, a1);
		}
		Collision.releaseSweep(t);
		return range;
	}

	// accessors used by Cursor
	static Sweep getSweepB(ToiSolver solver){
		return solver.sweepB;
	}
	
	static Sweep getSweepA(ToiSolver solver){
		return solver.sweepA;
	}
	
	static FixedVector getOffsetA(ToiSolver solver){
		return solver.offsetA;
	}
	
	static FixedVector getOffsetB(ToiSolver solver){
		return solver.offsetB;
	}
}
