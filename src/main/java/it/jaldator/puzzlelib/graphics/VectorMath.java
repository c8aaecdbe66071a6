/*
 * Provides small vector and 4x4 matrix routines on the Vec3F, Vec4F and Matrix44F types, and uses
 * them to turn a screen touch into a point on a 3D plane. screenRayHit calls updateRayHit, which
 * maps the touch into normalized device coordinates and unprojects it at two depths using invert,
 * transform and divide. It then applies the inverted model-view matrix and intersects the
 * resulting line with the plane through intersectPlane. Every method stages intermediate values in
 * the shared static scratchData array. The ray routine leaves its results in the static hitPoint,
 * nearPoint and farPoint fields.
 */
package it.jaldator.puzzlelib.graphics;

import android.util.Log;

import com.qualcomm.vuforia.Matrix44F;
import com.qualcomm.vuforia.Renderer;
import com.qualcomm.vuforia.Vec2F;
import com.qualcomm.vuforia.Vec3F;
import com.qualcomm.vuforia.Vec4F;
import com.qualcomm.vuforia.VideoBackgroundConfig;

public class VectorMath {

    /**
     * Shared work area for all methods; each one overwrites the leading entries it needs and
     * builds its result from them, so the array only ever holds the last call's intermediate
     * values. Sixteen slots fit a full 4x4 matrix for invert.
     */
    private static float[] scratchData = new float[16];

    /**
     * Sum of 3D versors
     * @param v1 First term of the sum
     * @param v2 Second term of the sum
     * @return Vector of 3D versor components
     */
    public static Vec3F add(Vec3F v1, Vec3F v2) {
        // Component-wise sum, e.g. (1,2,3) + (4,5,6) gives (5,7,9); only the first three scratch
        // slots are touched.
        scratchData[0] = v1.getData()[0] + v2.getData()[0];
        scratchData[1] = v1.getData()[1] + v2.getData()[1];
        scratchData[2] = v1.getData()[2] + v2.getData()[2];
        return new Vec3F(scratchData[0], scratchData[1], scratchData[2]);
    }

    /**
     * Dot product of 3D versors
     * @param v1 First term of the dot product
     * @param v2 Second term of the dot product
     * @return Value obtained from the dot product
     */
    public static float dot(Vec3F v1, Vec3F v2) {
        // Sum of the three component products, e.g. (1,0,0)·(0,1,0) gives 0 and (1,2,3)·(4,5,6)
        // gives 32; no scratch data is used.
        return v1.getData()[0] * v2.getData()[0] +
                v1.getData()[1] * v2.getData()[1] +
                v1.getData()[2] * v2.getData()[2];
    }

    /**
     * Difference of 3D versors
     * @param v1 Minuend of the difference
     * @param v2 Minus of the difference
     * @return  Vector of 3D versor components
     */
    public static Vec3F subtract(Vec3F v1, Vec3F v2) {
        // Component-wise v1 minus v2, so the result points from v2 towards v1; intersectPlane
        // relies on this order.
        scratchData[0] = v1.getData()[0] - v2.getData()[0];
        scratchData[1] = v1.getData()[1] - v2.getData()[1];
        scratchData[2] = v1.getData()[2] - v2.getData()[2];
        return new Vec3F(scratchData[0], scratchData[1], scratchData[2]);
    }

