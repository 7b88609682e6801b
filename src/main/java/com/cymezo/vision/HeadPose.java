/*
 * Turns text pose reports and per-frame exposure tags into a stabilising rotation for each camera
 * frame. line parses focal and quaternion records into a bounded, strictly time-ordered sample
 * queue, and tag stores exposure values keyed by surface timestamp. warp then looks up a frame's
 * exposure, finds the orientation at that instant, extrapolates the newest pose forward, and
 * returns a rotation that moves partway from the first toward the second. The entry points are
 * synchronized on the instance, so the queue, exposure map, focal values and acquired flag are all
 * accessed under one lock.
 */
package com.cymezo.vision;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;

final class HeadPose {
    private static final long MAX_AGE_NS = 120_000_000L;
    private static final double[] IDENTITY = {0, 0, 0, 1};
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private final LinkedHashMap<Long, Long> exposures = new LinkedHashMap<>();
    private float focalX, focalY;
    /**
     * Set on the first tracked warp; nothing in this class clears it, so later fallbacks keep the
     * 1.2 zoom instead of 1.
     */
    private boolean acquired;

    synchronized void line(String value) {
        // Accepts "LEQI_CAMERA_FOCAL x y" or "LEQI_POSE t qx qy qz qw", with w last to match
        // IDENTITY; any other shape is ignored, and bad numbers are dropped by the catch.
        String[] parts = value.split(" ");
        try {
            if (parts.length == 3 && parts[0].equals("LEQI_CAMERA_FOCAL")) {
                float x = Float.parseFloat(parts[1]), y = Float.parseFloat(parts[2]);
                // Out-of-range focal pairs are discarded whole, so both values keep their previous
                // setting, initially 0.
                if (x >= .15f && x <= 5 && y >= .15f && y <= 5) { focalX = x; focalY = y; }
                return;
            }
            if (parts.length != 6 || !parts[0].equals("LEQI_POSE")) return;
            long timestamp = Long.parseLong(parts[1]);
            // Timestamps must rise strictly, which keeps the queue sorted for the search in warp.
            if (timestamp <= 0 || (!samples.isEmpty() && timestamp <= samples.getLast().timestamp)) return;
            double[] q = {Double.parseDouble(parts[2]), Double.parseDouble(parts[3]),
                    Double.parseDouble(parts[4]), Double.parseDouble(parts[5])};
            double norm = Math.sqrt(dot(q, q)); // 模长偏离 1 太多的四元数视为无效，范围内再归一化
            // Written as negated comparisons so a NaN norm also fails.
            if (!(norm >= .8) || !(norm <= 1.2)) return;
            for (int i = 0; i < 4; i++) q[i] /= norm;
            samples.add(new Sample(timestamp, q));
            // Keeps only the 48 newest samples.
            if (samples.size() > 48) samples.removeFirst();
        } catch (NumberFormatException ignored) {}
    }

    synchronized void tag(long surfaceTimestamp, long exposureNs) {
        if (exposureNs <= 0) return;
        exposures.put(surfaceTimestamp, exposureNs);
        // The map keeps insertion order, so this evicts the oldest tag; re-tagging an existing key
        // does not move it.
        if (exposures.size() > 32) exposures.remove(exposures.keySet().iterator().next());
    }

    synchronized String describe(long surfaceTimestamp) {
        Long exposure = exposures.get(surfaceTimestamp);
        return "pose_samples=" + samples.size() + " timed_frames=" + exposures.size()
                + " matched=" + (exposure != null)
                + " surface_pts=" + surfaceTimestamp + " current_pose=" + (samples.isEmpty() ? 0 : samples.getLast().timestamp)
                + " exposure=" + (exposure != null ? exposure : 0);
    }

    synchronized Warp warp(long surfaceTimestamp, int rotationDegrees, long nowNs) {
        Sample pose = samples.peekLast();
        Long exposure = exposures.get(surfaceTimestamp);
        // age measures arrival time through System.nanoTime, not the pose's own timestamp.
        long age = pose == null ? Long.MAX_VALUE : nowNs - pose.received;
        boolean rotated = rotationDegrees % 180 != 0;
        float fx = rotated ? focalY : focalX;
        float fy = rotated ? focalX : focalY;
        if (exposure == null || pose == null || fx <= 0 || fy <= 0
                || age < 0 || age >= MAX_AGE_NS || pose.timestamp - exposure >= 200_000L) {
            return new Warp(matrix(IDENTITY), fx, fy, acquired ? 1.2f : 1f, false);
        }
        double[] start = null;
        Sample previous = null;
        for (Sample sample : samples) {
            if (sample.timestamp >= exposure) {
                // An exact match is used directly; otherwise the two samples around the exposure
                // are interpolated if they are at most 65_000 apart. For example, previous 1000,
                // sample 1020 and exposure 1005 give ratio 0.25. An exposure before the first
                // sample or after the last leaves start null.
                if (sample.timestamp == exposure) start = sample.rotation;
                else if (previous != null && sample.timestamp - previous.timestamp <= 65_000L) {
                    double ratio = (double) (exposure - previous.timestamp) / (sample.timestamp - previous.timestamp);
                    start = slerp(previous.rotation, sample.rotation, ratio);
                }
                break;
            }
            previous = sample;
        }
        if (start == null) return new Warp(matrix(IDENTITY), fx, fy, acquired ? 1.2f : 1f, false);
        double[] predicted = pose.rotation;
        Iterator<Sample> iterator = samples.descendingIterator();
        // Cannot fail, because a non-null pose means the queue is non-empty.
        iterator.next(); // 跳过最新的 pose
        if (age <= 36_000_000L && iterator.hasNext()) {
            Sample prior = iterator.next();
            long interval = pose.timestamp - prior.timestamp;
            double delta = angle(multiply(inverse(prior.rotation), predicted));
            if (interval >= 8_000L && interval <= 45_000L && delta > .0001 && delta < .18) {
                double horizon = Math.min(24_000, age / 1_000.0 + 8_000L);
                double limit = Math.toRadians(4) / delta;
                // A factor above 1 extrapolates past the newest pose. limit caps the extra turn at
                // 4 degrees. With interval 20_000 and horizon 16_000 the factor is 1.8.
                predicted = slerp(prior.rotation, predicted, 1 + Math.min(horizon / interval, limit));
            }
        }
        double[] relative = multiply(inverse(start), predicted);
        double delta = angle(relative);
        // Pose 越旧，稳定力度越小：超过 60 ms 后线性衰减，120 ms 归零。
        double decay = Math.min(1, (MAX_AGE_NS - age) / 60_000_000.0);
        // The correction is capped at 9 degrees: delta of 18 degrees gives 0.5, and age 90 ms
        // gives decay 0.5, so the factor is 0.25.
        double factor = delta <= .0001 ? 0 : Math.min(1, Math.toRadians(9) / delta) * decay;
        acquired = true;
        return new Warp(fit(relative, fx, fy, factor), fx, fy, 1.2f, true);
    }

