/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/**
 * Matrices for OpenGL, column after column. Camera space as the SDK has it: x to the right, y down,
 * z away from the camera.
 */
public class Tool {
    /** Projects camera space onto the camera image, the image filling -1..1 both ways. */
    public static Matrix44F getProjectionGL(CameraCalibration calibration, float near, float far) {
        float[] m = new float[16];
        m[0] = 2f * calibration.focalLength / calibration.width;
        m[5] = -2f * calibration.focalLength / calibration.height;
        // The principal point is the image centre, so the third column has no x or y part.
        m[10] = (far + near) / (far - near);
        m[11] = 1f;
        m[14] = -2f * far * near / (far - near);
        Matrix44F matrix = new Matrix44F();
        matrix.setData(m);
        return matrix;
    }

    public static Matrix44F convertPose2GLMatrix(Matrix34F pose) {
        float[] p = pose.getData();
        float[] m = new float[16];
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 4; col++)
                m[col * 4 + row] = p[row * 4 + col];
        m[15] = 1f;
        Matrix44F matrix = new Matrix44F();
        matrix.setData(m);
        return matrix;
    }
}