    /**
     * Inverse matrix calculation
     * @param matrix The matrix to invert
     * @return The inverse matrix
     */
    public static Matrix44F invert(Matrix44F matrix) {
        // Works by cofactors: the determinant is taken first, each entry is replaced by a signed
        // 3x3 minor, and all sixteen are then scaled by the reciprocal.
        Matrix44F retMtx = new Matrix44F();

        // A singular matrix gives a determinant of 0, so coeff becomes infinite by float division
        // and the scaled entries become infinite or NaN; no exception is raised. For diag(2,2,2,1)
        // the determinant is 8 and coeff is 0.125.
        float coeff = 1 / determinant(matrix);
        // Entry 0 is a sum of six triple products built only from elements outside row 0 and
        // column 0 (indices 5, 6, 7, 9, 10, 11, 13, 14, 15). For the identity only m5*m10*m15 is
        // nonzero, giving 1; for diag(2,2,2,1) it gives 4.
        scratchData[0] = matrix.getData()[6] * matrix.getData()[11] * matrix.getData()[13] -
                matrix.getData()[7] *
                        matrix.getData()[10] * matrix.getData()[13] +
                matrix.getData()[7] * matrix.getData()[9] *
                        matrix.getData()[14] -
                matrix.getData()[5] * matrix.getData()[11] *
                        matrix.getData()[14] -
                matrix.getData()[6] * matrix.getData()[9] *
                        matrix.getData()[15] +
                matrix.getData()[5] * matrix.getData()[10] *
                        matrix.getData()[15];

        // The sixteen entries are filled out of index order, but each index is written exactly
        // once before the scaling loop, and every one reads only the input matrix, so the order
        // does not matter.
        scratchData[4] = matrix.getData()[3] * matrix.getData()[10] *
                matrix.getData()[13] - matrix.getData()[2] *
                matrix.getData()[11] *
                matrix.getData()[13] -
                matrix.getData()[3] * matrix.getData()[9] *
                        matrix.getData()[14] +
                matrix.getData()[1] * matrix.getData()[11] *
                        matrix.getData()[14] +
                matrix.getData()[2] * matrix.getData()[9] *
                        matrix.getData()[15] -
                matrix.getData()[1] * matrix.getData()[10] *
                        matrix.getData()[15];

        scratchData[8] = matrix.getData()[2] * matrix.getData()[7] *
                matrix.getData()[13] -
                matrix.getData()[3] * matrix.getData()[6] *
                        matrix.getData()[13] +
                matrix.getData()[3] * matrix.getData()[5] *
                        matrix.getData()[14] -
                matrix.getData()[1] * matrix.getData()[7] *
                        matrix.getData()[14] -
                matrix.getData()[2] * matrix.getData()[5] *
                        matrix.getData()[15] +
                matrix.getData()[1] * matrix.getData()[6] *
                        matrix.getData()[15];

        scratchData[12] = matrix.getData()[3] * matrix.getData()[6] *
                matrix.getData()[9] - matrix.getData()[2] *
                matrix.getData()[7] *
                matrix.getData()[9] -
                matrix.getData()[3] * matrix.getData()[5] *
                        matrix.getData()[10] +
                matrix.getData()[1] * matrix.getData()[7] *
                        matrix.getData()[10] +
                matrix.getData()[2] * matrix.getData()[5] *
                        matrix.getData()[11] -
                matrix.getData()[1] * matrix.getData()[6] *
                        matrix.getData()[11];

        // Entry 1 uses the nine elements outside row 0 and column 1, following the same six-term
        // sign pattern as entry 0.
        scratchData[1] = matrix.getData()[7] * matrix.getData()[10] *
                matrix.getData()[12] - matrix.getData()[6] *
                matrix.getData()[11] *
                matrix.getData()[12] -
                matrix.getData()[7] * matrix.getData()[8] *
                        matrix.getData()[14] +
                matrix.getData()[4] * matrix.getData()[11] *
                        matrix.getData()[14] +
                matrix.getData()[6] * matrix.getData()[8] *
                        matrix.getData()[15] -
                matrix.getData()[4] * matrix.getData()[10] *
                        matrix.getData()[15];

        scratchData[5] = matrix.getData()[2] * matrix.getData()[11] *
                matrix.getData()[12] -
                matrix.getData()[3] * matrix.getData()[10] *
                        matrix.getData()[12] +
                matrix.getData()[3] * matrix.getData()[8] *
                        matrix.getData()[14] -
                matrix.getData()[0] * matrix.getData()[11] *
                        matrix.getData()[14] -
                matrix.getData()[2] * matrix.getData()[8] *
                        matrix.getData()[15] +
                matrix.getData()[0] * matrix.getData()[10] *
                        matrix.getData()[15];

        scratchData[9] = matrix.getData()[3] * matrix.getData()[6] *
                matrix.getData()[12] - matrix.getData()[2] *
                matrix.getData()[7] *
                matrix.getData()[12] -
                matrix.getData()[3] * matrix.getData()[4] *
                        matrix.getData()[14] +
                matrix.getData()[0] * matrix.getData()[7] *
                        matrix.getData()[14] +
                matrix.getData()[2] * matrix.getData()[4] *
                        matrix.getData()[15] -
                matrix.getData()[0] * matrix.getData()[6] *
                        matrix.getData()[15];

        scratchData[13] = matrix.getData()[2] * matrix.getData()[7] *
                matrix.getData()[8] - matrix.getData()[3] *
                matrix.getData()[6] *
                matrix.getData()[8] +
                matrix.getData()[3] * matrix.getData()[4] *
                        matrix.getData()[10] -
                matrix.getData()[0] * matrix.getData()[7] *
                        matrix.getData()[10] -
                matrix.getData()[2] * matrix.getData()[4] *
                        matrix.getData()[11] +
                matrix.getData()[0] * matrix.getData()[6] *
                        matrix.getData()[11];

        scratchData[2] = matrix.getData()[5] * matrix.getData()[11] *
                matrix.getData()[12] - matrix.getData()[7] *
                matrix.getData()[9] *
                matrix.getData()[12] +
                matrix.getData()[7] * matrix.getData()[8] *
                        matrix.getData()[13] -
                matrix.getData()[4] * matrix.getData()[11] *
                        matrix.getData()[13] -
                matrix.getData()[5] * matrix.getData()[8] *
                        matrix.getData()[15] +
                matrix.getData()[4] * matrix.getData()[9] *
                        matrix.getData()[15];

        scratchData[6] = matrix.getData()[3] * matrix.getData()[9] *
                matrix.getData()[12] -
                matrix.getData()[1] * matrix.getData()[11] *
                        matrix.getData()[12] -
                matrix.getData()[3] * matrix.getData()[8] *
                        matrix.getData()[13] +
                matrix.getData()[0] * matrix.getData()[11] *
                        matrix.getData()[13] +
                matrix.getData()[1] * matrix.getData()[8] *
                        matrix.getData()[15] -
                matrix.getData()[0] * matrix.getData()[9] *
                        matrix.getData()[15];

        scratchData[10] = matrix.getData()[1] * matrix.getData()[7] *
                matrix.getData()[12] -
                matrix.getData()[3] * matrix.getData()[5] *
                        matrix.getData()[12] +
                matrix.getData()[3] * matrix.getData()[4] *
                        matrix.getData()[13] -
                matrix.getData()[0] * matrix.getData()[7] *
                        matrix.getData()[13] -
                matrix.getData()[1] * matrix.getData()[4] *
                        matrix.getData()[15] +
                matrix.getData()[0] * matrix.getData()[5] *
                        matrix.getData()[15];

        scratchData[14] = matrix.getData()[3] * matrix.getData()[5] *
                matrix.getData()[8] - matrix.getData()[1] *
                matrix.getData()[7] *
                matrix.getData()[8] -
                matrix.getData()[3] * matrix.getData()[4] *
                        matrix.getData()[9] +
                matrix.getData()[0] * matrix.getData()[7] *
                        matrix.getData()[9] +
                matrix.getData()[1] * matrix.getData()[4] *
                        matrix.getData()[11] -
                matrix.getData()[0] * matrix.getData()[5] *
                        matrix.getData()[11];

        scratchData[3] = matrix.getData()[6] * matrix.getData()[9] *
                matrix.getData()[12] - matrix.getData()[5] *
                matrix.getData()[10] *
                matrix.getData()[12] -
                matrix.getData()[6] * matrix.getData()[8] *
                        matrix.getData()[13] +
                matrix.getData()[4] * matrix.getData()[10] *
                        matrix.getData()[13] +
                matrix.getData()[5] * matrix.getData()[8] *
                        matrix.getData()[14] -
                matrix.getData()[4] * matrix.getData()[9] *
                        matrix.getData()[14];

        scratchData[7] = matrix.getData()[1] * matrix.getData()[10] *
                matrix.getData()[12] -
                matrix.getData()[2] * matrix.getData()[9] *
                        matrix.getData()[12] +
                matrix.getData()[2] * matrix.getData()[8] *
                        matrix.getData()[13] -
                matrix.getData()[0] * matrix.getData()[10] *
                        matrix.getData()[13] -
                matrix.getData()[1] * matrix.getData()[8] *
                        matrix.getData()[14] +
                matrix.getData()[0] * matrix.getData()[9] *
                        matrix.getData()[14];

        scratchData[11] = matrix.getData()[2] * matrix.getData()[5] *
                matrix.getData()[12] -
                matrix.getData()[1] * matrix.getData()[6] *
                        matrix.getData()[12] -
                matrix.getData()[2] * matrix.getData()[4] *
                        matrix.getData()[13] +
                matrix.getData()[0] * matrix.getData()[6] *
                        matrix.getData()[13] +
                matrix.getData()[1] * matrix.getData()[4] *
                        matrix.getData()[14] -
                matrix.getData()[0] * matrix.getData()[5] *
                        matrix.getData()[14];

        scratchData[15] = matrix.getData()[1] * matrix.getData()[6] *
                matrix.getData()[8] - matrix.getData()[2] *
                matrix.getData()[5] *
                matrix.getData()[8] +
                matrix.getData()[2] * matrix.getData()[4] *
                        matrix.getData()[9] -
                matrix.getData()[0] * matrix.getData()[6] *
                        matrix.getData()[9] -
                matrix.getData()[1] * matrix.getData()[4] *
                        matrix.getData()[10] +
                matrix.getData()[0] * matrix.getData()[5] *
                        matrix.getData()[10];

        // Scales every minor by 1/det. For diag(2,2,2,1), entry 0 becomes 4 × 0.125 = 0.5, which
        // halves the scaling as an inverse should.
        for (int i = 0; i < 4 * 4; i++)
            scratchData[i] *= coeff;

        // Hands the shared scratch array to the new matrix. Any later call in this class
        // overwrites that same array.
        retMtx.setData(scratchData);
        return retMtx;
    }

