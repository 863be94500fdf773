/*
 * Represents a signed decimal as a long mantissa times a power of ten held in a long exponent, and
 * does arithmetic, comparison, formatting, trigonometry and square roots on it using only integer
 * operations. Addition, subtraction and the comparisons first line up the two exponents, scaling
 * one mantissa up by ten while it stays small and dropping low digits of the other when it cannot.
 * Multiplication and division keep every intermediate in a long by shedding digits from an operand
 * or the divisor. The ...Assign methods, set, setZero and negateInPlace change the receiver, while
 * the other methods return new objects or one of the shared constants such as ZERO, ONE or NAN.
 * Callers must not mutate those shared constants. sin, cos and sqrt are built on these operations.
 */
package main;

/*
 * Decimal number stored as mantissa * 10^exponent, computed without floating point.
 */

public final class FixedVector {

    /**
     * The largest long mantissa at exponent 0.
     */
    public static final FixedVector INFINITY = new FixedVector(Long.MAX_VALUE);
    /**
     * Both fields hold Long.MAX_VALUE, a pair that toString recognises and prints as "NaN". add
     * and subtract return this shared instance when a sum overflows. divide and divideChecked
     * return it for a zero divisor, and sqrt returns it for a negative input.
     */
    private static final FixedVector NAN = new FixedVector(Long.MAX_VALUE, Long.MAX_VALUE);
    /**
     * Used by sin and cos as the wrap bounds: angles are moved into the range from -PI to PI.
     */
    public static final FixedVector PI = new FixedVector(3141592653589793238L, -18);
    public static final FixedVector ZERO = new FixedVector(0L);
    /**
     * Serves as 1/2! in the cos series and as the halving factor in each sqrt Newton step.
     */
    public static final FixedVector HALF = new FixedVector(5L, -1);
    public static final FixedVector NEG_TENTH = new FixedVector(-1, -1);
    public static final FixedVector MINUS_ONE = new FixedVector(-1L);
    public static final FixedVector ONE = new FixedVector(1L);
    public static final FixedVector NEG_TEN = new FixedVector(-10L);
    /**
     * Turns the overlap depth of two polygons into the separation of their edge contacts.
     */
    public static final FixedVector DEPTH_SCALE = new FixedVector(25L, -2);
    public static final FixedVector THOUSANDTH = new FixedVector(1L, -3);
    /**
     * The speed under which a body counts as at rest, and the gap under which isNear holds. A body
     * resting on another still hops a little under gravity, by less than this.
     */
    public static final FixedVector EPSILON = new FixedVector(1L);
    public static final FixedVector TWO = new FixedVector(2L);
    /**
     * sin and cos add or subtract this, one pass at a time, to wrap an angle into the range from
     * -PI to PI.
     */
    private static FixedVector TWO_PI = new FixedVector(6283185307179586476L, -18);

    /**
     * These four bounds snap sin and cos results. A result below -0.999999 becomes MINUS_ONE, one
     * above 0.999999 becomes ONE, and one strictly between -0.0005 and 0.0005 becomes ZERO.
     */
    private static final FixedVector NEG_LIMIT = new FixedVector(-999999, -6);
    private static final FixedVector POS_LIMIT = new FixedVector(999999, -6);
    private static final FixedVector NEG_TOLERANCE = new FixedVector(-5, -4);
    private static final FixedVector POS_TOLERANCE = new FixedVector(5, -4);

    public static final FixedVector SIX = new FixedVector(6L);
    private static final FixedVector FACTORIAL_5 = new FixedVector(120L);
    private static final FixedVector FACTORIAL_7 = new FixedVector(5040L);
    private static final FixedVector FACTORIAL_9 = new FixedVector(362880L);
    private static final FixedVector FACTORIAL_11 = new FixedVector(39916800L);
    /**
     * These reciprocals are computed with divide during class initialisation. Static fields
     * initialise in textual order, so ONE, SIX and each FACTORIAL_n must be declared above the
     * line that uses them. Otherwise the call would see a null operand. Reciprocals that do not
     * terminate, such as 1/6 or 1/12, are cut at about 19 significant digits.
     */
    private static final FixedVector INV_FACTORIAL_3 = ONE.divide(SIX);
    public static final FixedVector ONE_TWELFTH = ONE.divide(new FixedVector(12L));
    private static final FixedVector INV_FACTORIAL_5 = ONE.divide(FACTORIAL_5);
    private static final FixedVector INV_FACTORIAL_7 = ONE.divide(FACTORIAL_7);
    private static final FixedVector INV_FACTORIAL_9 = ONE.divide(FACTORIAL_9);
    private static final FixedVector INV_FACTORIAL_11 = ONE.divide(FACTORIAL_11);
    private static final FixedVector FACTORIAL_4 = new FixedVector(24L);
    private static final FixedVector FACTORIAL_6 = new FixedVector(720L);
    private static final FixedVector FACTORIAL_8 = new FixedVector(40320L);
    private static final FixedVector FACTORIAL_10 = new FixedVector(3628800L);
    private static final FixedVector INV_FACTORIAL_4 = ONE.divide(FACTORIAL_4);
    private static final FixedVector INV_FACTORIAL_6 = ONE.divide(FACTORIAL_6);
    private static final FixedVector INV_FACTORIAL_8 = ONE.divide(FACTORIAL_8);
    private static final FixedVector INV_FACTORIAL_10 = ONE.divide(FACTORIAL_10);

