/*
 * Holds a rotation as a w, x, y, z quaternion and builds it from yaw and pitch, from Euler angles
 * or from an axis and angle. Every operation returns a new instance, and only the constructors set
 * the fields. dot normalizes both inputs, and slerp returns normalized results. A zero quaternion
 * normalizes to NaN components, because 0/0 in float is NaN.
 */
package app.paint;

public class Quaternion {
    private float w;
    private float x;
    private float y;
    private float z;

    public Quaternion(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Yaw turns about the Y axis and pitch about the X axis, both with their sign flipped. In the
     * product yaw * pitch, the pitch is applied first when the result rotates a vector.
     */
    public static Quaternion fromYawPitch(float yawDegrees, float pitchDegrees) {
        Quaternion yawQuat = fromAxisAngle(0.0F, 1.0F, 0.0F, -yawDegrees);
        Quaternion pitchQuat = fromAxisAngle(1.0F, 0.0F, 0.0F, -pitchDegrees);
        return yawQuat.multiply(pitchQuat).normalize();
    }

    /**
     * Inputs are in degrees, halved and then turned into radians. Yaw ends up in y, pitch in x and
     * roll in z. Example: yaw 90 with pitch and roll 0 gives cos and sin of 45°, about 0.7071, so
     * w = 0.7071, y = 0.7071 and x = z = 0, a quarter turn about Y. The result is not normalized.
     */
    public static Quaternion fromEulerAngles(double yaw, double pitch, double roll) {
        double cosHalfRoll = Math.cos(Math.toRadians(roll * 0.5));
        double sinHalfRoll = Math.sin(Math.toRadians(roll * 0.5));
        double cosHalfPitch = Math.cos(Math.toRadians(pitch * 0.5));
        double sinHalfPitch = Math.sin(Math.toRadians(pitch * 0.5));
        double cosHalfYaw = Math.cos(Math.toRadians(yaw * 0.5));
        double sinHalfYaw = Math.sin(Math.toRadians(yaw * 0.5));
        double cosRollCosPitch = cosHalfRoll * cosHalfPitch;
        double sinRollSinPitch = sinHalfRoll * sinHalfPitch;
        double cosRollSinPitch = cosHalfRoll * sinHalfPitch;
        double sinRollCosPitch = sinHalfRoll * cosHalfPitch;

        double w = cosRollCosPitch * cosHalfYaw + sinRollSinPitch * sinHalfYaw;
        double x = cosRollSinPitch * cosHalfYaw - sinRollCosPitch * sinHalfYaw;
        double y = cosRollCosPitch * sinHalfYaw + sinRollSinPitch * cosHalfYaw;
        double z = sinRollCosPitch * cosHalfYaw - cosRollSinPitch * sinHalfYaw;

        return new Quaternion((float) w, (float) x, (float) y, (float) z);
    }

    /**
     * The given angle value is halved and passed straight to Math.cos and Math.sin. The axis is
     * scaled by the sine and the whole result is normalized, so the axis need not have unit
     * length.
     */
    public static Quaternion fromAxisAngle(float x, float y, float z, float degrees) {
        double halfAngle = degrees / 2.0;
        float s = (float) Math.sin(halfAngle);
        return new Quaternion(
                (float) Math.cos(halfAngle),
                x * s,
                y * s,
                z * s
        ).normalize();
    }

    /**
     * Both inputs are normalized, and the absolute value makes q and -q, which stand for the same
     * rotation, score alike. For nonzero inputs the result lies between 0 and 1.
     */
    public static float dot(Quaternion q1, Quaternion q2) {
        q1 = q1.normalize();
        q2 = q2.normalize();
        return Math.abs(q1.w * q2.w + q1.x * q2.x + q1.y * q2.y + q1.z * q2.z);
    }

    /**
     * Example: epsilon 0.001 needs a dot above 0.999. The test is strict, so a dot of exactly 1 -
     * epsilon fails.
     */
    public static boolean isAlmostEqual(Quaternion q1, Quaternion q2, float epsilon) {
        return Quaternion.dot(q1, q2) > (1f - epsilon);
    }

    /**
     * t is clamped at both ends, returning a normalized copy of a or b.
     */
    public static Quaternion slerp(Quaternion a, Quaternion b, float t) {
        if (t <= 0f)
            return a.normalize();
        if (t >= 1f)
            return b.normalize();

        a = a.normalize();
        float bw = b.w, bx = b.x, by = b.y, bz = b.z;
        float aw = a.w, ax = a.x, ay = a.y, az = a.z;
        float d = aw * bw + ax * bx + ay * by + az * bz;

        // A negative dot means b lies on the far side of the 4D sphere, and negating it takes the
        // shorter arc to the same rotation.
        if (d < 0f) {
            bw = -bw;
            bx = -bx;
            by = -by;
            bz = -bz;
            d = -d;
        }

        // Nearly parallel inputs have sinTheta near zero, so a normalized linear blend replaces
        // the arc to avoid dividing by it.
        if (d > 0.9995f) {
            return new Quaternion(
                    aw + t * (bw - aw),
                    ax + t * (bx - ax),
                    ay + t * (by - ay),
                    az + t * (bz - az)
            ).normalize();
        }

        // Math.min keeps acos from getting a dot rounded just above 1, which would give NaN.
        // Example: d = 0.5 gives theta about 1.047, and at t = 0.5 both weights are sin(0.524) /
        // sin(1.047), about 0.577.
        float theta = (float) Math.acos(Math.min(1f, d));
        float sinTheta = (float) Math.sin(theta);
        if (sinTheta < 1e-6f)
            return b.normalize();

        float tTheta = t * theta;
        float wa = (float) Math.sin(theta - tTheta) / sinTheta;
        float wb = (float) Math.sin(tTheta) / sinTheta;
        return new Quaternion(
                wa * aw + wb * bw,
                wa * ax + wb * bx,
                wa * ay + wb * by,
                wa * az + wb * bz
        ).normalize();
    }

    /**
     * Identity rotation: w = 1 and a zero vector part.
     */
    public Quaternion() {
        this(1.0F, 0.0F, 0.0F, 0.0F);
    }

    public float getAngleDegrees() {
        // 57.2957795 converts radians to degrees, and the sign is flipped. Math.acos returns NaN
        // for w outside -1 to 1, so an unnormalized quaternion can give NaN.
        return (float) (-2.0 * Math.acos(this.w) * 57.2957795);
    }

    public float getW() {
        return this.w;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public float getZ() {
        return this.z;
    }

    /**
     * Compares the squared vector part, so 1e-12 here means a vector length above 1e-6. Identity
     * and near-identity rotations report no axis.
     */
    public boolean hasRotationAxis() {
        float xyz2 = this.x * this.x + this.y * this.y + this.z * this.z;
        return xyz2 > 1e-12F;
    }

    public float length() {
        return (float) Math.sqrt(this.w * this.w + this.x * this.x + this.y * this.y + this.z * this.z);
    }

    /**
     * Hamilton product this * q2. Order matters: when rotating vectors, q2 is applied before this.
     */
    public Quaternion multiply(Quaternion q2) {
        return new Quaternion(
            this.w * q2.w - this.x * q2.x - this.y * q2.y - this.z * q2.z,
            this.w * q2.x + this.x * q2.w + this.y * q2.z - this.z * q2.y,
            this.w * q2.y - this.x * q2.z + this.y * q2.w + this.z * q2.x,
            this.w * q2.z + this.x * q2.y - this.y * q2.x + this.z * q2.w
        );
    }

    /**
     * A zero length divides 0 by 0 in float, so every component becomes NaN.
     */
    public Quaternion normalize() {
        float length = length();
        return new Quaternion(
            this.w / length,
            this.x / length,
            this.y / length,
            this.z / length
        );
    }
}