    /**
     * Scalar product of a 3D versor
     * @param v Versor 3D
     * @param s Scalar
     * @return The vector as the product of the versor and the scalar
     */
    public static Vec3F scale(Vec3F v, float s) {
        // Multiplies each component by s, e.g. (1,-2,3) scaled by 2 gives (2,-4,6); a negative s
        // reverses the direction.
        scratchData[0] = v.getData()[0] * s;
        scratchData[1] = v.getData()[1] * s;
        scratchData[2] = v.getData()[2] * s;

        return new Vec3F(scratchData[0], scratchData[1], scratchData[2]);
    }

    /**
     * Normalization of a 3D versor
     * @param v Versor to normalize
     * @return The normalized vector
     */
    public static Vec3F normalize(Vec3F v) {
        // Euclidean length, e.g. (3,0,4) gives 5.
        float length = (float) Math.sqrt(v.getData()[0] * v.getData()[0] +
                v.getData()[1] * v.getData()[1] +
                v.getData()[2] * v.getData()[2]);
        // Turns the length into its reciprocal only when it is nonzero. A zero vector keeps a
        // factor of 0 and comes back as (0,0,0) instead of NaN; (3,0,4) gets the factor 0.2 and
        // becomes (0.6,0,0.8).
        if (length != 0.0f)
            length = 1.0f / length;
        scratchData[0] = v.getData()[0] * length;
        scratchData[1] = v.getData()[1] * length;
        scratchData[2] = v.getData()[2] * length;

        return new Vec3F(scratchData[0], scratchData[1], scratchData[2]);
    }

