/*
 * Builds the Easy Pan tab in the JOSM preferences window and writes its values back when the user
 * confirms. addGui loads the current values from EasyPanPreferences into a key-capture field, two
 * checkboxes and seven spinners. These sit on a two-column grid where each control row is followed
 * by a help-text row. The activation key is held in activationKeyCode, not in the field's text, so
 * the key listener, the reset button and ok all work through that int. ok copies every control
 * into EasyPanPreferences, so addGui must have run first, because it creates those controls.
 */
package org.openstreetmap.josm.plugins.easypan;

import static org.openstreetmap.josm.tools.I18n.tr;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.openstreetmap.josm.gui.preferences.DefaultTabPreferenceSetting;
import org.openstreetmap.josm.gui.preferences.PreferenceTabbedPane;

public final class EasyPanPreferencesDialog extends DefaultTabPreferenceSetting {
    private JTextField activationKeyField;
    /**
     * The key code that ok saves. The field's text can show the "Press a key" prompt instead, so
     * this int is the only source of the chosen key.
     */
    private int activationKeyCode;
    private JCheckBox invert;
    private JCheckBox throwEnabled;
    private JSpinner gain;
    private JSpinner exponent;
    private JSpinner maxSpeed;
    private JSpinner deadZone;
    private JSpinner throwFalloffMultiplier;
    private JSpinner throwFalloffExponent;
    private JSpinner throwMinimumSpeed;

    public EasyPanPreferencesDialog() {
        super("plugin", tr("Easy Pan"), tr("Settings for the Easy Pan map navigation plugin"));
    }

    @Override
    public void addGui(PreferenceTabbedPane gui) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // One constraints object is reused for every row and mutated by the helpers. Changing a
        // value here affects all later rows unless a helper resets it.
        constraints.insets = new Insets(4, 6, 4, 6);
        constraints.anchor = GridBagConstraints.WEST;

