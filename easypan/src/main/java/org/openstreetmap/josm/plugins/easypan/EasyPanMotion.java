package org.openstreetmap.josm.plugins.easypan;

import java.awt.geom.Point2D;

/**
 * Pure geometry for converting pointer travel into view motion.
 */
final class EasyPanMotion {

    private EasyPanMotion() {
    }

    static double speedPixelsPerSecond(double displacementPixels, double gain, double exponent, double maxSpeed,
            double deadZonePixels) {
        double outsideDeadZone = Math.max(0, displacementPixels - Math.max(0, deadZonePixels));
        if (outsideDeadZone == 0) {
            return 0.0;
        }
        double speed = gain * Math.pow(outsideDeadZone, exponent);
        if (!Double.isFinite(speed) || speed < 0) {
            return 0.0;
        }
        return Math.min(speed, Math.max(0, maxSpeed));
    }

    static Point2D.Double viewportDeltaPixels(double dx, double dy, double speed, double elapsedSeconds) {
        double distance = Math.hypot(dx, dy);
        if (distance == 0 || speed <= 0 || elapsedSeconds <= 0) {
            return new Point2D.Double();
        }
        double distanceMoved = speed * elapsedSeconds;
        // The viewport moves opposite to the pointer displacement, in screen
        // coordinates (y downward); the caller flips y when converting to EastNorth.
        return new Point2D.Double(-dx / distance * distanceMoved, -dy / distance * distanceMoved);
    }

    static Point2D.Double velocityPixelsPerSecond(Point2D.Double viewportDeltaPixels, double elapsedSeconds) {
        if (viewportDeltaPixels == null || elapsedSeconds <= 0) {
            return new Point2D.Double();
        }
        return new Point2D.Double(viewportDeltaPixels.x / elapsedSeconds, viewportDeltaPixels.y / elapsedSeconds);
    }

    static Point2D.Double decayVelocityPixelsPerSecond(Point2D.Double velocity, double falloffMultiplier,
            double falloffExponent, double elapsedSeconds, double minimumSpeedPixelsPerSecond) {
        double magnitude = Math.hypot(velocity.x, velocity.y);
        if (magnitude <= 0 || elapsedSeconds <= 0) {
            return new Point2D.Double();
        }
        // The multiplier is applied once per sixtieth of a second, so the decay
        // follows elapsed time rather than the number of timer ticks. The exponent
        // setting is applied as an exponent of that falloff factor.
        double framesAtSixtyHertz = Math.max(0, elapsedSeconds) * 60.0;
        double falloffFactor = Math.pow(Math.max(0, falloffMultiplier), framesAtSixtyHertz);
        double curveFactor = Math.max(0, falloffExponent);
        double decayedMagnitude = magnitude * Math.pow(falloffFactor, curveFactor);
        if (decayedMagnitude < Math.max(0, minimumSpeedPixelsPerSecond)) {
            return new Point2D.Double();
        }
        double scale = decayedMagnitude / magnitude;
        return new Point2D.Double(velocity.x * scale, velocity.y * scale);
    }
}