    /**
     * sqrt divides its input by sixteen while it is above SIXTEEN, then multiplies the root by
     * FOUR once per pass.
     */
    private static final FixedVector SIXTEEN = new FixedVector(16);
    private static FixedVector FOUR = new FixedVector(4L);
    /**
     * Terminates exactly. The digits 0, 0, 6, 62 and 625 build up as the remainder goes 10, 100,
     * 40, 80 and then reaches 0, leaving 625×10^-4.
     */
    private static final FixedVector INV_SIXTEEN = ONE.divide(SIXTEEN);

    // Instance members
    public long mantissa;
    /**
     * Both fields are public and can be written directly. Values are not kept normalised, so
     * 10×10^0 and 1×10^1 can both occur, and equalsValue treats them as different.
     */
    public long exponent;

    public FixedVector() {
        mantissa = 0L;
        exponent = 0L;
    }

    public FixedVector(long i) {
        mantissa = i;
        exponent = 0L;
    }

    /**
     * A zero mantissa forces the exponent to 0, so new FixedVector(0, -5) stores 0×10^0. This
     * gives zero one stored form.
     */
    public FixedVector(long m, long e) {
        mantissa = m;
        if (mantissa == 0) exponent = 0;
        else exponent = e;
    }

    /**
     * Copies the fields, applying the same zero rule as the two-argument constructor.
     */
    public FixedVector(FixedVector other) {
        mantissa = other.mantissa;
        if (mantissa == 0) exponent = 0;
        else exponent = other.exponent;
    }

    public final void setZero() {
        mantissa = 0L;
        exponent = 0L;
    }

    /**
     * Overwrites this object's fields with other's, with exponent 0 for a zero mantissa.
     */
    public final void set(FixedVector other) {
        mantissa = other.mantissa;
        if (mantissa == 0) exponent = 0;
        else exponent = other.exponent;
    }

    public final void set(long i) {
        mantissa = i;
        exponent = 0L;
    }

    /**
     * Integer division truncates toward zero: 12345×10^-2 gives 123 and -12345×10^-2 gives -123.
     * Below 10^-18 no long mantissa reaches 1, and 10^19 does not fit in a long, so those give 0.
     */
    public final long value() {
        if (exponent < -18) return 0L;
        if (exponent < 0) return mantissa / powerOfTen(-exponent);
        else return mantissa * powerOfTen(exponent);
    }

    public final String toString() {
        // Compared field by field against the NAN pair, so any object holding those two values
        // prints as "NaN".
        if (mantissa == FixedVector.NAN.mantissa && exponent == FixedVector.NAN.exponent) return "NaN";
        // Mutates this object: trailing zeros are stripped from the stored fields before printing.
        // For example, 1200×10^-2 becomes 12×10^0 and prints "12".
        normalize();
        String s = new Long(mantissa).toString();
        int total = s.length();
        boolean minus = false;
        // The sign is removed here so that total counts only digits. It is put back in front at
        // the end.
        if (mantissa < 0) {
            minus = true;
            s = s.substring(1, total);
            total--;
        }
        StringBuffer sb = new StringBuffer();
        if (exponent < 0) {
            int fracPart = (int) Assets.abs(exponent);
            // When there are more digits than decimal places, the point goes inside the digits:
            // 12345×10^-2 splits into "123", ".", "45". Otherwise zeros are padded on the left, so
            // 5×10^-3 becomes "005" and then "0.005".
            if (fracPart < total) {
                sb.append(s.substring(0, (total - fracPart)));
                sb.append(".");
                sb.append(s.substring(total - fracPart));
            } else {
                sb.append(s);
                for (int i = 0; i < fracPart - total; ++i)
                    sb.insert(0, "0");
                sb.insert(0, "0.");
            }
        } else {
            // A result wider than six digits switches to one leading digit plus an E exponent.
            // 12×10^6 gives total 2 plus exponent 6, which is 8, so it prints "1.2E7". A single
            // digit gets ".0", so 5×10^6 prints "5.0E6". 12×10^3 has width 5 and prints "12000".
            if ((total + exponent) > 6) {
                sb.append(s.charAt(0));
                if (s.length() > 1) {
                    sb.append(".");
                    sb.append(s.substring(1));
                } else sb.append(".0");
                sb.append(new StringBuffer().append("E").append((total - 1) + exponent).toString());
            } else {
                sb.append(s);
                for (int i = 0; i < exponent; i++) {
                    sb.append("0");
                }
            }
        }
        s = sb.toString();
        if (minus) s = String.valueOf(new StringBuffer().append("-").append(s));

        return s;
    }

