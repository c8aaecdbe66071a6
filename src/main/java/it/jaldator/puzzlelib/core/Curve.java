/*
 * Models one cubic Bezier segment with public points, evaluates it at a parameter, and records a
 * requested split that Contour.close() later turns into two curves through split(). The split
 * subdivides at splitT by de Casteljau, then moves the joint onto the given point so that cuts
 * sharing that point meet exactly.
 */
package it.jaldator.puzzlelib.core;

import android.graphics.PointF;

/**
 * One cubic Bezier segment of a cut: from anchor through control1 and control2 to end. A split
 * asked for by splitAt is only noted here; Contour.close() puts the two halves in its place.
 */
public class Curve {
    public PointF anchor;
    public PointF control1;
    public PointF control2;
    public PointF end;

    /**
     * splitT of -1 and splitPoint null mean that no split is noted; Contour.close() checks only
     * splitPoint.
     */
    float splitT = -1.0f;
    PointF splitPoint;

    /**
     * A new curve has all four points set to the same PointF object, so callers assign control1,
     * control2 and end afterwards. Changing that object's x or y in place would move every point
     * still sharing it.
     */
    public Curve(PointF anchor) {
        this.anchor = anchor;
        this.control1 = anchor;
        this.control2 = anchor;
        this.end = anchor;
    }

    /** The point at parameter t, from anchor at 0 to end at 1. */
    public PointF pointAt(float t) {
        // The four Bernstein weights always sum to 1; at t = 0.5 they are 0.125, 0.375, 0.375 and
        // 0.125.
        float u = 1.0f - t;
        float a = u * u * u;
        float b = 3.0f * u * u * t;
        float c = 3.0f * u * t * t;
        float d = t * t * t;
        return new PointF(a * anchor.x + b * control1.x + c * control2.x + d * end.x,
                a * anchor.y + b * control1.y + c * control2.y + d * end.y);
    }

    /**
     * Notes a split at parameter t that passes through point: the first half ends and the second
     * begins exactly there, so every cut split with the same point meets in one corner.
     */
    public void splitAt(float t, PointF point) {
        // Only the last call counts: a later splitAt replaces both the parameter and the point.
        splitT = t;
        splitPoint = point;
    }

    /** The two halves of the noted split (de Casteljau at splitT), joined at splitPoint. */
    Curve[] split() {
        float t = splitT;
        PointF p01 = lerp(anchor, control1, t);
        PointF p12 = lerp(control1, control2, t);
        PointF p23 = lerp(control2, end, t);
        PointF p012 = lerp(p01, p12, t);
        PointF p123 = lerp(p12, p23, t);
        PointF mid = lerp(p012, p123, t);
        // Both inner handles move with the joint, so the cut still turns smoothly through it.
        float dx = splitPoint.x - mid.x;
        float dy = splitPoint.y - mid.y;

        Curve first = new Curve(anchor);
        first.control1 = p01;
        first.control2 = new PointF(p012.x + dx, p012.y + dy);
        first.end = splitPoint;

        Curve second = new Curve(splitPoint);
        second.control1 = new PointF(p123.x + dx, p123.y + dy);
        second.control2 = p23;
        second.end = end;

        return new Curve[]{first, second};
    }

    private static PointF lerp(PointF a, PointF b, float t) {
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }
}
