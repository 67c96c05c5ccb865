/*
 * Shows the IDE settings in a modal OK/Cancel option pane and copies values between a Config and
 * the Swing controls. The pane is built on the first showDialog call. Each call after that loads
 * the given Config into the controls and blocks until the dialog closes. showDialog never writes
 * to the Config, so the caller must call store to copy the edited values back. The dialog listens
 * to three enable checkboxes, which grey out their spinner and label, and to the Defaults button,
 * which reloads the controls from Config.defaults().
 */
package ssw.mj.ide;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A dialog for configuring the IDE.
 */
class ConfigDialog implements ActionListener, ItemListener
{
    /**
     * Null until createPane runs, and showDialog treats null as "not built yet". load, store and
     * both listeners need the components createPane makes, and only showDialog calls createPane.
     */
    private JOptionPane optionPane = null;
    private final Component parent;
    private JDialog dialog;
    private JCheckBox singleWindow;
    private JCheckBox persistentInput;
    private JCheckBox debugOutput;
    private JCheckBox useTab;
    private JCheckBox useRuntimeLimit;
    private JCheckBox useOutputLimit;
    private JCheckBox saveSource;
    private JCheckBox saveConfig;
    private JCheckBox checkBuffers;
    private JSpinner tab;
    private JSpinner runtimeLimit;
    private JSpinner outputLimit;
    private JLabel tabLabel;
    private JLabel runtimeLimitLabel;
    private JLabel outputLimitLabel;
    private JRadioButton textArea;
    private JRadioButton console;
    private JRadioButton both;



    // Creates a new configuration dialog for the specified component.

    ConfigDialog(Component parent)
    {
        this.parent = parent;
    }



    // Shows a dialog for configuring the specified configuration until it is
    // closed. Returns the user's selection of one of the buttons
    // JOptionPane.OK_OPTION or JOptionPane.CANCEL_OPTION.
    // If the dialog is closed without a selection, JOptionPane.CLOSED_OPTION is
    // returned.

    int showDialog(Config config)
    {
        // The components are built once and reused, so every later call shows the same dialog with
        // the same listeners.
        if (optionPane == null) createPane();
        // Loading comes before setVisible so the controls show this config's values when the
        // dialog appears.
        load(config);
        // A dialog from JOptionPane.createDialog is modal, so this call returns only after OK,
        // Cancel or closing the window.
        dialog.setVisible(true);

        // The value is an Integer holding the pressed option. Closing the window leaves null or
        // the pane's uninitialized marker, and neither is a Number, so the result is
        // CLOSED_OPTION.
        Object value = optionPane.getValue();
        return (value instanceof Number) ? ((Number)value).intValue() : JOptionPane.CLOSED_OPTION;
    }



    // Loads the specified configuration into the dialog's GUI components.

    void load(Config config)
    {
        singleWindow.setSelected(config.singleWindow);
        persistentInput.setSelected(config.persistentInput);
        debugOutput.setSelected(config.debugOutput);

        useTab.setSelected(config.useTab);
        useRuntimeLimit.setSelected(config.useRuntimeLimit);
        useOutputLimit.setSelected(config.useOutputLimit);

        saveSource.setSelected(config.saveSource);
        saveConfig.setSelected(config.saveConfig);
        checkBuffers.setSelected(config.checkBuffers);

        tab.setValue(new Integer(config.tab));
        // setSelected fires an item event only when the state actually changes. Enabling the
        // spinner and label here keeps them matched to the checkbox even when itemStateChanged is
        // not called.
        tab.setEnabled(config.useTab);
        tabLabel.setEnabled(config.useTab);

        runtimeLimit.setValue(new Integer(config.runtimeLimit));
        runtimeLimit.setEnabled(config.useRuntimeLimit);
        runtimeLimitLabel.setEnabled(config.useRuntimeLimit);

        outputLimit.setValue(new Integer(config.outputLimit));
        outputLimit.setEnabled(config.useOutputLimit);
        outputLimitLabel.setEnabled(config.useOutputLimit);

        textArea.setSelected(config.output == Config.textArea);
        console.setSelected(config.output == Config.console);
        both.setSelected(config.output == Config.both);
    }



    // Stores the dialog's GUI settings in the specified configuration.

    void store(Config config)
    {
        config.singleWindow = singleWindow.isSelected();
        config.persistentInput = persistentInput.isSelected();
        config.debugOutput = debugOutput.isSelected();

        config.useTab = useTab.isSelected();
        config.useRuntimeLimit = useRuntimeLimit.isSelected();
        config.useOutputLimit = useOutputLimit.isSelected();

        config.saveSource = saveSource.isSelected();
        config.saveConfig = saveConfig.isSelected();
        config.checkBuffers = checkBuffers.isSelected();

        // Spinner values come back as Number objects and are unwrapped to int. The models created
        // in createPane accept 1 up to Integer.MAX_VALUE.
        config.tab = ((Number)tab.getValue()).intValue();
        config.runtimeLimit = ((Number)runtimeLimit.getValue()).intValue();
        config.outputLimit = ((Number)outputLimit.getValue()).intValue();

        // The buttons are checked in order, and both is the fallback when neither of the first two
        // is selected. For example, with Console chosen the result is Config.console.
        config.output = (textArea.isSelected()) ? Config.textArea :
                        (console.isSelected()) ? Config.console : Config.both;
    }