    /**
     * A zero operand short-circuits to a copy of the other operand, so the result is never the
     * caller's own object.
     */
    public final FixedVector add(FixedVector other) {
        if (other.mantissa == 0) return new FixedVector(this);
        if (mantissa == 0) return new FixedVector(other);

        long myExp = exponent;
        long otherExp = other.exponent;
        long myMant = mantissa;
        long otherMant = other.mantissa;
        // The operand with the larger exponent has its mantissa multiplied by ten and its exponent
        // lowered until both exponents match. For example, 3×10^2 plus 45×10^0 aligns 3 into
        // 300×10^0 and sums to 345×10^0. Once the magnitude reaches Long.MAX_VALUE/100, the other
        // mantissa is divided by ten instead and its lowest digit is lost.
        if (myExp > otherExp) {
            boolean neg = myMant < 0;
            // The sign is saved and removed around the scaling loop, so the threshold test
            // compares magnitudes. It is restored once the exponents match.
            myMant = Assets.abs(myMant);
            while (myExp != otherExp) {
                if (myMant < (Long.MAX_VALUE / 100)) {
                    myMant *= 10;
                    myExp -= 1;
                } else {
                    otherMant /= 10;
                    otherExp += 1;
                }
            }
            if (neg) myMant = -myMant;
        } else if (myExp < otherExp) {
            boolean neg = otherMant < 0;
            otherMant = Assets.abs(otherMant);
            while (myExp != otherExp) {
                if (otherMant < (Long.MAX_VALUE / 100)) {
                    otherMant *= 10;
                    otherExp -= 1;
                } else {
                    myMant /= 10;
                    myExp += 1;
                }
            }
            if (neg) otherMant = -otherMant;
        }
        // The overflow test runs before the addition. If the aligned sum would leave the long
        // range, both mantissas lose one digit and the shared exponent rises by one. otherExp is
        // not touched because it is not read again.
        if (myMant > 0L && otherMant > Long.MAX_VALUE - myMant ||
                myMant < 0L && otherMant < Long.MIN_VALUE - myMant) {
            myMant /= 10;
            myExp += 1;
            otherMant /= 10;
        }
        // If the sum would still overflow after one rescale, the shared NAN is returned instead of
        // a wrapped value.
        if (myMant > 0L && otherMant > Long.MAX_VALUE - myMant) return NAN;
        else if (myMant < 0L && otherMant < Long.MIN_VALUE - myMant) return NAN;
        return new FixedVector(myMant + otherMant, myExp);
    }

    /**
     * Returns 0 when other is zero, or when this was zero and simply takes other's fields. Returns
     * -1, with this left unchanged, if the aligned sum would still overflow. Returns 1 after
     * storing the sum.
     */
    public final int addAssign(FixedVector other) {
        if (other.mantissa == 0) return 0;
        if (mantissa == 0) {
            exponent = other.exponent;
            mantissa = other.mantissa;
            return 0;
        }

        long myExp = exponent;
        long otherExp = other.exponent;
        long myMant = mantissa;
        long otherMant = other.mantissa;
        if (myExp > otherExp) {
            boolean neg = myMant < 0;
            myMant = Assets.abs(myMant);
            while (myExp != otherExp) {
                if (myMant < (Long.MAX_VALUE / 100)) {
                    myMant *= 10;
                    myExp -= 1;
                } else {
                    otherMant /= 10;
                    otherExp += 1;
                }
            }
            if (neg) myMant = -myMant;
        } else if (myExp < otherExp) {
            boolean neg = otherMant < 0L;
            otherMant = Assets.abs(otherMant);
            while (myExp != otherExp) {
                if (otherMant < (Long.MAX_VALUE / 100)) {
                    otherMant *= 10;
                    otherExp -= 1;
                } else {
                    myMant /= 10;
                    myExp += 1;
                }
            }
            if (neg) otherMant = -otherMant;
        }
        if (myMant > 0L && otherMant > Long.MAX_VALUE - myMant ||
                myMant < 0L && otherMant < Long.MIN_VALUE - myMant) {
            myMant /= 10;
            myExp += 1;
            otherMant /= 10;
        }
        if (myMant > 0L && otherMant > Long.MAX_VALUE - myMant) return -1;
        else if (myMant < 0L && otherMant < Long.MIN_VALUE - myMant) return -1;
        // The fields are written only here, after every overflow check has passed.
        mantissa = myMant + otherMant;
        exponent = myExp;
        return 1;
    }

