/*
 * Builds a modal OK/Cancel dialog for configuring generated input, then turns the chosen settings
 * into text. showDialog builds the components on its first call, resets the random seed to the
 * current time and returns the pressed option. createData reads those same components afterwards,
 * so it needs showDialog to have run at least once. The instance listens to its own controls:
 * Random enables the seed controls, and switching between numbers and characters resets the
 * From/To range and attaches or detaches the listener that shows that range as characters.
 */
package ssw.mj.ide;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Random;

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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class InputDialog implements ActionListener, ChangeListener, ItemListener
{
	/**
	 * nMax is the To default in number mode. chMin and chMax bound the printable ASCII range: they
	 * are the character-mode defaults and the limits within which stateChanged shows a value as a
	 * character.
	 */
	private static final int nMax = 99, chMin = 32, chMax = 126; // default number maximum, printable ascii range
//--------------------------------------------------------------------------------------------
	private static final Integer ZERO = new Integer(0);
	private static final Integer N_MAX = new Integer(nMax);
	private static final Integer CH_MIN = new Integer(chMin);
	private static final Integer CH_MAX = new Integer(chMax);
//--------------------------------------------------------------------------------------------
	private JOptionPane optionPane = null;
	private final Component parent;
	private JDialog dialog;

	private JSpinner itemCount, itemsPerLine, from, to;
	private JSpinner randomSeed;
	private JCheckBox random;
	private JRadioButton numbers, chars;
	private JButton systemTime;
	private JLabel charRangeLabel, randomSeedLabel;
//--------------------------------------------------------------------------------------------
	InputDialog(Component parent)
	{
		this.parent = parent;
	}
//--------------------------------------------------------------------------------------------
	int showDialog()
	{
		if (optionPane == null)
			createPane();

		randomSeed.setValue(new Long(System.currentTimeMillis()));

		// The dialog from JOptionPane.createDialog is modal, so this call blocks until a button is
		// pressed or the window is closed, and the pane's value is read only afterwards.
		dialog.setVisible(true);

		Object value = optionPane.getValue();
		// With OK_CANCEL_OPTION, a pressed button leaves an Integer such as JOptionPane.OK_OPTION
		// in the pane; any value that is not a Number is reported as -1.
		return (value instanceof Number) ? ((Number) value).intValue() : -1;
	}
//--------------------------------------------------------------------------------------------
	private void createPane()
	{
		GridBagConstraints c = new GridBagConstraints();
		JPanel panel = new JPanel(new GridBagLayout()), p;
		ButtonGroup group = new ButtonGroup();

		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2,2,2,2);

		//===== item count spinner

		(p = new JPanel(new GridLayout(1,2))).add(new JLabel("Item count:"));
		p.add(itemCount = new JSpinner(new SpinnerNumberModel(100,1,Integer.MAX_VALUE,1)));
		panel.add(p,c);

		//===== items per line spinner

		(p = new JPanel(new GridLayout(1,2))).add(new JLabel("Items per line:"));
		p.add(itemsPerLine = new JSpinner(new SpinnerNumberModel(10,1,Integer.MAX_VALUE,1)));
		panel.add(p,c);

		//===== item type: numbers or characters

		(p = new JPanel(new GridLayout(2,1))).add(numbers = new JRadioButton("Numers",true));
		p.add(chars = new JRadioButton("Characters",false));
		p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Item type"));
		group.add(numbers);
		group.add(chars);
		panel.add(p,c);

		//===== from value

		(p = new JPanel(new GridLayout(1,2))).add(new JLabel("From value:"));
		// From and To accept any int, and From may exceed To; createData treats that case as a
		// request for reverse order.
		p.add(from = new JSpinner(new SpinnerNumberModel(0,Integer.MIN_VALUE,Integer.MAX_VALUE,1)));
		panel.add(p,c);

		//===== to value

		(p = new JPanel(new GridLayout(1,2))).add(new JLabel("To value:"));
		p.add(to = new JSpinner(new SpinnerNumberModel(nMax,Integer.MIN_VALUE,Integer.MAX_VALUE,1)));
		panel.add(p,c);

		//===== random checkbox with character range indicator

		(p = new JPanel(new GridLayout(1,2))).add(random = new JCheckBox("Random",true));
		p.add(charRangeLabel = new JLabel("",SwingConstants.RIGHT));
		charRangeLabel.setFont(Const.defaultFont.deriveFont(Font.BOLD));
		panel.add(p,c);

		//===== random seed

		panel.add(randomSeedLabel = new JLabel("Random seed:"),c);
		panel.add(randomSeed = new JSpinner(new SpinnerNumberModel(
			new Long(0), new Long(Long.MIN_VALUE), new Long(Long.MAX_VALUE), new Integer(1))),c);

		//===== system time button

		panel.add(p = new JPanel(new FlowLayout(FlowLayout.RIGHT,1,1)),c);
		p.add(systemTime = new JButton("System time"));

		//===== register listeners

		random.addItemListener(this);
		numbers.addItemListener(this);
		systemTime.addActionListener(this);

		//===== register spinner mouse scroller

		itemCount.addMouseWheelListener(SpinnerScroller.instance);
		itemsPerLine.addMouseWheelListener(SpinnerScroller.instance);
		from.addMouseWheelListener(SpinnerScroller.instance);
		to.addMouseWheelListener(SpinnerScroller.instance);
		randomSeed.addMouseWheelListener(SpinnerScroller.instance);

	    //===== make the spinners look equal

		Dimension dim;
		itemCount.setPreferredSize(dim = new Dimension(40,24));
		itemsPerLine.setPreferredSize(dim);
		from.setPreferredSize(dim);
		to.setPreferredSize(dim);
		randomSeed.setPreferredSize(new Dimension(80,24));

		//===== create option pane and dialog

		optionPane = new JOptionPane(panel,
				JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		dialog = optionPane.createDialog(parent,"Input Generator");
	}
//--------------------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		randomSeed.setValue(new Long(System.currentTimeMillis()));
	}
