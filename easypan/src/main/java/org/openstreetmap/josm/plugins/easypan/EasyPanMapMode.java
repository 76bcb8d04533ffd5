/*
 * Lets the user pan the JOSM map by holding a configurable key and moving the pointer away from
 * where it was when the key went down. enterMode attaches mouse, focus, key and window-focus
 * listeners and exitMode detaches them. A key press that passes startGesture's checks records an
 * anchor and starts a Swing timer. Each timer tick or mouse move runs updateMotion, which asks
 * EasyPanMotion for a speed and step and moves the map centre. On key release, a non-zero last
 * velocity keeps the timer running as a decaying throw. Escape, a mouse press or loss of focus
 * clears all gesture state through cancelGesture.
 */
package org.openstreetmap.josm.plugins.easypan;

import static org.openstreetmap.josm.tools.I18n.tr;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.openstreetmap.josm.actions.mapmode.MapMode;
import org.openstreetmap.josm.data.coor.EastNorth;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapFrame;
import org.openstreetmap.josm.gui.MapView;
import org.openstreetmap.josm.gui.layer.Layer;
import org.openstreetmap.josm.gui.util.KeyPressReleaseListener;
import org.openstreetmap.josm.gui.util.ModifierExListener;
import org.openstreetmap.josm.tools.Shortcut;

/**
 * Map mode responsible for observing whether the configured activation key is
 * held while the pointer moves over the map.
 */
public final class EasyPanMapMode extends MapMode implements KeyPressReleaseListener, ModifierExListener, FocusListener, WindowFocusListener {

    /**
     * Timer period of about sixty ticks per second; updateMotion measures real elapsed time, so
     * this value sets how often the map moves, not how far each step goes.
     */
    private static final int TIMER_DELAY_MS = 16;
    /**
     * Caps one step's elapsed time so a stalled event thread cannot make one huge jump: a 500 ms
     * gap is treated as 0.1 s.
     */
    private static final double MAX_FRAME_SECONDS = 0.1;

    /**
     * Drives both live panning and the throw after release; coalescing is turned on in the
     * constructor so queued ticks merge when the event thread falls behind.
     */
    private final Timer motionTimer = new Timer(TIMER_DELAY_MS, e -> updateMotion());
    /**
     * Pointer position when the gesture started, in map view pixels; non-null only while a gesture
     * is active.
     */
    private Point anchor;
    private boolean active;
    /**
     * Set when a gesture that was active is cancelled, and cleared on the next release of the
     * activation key, so repeated press events from the key still being held do not restart
     * panning.
     */
    private boolean activationBlocked;
    /**
     * Timestamp of the previous updateMotion call; the timer and mouse moves both advance it, so
     * every step covers only the time since the last one.
     */
    private long lastMotionNanos;
    /**
     * Last viewport velocity in screen pixels per second, y downward, kept as momentum for the
     * throw; null means there is none.
     */
    private Point2D.Double throwVelocity;
    /**
     * Window that received our focus listener in enterMode, kept so exitMode removes it from that
     * same window.
     */
    private Window observedWindow;