    /**
     * Works exactly like add, with other's mantissa negated first. Zero minus other returns a
     * negated copy of other.
     */
    public final FixedVector subtract(FixedVector other) {
        if (other.mantissa == 0) return new FixedVector(mantissa, exponent);
        if (mantissa == 0) return new FixedVector(-other.mantissa, other.exponent);

        long myExp = exponent;
        long otherExp = other.exponent;
        long myMant = mantissa;
        long otherMant = -other.mantissa;
        if (myExp > otherExp) {
            boolean neg = myMant < 0;
            myMant = Assets.abs(myMant);
            while (myExp != otherExp) {
                if (myMant < (Long.MAX_VALUE / 100)) {
                    myMant *= 10;
                    myExp -= 1;
                } else {
                    otherMant /= 10;
                    otherExp += 1;
                }
            }
            if (neg) myMant = -myMant;
        } else if (myExp < otherExp) {
            boolean neg = otherMant < 0L;
            otherMant = Assets.abs(otherMant);
            while (myExp != otherExp) {
                if (otherMant < (Long.MAX_VALUE / 100)) {
                    otherMant *= 10;
                    otherExp -= 1;
                } else {
                    myMant /= 10;
                    myExp += 1;
                }
            }
            if (neg) otherMant = -otherMant;
        }
        if (myMant > 0L && otherMant > Long.MAX_VALUE - myMant ||
                myMant < 0L && otherMant < Long.MIN_VALUE - myMant) {
            myMant /= 10;
            myExp += 1;
            otherMant /= 10;
        }
        if (myMant > 0L && otherMant > Long.MAX_VALUE - myMant) return NAN;
        else if (myMant < 0L && otherMant < Long.MIN_VALUE - myMant) return NAN;
        return new FixedVector(myMant + otherMant, myExp);
    }

    /**
     * Returns 0 only when other is zero and this is unchanged. When this is zero it takes other's
     * negated mantissa and returns 1. Returns -1, leaving this unchanged, on a persistent
     * overflow, and 1 after storing the difference.
     */
    public final int subtractAssign(FixedVector other) {
        if (other.mantissa == 0) return 0;
        if (mantissa == 0) {
            mantissa = -other.mantissa;
            exponent = other.exponent;
            return 1;
        }

        long myExp = exponent;
        long otherExp = other.exponent;
        long myMant = mantissa;
        long otherMant = -other.mantissa;
        if (myExp > otherExp) {
            boolean neg = myMant < 0;
            myMant = Assets.abs(myMant);
            while (myExp != otherExp) {
                if (myMant < (Long.MAX_VALUE / 100)) {
                    myMant *= 10;
                    myExp -= 1;
                } else {
                    otherMant /= 10;
                    otherExp += 1;
                }
            }
            if (neg) myMant = -myMant;
        } else if (myExp < otherExp) {
            boolean neg = otherMant < 0L;
            otherMant = Assets.abs(otherMant);
            while (myExp != otherExp) {
                if (otherMant < (Long.MAX_VALUE / 100)) {
                    otherMant *= 10;
                    otherExp -= 1;
                } else {
                    myMant /= 10;
                    myExp += 1;
                }
            }
            if (neg) otherMant = -otherMant;
        }
        if (myMant > 0L && otherMant > Long.MAX_VALUE - myMant ||
                myMant < 0L && otherMant < Long.MIN_VALUE - myMant) {
            myMant /= 10;
            myExp += 1;
            otherMant /= 10;
        }
        if (myMant > 0L && otherMant > Long.MAX_VALUE - myMant) return -1;
        else if (myMant < 0L && otherMant < Long.MIN_VALUE - myMant) return -1;
        mantissa = myMant + otherMant;
        exponent = myExp;
        return 1;
    }

    public final FixedVector multiply(FixedVector other) {
        // The result is null whenever GameCanvas.verifyStringOne() is true, and callers must allow
        // for that.
        if (GameCanvas.verifyStringOne()) return null;
        // Returns the shared ZERO rather than a new object, so the caller must not mutate the
        // result.
        if (other.mantissa == 0 || mantissa == 0) return ZERO;
        // ONE is matched only by its stored fields, so an equal value such as 10×10^-1 goes
        // through the general path.
        if (other.equalsValue(ONE)) return new FixedVector(this);
        if (this.equalsValue(ONE)) return new FixedVector(other);
        // other is scaled in locals, so a shared constant such as INV_FACTORIAL_3 keeps its digits.
        long otherMant = other.mantissa, otherExp = other.exponent;

        // The sign of this is flipped in place and restored below, but the scaling loop divides
        // its stored mantissa itself. this can therefore come back with fewer digits and a raised
        // exponent.
        boolean myNeg = false;
        if (mantissa < 0) {
            myNeg = true;
            mantissa = -mantissa;
        }
        boolean otherNeg = false;
        if (otherMant < 0) {
            otherNeg = true;
            otherMant = -otherMant;
        }
        // Scale down the operands until the product fits into a long
        while (true) {
            // Whichever magnitude is larger loses a digit while Long.MAX_VALUE divided by the
            // other is below it. For example, 4000000000 times 3000000000 first trims this to
            // 400000000 at exponent +1, then passes the test, giving 1200000000000000000×10^1.
            if (otherMant > mantissa) {
                if (Long.MAX_VALUE / mantissa < otherMant) {
                    otherMant /= 10;
                    otherExp += 1;
                    continue;
                }
            } else if (Long.MAX_VALUE / otherMant < mantissa) {
                mantissa /= 10;
                exponent += 1;
                continue;
            }
            break;
        }
        if (myNeg) mantissa = -mantissa;
        if (otherNeg) otherMant = -otherMant;
        // Exponents add. The loop has already ensured that the product of the magnitudes fits in a
        // long.
        long newExp = exponent + otherExp;
        long newMant = mantissa * otherMant;

        return new FixedVector(newMant, newExp);
    }