    /**
     * Homogeneous transformation of a 4D versor
     * @param v 4D versor to transform
     * @param matrix Transformation matrix
     * @return Transformed versor
     */
    public static Vec4F transform(Vec4F v, Matrix44F matrix) {
        // Multiplies with each consecutive group of four data entries as one row, so output
        // component r is the dot product of data[4r..4r+3] with v. For the identity matrix v comes
        // back unchanged.
        scratchData[0] = matrix.getData()[0] * v.getData()[0] + matrix.getData()[1] * v.getData()[1] +
                matrix.getData()[2] * v.getData()[2] + matrix.getData()[3] * v.getData()[3];
        scratchData[1] = matrix.getData()[4] * v.getData()[0] + matrix.getData()[5] * v.getData()[1] +
                matrix.getData()[6] * v.getData()[2] + matrix.getData()[7] * v.getData()[3];
        scratchData[2] = matrix.getData()[8] * v.getData()[0] + matrix.getData()[9] * v.getData()[1] +
                matrix.getData()[10] * v.getData()[2] + matrix.getData()[11] * v.getData()[3];
        // The fourth component is the homogeneous w that updateRayHit later divides by.
        scratchData[3] = matrix.getData()[12] * v.getData()[0] + matrix.getData()[13] * v.getData()[1] +
                matrix.getData()[14] * v.getData()[2] + matrix.getData()[15] * v.getData()[3];

        return new Vec4F(scratchData[0], scratchData[1], scratchData[2], scratchData[3]);
    }

