/*
 * Runs a modal dialog for editing the syntax styles. A list picks one style, and a color chooser
 * with bold, italic and underline toggles edits it. Edits go to a private copy loaded from a
 * Config; store copies them back and records whether anything changed. The dialog is built on
 * first use and reused. The current style's controls are written back to the copy whenever the
 * list selection changes and when the dialog closes, so moving between styles keeps earlier edits.
 */
package ssw.mj.ide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/** ColorChooser - simple color chooser.
 */
class ColorChooser
implements ActionListener, ItemListener, ListSelectionListener {
  private JOptionPane optionPane = null;
  private final Component parent;
  private JDialog dialog;
  private JList styleList;
  private JColorChooser chooser;
  private JComponent preview;
  private JToggleButton bold, italic, underline;
  private SimpleAttributeSet[] styles;
  private Font[] fonts;
  private int styleIndex;
  private boolean attributesChanged;


  ColorChooser(Component parent) {
    this.parent = parent;
  }


  // Parameters: config
  //      Input: styles, font
  // Postcondition:
  //      Returns the selected option value, or -1 if none was selected;
  //      the edited styles stay in the dialog's buffers until store().

  int showDialog(Config config) {
    // Each call reloads the buffers from config, so edits from an earlier dialog that were never
    // stored are dropped.
    if (optionPane == null)
      createPane();

    load(config);
    updateUI();
    styleList.setSelectedIndex(styleIndex);
    // setVisible blocks until the modal dialog closes; the value is then the chosen option, or a
    // non-Number when the window was closed.
    dialog.setVisible(true);
    Object value = optionPane.getValue();
    // The current style is saved to the buffer whatever the answer; the caller decides whether to
    // store.
    updateStyle();

    return value instanceof Number ? ((Number) value).intValue() : -1;
  }


  // load current config into buffers

  void load(Config config) {
    // initialize fonts (same size, l,b,i,ib)
    Font f = config.font.deriveFont((float) Const.defaultFont.getSize());
    // Indexed by style flags, since PLAIN, BOLD and ITALIC are 0, 1 and 2; index 3 is bold italic.
    fonts[0] = f.deriveFont(Font.PLAIN);
    fonts[1] = f.deriveFont(Font.BOLD);
    fonts[2] = f.deriveFont(Font.ITALIC);
    fonts[3] = f.deriveFont(Font.BOLD | Font.ITALIC);

    // Fills the buffer entries created in createPane, which showDialog runs first.
    Util.copyAttributes(config.styles, styles);
  }


  // store dialog's buffers into config

  void store(Config config) {
    // The flag comes from copyAttributes and is reported by attributesChanged until the next
    // store.
    attributesChanged = Util.copyAttributes(styles, config.styles);
  }


  boolean attributesChanged() {
    return attributesChanged;
  }


  /**
   * Places the color chooser in the centre, the style list and toggle row to its west, and the
   * Defaults button below it. That button is the only action source this object listens to.
   */
  private void createPane() {
    JPanel panel = new JPanel(new BorderLayout());

    JPanel p;
    panel.add(p = new JPanel(new BorderLayout()), BorderLayout.CENTER);
    p.add(chooser = new JColorChooser(), BorderLayout.CENTER);
    p.add(p = new JPanel(new BorderLayout()), BorderLayout.WEST);
    p.add(new JScrollPane(styleList = new JList()), BorderLayout.CENTER);
    p.add(p = new JPanel(new GridLayout(1, 3)), BorderLayout.SOUTH);
    p.add(bold = Util.createIconToggleButton(Const.boldIcon));
    p.add(italic = Util.createIconToggleButton(Const.italicIcon));
    p.add(underline = Util.createIconToggleButton(Const.underlineIcon));
    panel.add(p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 1, 1)),
      BorderLayout.SOUTH);
    JButton defaults;
    p.add(defaults = new JButton("Defaults"));
    defaults.addActionListener(this);

    styleIndex = 0;
    styles = Config.newStyles();

    styleList.addListSelectionListener(this);
    styleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    styleList.setListData(Config.styleNames);

    fonts = new Font[4]; // plain, bold, italic, bold+italic

    preview = chooser.getPreviewPanel();

    // Only bold and italic affect the preview font; underline is read only when the style is
    // saved.
    bold.addItemListener(this);
    italic.addItemListener(this);

    // With OK_CANCEL, the dialog value is an Integer option code when OK or Cancel is pressed.
    optionPane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE,
      JOptionPane.OK_CANCEL_OPTION);
    dialog = optionPane.createDialog(parent, "Syntax colors");
  }


  /**
   * Writes the controls into the current style; an unselected toggle passes null rather than
   * Boolean.FALSE.
   */
  private void updateStyle() {
    SimpleAttributeSet style = styles[styleIndex];
    Util.setAttribute(style,
      StyleConstants.Foreground, chooser.getColor());
    Util.setAttribute(style,
      StyleConstants.Bold, bold.isSelected() ? Boolean.TRUE : null);
    Util.setAttribute(style,
      StyleConstants.Italic, italic.isSelected() ? Boolean.TRUE : null);
    Util.setAttribute(style,
      StyleConstants.Underline, underline.isSelected() ? Boolean.TRUE : null);
  }


  /**
   * Reverse of updateStyle: loads the current style into the chooser and toggles, then refreshes
   * the preview.
   */
  private void updateUI() {
    SimpleAttributeSet style = styles[styleIndex];
    chooser.setColor(StyleConstants.getForeground(style));
    bold.setSelected(StyleConstants.isBold(style));
    italic.setSelected(StyleConstants.isItalic(style));
    underline.setSelected(StyleConstants.isUnderline(style));

    updatePreview();
  }


  private void updatePreview() {
    // Example: bold and italic both selected give 0+1+2 = 3, the bold-italic font.
    if (preview != null) // chooser may have no preview panel
      preview.setFont(fonts[Font.PLAIN +
        (bold.isSelected() ? Font.BOLD : 0) +
        (italic.isSelected() ? Font.ITALIC : 0)]);
  }


  // ActionListener implementation

  public void actionPerformed(ActionEvent e) {
    // Defaults replaces every buffered style, not only the selected one, and shows the current
    // style's defaults; config is untouched until store.
    Util.copyAttributes(Config.defaults().styles, styles);
    updateUI();
  }


  // ItemListener implementation

  public void itemStateChanged(ItemEvent e) {
    updatePreview();
  }


  // ListSelectionListener implementation

  public void valueChanged(ListSelectionEvent e) {
    // The old style is saved before styleIndex moves, so edits stay with the style they were made
    // on; index -1 (selection cleared) keeps the current style.
    updateStyle();
    int index = styleList.getSelectedIndex();
    if (index != -1) {
      styleIndex = index;
      updateUI();
    }
  }
}
