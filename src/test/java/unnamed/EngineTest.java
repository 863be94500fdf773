package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import main.Collision;
import main.Emu;
import main.FixedVector;

/**
 * The engine's rules as far as they run without multiply, which the integrity check refuses:
 * only bodies of mass zero, circle shapes and zero normals are built here.
 */
public class EngineTest {
    @BeforeClass
    public static void emulator() {
        Emu.init(); // FixedVector uses Assets, which makes its fonts
    }

    @Before
    public void pools() {
        // Fresh pools for each test, so no pooled object carries over from an earlier one.
        Collision.initPools();
    }

    private static FixedVector n(long v) {
        return new FixedVector(v);
    }

    private static Sweep v(long x, long y) {
        return new Sweep(n(x), n(y));
    }

    private static Body body() {
        return new Body(new CircleShape(n(5)), FixedVector.ZERO);
    }

    private static ContactPoint point(Feature f, long impulse) {
        ContactPoint p = new ContactPoint();
        p.feature = f;
        p.normalImpulse = n(impulse);
        p.tangentImpulse = n(impulse);
        return p;
    }

    @Test
    public void setContactsCarriesImpulsesByFeature() {
        ContactPair pair = new ContactPair(null, null);
        pair.setContacts(new ContactPoint[] { point(new Feature(1, 2, 0, 0), 3) }, 1);
        // the next step finds a new point first, then the same feature again
        pair.setContacts(new ContactPoint[] { point(new Feature(3, 4, 0, 0), 0), point(new Feature(1, 2, 0, 0), 0) }, 2);
        assertEquals(2, pair.getContactCount());
        ContactPoint[] c = pair.getContacts();
        // A feature with no match in the last step keeps its zero impulses.
        assertTrue(c[0].normalImpulse.isZero());
        assertTrue(c[0].tangentImpulse.isZero());
        assertEquals(new Feature(1, 2, 0, 0), c[1].feature);
        // Impulses follow the feature, not the array slot: the old point at index 0 passes its 3
        // to index 1.
        assertEquals(3, c[1].normalImpulse.value());
        assertEquals(3, c[1].tangentImpulse.value());
        assertSame(c[1], pair.getContact(1));
        // The count follows the latest call and shrinks from 2 to 1.
        pair.setContacts(new ContactPoint[] { point(new Feature(5, 6, 0, 0), 0) }, 1);
        assertEquals(1, pair.getContactCount());
    }

    @Test
    public void pairOrdersItsBodies() {
        Body p = body(), q = body();
        // Order the two bodies so p has the lower hash, which the pair puts first as body A.
        if (p.hashCode() > q.hashCode()) {
            Body t = p;
            p = q;
            q = t;
        }
        ContactPair pq = new ContactPair(p, q);
        assertSame(p, pq.getBodyA());
        ContactPair qp = new ContactPair(q, p);
        assertSame(p, qp.getBodyA());
        assertSame(q, qp.getBodyB());
        // Equality does not depend on the order in which the bodies were given.
        assertEquals(pq, qp);
        Body s = new StaticBody(new CircleShape(n(5)));
        while (s.hashCode() <= p.hashCode()) s = new StaticBody(new CircleShape(n(5)));
        // a static second body goes first, whatever the hashes say
        ContactPair ps = new ContactPair(p, s);
        assertSame(s, ps.getBodyA());
        assertNotEquals(pq, ps);
        // a pooled pair is set again the same way and starts empty
        ContactPair reused = new ContactPair(null, null);
        reused.setContacts(new ContactPoint[] { new ContactPoint() }, 1);
        // setBodies orders the bodies the same way as the constructor and drops the old contacts.
        reused.setBodies(p, s);
        assertSame(s, reused.getBodyA());
        assertSame(p, reused.getBodyB());
        assertEquals(0, reused.getContactCount());
        reused.setBodies(q, p);
        assertSame(p, reused.getBodyA());
    }

    @Test
    public void segmenterPairsOverlappingRanges() {
        Segmenter s = new Segmenter(v(1, 0));
        // a's two edges of (0,0)-(2,3) span 0..2 on the axis; item 2 of a is never added
        s.addEdges(true, new Sweep[] { v(0, 0), v(2, 3) });
        s.addRange(3, true, n(7));
        s.addRange(0, false, n(2)); // touches a's edges
        s.addRange(0, false, n(3));
        s.addRange(1, false, n(4));
        s.addRange(1, false, n(6));
        s.addRange(2, false, n(8));
        s.addRange(2, false, n(7));
        // b's item 1 spans 4 to 6 and meets nothing. Item 2 is given high end first, 8 then 7, and
        // still meets a's item 3 at 7. Each pair is a index, b index.
        assertArrayEquals(new int[][] { { 0, 0 }, { 1, 0 }, { 3, 2 } }, s.getPairs());
    }

    @Test
    public void boundsOverlapWhenTouching() {
        Bounds a = new Bounds(n(2)), b = new Bounds(n(3));
        // At distance 5, which is 2 plus 3, the bounds touch and that counts as overlap.
        assertTrue(a.testOverlap(n(0), n(0), b, n(5), n(0)));
        // Each axis is checked on its own, so 5 on both x and y still overlaps.
        assertTrue(a.testOverlap(n(0), n(0), b, n(-5), n(5)));
        assertFalse(a.testOverlap(n(0), n(0), b, new FixedVector(5001, -3), n(0)));
        // 6 on y is past 2 plus 3.
        assertFalse(a.testOverlap(n(0), n(0), b, n(0), n(-6)));
    }

    @Test
    public void emitContactsKeepsToTheSlots() {
        Collider col = new Collider();
        // the same edge on both sides gives a zero normal, which needs no multiply
        Sweep[] edges = { v(0, 0), v(1, 0) };
        EdgeRef[] single = { new EdgeRef(1, 1, v(1, 0)) };
        EdgeRef[] twoPoints = { single[0], single[0] };
        ContactPoint[] slots = { new ContactPoint(), new ContactPoint() };
        // clipEdges with no index pairs yields no groups, so nothing is written.
        assertEquals(0, col.emitContacts(slots, edges, edges, Collider.clipEdges(edges, edges, new int[0][])));
        // a two-point group with one slot left is skipped, and the next single takes the slot
        assertEquals(2, col.emitContacts(slots, edges, edges, new EdgeRef[][] { single, twoPoints, single }));
        assertEquals(new Feature(1, 1, 0, 0), slots[1].feature);
        // The slot's position x is 1, the same as the vector in the single EdgeRef.
        assertEquals(1, slots[1].position.x.value());
        // a full array returns its length
        assertEquals(1, col.emitContacts(new ContactPoint[] { new ContactPoint() }, edges, edges, new EdgeRef[][] { single, single }));
    }
}