    /**
     * Division of a 4D versor by a non-zero scalar
     * @param v Versor to divide
     * @param s Scalar
     * @return The divided versor
     */
    public static Vec4F divide(Vec4F v, float s) {
        // No zero check is made; s = 0 gives infinities, or NaN for zero components, under float
        // division. updateRayHit uses this with s = w to turn homogeneous points into ordinary
        // coordinates.
        scratchData[0] = v.getData()[0] / s;
        scratchData[1] = v.getData()[1] / s;
        scratchData[2] = v.getData()[2] / s;
        scratchData[3] = v.getData()[3] / s;

        return new Vec4F(scratchData[0], scratchData[1], scratchData[2], scratchData[3]);
    }

    /**
     * Determinant calculation of a matrix
     * @param matrix Matrix to calculate the determinant
     * @return Determinant value
     */
    public static float determinant(Matrix44F matrix) {
        // Full permutation expansion: 24 signed products, each taking one element from every row
        // and every column. For the identity only m0*m5*m10*m15 is nonzero, giving 1; for
        // diag(2,2,2,1) the result is 8.
        float det = matrix.getData()[12] * matrix.getData()[9] * matrix.getData()[6] * matrix.getData()[3] -
                matrix.getData()[8] *
                        matrix.getData()[13] * matrix.getData()[6] * matrix.getData()[3] -
                matrix.getData()[12] * matrix.getData()[5] *
                        matrix.getData()[10] * matrix.getData()[3] +
                matrix.getData()[4] * matrix.getData()[13] *
                        matrix.getData()[10] * matrix.getData()[3] +
                matrix.getData()[8] * matrix.getData()[5] *
                        matrix.getData()[14] * matrix.getData()[3] -
                matrix.getData()[4] * matrix.getData()[9] *
                        matrix.getData()[14] * matrix.getData()[3] -
                matrix.getData()[12] * matrix.getData()[9] *
                        matrix.getData()[2] * matrix.getData()[7] +
                matrix.getData()[8] * matrix.getData()[13] *
                        matrix.getData()[2] * matrix.getData()[7] +
                matrix.getData()[12] * matrix.getData()[1] *
                        matrix.getData()[10] * matrix.getData()[7] -
                matrix.getData()[0] * matrix.getData()[13] *
                        matrix.getData()[10] * matrix.getData()[7] -
                matrix.getData()[8] * matrix.getData()[1] *
                        matrix.getData()[14] * matrix.getData()[7] +
                matrix.getData()[0] * matrix.getData()[9] *
                        matrix.getData()[14] * matrix.getData()[7] +
                matrix.getData()[12] * matrix.getData()[5] *
                        matrix.getData()[2] * matrix.getData()[11] -
                matrix.getData()[4] * matrix.getData()[13] *
                        matrix.getData()[2] * matrix.getData()[11] -
                matrix.getData()[12] * matrix.getData()[1] *
                        matrix.getData()[6] * matrix.getData()[11] +
                matrix.getData()[0] * matrix.getData()[13] *
                        matrix.getData()[6] * matrix.getData()[11] +
                matrix.getData()[4] * matrix.getData()[1] *
                        matrix.getData()[14] * matrix.getData()[11] -
                matrix.getData()[0] * matrix.getData()[5] *
                        matrix.getData()[14] * matrix.getData()[11] -
                matrix.getData()[8] * matrix.getData()[5] *
                        matrix.getData()[2] * matrix.getData()[15] +
                matrix.getData()[4] * matrix.getData()[9] *
                        matrix.getData()[2] * matrix.getData()[15] +
                matrix.getData()[8] * matrix.getData()[1] *
                        matrix.getData()[6] * matrix.getData()[15] -
                matrix.getData()[0] * matrix.getData()[9] *
                        matrix.getData()[6] * matrix.getData()[15] -
                matrix.getData()[4] * matrix.getData()[1] *
                        matrix.getData()[10] * matrix.getData()[15] +
                matrix.getData()[0] * matrix.getData()[5] *
                        matrix.getData()[10] * matrix.getData()[15];
        // Reads only the input matrix and never scratchData, so invert can call it before filling
        // the work area.
        return det;
    }

