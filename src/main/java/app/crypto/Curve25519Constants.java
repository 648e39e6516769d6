/*
 * Derives Ed25519 constants with BigInteger once, at class load, and turns each into a limb array
 * by writing it as 32 little-endian bytes for FieldElements.expand. The static block then walks
 * multiples of the base point with affine addition and stores them as precomputed triples in two
 * lookup tables. Here p is 2^255 − 19 and d is −121665/121666 mod p, and the field initializers
 * above the static block run first, so the block can use them.
 */
package app.crypto;

import java.lang.reflect.Array;
import java.math.BigInteger;

abstract class Curve25519Constants {
    private static final BigInteger fieldPrime = BigInteger.valueOf(2).pow(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger curveD = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(fieldPrime)).mod(fieldPrime);
    private static final BigInteger twiceD = BigInteger.valueOf(2).multiply(curveD).mod(fieldPrime);
    /**
     * Its square is 2^((p−1)/2), which is −1 because 2 is not a square mod p, so this value is a
     * square root of −1.
     */
    private static final BigInteger sqrtMinusOne = BigInteger.valueOf(2).modPow(fieldPrime.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)), fieldPrime);
    static final long[] curveDTable = FieldElements.expand(toBytes(curveD));
    static final long[] twiceDTable = FieldElements.expand(toBytes(twiceD));
    static final long[] sqrtMinusOneTable = FieldElements.expand(toBytes(sqrtMinusOne));
    /**
     * Entry [i][j] holds (j+1)·256^i·B for base point B; for example [1][2] holds 3·256·B.
     */
    static final Ed25519Group.PrecomputedPoint[][] basePointTable = (Ed25519Group.PrecomputedPoint[][]) Array.newInstance(Ed25519Group.PrecomputedPoint.class, 32, 8);
    /**
     * Holds the odd multiples B, 3B, 5B up to 15B, since each step adds 2B.
     */
    static final Ed25519Group.PrecomputedPoint[] smallBaseTable = new Ed25519Group.PrecomputedPoint[8];

    static {
        // Base point: y = 4/5, x recovered from y
        AffinePoint base = new AffinePoint();
        base.y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(fieldPrime)).mod(fieldPrime);
        base.x = recoverX(base.y);
        AffinePoint multiple = base;
        for (int i = 0; i < 32; i++) {
            AffinePoint p = multiple;
            for (int j = 0; j < 8; j++) {
                basePointTable[i][j] = toPrecomputed(p);
                p = addPoints(p, multiple);
            }
            for (int j2 = 0; j2 < 8; j2++) {
                // Eight doublings multiply by 256, so row i+1 starts at 256^(i+1)·B.
                multiple = addPoints(multiple, multiple);
            }
        }
        AffinePoint twice = addPoints(base, base);
        AffinePoint p2 = base;
        for (int i2 = 0; i2 < 8; i2++) {
            smallBaseTable[i2] = toPrecomputed(p2);
            p2 = addPoints(p2, twice);
        }
    }

    private static class AffinePoint {
        private BigInteger x;
        private BigInteger y;
    }

    // Twisted Edwards point addition in affine coordinates
    private static AffinePoint addPoints(AffinePoint a, AffinePoint b) {
        AffinePoint result = new AffinePoint();
        BigInteger axby = a.x.multiply(b.x).multiply(a.y).multiply(b.y);
        BigInteger dprod = curveD.multiply(axby).mod(fieldPrime);
        // The curve has a = −1, seen in the + x1·x2 term of the y numerator; the same formula
        // doubles a point when a and b are equal, which the table loops rely on, and modInverse
        // throws ArithmeticException if a denominator is zero mod p.
        result.x = a.x.multiply(b.y).add(b.x.multiply(a.y)).multiply(BigInteger.ONE.add(dprod).modInverse(fieldPrime)).mod(fieldPrime);
        result.y = a.y.multiply(b.y).add(a.x.multiply(b.x)).multiply(BigInteger.ONE.subtract(dprod).modInverse(fieldPrime)).mod(fieldPrime);
        return result;
    }

    // Stores (y + x, y - x, 2d * x * y)
    private static Ed25519Group.PrecomputedPoint toPrecomputed(AffinePoint p) {
        // Each component is reduced mod p first, so y − x is non-negative, which toBytes requires.
        return new Ed25519Group.PrecomputedPoint(FieldElements.expand(toBytes(p.y.add(p.x).mod(fieldPrime))), FieldElements.expand(toBytes(p.y.subtract(p.x).mod(fieldPrime))), FieldElements.expand(toBytes(twiceD.multiply(p.x).multiply(p.y).mod(fieldPrime))));
    }

    // Solves the curve equation for x and returns the even root
    private static BigInteger recoverX(BigInteger y) {
        // Computes x² = (y² − 1)/(d·y² + 1); raising it to (p+3)/8 squares to either that value or
        // its negation, and the negated case is corrected by multiplying with sqrtMinusOne.
        BigInteger xx = y.pow(2).subtract(BigInteger.ONE).multiply(curveD.multiply(y.pow(2)).add(BigInteger.ONE).modInverse(fieldPrime));
        BigInteger x = xx.modPow(fieldPrime.add(BigInteger.valueOf(3)).divide(BigInteger.valueOf(8)), fieldPrime);
        if (!x.pow(2).subtract(xx).mod(fieldPrime).equals(BigInteger.ZERO)) {
            x = x.multiply(sqrtMinusOne).mod(fieldPrime);
        }
        return x.testBit(0) ? fieldPrime.subtract(x) : x;
    }

    // 32-byte little-endian encoding
    private static byte[] toBytes(BigInteger n) {
        byte[] result = new byte[32];
        byte[] srcBytes = n.toByteArray();
        // toByteArray is big-endian and may carry a leading sign byte; right-aligning it in 32
        // bytes and then reversing gives little-endian. Inputs must lie in [0, 2^255), or the copy
        // offset goes negative and arraycopy throws.
        System.arraycopy(srcBytes, 0, result, 32 - srcBytes.length, srcBytes.length);
        for (int i = 0; i < 16; i++) {
            byte temp = result[i];
            result[i] = result[31 - i];
            result[31 - i] = temp;
        }
        return result;
    }
}
