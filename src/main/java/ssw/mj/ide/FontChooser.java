/*
 * Shows a modal dialog for choosing the editor font's family and size and the bold, italic and
 * underline flags. The dialog is built on first use and reused afterwards. showDialog loads values
 * from a Config, blocks until the dialog closes and returns the pressed option; store writes the
 * values back into a Config. A name field and a sorted list of installed font families follow each
 * other both ways, and two flags mute the listener that would otherwise echo each update back. The
 * class is also the case-insensitive comparator used to sort and search the font names.
 */
package ssw.mj.ide;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

class FontChooser implements ActionListener, Comparator, DocumentListener, ListSelectionListener {
  final static int minFontSize=6, maxFontSize=600;
  /**
   * Font family names are fetched and sorted once and shared by all instances.
   */
  static String[] fontNames=null;
  private JOptionPane optionPane=null;
  private final Component parent;
  private JDialog dialog;
  private JList fontList;
  private JTextField fontName;
  private JSpinner fontSize;
  private JToggleButton bold, italic, underline;
  private boolean listListener=true, docListener=true, attributesChanged;

  FontChooser(Component parent) {
    this.parent=parent;
  }

  int showDialog(Config config) {
    Object value;

    if(optionPane==null) createPane();
    load(config);

    dialog.setVisible(true);

    // The pane's value is the Integer of the pressed option; any value that is not a number gives
    // -1.
    if((value=optionPane.getValue()) instanceof Number) {
      return ((Number)value).intValue();
    } else {
      return -1;
    }
  }

  void load(Config config) {
    updateUI(config.font);
    // Only the plain style supplies and receives the bold, italic and underline settings.
    SimpleAttributeSet style=config.styles[Config.plain];
    bold.setSelected(StyleConstants.isBold(style));
    italic.setSelected(StyleConstants.isItalic(style));
    underline.setSelected(StyleConstants.isUnderline(style));
  }

  void store(Config config) {
    // The font keeps only family and size, with plain style; bold, italic and underline are stored
    // in the plain text style instead.
    config.font=new Font(fontName.getText(), Font.PLAIN, ((Number)fontSize.getValue()).intValue());

    SimpleAttributeSet style=config.styles[Config.plain];
    // The non-short-circuit | makes all three attributes get set; the flag is true if any of the
    // three calls returned true.
    attributesChanged=Util.setAttribute(style, StyleConstants.Bold, 
                                        bold.isSelected()?Boolean.TRUE:null) |
                      Util.setAttribute(style, StyleConstants.Italic, 
                                        italic.isSelected()?Boolean.TRUE:null) |
                      Util.setAttribute(style, StyleConstants.Underline, 
                                        underline.isSelected()?Boolean.TRUE:null);
  }

  boolean attributesChanged() {
    return attributesChanged;
  }

  private void updateUI(Font font) {
    String name=font.getName();

    // Both listeners are muted, so selecting the list entry does not overwrite the field and
    // setting the text does not search the list again.
    listListener=false;
    docListener=false;
    fontList.clearSelection();
    // Clearing first leaves nothing selected when the name is missing from the list.
    fontList.setSelectedValue(name, true);
    fontName.setText(name);
    fontSize.setValue(new Integer(font.getSize()));
    listListener=true;
    docListener=true;
  }

  private void updateFontList() {
    String text;
    int index;

    // Muted so the selection made here does not copy the list entry back into the field while the
    // user types.
    listListener=false;
    if((text=fontName.getText().trim()).length()>0) {
      // Matches by prefix through the insertion point of a failed search. Example: with [Dialog,
      // Monospaced, Serif] and text "mo", the search returns -2, -index-1 gives 1 and Monospaced
      // is selected. Text sorting after the last name leaves nothing selected.
      index=Arrays.binarySearch(fontNames, text, this);
      if(index<0) index=-index-1;
      if(index<fontNames.length) {
        fontList.setSelectedIndex(index);
        fontList.ensureIndexIsVisible(index);
      } else fontList.clearSelection();
    } else fontList.clearSelection();
    listListener=true;
  }

  private void updateFontName() {
    Object value=fontList.getSelectedValue();

    if(value!=null) {
      // Muted so setting the text does not start a list search.
      docListener=false; fontName.setText(value.toString()); docListener=true;
    }
  }

  private void createPane() {
    GridBagConstraints c=new GridBagConstraints();
    JPanel panel=new JPanel(new GridBagLayout());

    if(fontNames==null) {
      fontNames=GraphicsEnvironment.getLocalGraphicsEnvironment()
                                   .getAvailableFontFamilyNames();
      Arrays.sort(fontNames, this);
    }

    c.anchor=GridBagConstraints.WEST;
    c.gridwidth=GridBagConstraints.REMAINDER;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.insets=new Insets(2, 2, 2, 2);

    panel.add(new JLabel("Available fonts:"), c);
    panel.add(new JScrollPane(fontList=new JList(fontNames)), c);

    panel.add(new JLabel("Font name:"), c);
    panel.add(fontName=new JTextField(), c);

    JPanel p;
    panel.add(p=new JPanel(new GridLayout(1, 2)), c);
    p.add(new JLabel("Font size:"), c);
    // The size is clamped between 6 and 600; load replaces the starting minimum with the
    // configured size.
    p.add(fontSize=new JSpinner(new SpinnerNumberModel(minFontSize, minFontSize, maxFontSize, 1)));

    panel.add(p=new JPanel(new GridLayout(1, 2)), c);
    p.add(new JLabel("Font style:"));
    p.add(p=new JPanel(new GridLayout(1, 3)));
    p.add(bold=Util.createIconToggleButton(Const.boldIcon));
    p.add(italic=Util.createIconToggleButton(Const.italicIcon));
    p.add(underline=Util.createIconToggleButton(Const.underlineIcon));

    panel.add(p=new JPanel(new FlowLayout(FlowLayout.RIGHT, 1, 1)), c);
    JButton defaults;
    p.add(defaults=new JButton("Defaults"));
    fontSize.addMouseWheelListener(SpinnerScroller.instance);

    fontName.getDocument().addDocumentListener(this);
    fontList.addListSelectionListener(this);
    fontName.addActionListener(this);
    fontList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    defaults.addActionListener(this);

    optionPane=new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    dialog=optionPane.createDialog(parent, "Font");
  }

  public void actionPerformed(ActionEvent e) {
    // Enter in the name field completes it to the selected list entry. The only other registered
    // source is the Defaults button, which resets to the default font and clears all three styles.
    if(e.getSource()==fontName) {
      updateFontName();
    } else {
      updateUI(Const.defaultFont);
      bold.setSelected(false);
      italic.setSelected(false);
      underline.setSelected(false);
    }
  }

  public int compare(Object a, Object b) {
    // Sorting and binary search must use the same order, or updateFontList's search would fail.
    return a.toString().compareToIgnoreCase(b.toString());
  }

  public void changedUpdate(DocumentEvent e) {
  }

  public void insertUpdate(DocumentEvent e) {
    // Each edit of the name field moves the list selection, except while updateUI or
    // updateFontName set the text.
    if(docListener) updateFontList();
  }

  public void removeUpdate(DocumentEvent e) {
    if(docListener) updateFontList();
  }

  public void valueChanged(ListSelectionEvent e) {
    if(listListener) updateFontName();
  }
}