    private static float[] fit(double[] relative, float fx, float fy, double factor) {
        float[] current = matrix(slerp(IDENTITY, relative, factor));
        if (covers(current, fx, fy)) return current;
        // Bisects for the largest factor that still covers; seven halvings narrow it to
        // factor/128. If none pass, lo stays 0, which is the identity rotation.
        double lo = 0, hi = factor;
        for (int i = 0; i < 7; i++) {
            double mid = (lo + hi) / 2;
            if (covers(matrix(slerp(IDENTITY, relative, mid)), fx, fy)) lo = mid;
            else hi = mid;
        }
        return matrix(slerp(IDENTITY, relative, lo));
    }

    private static boolean covers(float[] m, float fx, float fy) {
        for (int i = 0; i < 4; i++) {
            // Corner (u,v) is a ±0.5 extent divided by the focal length and the 1.2 zoom; after
            // rotation it must keep positive depth and project within half the frame.
            float u = ((i & 1) == 0 ? -.5f : .5f) / fx / 1.2f;
            float v = ((i & 2) == 0 ? -.5f : .5f) / fy / 1.2f;
            float z = m[8] - m[2] * u - m[5] * v;
            if (z <= 0 || Math.abs((m[0] * u + m[3] * v - m[6]) * fx) > z * .5f
                    || Math.abs((m[1] * u + m[4] * v - m[7]) * fy) > z * .5f) return false;
        }
        return true;
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
    }

    private static double[] inverse(double[] q) {
        // A conjugate, which equals the inverse only for unit quaternions such as the normalised
        // samples.
        return new double[]{-q[0], -q[1], -q[2], q[3]};
    }

    private static double[] multiply(double[] a, double[] b) {
        return new double[]{
            a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
            a[3] * b[1] + a[1] * b[3] + a[2] * b[0] - a[0] * b[2],
            a[3] * b[2] + a[2] * b[3] + a[0] * b[1] - a[1] * b[0],
            a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]
        };
    }

    private static double angle(double[] q) {
        // Taking |w| gives the shorter rotation; clamping to 1 keeps acos from returning NaN on
        // rounding.
        return 2 * Math.acos(Math.min(1, Math.abs(q[3])));
    }

    private static double[] slerp(double[] a, double[] b, double factor) {
        // A negative dot flips b so interpolation follows the shorter arc.
        double dot = dot(a, b), sign = dot < 0 ? -1 : 1;
        double omega = Math.acos(Math.min(1, Math.abs(dot)));
        double sine = Math.sin(omega);
        double startWeight = 1 - factor, endWeight = factor;
        // Near-equal inputs would divide by a tiny sine, so linear weights are used instead.
        if (sine > 1e-5) {
            startWeight = Math.sin((1 - factor) * omega) / sine;
            endWeight = Math.sin(factor * omega) / sine;
        }
        endWeight *= sign;
        double[] result = new double[4];
        for (int i = 0; i < 4; i++) result[i] = a[i] * startWeight + b[i] * endWeight;
        double norm = Math.sqrt(dot(result, result));
        // Returns the shared IDENTITY array, so callers must not modify the result.
        if (norm == 0) return IDENTITY;
        for (int i = 0; i < 4; i++) result[i] /= norm;
        return result;
    }

    private static float[] matrix(double[] q) {
        double x = q[0], y = q[1], z = q[2], w = q[3];
        return new float[]{
            (float) (1 - 2 * (y * y + z * z)), (float) (2 * (x * y + w * z)), (float) (2 * (x * z - w * y)),
            (float) (2 * (x * y - w * z)), (float) (1 - 2 * (x * x + z * z)), (float) (2 * (y * z + w * x)),
            (float) (2 * (x * z + w * y)), (float) (2 * (y * z - w * x)), (float) (1 - 2 * (x * x + y * y))
        };
    }

    static final class Warp {
        final float[] matrix;
        final float fx, fy, zoom;
        final boolean tracking;
        Warp(float[] matrix, float fx, float fy, float zoom, boolean tracking) {
            this.matrix = matrix;
            // An unset focal of 0 becomes 0.15 here.
            this.fx = Math.max(.15f, fx);
            this.fy = Math.max(.15f, fy);
            this.zoom = zoom;
            this.tracking = tracking;
        }
    }

    private static final class Sample {
        final long timestamp, received;
        final double[] rotation;
        Sample(long timestamp, double[] rotation) {
            this.timestamp = timestamp;
            this.rotation = rotation;
            received = System.nanoTime();
        }
    }
}