    /**
     * Returns 0 when the result is zero or other is one (this is then unchanged), and 1 otherwise.
     * Like multiply, it leaves other as it was.
     */
    public final int multiplyAssign(FixedVector other) {
        if (other.mantissa == 0 || mantissa == 0) {
            mantissa = 0;
            exponent = 0;
            return 0;
        }
        // other is matched to ONE by stored fields, so this is left as it was.
        if (other.equalsValue(ONE)) return 0;
        // When this is ONE, it takes other's fields directly.
        if (this.equalsValue(ONE)) {
            mantissa = other.mantissa;
            exponent = other.exponent;
            return 1;
        }
        long otherMant = other.mantissa, otherExp = other.exponent;

        boolean myNeg = false;
        if (mantissa < 0) {
            myNeg = true;
            mantissa = -mantissa;
        }
        boolean otherNeg = false;
        if (otherMant < 0) {
            otherNeg = true;
            otherMant = -otherMant;
        }
        // Scale down the operands until the product fits into a long
        while (true) {
            if (otherMant > mantissa) {
                if (Long.MAX_VALUE / mantissa < otherMant) {
                    otherMant /= 10;
                    otherExp += 1;
                    continue;
                }
            } else if (Long.MAX_VALUE / otherMant < mantissa) {
                mantissa /= 10;
                exponent += 1;
                continue;
            }
            break;
        }
        if (myNeg) mantissa = -mantissa;
        if (otherNeg) otherMant = -otherMant;
        // The product is written into this; other's fields are never written, because its scaled
        // copy lives in locals.
        exponent += otherExp;
        mantissa = mantissa * otherMant;

        return 1;
    }

    /**
     * Long division, one decimal digit per pass. quotient takes the next digit, and the
     * remainder is multiplied by 10 with the exponent lowered by one. For example, 1/4 builds 0,
     * 2, 25 and stops on a zero remainder at 25×10^-2, while 1/6 runs until quotient has 19 digits:
     * 1666666666666666666×10^-19.
     */
    public final FixedVector divide(FixedVector other) {
        // A copy is returned, so the caller can mutate the result without touching this.
        if (other.equalsValue(ONE)) return new FixedVector(this);
        // Returns the shared ONE instance, and only when the stored fields match and are not
        // zero: zero by zero falls through to NAN below.
        if (other.equalsValue(this) && mantissa != 0) return ONE;

        long divisor = other.mantissa;
        long remainder = mantissa;
        long quotient = 0;
        long newExp = exponent;
        long otherExp = other.exponent;
        long digit;
        // The zero checks come after the two shortcuts. So x divided by a zero with other stored
        // fields reaches NAN here, and zero divided by a non-zero reaches ZERO.
        if (divisor == 0) return NAN;
        if (remainder == 0) return ZERO;
        for (; ; ) {
            quotient = (quotient * 10);
            digit = remainder / divisor;
            quotient += digit;
            remainder -= digit * divisor;
            // Stops on an exact result, or once another digit could overflow quotient. This bounds
            // the quotient to about 19 significant digits.
            if (remainder == 0 || Assets.abs(quotient) > Long.MAX_VALUE / 10) break;
            else if (Assets.abs(remainder) > (Long.MAX_VALUE / 10)) {
                divisor /= 10;
                otherExp += 1;
            } else {
                remainder *= 10;
                newExp -= 1;
            }
        }
        // The quotient's exponent is this exponent, lowered once per appended digit, minus other's
        // exponent, raised once per divisor trim.
        FixedVector f = new FixedVector(quotient, newExp - otherExp);
        // Trailing zeros are stripped, so 500/5 gives quotient 100, stored as 1×10^2.
        f.normalize();
        return f;
    }

    /**
     * Same digit-by-digit division as divide, but returns null whenever
     * GameCanvas.verifyStringZero() is true.
     */
    public final FixedVector divideChecked(FixedVector other) {
        if (GameCanvas.verifyStringZero()) return null;
        if (other.equalsValue(ONE)) return new FixedVector(this);
        // Returns the shared ONE instance, so the result must not be mutated.
        if (other.equalsValue(this) && mantissa != 0) return ONE;

        long divisor = other.mantissa;
        long remainder = mantissa;
        long quotient = 0;
        long newExp = exponent;
        long otherExp = other.exponent;
        long digit;
        if (divisor == 0) return NAN;
        if (remainder == 0) return ZERO;
        for (; ; ) {
            quotient = (quotient * 10);
            digit = remainder / divisor;
            quotient += digit;
            remainder -= digit * divisor;
            if (remainder == 0 || Assets.abs(quotient) > Long.MAX_VALUE / 10) break;
            else if (Assets.abs(remainder) > (Long.MAX_VALUE / 10)) {
                divisor /= 10;
                otherExp += 1;
            } else {
                remainder *= 10;
                newExp -= 1;
            }
        }
        FixedVector f = new FixedVector(quotient, newExp - otherExp);
        f.normalize();
        return f;
    }

