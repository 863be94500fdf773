/*
 * Tests FixedVector, a decimal number stored as a long mantissa times ten to an int exponent,
 * through its results and through those two fields. Each test builds values with f and checks them
 * with same, so it fixes the exact mantissa and exponent a method leaves, not only the number they
 * stand for. The in-place methods are checked for the codes they return as well as for what they
 * leave in the receiver and the argument. Emu.init runs once before any test.
 */
package main;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The decimal numbers the engine and the stage setup compute with; sin and cos need multiply. */
public class FixedVectorTest {
    @BeforeClass
    public static void emulator() {
        Emu.init(); // FixedVector uses Assets, which makes its fonts
    }

    /**
     * f(m, e) is m times 10^e, so f(5, 1) is 50 and f(3, -1) is 0.3.
     */
    private static FixedVector f(long m, long e) {
        return new FixedVector(m, e);
    }

    /**
     * Compares the stored fields, so 50 held as (5, 1) fails against (50, 0) although the numbers
     * are equal.
     */
    private static void same(long m, long e, FixedVector v) {
        assertEquals("mantissa", m, v.mantissa);
        assertEquals("exponent", e, v.exponent);
    }

    @Test
    public void addAndSubtractAlignExponents() {
        // 50 + 0.3: the 5 is brought down to the smaller exponent as 500, so the sum is 503 at
        // exponent -1.
        same(503, -1, f(5, 1).add(f(3, -1)));
        same(-497, -1, f(3, -1).add(f(-5, 1)));
        same(497, -1, f(5, 1).subtract(f(3, -1)));
        same(-497, -1, f(-5, 1).add(f(3, -1)));
        same(-497, -1, f(3, -1).subtract(f(5, 1)));
        // a sum past long range drops a digit from both
        same(Long.MAX_VALUE / 10 * 2, 1, f(Long.MAX_VALUE, 0).add(f(Long.MAX_VALUE, 0)));
    }

    @Test
    public void addAssignAndSubtractAssignCodes() {
        FixedVector v = f(5, 1);
        // Returns 0 when nothing had to be added: the argument is zero, or the receiver is zero
        // and takes the argument's fields. Returns 1 when an aligned sum was made, and subtracting
        // from a zero receiver also gives 1.
        assertEquals(0, v.addAssign(FixedVector.ZERO));
        same(5, 1, v);
        assertEquals(1, v.addAssign(f(3, -1)));
        same(503, -1, v);
        FixedVector z = new FixedVector();
        assertEquals(0, z.addAssign(f(7, -2)));
        same(7, -2, z);
        assertEquals(0, v.subtractAssign(FixedVector.ZERO));
        assertEquals(1, v.subtractAssign(f(3, -1)));
        same(500, -1, v);
        z = new FixedVector();
        assertEquals(1, z.subtractAssign(f(7, -2)));
        same(-7, -2, z);
    }

    @Test
    public void multiplyAssign() {
        FixedVector v = f(-25, -1), minusFour = new FixedVector(-4);
        // -2.5 times -4: the mantissas are multiplied and the exponents added, giving 100 at
        // exponent -1, while minusFour keeps its fields.
        assertEquals(1, v.multiplyAssign(minusFour));
        same(100, -1, v);
        same(-4, 0, minusFour);
        assertEquals(0, v.multiplyAssign(FixedVector.ONE));
        same(100, -1, v);
        FixedVector one = new FixedVector(1);
        assertEquals(1, one.multiplyAssign(f(3, -2)));
        same(3, -2, one);
        // a product past long range drops digits from the larger operand
        v = new FixedVector(4000000000L);
        v.multiplyAssign(new FixedVector(5000000000L));
        // 4e9 times 5e9 is 2e19, which is past Long.MAX_VALUE (about 9.22e18), so the product is
        // held as 2e18 at exponent 1.
        same(2000000000000000000L, 1, v);
        // the argument keeps its digits: a third times 100 leaves the third as it was
        FixedVector third = FixedVector.ONE.divide(new FixedVector(3));
        new FixedVector(100).multiplyAssign(third);
        same(3333333333333333333L, -19, third);
        assertEquals(0, v.multiplyAssign(FixedVector.ZERO));
        same(0, 0, v);
    }

