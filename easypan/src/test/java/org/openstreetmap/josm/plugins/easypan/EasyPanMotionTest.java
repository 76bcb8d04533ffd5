/*
 * Checks the pure pan arithmetic of EasyPanMotion with fixed numbers: pointer distance to speed,
 * pointer displacement to viewport step and velocity, and the per-frame decay of a thrown velocity
 * down to a full stop.
 */
package org.openstreetmap.josm.plugins.easypan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

class EasyPanMotionTest {
    @Test
    void speedHasADeadZoneAGainCurveAndAMaximum() {
        // A distance of 8 gives 0; with 18, the expected 25 and 250 equal 2.5 times (18 − 8) to
        // the power 1 and 2, and 5000 is capped at 1600.
        assertEquals(0.0, EasyPanMotion.speedPixelsPerSecond(8, 2.5, 1.0, 1600, 8));
        assertEquals(25.0, EasyPanMotion.speedPixelsPerSecond(18, 2.5, 1.0, 1600, 8), 1e-9);
        assertEquals(250.0, EasyPanMotion.speedPixelsPerSecond(18, 2.5, 2.0, 1600, 8), 1e-9);
        assertEquals(1600.0, EasyPanMotion.speedPixelsPerSecond(5000, 2.5, 1.0, 1600, 8));
    }

    @Test
    void viewportMovesAgainstThePointerDisplacementByTheTravelledDistance() {
        // The pointer is 50 px away at (30, 40), and 100 px/s over 0.5 s travels 50 px, so the
        // step is the reversed displacement scaled by 50 / 50.
        Point2D.Double delta = EasyPanMotion.viewportDeltaPixels(30, 40, 100, 0.5);
        assertEquals(-30.0, delta.x, 1e-9);
        assertEquals(-40.0, delta.y, 1e-9);
        assertEquals(new Point2D.Double(-60, -80), EasyPanMotion.velocityPixelsPerSecond(delta, 0.5));
    }

    @Test
    void throwDecaysWithTheFalloffFactorRaisedToTheExponent() {
        Point2D.Double v = new Point2D.Double(300, 400);
        // one sixtieth of a second applies the multiplier once; exponent 1 keeps it as it is
        Point2D.Double once = EasyPanMotion.decayVelocityPixelsPerSecond(v, 0.86, 1.0, 1 / 60.0, 8);
        // The starting speed 500 is the length of (300, 400).
        assertEquals(500 * 0.86, Math.hypot(once.x, once.y), 1e-9);
        Point2D.Double squared = EasyPanMotion.decayVelocityPixelsPerSecond(v, 0.86, 2.0, 1 / 60.0, 8);
        assertEquals(500 * 0.86 * 0.86, Math.hypot(squared.x, squared.y), 1e-9);
        // A speed of 5, below the 8 passed last, is expected to drop straight to zero.
        assertEquals(0.0, EasyPanMotion.decayVelocityPixelsPerSecond(new Point2D.Double(5, 0), 0.86, 1.0, 1 / 60.0, 8).x);
    }

    @Test
    void throwStopsForEveryExponentTheSettingsAllow() {
        for (double exponent : new double[] {0.25, 1.0, 1.5, 3.0}) {
            Point2D.Double v = new Point2D.Double(1600, 0);
            int frames = 0;
            // The frame cap turns a decay that never reaches zero into a failed assertion instead
            // of an endless loop.
            while (v.x != 0.0 && frames < 100_000) {
                v = EasyPanMotion.decayVelocityPixelsPerSecond(v, 0.86, exponent, 1 / 60.0, 8);
                frames++;
            }
            assertEquals(0.0, v.x, "exponent " + exponent);
        }
    }
}
