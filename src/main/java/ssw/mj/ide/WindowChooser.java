/*
 * Shows a reusable modal dialog that lists windows, with a checkbox for minimizing the rest. The
 * dialog is built once, on the first showDialog call, and reused afterwards. getSelectedValue and
 * minimizeAllOthers read the list and checkbox, so they need showDialog to have run first.
 */
package ssw.mj.ide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Internal stack window list.
 */
class WindowChooser {

	/**
	 * Stays null until createPane runs, which marks the dialog as not yet built.
	 */
	private JOptionPane optionPane = null;

	private final Component parent;
	private JDialog dialog;
	private JList    windowList;
	private JCheckBox minimizeAllOthers;
	
	WindowChooser(Component parent) {
		this.parent = parent;
	}
	
	int showDialog(Vector windows, Object selectedValue) {
		// create pane
		if (optionPane == null) createPane();
		
		windowList.setListData(windows);
		windowList.setSelectedValue(selectedValue, true);
		// Clears the checkbox so a tick from an earlier showing does not carry over.
		minimizeAllOthers.setSelected(false);
		
		dialog.setVisible(true);
		Object value = optionPane.getValue();
		// Pressing a button stores an Integer such as OK_OPTION (0). Closing the dialog leaves a
		// value that is not a Number, which maps to -1.
		return (value instanceof Number) ? ((Number)value).intValue() : -1;
	}
		
	Object getSelectedValue() {
		return windowList.getSelectedValue();
	}
	
	boolean minimizeAllOthers() {
		return minimizeAllOthers.isSelected();
	}
	
	private void createPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("Select a window:"), BorderLayout.NORTH);
		panel.add(new JScrollPane(windowList = new JList()), BorderLayout.CENTER);
		panel.add(minimizeAllOthers = new JCheckBox("Minimize all other windows"), BorderLayout.SOUTH);
		windowList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		optionPane = new JOptionPane(panel, 
				JOptionPane.QUESTION_MESSAGE, 
				JOptionPane.OK_CANCEL_OPTION);
		dialog = optionPane.createDialog(parent, "Window list");
	}
	
}