    /**
     * Constructs the JOSM mode with its registered shortcut and move cursor.
     */
    public EasyPanMapMode() {
        super(tr("Easy Pan"), "easypan", tr("Pan the map from pointer displacement while holding the activation key"),
                Shortcut.registerShortcut("mapmode:easypan", tr("Mode: {0}", tr("Easy Pan")), KeyEvent.VK_P, Shortcut.DIRECT),
                Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        motionTimer.setCoalesce(true);
    }

    @Override
    public void enterMode() {
        super.enterMode();
        MapFrame map = MainApplication.getMap();
        if (map == null) {
            return;
        }
        MapView mapView = map.mapView;
        mapView.addMouseListener(this);
        mapView.addMouseMotionListener(this);
        mapView.addFocusListener(this);
        map.keyDetector.addKeyListener(this);
        map.keyDetector.addModifierExListener(this);
        // May be null if the map view is not yet inside a window; then only component focus loss
        // cancels gestures.
        observedWindow = SwingUtilities.getWindowAncestor(mapView);
        if (observedWindow != null) {
            observedWindow.addWindowFocusListener(this);
        }
    }

    @Override
    public void exitMode() {
        // Cancels first so the timer is stopped and the cursor reset while the map is still
        // reachable.
        cancelGesture();
        MapFrame map = MainApplication.getMap();
        if (map != null) {
            map.mapView.removeMouseListener(this);
            map.mapView.removeMouseMotionListener(this);
            map.mapView.removeFocusListener(this);
            map.keyDetector.removeKeyListener(this);
            map.keyDetector.removeModifierExListener(this);
        }
        if (observedWindow != null) {
            observedWindow.removeWindowFocusListener(this);
            observedWindow = null;
        }
        super.exitMode();
    }

    @Override
    public boolean layerIsSupported(Layer layer) {
        return true;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // A click during a gesture ends it with no throw and blocks a restart until the key is
        // released.
        if (active) {
            cancelGesture();
        }
    }

    @Override
    public void doKeyPressed(KeyEvent e) {
        // Escape is consumed only when it actually cancelled a gesture; otherwise it passes on to
        // other handlers.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            if (active) {
                cancelGesture();
                e.consume();
            }
            return;
        }
        // The key is read from preferences on each press, so a changed setting applies without
        // re-entering the mode; if startGesture declines, the event is left unconsumed.
        if (e.getKeyCode() == EasyPanPreferences.getActivationKey() && !active && !activationBlocked) {
            if (startGesture()) {
                e.consume();
            }
        }
    }

    @Override
    public void doKeyReleased(KeyEvent e) {
        if (e.getKeyCode() != EasyPanPreferences.getActivationKey()) {
            return;
        }
        if (active) {
            releaseGesture();
            e.consume();
        }
        // releaseGesture leaves this flag set, so clearing it here lets the next press start a new
        // gesture; a release after a cancel also lifts the block.
        activationBlocked = false;
    }

    @Override
    public void modifiersExChanged(int modifiers) {
        // Modifiers do not affect panning.
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Updating on each move as well as on ticks makes panning follow the pointer at once; the
        // elapsed time is then just the short gap since the last step.
        if (active) {
            updateMotion();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (active) {
            updateMotion();
        }
    }

    /**
     * Starts only when keyboard focus is inside the map view and the pointer is over it; returns
     * false otherwise, leaving all state unchanged.
     */
    private boolean startGesture() {
        MapFrame map = MainApplication.getMap();
        if (map == null || !isMapFocus(map.mapView)) {
            return false;
        }
        // getMousePosition is null when the pointer is not over the component.
        Point pointer = map.mapView.getMousePosition();
        if (pointer == null || !map.mapView.contains(pointer)) {
            return false;
        }
        anchor = new Point(pointer);
        throwVelocity = null;
        // Focus should already be there; this keeps key release events flowing
        // even if another component momentarily held focus.
        map.mapView.requestFocusInWindow();
        active = true;
        activationBlocked = false;
        // Resets the timestamp so the first step does not include the idle time before the press.
        lastMotionNanos = System.nanoTime();
        map.mapView.setNewCursor(Cursor.MOVE_CURSOR, this);
        motionTimer.start();
        return true;
    }

    private boolean isMapFocus(MapView mapView) {
        Component osFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return osFocus != null && SwingUtilities.isDescendingFrom(osFocus, mapView);
    }

    private void updateMotion() {
        MapFrame map = MainApplication.getMap();
        if (map == null) {
            cancelGesture();
            return;
        }
        MapView mapView = map.mapView;
        long now = System.nanoTime();
        // Example: 20 ms since the last step gives 0.02 s; 300 ms is capped to 0.1 s; a negative
        // difference is clamped to 0, which makes EasyPanMotion return a zero step.
        double elapsedSeconds = Math.min(MAX_FRAME_SECONDS, Math.max(0, now - lastMotionNanos) / 1_000_000_000.0);
        lastMotionNanos = now;

        if (active && anchor != null) {
            Point pointer = mapView.getMousePosition();
            // The pointer left the view, so the displacement is unknown and the gesture is
            // cancelled.
            if (pointer == null) {
                cancelGesture();
                return;
            }

            // Example with default settings: pointer 30 px right of the anchor gives speed 2.5 ×
            // (30 − 8) = 55 px/s; over 0.016 s the step is x = −0.88 px, and throwVelocity becomes
            // −55 px/s.
            double dx = pointer.x - anchor.x;
            double dy = pointer.y - anchor.y;
            if (EasyPanPreferences.getInvert()) {
                dx = -dx;
                dy = -dy;
            }
            double distance = Math.hypot(dx, dy);
            double speed = EasyPanMotion.speedPixelsPerSecond(distance,
                    EasyPanPreferences.getGain(), EasyPanPreferences.getExponent(),
                    EasyPanPreferences.getMaxSpeed(), EasyPanPreferences.getDeadZone());
            Point2D.Double viewportPixels = EasyPanMotion.viewportDeltaPixels(dx, dy, speed, elapsedSeconds);
            throwVelocity = EasyPanMotion.velocityPixelsPerSecond(viewportPixels, elapsedSeconds);
            if (viewportPixels.x != 0.0 || viewportPixels.y != 0.0) {
                // Scale converts view pixels to EastNorth units, so the step stays the same on
                // screen at any zoom.
                double scale = mapView.getScale();
                // EastNorth uses mathematical y-up; screen y-down requires this flip.
                mapView.zoomTo(mapView.getCenter().add(new EastNorth(viewportPixels.x * scale, -viewportPixels.y * scale)));
            }
            return;
        }

        // No gesture is active: apply the throw, decaying it by the elapsed time on each tick.
        if (EasyPanPreferences.getThrowEnabled() && throwVelocity != null) {
            Point2D.Double decayedVelocity = EasyPanMotion.decayVelocityPixelsPerSecond(throwVelocity,
                    EasyPanPreferences.getThrowFalloffMultiplier(), EasyPanPreferences.getThrowFalloffExponent(),
                    elapsedSeconds, EasyPanPreferences.getThrowMinimumSpeed());
            // EasyPanMotion returns a zero vector once the speed falls below the minimum, which
            // ends the throw.
            if (decayedVelocity.x == 0.0 && decayedVelocity.y == 0.0) {
                throwVelocity = null;
                stopMotion();
                return;
            }
            throwVelocity = decayedVelocity;
            double scale = mapView.getScale();
            mapView.zoomTo(mapView.getCenter().add(new EastNorth(decayedVelocity.x * elapsedSeconds * scale,
                    -decayedVelocity.y * elapsedSeconds * scale)));
            return;
        }

        // Nothing left to move, so the timer is stopped.
        stopMotion();
    }

    private void releaseGesture() {
        if (!active) {
            return;
        }
        active = false;
        // Only briefly set; doKeyReleased clears it right after this call returns.
        activationBlocked = true;
        anchor = null;
        // Keeps the timer running for a throw only when the last live step had a non-zero
        // velocity; a pointer held inside the dead zone gives no throw.
        if (EasyPanPreferences.getThrowEnabled() && throwVelocity != null
                && (throwVelocity.x != 0.0 || throwVelocity.y != 0.0)) {
            motionTimer.start();
        } else {
            throwVelocity = null;
            motionTimer.stop();
        }
        MapFrame map = MainApplication.getMap();
        if (map != null) {
            map.mapView.resetCursor(this);
            map.mapView.repaint();
        }
    }

    /**
     * Ends a throw once it has decayed; live gesture state is not touched here.
     */
    private void stopMotion() {
        throwVelocity = null;
        motionTimer.stop();
        MapFrame map = MainApplication.getMap();
        if (map != null) {
            map.mapView.resetCursor(this);
            map.mapView.repaint();
        }
    }

    private void cancelGesture() {
        // No-op when neither a gesture nor a throw is running, so repeated focus events are cheap.
        if (!active && throwVelocity == null) {
            return;
        }
        // Blocks a restart only when a held-key gesture was interrupted, not when merely a throw
        // was stopped.
        if (active) {
            activationBlocked = true;
        }
        active = false;
        anchor = null;
        throwVelocity = null;
        motionTimer.stop();
        MapFrame map = MainApplication.getMap();
        if (map != null) {
            map.mapView.resetCursor(this);
            map.mapView.repaint();
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Nothing to do; a gesture only starts on a key press.
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Losing keyboard focus ends any gesture or throw in progress.
        cancelGesture();
    }

    @Override
    public void windowGainedFocus(WindowEvent e) {
        // Nothing to do; a gesture only starts on a key press.
    }

    @Override
    public void windowLostFocus(WindowEvent e) {
        // Losing window focus ends any gesture or throw in progress.
        cancelGesture();
    }
}