    /**
     * Returns 0 on success, or when other is ONE and this is unchanged. Returns -1 for a zero
     * divisor, also leaving this unchanged, and -2 after setting this to zero when it was zero.
     * There is no equal-operand shortcut and no normalize, so 500/5 stores 100×10^0 rather than
     * 1×10^2.
     */
    public final int divideAssign(FixedVector other) {
        if (other.equalsValue(ONE)) return 0;

        long divisor = other.mantissa;
        long remainder = mantissa;
        long quotient = 0;
        long newExp = exponent;
        long otherExp = other.exponent;
        long digit;
        if (divisor == 0) return -1;
        if (remainder == 0) {
            exponent = 0;
            mantissa = 0;
            return -2;
        }
        for (; ; ) {
            quotient = (quotient * 10);
            digit = remainder / divisor;
            quotient += digit;
            remainder -= digit * divisor;
            if (remainder == 0 || Assets.abs(quotient) > (Long.MAX_VALUE / 10)) break;
            else if (Assets.abs(remainder) > (Long.MAX_VALUE / 10)) {
                divisor /= 10;
                otherExp += 1;
            } else {
                remainder *= 10;
                newExp -= 1;
            }
        }
        exponent = newExp - otherExp;
        mantissa = quotient;
        return 0;
    }

    /**
     * The zero check is needed because 0 % 10 is 0 and the loop would never end. A trace:
     * 1200×10^-3 becomes 12×10^-1.
     */
    private final void normalize() {
        if (mantissa == 0) return;
        while (mantissa % 10L == 0) {
            mantissa /= 10;
            exponent++;
        }
    }

    /**
     * Aligns exponents in locals exactly as add does, then compares the mantissas; neither operand
     * is changed. When one magnitude is large, the other's low digits are dropped during
     * alignment, so values that differ only there can compare equal.
     */
    public final boolean greaterThan(FixedVector f) {
        long myExp = exponent;
        long otherExp = f.exponent;
        long myMant = mantissa;
        long otherMant = f.mantissa;
        if (myExp > otherExp) {
            boolean neg = myMant < 0;
            myMant = Assets.abs(myMant);
            while (myExp != otherExp) {
                if (myMant < (Long.MAX_VALUE / 100)) {
                    myMant *= 10;
                    myExp -= 1;
                } else {
                    otherMant /= 10;
                    otherExp += 1;
                }
            }
            if (neg) myMant = -myMant;
        } else if (myExp < otherExp) {
            boolean neg = otherMant < 0L;
            otherMant = Assets.abs(otherMant);
            while (myExp != otherExp) {
                if (otherMant < (Long.MAX_VALUE / 100)) {
                    otherMant *= 10;
                    otherExp -= 1;
                } else {
                    myMant /= 10;
                    myExp += 1;
                }
            }
            if (neg) otherMant = -otherMant;
        }
        if (myMant > otherMant) return true;
        return false;
    }

    /**
     * Exponents 0 to 10 come from the table, and 11 to 20 are built as 10^10 times the rest (13
     * gives 10^10 × 10^3). Above 20 the result is -1. value only passes non-negative values.
     */
    private static final long powerOfTen(long exp) {
        switch ((int) exp) {
            case 0:
                return 1L;
            case 1:
                return 10L;
            case 2:
                return 100L;
            case 3:
                return 1000L;
            case 4:
                return 10000L;
            case 5:
                return 100000L;
            case 6:
                return 1000000L;
            case 7:
                return 10000000L;
            case 8:
                return 100000000L;
            case 9:
                return 1000000000L;
            case 10:
                return 10000000000L;
            default: {
                if ((int) exp > 20) return -1L;
                return 10000000000L * powerOfTen(exp - 10);
            }
        }
    }

    /**
     * Mirror of greaterThan: the same local alignment, then a strict less-than comparison of the
     * mantissas.
     */
    public final boolean lessThan(FixedVector f) {
        long myExp = exponent;
        long otherExp = f.exponent;
        long myMant = mantissa;
        long otherMant = f.mantissa;
        if (myExp > otherExp) {
            boolean neg = myMant < 0;
            myMant = Assets.abs(myMant);
            while (myExp != otherExp) {
                if (myMant < (Long.MAX_VALUE / 100)) {
                    myMant *= 10;
                    myExp -= 1;
                } else {
                    otherMant /= 10;
                    otherExp += 1;
                }
            }
            if (neg) myMant = -myMant;
        } else if (myExp < otherExp) {
            boolean neg = otherMant < 0L;
            otherMant = Assets.abs(otherMant);
            while (myExp != otherExp) {
                if (otherMant < (Long.MAX_VALUE / 100)) {
                    otherMant *= 10;
                    otherExp -= 1;
                } else {
                    myMant /= 10;
                    myExp += 1;
                }
            }
            if (neg) otherMant = -otherMant;
        }
        if (myMant < otherMant) return true;
        return false;
    }