    @Test
    public void divide() {
        same(25, -2, FixedVector.ONE.divide(new FixedVector(4)));
        // 1/6 fills 19 digits and ends in 6, not 7, so the last digit is cut off, not rounded.
        same(1666666666666666666L, -19, FixedVector.ONE.divide(FixedVector.SIX));
        // divide gives 100 as (1, 2), while divideAssign below leaves the same quotient as (100,
        // 0).
        same(1, 2, new FixedVector(500).divide(new FixedVector(5)));
        same(-25, -2, FixedVector.ONE.divide(new FixedVector(-4)));
        assertEquals("NaN", FixedVector.ONE.divide(FixedVector.ZERO).toString());
        assertTrue(FixedVector.ZERO.divide(FixedVector.SIX).isZero());
    }

    @Test
    public void divideAssignCodes() {
        FixedVector v = new FixedVector(500);
        assertEquals(0, v.divideAssign(new FixedVector(5)));
        same(100, 0, v); // not normalized
        assertEquals(0, v.divideAssign(FixedVector.ONE));
        same(100, 0, v);
        // -1 means a zero divisor and leaves the receiver as it was; -2 means a zero receiver.
        assertEquals(-1, v.divideAssign(FixedVector.ZERO));
        same(100, 0, v);
        FixedVector z = f(0, 0);
        assertEquals(-2, z.divideAssign(FixedVector.SIX));
        assertTrue(z.isZero());
        v = new FixedVector(1);
        v.divideAssign(new FixedVector(4));
        same(25, -2, v);
    }

    @Test
    public void comparisonsAcrossExponents() {
        assertTrue(f(5, 1).greaterThan(new FixedVector(49)));
        assertFalse(f(5, 1).greaterThan(new FixedVector(50)));
        assertTrue(new FixedVector(5).lessThan(f(51, -1)));
        assertTrue(f(-5, 1).lessThan(new FixedVector(-49)));
        assertTrue(new FixedVector(-49).greaterThan(f(-5, 1)));
        // 5.0 held as (50, -1) and 5 held as (5, 0) compare equal across exponents, so both
        // or-equal tests hold.
        assertTrue(f(50, -1).isGreaterOrEqual(new FixedVector(5)));
        assertTrue(f(50, -1).isLessOrEqual(new FixedVector(5)));
        // equalsValue compares the stored fields
        assertFalse(new FixedVector(5).equalsValue(f(50, -1)));
        assertFalse(new FixedVector(5).equalsValue(f(5, 1)));
        assertTrue(f(50, -1).equalsValue(f(50, -1)));
        FixedVector z = new FixedVector();
        // A zero mantissa matches ZERO whatever its exponent.
        z.exponent = 3;
        assertTrue(z.equalsValue(FixedVector.ZERO));
    }

    @Test
    public void toStringPlacesThePoint() {
        assertEquals("123.45", f(12345, -2).toString());
        assertEquals("0.005", f(5, -3).toString());
        assertEquals("12", f(1200, -2).toString());
        // Seven integer digits switch to E notation, while 12 at exponent 3 still prints as 12000.
        assertEquals("1.234567E6", new FixedVector(1234567).toString());
        assertEquals("5.0E6", f(5, 6).toString());
        assertEquals("12000", f(12, 3).toString());
        assertEquals("-123.45", f(-12345, -2).toString());
        assertEquals("-0.005", f(-5, -3).toString());
    }

    @Test
    public void valueTruncatesTowardZero() {
        assertEquals(123, f(12345, -2).value());
        assertEquals(-123, f(-12345, -2).value());
        assertEquals(12000, f(12, 3).value());
        assertEquals(9, f(9000000000000000000L, -18).value());
        // past 10^-18 no mantissa reaches 1 (10^19 would overflow)
        assertEquals(0, f(9000000000000000000L, -19).value());
        assertEquals(0, f(5000000000000000000L, -21).value());
    }

    @Test
    public void sqrtOfOneOrMore() {
        // The root of 9 lands just above 3, below 3.0001, so it is not exact.
        FixedVector three = FixedVector.sqrt(new FixedVector(9));
        assertTrue(three.toString(), three.greaterThan(new FixedVector(3)));
        assertTrue(three.toString(), three.lessThan(f(30001, -4)));
        FixedVector fifty = FixedVector.sqrt(new FixedVector(2500));
        assertEquals(fifty.toString(), 50, fifty.value());
        // The root of 1 is the ONE instance itself; zero gives zero, and a negative gives NaN.
        assertSame(FixedVector.ONE, FixedVector.sqrt(FixedVector.ONE));
        assertTrue(FixedVector.sqrt(FixedVector.ZERO).isZero());
        assertEquals("NaN", FixedVector.sqrt(new FixedVector(-4)).toString());
    }
}