        activationKeyCode = EasyPanPreferences.getActivationKey();
        activationKeyField = new JTextField();
        // Not editable, so typed characters never reach the text. The display changes only through
        // the focus listener and updateActivationKeyDisplay.
        activationKeyField.setEditable(false);
        activationKeyField.setFocusable(true);
        activationKeyField.setToolTipText(tr("Click here and press the key you want to use."));
        activationKeyField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                activationKeyField.setText(tr("Press a key"));
            }
        });
        activationKeyField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Escape selects Space instead of being captured, so Escape itself can never
                // become the activation key. Pressing Esc makes the field read "Space".
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    activationKeyCode = KeyEvent.VK_SPACE;
                    updateActivationKeyDisplay();
                } else if (e.getKeyCode() != KeyEvent.VK_UNDEFINED) {
                    activationKeyCode = e.getKeyCode();
                    updateActivationKeyDisplay();
                }
                e.consume();
            }
        });
        updateActivationKeyDisplay();
        // Rows advance by two because each helper uses row for the control and row + 1 for its
        // help text. For example, gain uses row 6 and its help uses row 7.
        addSettingRow(panel, constraints, 0, tr("Activation key:"), activationKeyField,
                tr("Choose the key that starts panning. Default: Space."));

        invert = new JCheckBox(tr("Invert pan direction"));
        invert.setSelected(EasyPanPreferences.getInvert());
        addCheckboxRow(panel, constraints, 2, invert, tr("Reverses pan direction. Default: off."));

        throwEnabled = new JCheckBox(tr("Enable throw after release"));
        throwEnabled.setSelected(EasyPanPreferences.getThrowEnabled());
        addCheckboxRow(panel, constraints, 4, throwEnabled, tr("Keeps moving after release. Default: on."));

        // Arguments are current value, minimum, maximum and step. SpinnerNumberModel throws
        // IllegalArgumentException if a stored preference lies outside the given range, which
        // would stop the tab from being built.
        gain = spinner(EasyPanPreferences.getGain(), 0.01, 100, 0.1);
        addSettingRow(panel, constraints, 6, tr("Speed sensitivity:"), gain,
                tr("Higher values make the map move faster. Range: 0.01–100. Default: 2.5."));

        exponent = spinner(EasyPanPreferences.getExponent(), 0.25, 3, 0.05);
        addSettingRow(panel, constraints, 8, tr("Response exponent:"), exponent,
                tr("Higher values make the response curve steeper. Range: 0.25–3.0. Default: 1.0."));

        maxSpeed = spinner(EasyPanPreferences.getMaxSpeed(), 1, 10000, 50);
        addSettingRow(panel, constraints, 10, tr("Maximum speed (px/s):"), maxSpeed,
                tr("Higher values allow faster panning. Range: 1–10000. Default: 1600."));

        deadZone = spinner(EasyPanPreferences.getDeadZone(), 0, 500, 1);
        addSettingRow(panel, constraints, 12, tr("Dead zone (px):"), deadZone,
                tr("Higher values make the map stay still longer. Range: 0–500. Default: 8."));

        throwFalloffMultiplier = spinner(EasyPanPreferences.getThrowFalloffMultiplier(), 0.1, 0.99, 0.01);
        addSettingRow(panel, constraints, 14, tr("Throw falloff multiplier:"), throwFalloffMultiplier,
                tr("Higher values keep throw momentum going longer. Range: 0.1–0.99. Default: 0.86."));

        throwFalloffExponent = spinner(EasyPanPreferences.getThrowFalloffExponent(), 0.25, 3, 0.05);
        addSettingRow(panel, constraints, 16, tr("Throw falloff exponent:"), throwFalloffExponent,
                tr("Higher values make throw decay faster. Range: 0.25–3.0. Default: 1.0."));

        throwMinimumSpeed = spinner(EasyPanPreferences.getThrowMinimumSpeed(), 0, 1000, 1);
        addSettingRow(panel, constraints, 18, tr("Throw minimum speed (px/s):"), throwMinimumSpeed,
                tr("Higher values stop throw motion later. Range: 0–1000. Default: 8."));

        JButton resetButton = new JButton(tr("Reset all to default"));
        resetButton.addActionListener(e -> resetToDefaults());
        constraints.gridx = 0;
        // Row 20 follows the last help row, 19. The button spans both columns and gets a larger
        // top gap. Afterwards the width and insets are restored, because the same constraints
        // object is passed to the tab container below.
        constraints.gridy = 20;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(12, 6, 4, 6);
        panel.add(resetButton, constraints);
        constraints.gridwidth = 1;
        constraints.insets = new Insets(4, 6, 4, 6);

        gui.createPreferenceTab(this).add(panel, constraints);
    }

    private static JSpinner spinner(double value, double minimum, double maximum, double step) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, minimum, maximum, step));
        // The "0.##" pattern shows at most two decimals and no trailing zeros. For example, 2.5
        // shows as "2.5" and 1600 as "1600". Every step here is 0.01 or coarser.
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.##"));
        configureControl(spinner);
        return spinner;
    }

    /**
     * Puts the label in column 0 and the control in column 1, stretched horizontally with weightx
     * 1. The help text goes on the next row across both columns. The helper leaves gridwidth 1,
     * weightx 0 and fill NONE for the next caller.
     */
    private static void addSettingRow(JPanel panel, GridBagConstraints constraints, int row, String label,
            Component component, String helpText) {
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(label), constraints);

        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        configureControl(component);
        panel.add(component, constraints);

        constraints.gridx = 0;
        constraints.gridy = row + 1;
        constraints.gridwidth = 2;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(helpText), constraints);
        constraints.gridwidth = 1;
    }

    /**
     * Sets neither fill nor weightx, so the checkbox inherits whatever the previous call left.
     * Here that is fill NONE and weightx 0, left by addSettingRow or by the constraints' defaults.
     */
    private static void addCheckboxRow(JPanel panel, GridBagConstraints constraints, int row, JCheckBox checkbox,
            String helpText) {
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.gridwidth = 2;
        configureControl(checkbox);
        panel.add(checkbox, constraints);

        constraints.gridx = 0;
        constraints.gridy = row + 1;
        constraints.gridwidth = 2;
        panel.add(new JLabel(helpText), constraints);
        constraints.gridwidth = 1;
    }

    private static void configureControl(Component component) {
        // Sets the same preferred and minimum size, so controls line up at 220 by 24 pixels. A
        // control added with fill HORIZONTAL may grow wider but not narrower.
        component.setPreferredSize(new Dimension(220, 24));
        component.setMinimumSize(new Dimension(220, 24));
    }

    private void updateActivationKeyDisplay() {
        activationKeyField.setText(getKeyDisplayName(activationKeyCode));
    }

    private static String getKeyDisplayName(int keyCode) {
        // VK_UNDEFINED has no useful key name, so it shows the capture prompt instead. Any other
        // code goes through KeyEvent.getKeyText, for example "Space" for VK_SPACE.
        if (keyCode == KeyEvent.VK_UNDEFINED) {
            return tr("Press a key");
        }
        return KeyEvent.getKeyText(keyCode);
    }

    private void resetToDefaults() {
        // Only updates the controls. Nothing is stored until ok runs, so cancelling the
        // preferences window discards a reset.
        activationKeyCode = EasyPanPreferences.DEFAULT_ACTIVATION_KEY;
        updateActivationKeyDisplay();
        invert.setSelected(EasyPanPreferences.DEFAULT_INVERT);
        throwEnabled.setSelected(EasyPanPreferences.DEFAULT_THROW_ENABLED);
        gain.setValue(EasyPanPreferences.DEFAULT_GAIN);
        exponent.setValue(EasyPanPreferences.DEFAULT_EXPONENT);
        maxSpeed.setValue(EasyPanPreferences.DEFAULT_MAX_SPEED);
        deadZone.setValue(EasyPanPreferences.DEFAULT_DEAD_ZONE);
        throwFalloffMultiplier.setValue(EasyPanPreferences.DEFAULT_THROW_FALLOFF_MULTIPLIER);
        throwFalloffExponent.setValue(EasyPanPreferences.DEFAULT_THROW_FALLOFF_EXPONENT);
        throwMinimumSpeed.setValue(EasyPanPreferences.DEFAULT_THROW_MINIMUM_SPEED);
    }

    @Override
    public boolean ok() {
        EasyPanPreferences.setActivationKey(activationKeyCode);
        EasyPanPreferences.setInvert(invert.isSelected());
        EasyPanPreferences.setThrowEnabled(throwEnabled.isSelected());
        // Spinner values come back as Object. Casting to Number and calling doubleValue turns each
        // model value into the double the setters take, including whole-number fields such as
        // maximum speed.
        EasyPanPreferences.setGain(((Number) gain.getValue()).doubleValue());
        EasyPanPreferences.setExponent(((Number) exponent.getValue()).doubleValue());
        EasyPanPreferences.setMaxSpeed(((Number) maxSpeed.getValue()).doubleValue());
        EasyPanPreferences.setDeadZone(((Number) deadZone.getValue()).doubleValue());
        EasyPanPreferences.setThrowFalloffMultiplier(((Number) throwFalloffMultiplier.getValue()).doubleValue());
        EasyPanPreferences.setThrowFalloffExponent(((Number) throwFalloffExponent.getValue()).doubleValue());
        EasyPanPreferences.setThrowMinimumSpeed(((Number) throwMinimumSpeed.getValue()).doubleValue());
        // Returning false tells JOSM no restart is needed for these settings to apply.
        return false;
    }
}