    /**
     * Defined as the negation of lessThan, and isLessOrEqual as the negation of greaterThan, so
     * both inherit the digit loss of the alignment.
     */
    public final boolean isGreaterOrEqual(FixedVector f) {
        if (lessThan(f)) return false;
        return true;
    }

    public final boolean isLessOrEqual(FixedVector f) {
        if (greaterThan(f)) return false;
        return true;
    }

    /**
     * Compares stored fields, not values: any two zeros are equal, but 10×10^0 and 1×10^1 are not.
     */
    public final boolean equalsValue(FixedVector other) {
        if (((mantissa == 0L) && (other.mantissa == 0)) ||
                (mantissa == other.mantissa && exponent == other.exponent)) return true;
        return false;
    }

    /**
     * With EPSILON at 1, 2.5 and 3.4 are near because the gap of 0.9 is below 1. 2 and 3 are not
     * near, because a gap of exactly 1 fails the strict test.
     */
    public final boolean isNear(FixedVector other) {
        return abs(subtract(other)).lessThan(EPSILON);
    }

    public final boolean isPositive() {
        if (mantissa > 0L) return true;
        return false;
    }

    public final boolean isNonPositive() {
        // Returns false whenever GameCanvas.verifyStringOne() is true, before the sign is looked
        // at.
        if (GameCanvas.verifyStringOne()) return false;
        if (mantissa <= 0L) return true;
        return false;
    }

    public final boolean isNonNegative() {
        if (mantissa >= 0) return true;
        return false;
    }

    public final boolean isNegative() {
        if (mantissa < 0) return true;
        return false;
    }

    public final boolean isZero() {
        if (mantissa == 0L) return true;
        return false;
    }

    /**
     * Always returns a new object, either a negated one or a copy, so the result can be mutated
     * without affecting f.
     */
    public final static FixedVector abs(FixedVector f) {
        if (f.mantissa < 0) return f.negate();
        return new FixedVector(f);
    }

    /**
     * Makes f's mantissa non-negative in place, returning 1 when it flipped the sign and 0
     * otherwise. A positive f is never made negative.
     */
    public final static int negateInPlace(FixedVector f) {
        if (f.mantissa < 0) {
            f.mantissa = -f.mantissa;
            return 1;
        }
        return 0;
    }

    /**
     * Returns one of the argument objects itself, not a copy; on a tie f2 is returned. min behaves
     * the same way.
     */
    public final static FixedVector max(FixedVector f1, FixedVector f2) {
        if (f1.greaterThan(f2)) return f1;
        else return f2;
    }

    public final static FixedVector min(FixedVector f1, FixedVector f2) {
        if (f1.lessThan(f2)) return f1;
        else return f2;
    }

    public final FixedVector negate() {
        return new FixedVector(-mantissa, exponent);
    }

    /**
     * The wrap loops change the caller's f in place. Then the Taylor series x − x^3/3! + x^5/5! −
     * x^7/7! + x^9/9! − x^11/11! is summed.
     */
    public final static FixedVector sin(FixedVector f) {
        while (f.greaterThan(PI))
            f.subtractAssign(TWO_PI);
        while (f.lessThan(PI.negate()))
            f.addAssign(TWO_PI);
        // Each odd power reuses the previous one: pow5 is f·f·pow3, pow7 is f·f·pow5, and so on up
        // to pow11. Each power is scaled by its reciprocal factorial.
        FixedVector pow3 = new FixedVector(f);
        pow3.multiplyAssign(f);
        pow3.multiplyAssign(f);
        FixedVector term3 = pow3.multiply(INV_FACTORIAL_3);
        FixedVector pow5 = new FixedVector(f);
        pow5.multiplyAssign(f);
        pow5.multiplyAssign(pow3);
        FixedVector term5 = pow5.multiply(INV_FACTORIAL_5);
        FixedVector pow7 = new FixedVector(f);
        pow7.multiplyAssign(f);
        pow7.multiplyAssign(pow5);
        FixedVector term7 = pow7.multiply(INV_FACTORIAL_7);
        FixedVector pow9 = new FixedVector(f);
        pow9.multiplyAssign(f);
        pow9.multiplyAssign(pow7);
        FixedVector term9 = pow9.multiply(INV_FACTORIAL_9);
        FixedVector pow11 = new FixedVector(f);
        pow11.multiplyAssign(f);
        pow11.multiplyAssign(pow9);
        FixedVector term11 = pow11.multiply(INV_FACTORIAL_11);

        // The series starts from a copy of the wrapped angle, so the terms are applied to a
        // separate object from f.
        FixedVector sin = new FixedVector(f);
        sin.subtractAssign(term3);
        sin.addAssign(term5);
        sin.subtractAssign(term7);
        sin.addAssign(term9);
        sin.subtractAssign(term11);
        // The three snaps apply to every result and return shared constants.
        if (sin.lessThan(NEG_LIMIT)) return MINUS_ONE;
        if (sin.greaterThan(POS_LIMIT)) return ONE;
        if (sin.greaterThan(NEG_TOLERANCE) && sin.lessThan(POS_TOLERANCE)) return ZERO;
        return sin;
    }