    /**
     * Intersection between a straight line and a plane in space
     * @param lineStart First point of the straight line
     * @param lineEnd Second point of the straight line
     * @param planePoint Point on the plane
     * @param planeNormal Vector of the normal to the plane
     * @return Intersection point of the line with the plane if it exists, otherwise NULL
     */
    public static Vec3F intersectPlane(Vec3F lineStart,
                                       Vec3F lineEnd, Vec3F planePoint, Vec3F planeNormal) {

       // The direction is normalized, so factor below is a distance along the line from lineStart.
       // The line is unbounded, so the hit may lie beyond lineEnd or behind lineStart.
       Vec3F direction = normalize(subtract(lineEnd, lineStart));
        // Signed distance from lineStart to the plane along the normal. With start (0,0,5), plane
        // point at the origin and normal (0,0,1), this is -5.
        float dotProduct = dot(planeNormal, subtract(planePoint, lineStart));
        // How fast the line approaches the plane per unit of travel. In the same example the
        // direction is (0,0,-1), giving -1.
        float denominator = dot(planeNormal, direction);

        // A near-zero denominator means the line runs almost parallel to the plane. Dividing would
        // produce huge or infinite values, so null is returned instead.
        if(Math.abs(denominator) < 0.00001)
            return null; // line is parallel to plane

        // Distance to travel along the direction to reach the plane: -5 / -1 = 5 in the example.
        float factor = dotProduct / denominator;

        // lineStart plus direction times factor; the example gives (0,0,5) + (0,0,-5) = (0,0,0),
        // on the plane.
        return add(lineStart, scale(direction, factor));
    }