//--------------------------------------------------------------------------------------------
	public void stateChanged(ChangeEvent e)
	{
		// Shows the From/To range as characters, with '?' for a bound outside chMin..chMax; for
		// example From 65 and To 200 give the label [A-?].
		int min = ((Number) from.getValue()).intValue();
		int max = ((Number) to.getValue()).intValue();

		char minc = ((min >= chMin) && (min <= chMax)) ? (char) min : '?';
		char maxc = ((max >= chMin) && (max <= chMax)) ? (char) max : '?';

		charRangeLabel.setText(new StringBuffer("[").
			append(minc).append("-").append(maxc).append("]").toString());
	}
//--------------------------------------------------------------------------------------------
	public void itemStateChanged(ItemEvent e)
	{
		boolean enabled = (e.getStateChange() == ItemEvent.SELECTED);

		if (e.getSource() == random)
		{
			randomSeed.setEnabled(enabled);
			randomSeedLabel.setEnabled(enabled);
			systemTime.setEnabled(enabled);
		}

		else // source == numbers
		if (enabled)
		{
			charRangeLabel.setText("");
			// The change listener is removed before the values change, so the range label stays
			// blank in number mode.
			from.removeChangeListener(this);
			from.setValue(ZERO);
			to.removeChangeListener(this);
			to.setValue(N_MAX);
		}
		else
		{
			// Setting From to zero before attaching the listener makes the switch to chMin a real
			// change, so stateChanged fires and fills the label even when From already held chMin.
			from.setValue(ZERO);
			from.addChangeListener(this);
			from.setValue(CH_MIN);
			to.addChangeListener(this);
			to.setValue(CH_MAX);
		}
	}
//--------------------------------------------------------------------------------------------
	StringBuffer createData()
	{
		int count = ((Number) itemCount.getValue()).intValue();
		int cols = ((Number) itemsPerLine.getValue()).intValue();
		int min = ((Number) from.getValue()).intValue();
		int max = ((Number) to.getValue()).intValue(), tmp;
		boolean num = numbers.isSelected();
		// If From exceeds To, the bounds are swapped and each value is later mirrored inside the
		// range, so the sequence runs downward; From 9 and To 0 without Random yield 9, 8, ..., 0.
		boolean reverse = min > max;

		if (reverse) // exchange min and max to create reverse sorted results
		{
			tmp = min;
			min = max;
			max = tmp;
		}

		// This is only the initial capacity: for numbers, the digits of the larger bound plus a
		// separator per item; for characters, one char per item plus one newline per line.
		StringBuffer buf = num ?
			new StringBuffer(count*(String.valueOf(max).length() + 1)) :
			new StringBuffer(count + (count/cols + 1));
		// A seeded Random makes the same seed reproduce the same data; without Random the values
		// cycle through the range in order.
		Random rnd = random.isSelected() ? new Random(((Number) randomSeed.getValue()).longValue()) : null;
		// Turns max into the number of values in the range, max - min + 1; From 0 and To 99 give
		// 100, so val lies in 0..99 before min is added.
		max -= min - 1;

		for (int i=0,val; i < count;) // i is advanced inside the loop body
		{
			val = (rnd != null) ? rnd.nextInt(max) : i % max;
			if (reverse)
				val = max - 1 - val;
			val += min;
			if (num)
				buf.append(val);
			else
				buf.append((char) val);

			if (++i < count)
			{
				if (i % cols == 0)
					buf.append('\n');
				else if (num)
					buf.append(',');
			}
		}
		buf.append('\n');
		return buf;
	}
//--------------------------------------------------------------------------------------------
}