    // Creates the dialog's GUI components.

    private void createPane()
    {
        GridBagConstraints c = new GridBagConstraints();
        JPanel panel = new JPanel(new GridBagLayout());
        JPanel row, p;
        ButtonGroup group = new ButtonGroup();

        // One constraints object is reused for every panel. REMAINDER puts each panel on its own
        // row, HORIZONTAL stretches it to the full width, and WEST anchors it to the left.
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;

        // start panel
        panel.add(row = new JPanel(new GridLayout(1, 2)), c);
        row.add(p = new JPanel(new GridLayout(3, 1)));
        p.add(singleWindow = new JCheckBox("Single Window Mode"));
        p.add(persistentInput = new JCheckBox("Persistent input"));
        p.add(debugOutput = new JCheckBox("Debug output"));
        p.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Behaviour")
        );
        row.add(p = new JPanel(new GridLayout(3, 1)));
        p.add(runtimeLimitLabel = new JLabel("Runtime limit (seconds):"));
        // The model accepts 1 to Integer.MAX_VALUE in steps of 1. Its starting value of 1 is
        // replaced by load with the config's value before the dialog is shown.
        p.add(runtimeLimit = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1)));
        p.add(useRuntimeLimit = new JCheckBox("Enable runtime limit"));
        p.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Runtime limit")
        );

        // editing panel
        panel.add(row = new JPanel(new GridLayout(1, 2)), c);
        row.add(p = new JPanel(new GridLayout(3, 1)));
        p.add(tabLabel = new JLabel("Tab (characters):"));
        p.add(tab = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1)));
        p.add(useTab = new JCheckBox("Enable tabs"));
        p.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Tabs")
        );
        row.add(p = new JPanel(new GridLayout(3, 1)));
        p.add(outputLimitLabel = new JLabel("Output limit (bytes):"));
        p.add(outputLimit = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1)));
        p.add(useOutputLimit = new JCheckBox("Enable output limit"));
        p.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Output limit")
        );

        // program output radio buttons
        panel.add(p = new JPanel(new FlowLayout(FlowLayout.LEFT)), c);
        p.add(textArea = new JRadioButton("Text Area"));
        p.add(console = new JRadioButton("Console"));
        p.add(both = new JRadioButton("Both"));
        p.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Program output")
        );
        // Grouping makes the three output buttons mutually exclusive, which the chained check in
        // store depends on.
        group.add(textArea);
        group.add(console);
        group.add(both);

        // save panel
        panel.add(p = new JPanel(new GridLayout(3, 1)), c);
        p.add(saveSource = new JCheckBox("Save source files automatically"));
        p.add(saveConfig = new JCheckBox("Save options automatically"));
        p.add(checkBuffers = new JCheckBox("Check for modified buffers"));
        p.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Saving")
        );
        panel.add(p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 1, 1)), c);
        JButton defaults;
        // The Defaults button is kept only in a local variable. The dialog reacts to it through
        // actionPerformed, the only action listener it registers.
        p.add(defaults = new JButton("Defaults"));

        // configure some of the components
        Dimension dim;
        // One Dimension object gives all three spinners the same 70 by 24 preferred size.
        tab.setPreferredSize(dim = new Dimension(70, 24));
        runtimeLimit.setPreferredSize(dim);
        outputLimit.setPreferredSize(dim);

        // The same shared SpinnerScroller instance is attached as the mouse wheel listener of each
        // spinner.
        tab.addMouseWheelListener(SpinnerScroller.instance);
        runtimeLimit.addMouseWheelListener(SpinnerScroller.instance);
        outputLimit.addMouseWheelListener(SpinnerScroller.instance);

        // These three checkboxes are the only item sources registered, and itemStateChanged relies
        // on that when it tells them apart.
        useTab.addItemListener(this);
        useRuntimeLimit.addItemListener(this);
        useOutputLimit.addItemListener(this);

        defaults.addActionListener(this);

        // the configuration dialog
        optionPane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        // The pane is wrapped in a dialog titled "Configuration" and placed relative to parent.
        // showDialog reuses this dialog on every call.
        dialog = optionPane.createDialog(parent, "Configuration");
    }



    // Loads this dialog's default configuration when the "Defaults" button is pressed.

    public void actionPerformed(ActionEvent e)
    {
        // Only the controls change here. Nothing reaches a Config until store is called.
        load(Config.defaults());
    }



    // Enables or disables components depending on use of tab, runtime limit,
    // and output limit.

    public void itemStateChanged(ItemEvent e)
    {
        // SELECTED maps to true and DESELECTED to false, so the related spinner and label follow
        // the checkbox.
        boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

        if (e.getSource() == useTab) {
            tab.setEnabled(selected);
            tabLabel.setEnabled(selected);
        } else if (e.getSource() == useRuntimeLimit) {
            runtimeLimit.setEnabled(selected);
            runtimeLimitLabel.setEnabled(selected);
        } else {
            outputLimit.setEnabled(selected);
            outputLimitLabel.setEnabled(selected);
        }
    }
}