    /**
     * Unprojects a touch into a line in the model's space and stores its two ends in nearPoint and
     * farPoint, and the plane hit in hitPoint. hitPoint is null when the line is parallel to the
     * plane.
     */
    private static void updateRayHit(Matrix44F projectionMatrix,
                                     Matrix44F modelviewMatrix, float surfaceWidth,
                                     float surfaceHeight, Vec2F screenPosition, Vec3F planeIntersection,
                                     Vec3F planeNormal) {
        // Rendering configuration data
        VideoBackgroundConfig config = Renderer.getInstance()
                .getVideoBackgroundConfig();


        // Half the configured video background size. Touch offsets are scaled by this rather than
        // by half the surface size, so a background larger than the surface keeps the coordinates
        // aligned with the video.
        float vbVideoMode_width = config.getSize().getData()[0] / 2.0f;
        float vbVideoMode_height = config.getSize().getData()[1] / 2.0f;

        // Offset from the surface centre mapped to roughly -1..1. On a 1080-wide surface with a
        // 1080-wide background, a touch at x = 810 gives (810 - 540) / 540 = 0.5.
        float nx = (screenPosition.getData()[0] - (surfaceWidth / 2.0f))
                / vbVideoMode_width;
        // On a 1920-high surface and background, y = 480 gives (480 - 960) / 960 = -0.5, and the
        // sign flip turns it into 0.5, so up is positive.
        float ny = ((screenPosition.getData()[1] - (surfaceHeight / 2.0f))
                / vbVideoMode_height) * -1.0f; // -1 because
        // Android screen has
        // 0,0 in top corner

        Vec4F nearPlane = new Vec4F(nx, ny, -1.0f, 1.0f);
        // Depth -1 and +1 are the near and far ends of the clip range, with w = 1, so the two
        // points bracket the touch ray.
        Vec4F farPlane = new Vec4F(nx, ny, 1.0f, 1.0f);

        // Compute touch for near and far plane
        Matrix44F inverseProjection = invert(projectionMatrix);
        // Maps both clip-space points back through the inverse projection. This yields homogeneous
        // eye-space points whose w is usually not 1.
        Vec4F nearWorld = transform(nearPlane, inverseProjection);
        Vec4F farWorld = transform(farPlane, inverseProjection);

        // Normalize to obtain metric coordinates
        Vec4F nearWorld_norm = divide(nearWorld, nearWorld.getData()[3]);
        // Dividing by w gives ordinary eye-space coordinates. A w of 0 would produce infinities
        // here.
        Vec4F farWorld_norm= divide(farWorld, farWorld.getData()[3]);

        // Undoing the model-view transform moves both points into the model's space, the space
        // where the plane is given.
        Matrix44F inverseMV = invert(modelviewMatrix);

        // The w of 1 left by the division lets the inverse model-view's translation apply to each
        // point.
        nearWorld = transform(nearWorld_norm,inverseMV);
        farWorld = transform(farWorld_norm, inverseMV);

        // Keeps only x, y and z, since w no longer matters once the points are in model space.
        nearPoint = new Vec3F(nearWorld.getData()[0], nearWorld.getData()[1], nearWorld.getData()[2]);
        farPoint = new Vec3F(farWorld.getData()[0], farWorld.getData()[1], farWorld.getData()[2]);

        // Intersects the infinite line through both points with the plane. The result replaces the
        // previous hitPoint, including with null.
        hitPoint = intersectPlane(nearPoint, farPoint, planeIntersection, planeNormal);

        //Check if the line intersects the plane
        if(hitPoint != null)
            return;

        // Only logs; hitPoint stays null, and screenRayHit returns that null to the caller.
        Log.e("SampleMath", "No intersection with the plane");

    }

    /**
     * Static holders written by updateRayHit on every call. Each call replaces them, and later
     * calls do not change objects already returned.
     */
    private static Vec3F hitPoint = new Vec3F();
    private static Vec3F nearPoint = new Vec3F();
    private static Vec3F farPoint = new Vec3F();
    /**
     * Returns the model-space point where the touch ray meets the plane, or null when the ray is
     * parallel to it. It reads the tracking renderer's current video background configuration.
     */
    public static Vec3F screenRayHit(Matrix44F projectionMatrix,
                                     Matrix44F modelviewMatrix, float surfaceWidth,
                                     float surfaceHeight, Vec2F screenPosition, Vec3F planeIntersection,
                                     Vec3F planeNormal)
    {
        // Must run before reading hitPoint, because the returned value is whatever this call has
        // just stored.
        updateRayHit(projectionMatrix, modelviewMatrix, surfaceWidth, surfaceHeight, screenPosition, planeIntersection, planeNormal);
        return hitPoint;
    }

}