    /**
     * Wraps f in place like sin does, then sums the even series 1 − x^2/2! + x^4/4! − x^6/6! +
     * x^8/8! − x^10/10!.
     */
    public final static FixedVector cos(FixedVector f) {
        while (f.greaterThan(PI))
            f.subtractAssign(TWO_PI);
        while (f.lessThan(PI.negate()))
            f.addAssign(TWO_PI);
        // Even powers are built from earlier ones: pow4 is pow2², pow6 is pow2·pow4, pow8 is
        // pow4², and pow10 is pow8·pow2.
        FixedVector pow2 = f.multiply(f);
        FixedVector term2 = pow2.multiply(HALF);
        FixedVector pow4 = pow2.multiply(pow2);
        FixedVector term4 = pow4.multiply(INV_FACTORIAL_4);
        FixedVector pow6 = pow2.multiply(pow4);
        FixedVector term6 = pow6.multiply(INV_FACTORIAL_6);
        FixedVector pow8 = pow4.multiply(pow4);
        FixedVector term8 = pow8.multiply(INV_FACTORIAL_8);
        FixedVector pow10 = pow8.multiply(pow2);
        FixedVector term10 = pow10.multiply(INV_FACTORIAL_10);

        FixedVector cos = new FixedVector(ONE);
        cos.subtractAssign(term2);
        cos.addAssign(term4);
        cos.subtractAssign(term6);
        cos.addAssign(term8);
        cos.subtractAssign(term10);
        if (cos.lessThan(NEG_LIMIT)) return MINUS_ONE;
        if (cos.greaterThan(POS_LIMIT)) return ONE;
        if (cos.greaterThan(NEG_TOLERANCE) && cos.lessThan(POS_TOLERANCE)) return ZERO;
        return cos;
    }

    // Square root by Newton's iteration; the exponent is halved separately.
    public final static FixedVector sqrt(FixedVector f) {
        // The negative, zero and one cases return shared constants, so those results must not be
        // mutated.
        if (f.isNegative()) return NAN;
        if (f.mantissa == 0L) return ZERO;
        if (f.equalsValue(ONE)) return ONE;
        boolean inverted = false;
        // Inputs below one are inverted, so the iteration always sees a value above one, and the
        // root is inverted back at the end. For example, 0.25 becomes 4, whose root 2 turns into
        // 0.5.
        if (f.lessThan(ONE)) {
            f = ONE.divideChecked(f);
            inverted = true;
        }

        // An arithmetic shift floors, so -3 >> 1 is -2. The remaining exponent, exponent − 2·exp,
        // is therefore 0 or 1, and exp is the half that moves straight onto the root. For example,
        // 5×10^3 gives exp 1 and leaves 5×10^1, which is 50.
        long exp = f.exponent >> 1;
        f = new FixedVector(f.mantissa, f.exponent - (exp << 1));
        int fourTimes = 0;
        // f is a fresh object at this point, so the caller's argument is not touched. Each
        // division by sixteen removes a factor of four from the root, and fourTimes counts these
        // passes. For example, 50 becomes 3.125 after one pass.
        while (f.greaterThan(SIXTEEN)) {
            fourTimes++;
            f.multiplyAssign(INV_SIXTEEN);
        }
        FixedVector sum = new FixedVector(2);
        FixedVector top = new FixedVector(f);
        // Three Newton steps compute sum = (sum + f/sum)/2 from a start of 2. For 3.125 the steps
        // give 1.78125, about 1.7678, then about 1.7678 again. That is multiplied by 4 to about
        // 7.071, and exp 1 turns it into about 70.71, the root of 5000.
        for (int i = 3; i > 0; i--) {
            top.set(f);
            top.divideAssign(sum);
            sum.addAssign(top);
            sum.multiplyAssign(HALF);
        }
        while (fourTimes > 0) {
            fourTimes--;
            sum.multiplyAssign(FOUR);
        }
        // The halved exponent is added directly to the stored exponent, scaling the root by 10^exp
        // without touching the mantissa.
        sum.exponent += exp;
        if (inverted) sum = ONE.divideChecked(sum);
        return sum;
    }

    // Ignores its arguments and resets the value to zero.
    public final void reset(long m, long e) {
        mantissa = 0L;
        exponent = 0L;
    }
}
