/*
 * Builds one MicroJava++ IDE window: a syntax-highlighted source editor, an input area, output,
 * code and browser tabs, plus menus, toolbar, popups and a status bar. Every menu item, button and
 * popup entry sends a two-character action command to actionPerformed, which dispatches on the
 * first character and uses the second as a parameter such as a text-area index or a tab placement.
 * Compile and run execute on a thread obtained from a ThreadMonitor: compile parses the editor
 * text and disassembles the resulting code, initVM feeds the input area to the VM, and interpret
 * runs it while appendOutput copies the collected output out of a LimitedOutputStream. A static
 * frame list, an open-file table and a static compile lock are shared by all windows, so a file is
 * not opened in two windows and only one window compiles at a time.
 */
package ssw.mj.ide;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

import ssw.mj.Parser;
import ssw.mj.Scanner;
import ssw.mj.codegen.Code;

/**
 * This class implements the GUI (graphical user interface).
 */
public class MJFrame extends JFrame
  implements ActionListener, CaretListener, KeyListener, SyntaxDescriptor,
             ThreadListener, UndoableEditListener, VMInputListener {
  
  /* menu command structure: */
  /* command family:
        0: file
       16: edit
       32: run
       48: options
       64: window
       80: help
       96: popup menu (edit)
      112: popup menu (left tabbed pane)
      128: popup menu (progress bar)
   command index: for singe commands a unique code (otherwise a family code)
   command parameter: command argument
   actionCommand: (char)command + (char)param
 */

/* command: file */
  private static final int cmNew            = 0;
  /**
   * Each command code travels as the first character of a button's action command (see
   * initButton), so codes must stay unique across all families and fit in a char.
   */
  private static final int cmOpen           = 1;
  private static final int cmReset          = 2;
  private static final int cmSave           = 3;
  private static final int cmSaveAs         = 4;
  private static final int cmExit           = 5;

/* command: edit */
  private static final int cmFind           = 0x0010;
  private static final int cmGoto           = 0x0011;
  private static final int cmIndent         = 0x0012;
  private static final int cmUnindent       = 0x0013;

/* command: run */
  private static final int cmCompile        = 0x0020;
  private static final int cmRun            = 0x0021;
  private static final int cmStop           = 0x0022;
  private static final int cmContinue       = 0x0023;
  private static final int cmInputGenerator = 0x0024;

/* command: options */
  private static final int cmFont           = 0x0030;
  private static final int cmSyntax         = 0x0031;
  private static final int cmConfig         = 0x0032;
  private static final int cmSaveConfig     = 0x0033;

/* command: window */
  private static final int cmArrange        = 0x0040;
  private static final int cmSelect         = 0x0041;
  private static final int cmNext           = 0x0042;
  private static final int cmPrevious       = 0x0043;

/* command: help */
  private static final int cmHelp           = 0x0050;
  private static final int cmAbout          = 0x0051;

/* command: popup menu (edit) */
  private static final int cmCutText        = 0x0060;
  private static final int cmCopyText       = 0x0061;
  private static final int cmPasteText      = 0x0062;
  private static final int cmSelectText     = 0x0063;
  private static final int cmLoadText       = 0x0064;
  private static final int cmSaveText       = 0x0065;
  private static final int cmDumpText       = 0x0066;
  private static final int cmClearText      = 0x0067;

/* command: popup menu (left tabbed pane) */
  private static final int cmTabPlaceIn     = 0x0070;
  private static final int cmTabPlaceOut    = 0x0071;
  private static final int cmTabPlaceBrowser= 0x0072;
  private static final int cmSplitOrientation=0x0073;

/* command: popup menu (progress bar) */
  private static final int cmResetProgress  = 0x0080;
  private static final int cmDisableProgress= 0x0081;

/* dialog types: */
  static final int dlgCannotRead     = 0x0000;
  /**
   * Message-only dialog types, up to dlgVMError, make showDialog return null.
   */
  static final int dlgCannotWrite    = 0x0001;
  static final int dlgStringNotFound = 0x0002;
  static final int dlgNoSuchLine     = 0x0003;
  static final int dlgCompiling      = 0x0004;
  static final int dlgRunning        = 0x0005;
  static final int dlgCompilerError  = 0x0006;
  static final int dlgVMError        = 0x0007;

  /**
   * This group asks for text, so showDialog returns the typed String, or null when cancelled.
   */
  static final int dlgFindText       = 0x0010;
  static final int dlgNewLine        = 0x0011;
  static final int dlgRequest        = 0x0012;

  /**
   * This group asks OK/Cancel and returns OK, CANCEL or null through getOption.
   */
  static final int dlgOverwrite      = 0x0020;
  static final int dlgModified       = 0x0021;
  
/* area index: */
  private static final int ixEditor = 0;
  /**
   * Area indexes select an element of area[] and are sent as the parameter character of popup
   * commands; the editor's popup sends 0, which equals ixEditor.
   */
  private static final int ixInput  = 1;
  private static final int ixOutput = 2;
  private static final int ixCode   = 3;

/* program states: */
  private static final int stReady                 = 0;
  /**
   * Program states index stateText and stateColor, so a new state needs an entry at the same
   * position in both arrays.
   */
  private static final int stCompiling             = 1;
  private static final int stRunning               = 2;
  private static final int stWaiting               = 3;
  private static final int stCompiled              = 4;
  private static final int stCompiledWithErrors    = 5;
  private static final int stFinished              = 6;
  private static final int stFinishedWithErrors    = 7;
  private static final int stStopped               = 8;
  private static final int stCompilerError         = 9;
  private static final int stVMError               = 10;

  /** corresponding state strings */  
  private static final String stateText[] = {
                                      "Ready.", 
                                      "Compiling program...", 
                                      "Program is running...",
                                      "Waiting for input...",
                                      "Program compiled successfully.", 
                                      "Program compiled with errors.",
                                      "Program finished successfully.",
                                      "Program finished with errors.",
                                      "Program stopped.",
                                      "Compiler raised an exception.",
                                      "VM raised an exception."
                                    };
                                    
  /** corresponding state colors */  
  private static final Color stateColor[] = {
                                      new Color(110, 110, 230),
                                      Color.magenta.darker(),
                                      Color.magenta.darker(),
                                      Color.magenta.darker(),
                                      Color.green.darker(),
                                      Color.red,
                                      Color.green.darker(),
                                      Color.red,
                                      Color.cyan.darker(),
                                      Color.red,
                                      Color.red
                                    };

  /* file states: */
  private static final int stEmpty    = 0;
  /**
   * File states index fileStateText the same way; stEmpty maps to an empty label.
   */
  private static final int stModified = 1;
  private static final int stLoaded   = 2;
  private static final int stSaved    = 3;
  
  /** corresponding file state strings */
  private static final String fileStateText[] = {
                                  "", "File modified.", "File loaded.", 
                                  "File saved."
                                };
  
/* dialog result: */
  private static final int ok         = 0;
  private static final int cancel     = 2;
  /**
   * OK and CANCEL are fixed instances handed out by getOption, which lets callers compare dialog
   * results with == CANCEL.
   */
  static final Integer OK     = new Integer(ok);
  static final Integer CANCEL = new Integer(cancel);
  
/* casacading move: */
  private static final int xOffset = 25;
  /**
   * Cascade step in pixels: each window after the first is shifted by this much from its
   * configured bounds, and Arrange places the n-th window at (n*25, n*25).
   */
  private static final int yOffset = 25;

  /**
   * Token types for the syntax highlighter; they are non-zero because isTokenChar and
   * isDelimiterChar return 0 for "no token".
   */
  private static final int tkIdentifier = 1;
  private static final int tkNumber     = 2;
  private static final int tkCharConst  = 3;
  
  /** Empty tab set for the logical style of the editor */
  private static final TabSet emptyTabSet = new TabSet(new TabStop[0]);
  
  /** List of all open windows */  
  private static final Vector frames = new Vector();
  
  /** Global table of open files (and their windows) */
  static final Hashtable files = new Hashtable();

  /**
   * A global file chooser.
   */  
  private static final JFileChooser fileChooser = new JFileChooser();
    
  /* the set of file filters: */
  static final SimpleFileFilter gifFilter = 
    new SimpleFileFilter(Const.extGif, "gif [Graphics Interchange format]");
  static final SimpleFileFilter pngFilter = 
    new SimpleFileFilter(Const.extPng, "png [Portable Network Graphics]");
  static final SimpleFileFilter srcFilter = 
    new SimpleFileFilter(Const.extSrc, "mj [MicroJava Source files]");
  static final SimpleFileFilter txtFilter = 
    new SimpleFileFilter(Const.extTxt, "txt [Text files]");

  /** The set of MicroJava keywords */
  private static final Set keywordSet = new HashSet();
  /** The set of (predefined) MicroJava symbols */
  private static final Set symbolSet  = new HashSet();

  /** Converts a string to a set of tokens. */  
  private static void StringToSet(String string, Set set) {
    // Commas, blanks and newlines all separate tokens, so "if, else\nwhile" yields three entries;
    // repeated tokens collapse because a Set is filled.
    StringTokenizer tok = new StringTokenizer(string, ", \n");
    while (tok.hasMoreTokens()) set.add(tok.nextToken());
  }

  static {
    // Runs once when the class loads, so the chooser filters and the keyword and symbol sets are
    // shared by every window.
    fileChooser.addChoosableFileFilter(gifFilter);
    fileChooser.addChoosableFileFilter(pngFilter);
    fileChooser.addChoosableFileFilter(srcFilter);
    fileChooser.addChoosableFileFilter(txtFilter);
    try {
      // The sets come from a "syntax" resource bundle when one is found; a missing bundle or a
      // missing key throws MissingResourceException and switches to the built-in lists.
      ResourceBundle bundle = ResourceBundle.getBundle("syntax");
      StringToSet(bundle.getString("keywords"), keywordSet);
      StringToSet(bundle.getString("symbols"), symbolSet);
    } catch (MissingResourceException ex) {
      // If only the symbols key was missing, keywords already read from the bundle stay in
      // keywordSet and the defaults are added to them.
      StringToSet(Const.defaultKeywords, keywordSet);
      StringToSet(Const.defaultSymbols, symbolSet);
    }
  }

  /**
   * Returns an instance of <code>String</code> which represents the given
   * number of blank spaces.
   *
   * @param length the number of blanks 
   */  
  private static String getSpace(int length) {
    // A length of 0 yields an empty string; the result serves both as the Tab replacement and as
    // the indent unit.
    StringBuffer result = new StringBuffer(length);
    for (int i = 0; i < length; i++) result.append(' ');
    return result.toString();
  }

  /** The number given to the next new window. */
  private static int nextFileNo = 1;

  /** Show a newly created frame */
  private static void showFrame(JFrame frame) {
    // Making the frame visible, restoring it from the iconified state and raising it is how every
    // window command brings a frame to the user.
    frame.setVisible(true);
    frame.setState(NORMAL);
    frame.toFront();
  }
  
  /** Returns true if <code>ch</code> represents a digit, otherwise false. */
  private static boolean isDigit(int ch) {
    return '0' <= ch && ch <= '9';
  }

  /** Returns true if <code>ch</code> represents a letter, otherwise false. */
  private static boolean isLetter(int ch) {
    // Only ASCII letters and the underscore count; other letters are not treated as identifier
    // characters.
    return 'a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || ch == '_';
  }

  /** Returns true if character <code>c</code> represents a blank space */
  private static boolean isBlank(char c) {
    // Tabs are not blanks here, so copying or removing indentation handles only spaces and stray
    // carriage returns.
    return c == ' ' || c == '\r';
  }

  /**
   * Returns the first number contained in the text, or 0 if there is none.
   */
  private static int scanNumber(String text, int textLen) {
    int pos = 0;
    boolean repeat = pos < textLen;
    while (repeat && !isDigit(text.charAt(pos))) {
      repeat = ++pos < textLen;
    }
    // The end was reached without finding a digit.
    if (!repeat) return 0;
    int value = 0;
    char ch;
    while (repeat && isDigit(ch = text.charAt(pos))) {
      value = value * 10 + ch - '0';
      repeat = ++pos < textLen;
    }
    return value;
  }

  /** Returns the complete text of document <code>doc</code> as a String */               
  private static String getText(Document doc) {
    return getText(doc, 0, doc.getLength());
  }
  
  /** Returns the text of document <code>doc</code> from offset to 
      offset+length as a String */              
  private static String getText(Document doc, int offset, int length) {
    // A bad offset is printed and turned into an empty string, so callers never see
    // BadLocationException.
    try {
      return doc.getText(offset, length);
    } catch (BadLocationException ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /** Loads the text from file <code>file</code> into text component <code>text</code> */               
  private static void loadText(File file, JTextComponent text) 
        throws IOException {
    // JTextComponent.read installs a freshly created document in the component, which is why load
    // must fetch editorDoc again afterwards.
    BufferedReader in = new BufferedReader(new FileReader(file));
    text.read(in, null);
    in.close();
  }

  /** Saves the text from text component <code>text</code> into file <code>file</code> */               
  private static void saveText(File file, JTextComponent text) 
        throws IOException {
    // The component's whole text is written, replacing any existing content of the file.
    BufferedWriter out = new BufferedWriter(new FileWriter(file));
    text.write(out);
    out.close();
  }

  /**
   * create a <code>JMenu</code> from text and mnemonic.
   */
  static JMenu createMenu(String text, int mnemonic) {
    JMenu menu = new JMenu(text);
    menu.setMnemonic(mnemonic);
    return menu;
  }

  /**
   * create a <code>MenuItem</code> from text, mnemonic and actionCommand.
   */
  static AbstractButton createMenuItem(String text, int mnemonic, int command, 
      int param, ActionListener listener) {
    return initButton(new JMenuItem(text), mnemonic, command, param, listener);
  }
  
  /**
   * create a <code>MenuItem</code> from text, mnemonic, actionCommand and
   * accelerator.
   */
  static AbstractButton createMenuItem(String text, int mnemonic, int command, 
    int param, ActionListener listener, KeyStroke acc) {
    JMenuItem item = new JMenuItem(text);
    // The accelerator gives a keyboard shortcut that fires the same action command as clicking the
    // item.
    item.setAccelerator(acc);
    initButton(item, mnemonic, command, param, listener);
    return item;
  }
  
  /**
   * create a <code>RadioButtonMenuItem</code> from text, mnemonic, 
   * actionCommand and adds it to group.
   */
  static AbstractButton createRadioButtonMenuItem(String text, boolean selected,
      int mnemonic, ButtonGroup group, int command, int param, ActionListener 
      listener) {
    // The group makes the items mutually exclusive; selected decides which one starts checked.
    AbstractButton item = initButton(new JRadioButtonMenuItem(text, selected), 
      mnemonic, command, param, listener);
    group.add(item);
    return item;
  }

  /**
   * create an Icon button.
   */
  static AbstractButton createIconButton(ImageIcon icon, int command, 
      int param, ActionListener listener) {
    // Mnemonic 0 leaves the button without a mnemonic key; the icon's description doubles as the
    // tooltip.
    AbstractButton button = initButton(new JButton(icon), 0, command, param, 
      listener);
    button.setToolTipText(icon.getDescription());
    button.setMargin(Const.defaultInsets);
    return button;
  }

  static AbstractButton initButton(AbstractButton button, int mnemonic, 
                int command, int param, ActionListener listener) {
    button.setMnemonic(mnemonic);
    // The action command is two chars, the command code then the parameter; e.g. cmPasteText with
    // ixInput becomes (char)0x62 followed by (char)1, which actionPerformed reads back with
    // charAt(0) and charAt(1).
    button.setActionCommand(new StringBuffer().append((char)command).append((char)param).toString());
    button.addActionListener(listener);
    return button;
  }

  /** The current configuration */  
  final Config config;

/* instance fields: */  
  
  private final ConfigDialog configDialog;

  private final WindowChooser windowChooser;

  private final FontChooser fontChooser;

  private final ColorChooser colorChooser;

  private final InputDialog inputDialog;

  private final CircleIcon stateIcon;

  private final SyntaxHighlighter syntax;

  /** array of the four text components (for popup menu) */
  private final JTextComponent area[];
  
  private final JTextPane editor;

  private final JTextArea inputArea;

  private final JTextArea outputArea;

  private final JTextArea codeArea;

  private final JProgressBar progressBar;
        
  /**
   * The editor's caret, captured once here; goto, search, indent and error-line selection all move
   * it.
   */
  private final Caret caret;

  /** The status bar labels */
  private final JLabel stateLabel, timeLabel, caretLabel, fileStateLabel;
  
  private final JSplitPane splitPane;
  
  private final JTabbedPane tabbedPaneIn, tabbedPaneOut;

  /**
   * Its tab placement is read from and written back to config.tabPlaceBrowser.
   */
  final JTabbedPane tabbedPaneBrowser;

  /**
   * Created by initVM on the first run and reused afterwards; null until then.
   */
  private VM vm = null;
  
  /**
   * Created by tryStartThread on the first compile or run.
   */
  private ThreadMonitor monitor = null;
  
  /* the current state: */
  private volatile int state = -1;
  
  /* the current file state: */
  private int fileState = -1;

  /** The text displayed by the editor */
  private DefaultStyledDocument editorDoc;

  /** The root element of editorDoc */
  private Element editorRoot;
  
  /**
   * Keeps at most one About window per frame; cleared when that window is clicked away.
   */
  boolean aboutShowing = false;

  /** The tab contents displayed after pressing the Tab key */
  String space;
  
  /** The current source file */
  private File sourceFile = null;

  /** The caret position */  
  private int dot;
  
  /** Index of the caret line */
  private int line;
  
  /** Index of the caret column */  
  private int col;

  /** The index of this window in the list of frames. */
  private int index;
  
  /**
   * Number shown in the title "New File n" while no file is loaded; taken from nextFileNo in the
   * constructor, so each frame gets its own.
   */
  private int fileNo;
  
  /** The code buffer. */
  private byte[] code = new byte[0];

  /** The number of words for static data (global vars) */
  private int dataSize;

  /** The address of the "main" method. */
  private int mainpc;

  /** The length of the code segment. */
  private int pc;

  /** Create a new instance of MJFrame. */
  MJFrame(Config config) {
    Container pane = getContentPane();
    this.config = config;
    
    configDialog = new ConfigDialog(this);
    windowChooser = new WindowChooser(this);
    fontChooser = new FontChooser(this);
    colorChooser = new ColorChooser(this);
    inputDialog = new InputDialog(this);

    // space depends on config.tab and is recomputed when the configuration dialog changes it.
    space = getSpace(config.tab);
    
    /* create frame properties */
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // With DO_NOTHING_ON_CLOSE set above, closing the window only goes through tryClose, which may
    // keep it open after asking about modified text.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        tryClose();
      }
    });

    /* create the menu bar */
    JMenuBar menuBar;
    setJMenuBar(menuBar = new JMenuBar());
    
    JMenu menu;
    // Items send their cm code with parameter 0; e.g. Ctrl+N triggers New just like the menu entry
    // and the toolbar button.
    menuBar.add(menu = createMenu("File", 'F'));
    menu.add(createMenuItem("New", 'N', cmNew, 0, this, 
      KeyStroke.getKeyStroke('N', KeyEvent.CTRL_MASK)));
    menu.add(createMenuItem("Open", 'O', cmOpen, 0, this,
      KeyStroke.getKeyStroke('O', KeyEvent.CTRL_MASK)));
    menu.add(createMenuItem("Reset", 'R', cmReset, 0, this));
    menu.addSeparator();
    menu.add(createMenuItem("Save", 'S', cmSave, 0, this,
      KeyStroke.getKeyStroke('S', KeyEvent.CTRL_MASK)));
    menu.add(createMenuItem("Save as", 'a', cmSaveAs, 0, this));
    menu.addSeparator(); 
    menu.add(createMenuItem("Exit", 'x', cmExit, 0, this,
      KeyStroke.getKeyStroke('X', KeyEvent.ALT_MASK)));
    
    menuBar.add(menu = createMenu("Edit", 'E'));
    menu.add(createMenuItem("Find", 'F', cmFind, 0, this,
      KeyStroke.getKeyStroke('F', KeyEvent.CTRL_MASK)));
    menu.add(createMenuItem("Goto", 'G', cmGoto, 0, this,
      KeyStroke.getKeyStroke('G', KeyEvent.ALT_MASK)));
    menu.addSeparator();
    menu.add(createMenuItem("Indent", 'I', cmIndent, 0, this));
    menu.add(createMenuItem("Unindent", 'U', cmUnindent, 0, this));
    
    menuBar.add(menu = createMenu("Run", 'R'));
    menu.add(createMenuItem("Compile", 'C', cmCompile, 0, this,
      KeyStroke.getKeyStroke(KeyEvent.VK_F9, KeyEvent.CTRL_MASK)));
    menu.add(createMenuItem("Run", 'R', cmRun, 0, this,
      KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0)));
    menu.add(createMenuItem("Stop", 'S', cmStop, 0, this));
    menu.add(createMenuItem("Continue", 'o', cmContinue, 0, this));
    menu.addSeparator();
    menu.add(createMenuItem("Input Generator", 'I', cmInputGenerator, 0, this,
      KeyStroke.getKeyStroke('G', KeyEvent.CTRL_MASK)));

    menuBar.add(menu = createMenu("Options", 'O'));
    menu.add(createMenuItem("Configuration", 'C', cmConfig, 0, this,
      KeyStroke.getKeyStroke('C', KeyEvent.ALT_MASK)));
    menu.add(createMenuItem("Font", 'F', cmFont, 0, this));
    menu.add(createMenuItem("Syntax colors", 'S', cmSyntax, 0, this));
    menu.addSeparator(); 
    menu.add(createMenuItem("Save now", 'n', cmSaveConfig, 0, this));

    menuBar.add(menu = createMenu("Window", 'W'));
    menu.add(createMenuItem("Arrange", 'A', cmArrange, 0, this));
    menu.add(createMenuItem("Select", 'S', cmSelect, 0, this,
      KeyStroke.getKeyStroke('S', KeyEvent.ALT_MASK)));
    menu.addSeparator();
    menu.add(createMenuItem("Next", 'N', cmNext, 0, this));
    menu.add(createMenuItem("Previous", 'P', cmPrevious, 0, this));

    menuBar.add(menu = createMenu("Help", 'H'));
    menu.add(createMenuItem("Help", 'H', cmHelp, 0, this,
      KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0)));
    menu.add(createMenuItem("About", 'A', cmAbout, 0, this));

    /* create tabbed panes and their texts */
    area = new JTextComponent[4];
    // The slots must match ixEditor to ixCode, because popup commands address text components by
    // that index.
    area[ixEditor] = editor = new JTextPane(editorDoc = new DefaultStyledDocument());
    // Only the input area is editable; output and code are filled by compiling and running.
    area[ixInput ] = inputArea = createTextArea(true);
    area[ixOutput] = outputArea = createTextArea(false);
    area[ixCode  ] = codeArea = createTextArea(false);

    // This frame is passed in and implements SyntaxDescriptor, whose methods further down classify
    // characters and choose token styles.
    syntax = new DefaultSyntaxHighlighter(this, editorDoc, true);
    // Any undoable edit marks the file modified through undoableEditHappened; load registers this
    // listener again on each new document.
    editorDoc.addUndoableEditListener(this);
    editorRoot = editorDoc.getDefaultRootElement();
    // An empty tab set goes into the editor's logical style; load applies it again to every newly
    // loaded document.
    editor.getLogicalStyle().addAttribute(StyleConstants.TabSet, emptyTabSet);

    editor.setFont(config.font);
    editor.setMargin(Const.textInsets);

    caret = editor.getCaret();
    // Key events drive Tab replacement and auto-indent in keyTyped; caret events keep dot, line
    // and col current.
    editor.addKeyListener(this);
    editor.addCaretListener(this);

    // Caret moves in the output area let a click on an error message select the source line (see
    // caretUpdate).
    outputArea.addCaretListener(this);
    
    // Tab placements and split orientation come from the configuration and are written back by the
    // popup commands.
    tabbedPaneIn = new JTabbedPane(config.tabPlaceIn);
    // A minimum size of 0 lets the split divider collapse either side completely.
    tabbedPaneIn.setMinimumSize(new Dimension(0, 0));
    JPanel panel;
    tabbedPaneIn.addTab("Source", createScrollPane(panel = new JPanel(new BorderLayout())));
    panel.add(editor, BorderLayout.CENTER);
    tabbedPaneIn.addTab("Input", createScrollPane(inputArea));
    tabbedPaneOut = new JTabbedPane(config.tabPlaceOut);
    tabbedPaneOut.setMinimumSize(tabbedPaneIn.getMinimumSize());
    tabbedPaneOut.addTab("Output", createScrollPane(outputArea));
    tabbedPaneOut.addTab("Code", createScrollPane(codeArea));

    tabbedPaneBrowser = new JTabbedPane(config.tabPlaceBrowser);
    tabbedPaneOut.addTab("Browser", CanvasPanel.createSymtabBrowser(this));
    splitPane = new JSplitPane(config.splitOrientation, tabbedPaneIn, tabbedPaneOut);
    splitPane.setOneTouchExpandable(true);
    splitPane.setResizeWeight(0.5);
    splitPane.setDividerSize(10);
    splitPane.setDividerLocation(config.dividerLocation);
    pane.add(splitPane, BorderLayout.CENTER);
    
    /* create the toolbar */
    pane.add(createToolBar(), BorderLayout.NORTH);

    /* create the statusbar */
    pane.add(panel = new JPanel(new GridLayout(1, 2)), BorderLayout.SOUTH);
    // State and time labels are also set from the compile and run thread, through newState and the
    // timing code, unlike the caret and file-state labels.
    panel.add(stateLabel = new SynchronizedLabel("", SwingConstants.LEFT));

    panel.add(panel = new JPanel(new GridLayout(1, 3)));
    panel.add(timeLabel = new SynchronizedLabel("", SwingConstants.CENTER));
    panel.add(caretLabel = new JLabel("", SwingConstants.CENTER));
    panel.add(fileStateLabel = new JLabel("", SwingConstants.CENTER));

    stateLabel.setIcon(stateIcon = new CircleIcon());
    stateLabel.setBorder(BorderFactory.createEtchedBorder());
    timeLabel.setBorder(BorderFactory.createEtchedBorder());
    caretLabel.setBorder(BorderFactory.createEtchedBorder());
    fileStateLabel.setBorder(BorderFactory.createEtchedBorder());

    // The range 0..runtimeLimit-1 matches threadWorking, which wraps the value to 0 when it would
    // reach runtimeLimit.
    pane.add(progressBar = new JProgressBar(JProgressBar.VERTICAL, 0, config.runtimeLimit - 1), 
        BorderLayout.WEST);
    progressBar.setVisible(config.useRuntimeLimit);

    /* initialize popup menus */
    addPopupListener(editor,       new PopupListener(createEditorPopup()));
    // Each popup opens through a PopupListener attached for mouse and key events; placement popups
    // start with the configured placement checked.
    addPopupListener(inputArea, new PopupListener(createInputPopup()));
    addPopupListener(outputArea,   new PopupListener(createTextPopup(ixOutput)));
    addPopupListener(codeArea,     new PopupListener(createTextPopup(ixCode  )));
    addPopupListener(tabbedPaneIn, new PopupListener(createTabInPopup()));

    addPopupListener(tabbedPaneOut, new PopupListener(
      createTabPopup(cmTabPlaceOut, config.tabPlaceOut)));

    addPopupListener(tabbedPaneBrowser, new PopupListener(
      createTabPopup(cmTabPlaceBrowser, config.tabPlaceBrowser)));

    addPopupListener(progressBar,    new PopupListener(createProgressPopup()));
    
    fileNo = nextFileNo++;
    
    /* determine window position: */
    index = frames.size();
    // index is the position this frame takes at the end of the shared list; it can become stale
    // when earlier frames close, which updateIndex corrects.
    frames.add(this); // determine the index

    // Every frame after the first is moved by (25, 25) from the bounds in its cloned
    // configuration, so bounds at (100, 80) become (125, 105) and new windows cascade.
    if (index > 0) config.bounds.translate(xOffset, yOffset);
    
    // If the shifted bounds no longer fit on the screen, the window restarts at the top-left
    // corner.
    if (!Const.screen.contains(config.bounds)) config.bounds.setLocation(0, 0);
    setBounds(config.bounds);
    
    setIconImage(Const.frameIcon.getImage());
    setResizable(true);
    // Title, state and file state are set last because they need the labels and fields created
    // above.
    updateTitle();
    newState(stReady);
    newFileState(stEmpty);
  }

  /**
   * create a <code>JTextArea</code>.
   */
  JTextArea createTextArea(boolean editable) {
    // Shared setup for the input, output and code areas: default font, tab width from the
    // configuration, no line wrapping.
    JTextArea textArea = new JTextArea(); 
    textArea.setFont(Const.defaultFont);
    textArea.setMargin(Const.textInsets);
    textArea.setTabSize(config.tab);
    textArea.setEditable(editable);
    textArea.setLineWrap(false);
    return textArea;
  }

  private JScrollPane createScrollPane(JComponent view) {
    // The scroll pane's own wheel scrolling is turned off, and a ComponentScroller attached to the
    // view receives the wheel events for the viewport instead.
    JScrollPane scrollPane = new JScrollPane(view);
    scrollPane.setWheelScrollingEnabled(false);
    view.addMouseWheelListener(new ComponentScroller(scrollPane.getViewport()));
    return scrollPane;
  }

  /* create the toolbar: */
  private Component createToolBar() {
    // Toolbar buttons reuse the menu command codes, so a button and its menu item go through the
    // same case in actionPerformed.
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.setRollover(true);

    toolBar.add(createIconButton(Const.newIcon,     cmNew,     0, this));
    toolBar.add(createIconButton(Const.openIcon,    cmOpen,    0, this));
    toolBar.add(createIconButton(Const.saveIcon,    cmSave,    0, this));
    toolBar.addSeparator();
    toolBar.add(createIconButton(Const.compileIcon, cmCompile, 0, this));
    toolBar.add(createIconButton(Const.runIcon,     cmRun,     0, this));
    toolBar.add(createIconButton(Const.stopIcon,    cmStop,    0, this));
    toolBar.add(createIconButton(Const.continueIcon,cmContinue,0, this));
    toolBar.addSeparator();
    toolBar.add(createIconButton(Const.indentIcon,   cmIndent,   0, this));
    toolBar.add(createIconButton(Const.unindentIcon, cmUnindent, 0, this));
    toolBar.addSeparator();
    toolBar.add(createIconButton(Const.arrangeIcon,  cmArrange,  0, this));
    toolBar.add(createIconButton(Const.selectIcon,   cmSelect,   0, this));
    toolBar.addSeparator();
    toolBar.add(createIconButton(Const.configIcon,  cmConfig,  0, this));
    toolBar.add(createIconButton(Const.fontIcon,    cmFont,    0, this));
    toolBar.add(createIconButton(Const.colorIcon,   cmSyntax,  0, this));
    
    return toolBar;
  }

  /* create popup menu for the editor */
  private JPopupMenu createEditorPopup() {
    // Editor items send parameter 0, which equals ixEditor, so area[param] resolves to the editor.
    JPopupMenu menu = new JPopupMenu();
    menu.add(createMenuItem("Cut", 't', cmCutText, 0, this));
    menu.add(createMenuItem("Copy", 'C', cmCopyText, 0, this));
    menu.add(createMenuItem("Paste", 'P', cmPasteText, 0, this));
    menu.add(createMenuItem("Select All", 'A', cmSelectText, 0, this));
    menu.addSeparator();
    menu.add(createMenuItem("Indent", 'I', cmIndent, 0, this));
    menu.add(createMenuItem("Unindent", 'U', cmUnindent, 0, this));
    menu.addSeparator();
    menu.add(createMenuItem("Dump", 'D', cmDumpText, 0, this));
    return menu;
  }

  /* create popup menu for the input area */
  private JPopupMenu createInputPopup() {
    JPopupMenu menu = new JPopupMenu();
    // Input items carry ixInput as parameter; the Input Generator entry sends 0, but its case does
    // not read the parameter.
    menu.add(createMenuItem("Cut", 't', cmCutText, ixInput, this));
    menu.add(createMenuItem("Copy", 'C', cmCopyText, ixInput, this));
    menu.add(createMenuItem("Paste", 'P', cmPasteText, ixInput, this));
    menu.add(createMenuItem("Select All", 'A', cmSelectText, ixInput, this));
    menu.addSeparator();
    menu.add(createMenuItem("Load", 'L', cmLoadText, ixInput, this));
    menu.add(createMenuItem("Save", 'S', cmSaveText, ixInput, this));
    menu.addSeparator();
    menu.add(createMenuItem("Dump", 'D', cmDumpText, ixInput, this));
    menu.add(createMenuItem("Clear", 'l', cmClearText, ixInput, this));
    menu.addSeparator();
    menu.add(createMenuItem("Input Generator", 'I', 
      cmInputGenerator, 0, this));
    return menu;
  }

  /* create popup menu for ouput and code */
  private JPopupMenu createTextPopup(int areaIndex) {
    // Read-only areas get no Cut or Paste; areaIndex selects the output or the code area.
    JPopupMenu menu = new JPopupMenu();
    menu.add(createMenuItem("Copy", 'C', cmCopyText, areaIndex, this));
    menu.add(createMenuItem("Select All", 'A', cmSelectText, areaIndex, this));
    menu.addSeparator();
    menu.add(createMenuItem("Save", 'S', cmSaveText, areaIndex, this));
    menu.add(createMenuItem("Dump", 'D', cmDumpText, areaIndex, this));
    return menu;
  }

  private JPopupMenu createTabInPopup() {
    // The input pane's popup extends the placement popup with a split-orientation choice whose
    // parameter is the JSplitPane orientation constant.
    JPopupMenu menu = createTabPopup(cmTabPlaceIn, config.tabPlaceIn);
    ButtonGroup group = new ButtonGroup();
    
    menu.addSeparator();
    menu.add(createRadioButtonMenuItem("Vertically split",
      config.splitOrientation == JSplitPane.VERTICAL_SPLIT,
      'V', group, cmSplitOrientation, JSplitPane.VERTICAL_SPLIT, this));
    menu.add(createRadioButtonMenuItem("Horizontally split",
      config.splitOrientation == JSplitPane.HORIZONTAL_SPLIT,
      'H', group, cmSplitOrientation, JSplitPane.HORIZONTAL_SPLIT, this));
    return menu;
  }

  /* create the tab placement popup menu for a tabbed pane */
  private JPopupMenu createTabPopup(int command, int placement) {
    // Each item's parameter is the SwingConstants placement value, which actionPerformed applies
    // directly with setTabPlacement.
    JPopupMenu menu = new JPopupMenu("Tab placement");
    ButtonGroup group = new ButtonGroup();
    menu.add(createRadioButtonMenuItem("Top",
      placement == SwingConstants.TOP, 
      'T', group, command, SwingConstants.TOP, this));
    menu.add(createRadioButtonMenuItem("Left", 
      placement == SwingConstants.LEFT, 
      'L', group, command, SwingConstants.LEFT, this));
    menu.add(createRadioButtonMenuItem("Bottom", 
      placement == SwingConstants.BOTTOM, 
      'B', group, command, SwingConstants.BOTTOM, this));
    menu.add(createRadioButtonMenuItem("Right", 
      placement == SwingConstants.RIGHT, 
      'R', group, command, SwingConstants.RIGHT, this));
    return menu;
  }

  private JPopupMenu createProgressPopup() {
    JPopupMenu menu = new JPopupMenu("Progress bar");
    menu.add(createMenuItem("Reset", 'R', cmResetProgress, 0, this));
    menu.add(createMenuItem("Disable", 'D', cmDisableProgress, 0, this));
    return menu;
  }
  
  private JWindow createAboutWindow() {
    // Util.initLogo prepares the window relative to this frame's bounds; a click anywhere disposes
    // it and allows the next About.
    final JWindow about = Util.initLogo(new JWindow(this), getBounds());
    about.addMouseListener(
      new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          about.dispose();
          aboutShowing = false;
        }
      }
    );
    return about;
  }

  private void addPopupListener(Component component, PopupListener listener) {
    // Registered for both mouse and key events, so the same listener sees either kind of trigger.
    component.addMouseListener(listener);
    component.addKeyListener(listener);
  }

  /**
   * One help window shared by all frames, created on the first Help request.
   */
  private static JFrame helpFrame = null;
  
  /** Create the help frame */
  private JFrame createHelpFrame() {
    JFrame help = new JFrame("Help - MicroJava++");
    try {
      // If the help page cannot be loaded, the IOException is swallowed and the help frame opens
      // without content.
      JEditorPane browser = new JEditorPane(Const.helpURL);
      browser.setEditable(false);
      browser.setMargin(Const.defaultInsets);
      help.getContentPane().add(new JScrollPane(browser));
    } catch (IOException e) { 
    }
    help.setIconImage(Const.helpIcon.getImage());
    help.setBounds(Const.helpBounds);
    help.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    return help;
  }
  
  /* action listener methods */

  public void actionPerformed(ActionEvent e) {
    // The first character is the command code and the second the parameter, as packed by
    // initButton.
    int command = e.getActionCommand().charAt(0);
    int param   = e.getActionCommand().charAt(1);
    switch (command) {
      /* cases in order of menu */

      /* command: file */
      case cmNew:
        // In single-window mode New clears this window instead of opening another, but only while
        // nothing is compiling or running here.
        if (config.singleWindow) {
          if (stateIs(stCompiling)) {
            showDialog(dlgCompiling);
          } else if (stateIs(stRunning)) {
            showDialog(dlgRunning);
          } else {
            // A dialog closed without a choice gives null, which is not CANCEL, so it counts as
            // continuing.
            if (config.checkBuffers && fileStateIs(stModified) && showDialog(dlgModified) == CANCEL) break;
            replace(0, editorDoc.getLength(), "");        
            // Dropping the file from the open-file table lets another window open it later.
            if (sourceFile != null) {
              files.remove(sourceFile);
              sourceFile = null;
              updateTitle();
            }
            newState(stReady);
            newFileState(stEmpty);
          }
        } else {
          // The current bounds and divider position are stored first, so the cloned configuration
          // starts the new window from this one's geometry, which its constructor then shifts.
          config.setup(getBounds(), splitPane.getDividerLocation());
          showFrame(new MJFrame(config.cloneConfig()));
        }
        break;

      case cmOpen:
        if (config.singleWindow) {
          if (stateIs(stCompiling)) {
            showDialog(dlgCompiling);
            break;
          } else if (stateIs(stRunning)) {
            showDialog(dlgRunning);
            break;
          }
        } 
        // In multi-window mode opening is allowed even while this window compiles or runs, since
        // tryOpen may pick another window.
        tryOpen();
        break;
      case cmReset:
        // Reset reloads the source file from disk, discarding edits, or clears an unnamed buffer.
        if (stateIs(stCompiling)) {
          showDialog(dlgCompiling);
        } else if (stateIs(stRunning)) {
          showDialog(dlgRunning);
        } else if (sourceFile != null) {
          try {
            load(sourceFile);
          } catch (IOException ex) { 
            showDialog(dlgCannotRead, sourceFile.getName());
          }
        } else {
          replace(0, editorDoc.getLength(), "");
          newState(stReady);
          newFileState(stEmpty);
        }
        break;
      case cmSave:
        // Without a file name, Save behaves like Save as.
        if (sourceFile != null) {
          try {
            save(sourceFile);
          } catch (IOException ex) {
            showDialog(dlgCannotWrite, sourceFile.getName());
          }
        } else {
          trySaveAs();
        }
        break;
      case cmSaveAs:
        trySaveAs();
        break;
      case cmExit:
        tryExit();
        break;

      /* command: edit */
      case cmFind:
        // A selection is searched for directly; otherwise the user is asked, and cancelling (null)
        // ends the command.
        String text = editor.getSelectedText();
        if (text == null) {
          Object input = showDialog(dlgFindText);
          if (input == null) break;
          text = input.toString();
          repaint();
        }
        // Leading and trailing blanks are trimmed; the search starts at the caret and does not
        // wrap to the beginning.
        search(text.trim());
        break;

      case cmGoto:
        Object input = showDialog(dlgNewLine, new StringBuffer().append(line + 1).toString());
        if (input == null) break;
        String str = input.toString();
        int ln = scanNumber(str, str.length()) - 1;
        // Numbers past the last line, and input without digits (giving -1), report "No such line".
        if (ln >= 0 && ln < editorRoot.getElementCount()) {
          caret.setDot(editorRoot.getElement(ln).getStartOffset());
          caret.setVisible(true);
          repaint();
        } else {
          showDialog(dlgNoSuchLine, str);
        }
        break;

      case cmIndent:
        indent(true);
        break;

      case cmUnindent:
        indent(false);
        break;

      /* command: run */
      case cmCompile:
        // The progress bar is reset only if the thread was started; a refusal leaves it unchanged.
        if (tryStartThread(runCompile)) progressBar.setValue(0);
        break;
      case cmRun:
        if (tryStartThread(runRun)) progressBar.setValue(0);
        break;
      case cmStop:
        // Stop only acts while the program runs; Continue later resumes only from the stopped
        // state.
        if (stateIs(stRunning)) stop();
        break;
      case cmContinue:
        tryStartThread(runContinue);
        break;
      case cmInputGenerator:
        // Generated data is appended to whatever the input area already holds.
        if (inputDialog.showDialog() == ok) {
          inputArea.append(inputDialog.createData().toString());
        }
        break;

      /* command: options */
      case cmFont:
        if (fontChooser.showDialog(config) == ok) {
          fontChooser.store(config);
          editor.setFont(config.font);
          if (fontChooser.attributesChanged()) syntax.updateFormat();
        }
        break;

      case cmSyntax:
        if (colorChooser.showDialog(config) == ok) {
          colorChooser.store(config);
          if (colorChooser.attributesChanged()) syntax.updateFormat();
        }
        break;

      case cmConfig:
        if (configDialog.showDialog(config) == ok) {
          configDialog.store(config);
          // The tab width changes the Tab replacement string; the runtime limit resizes the
          // progress bar, whose visibility follows useRuntimeLimit.
          space = getSpace(config.tab);
          progressBar.setVisible(config.useRuntimeLimit);
          progressBar.setMaximum(config.runtimeLimit - 1);
        }
        break;

      case cmSaveConfig:
        // The current window geometry is stored in the configuration before it is written.
        config.setup(getBounds(), splitPane.getDividerLocation());
        Config.saveConfig(config);
        break;

      /* command: window */
      case cmArrange:
        // Frames are cascaded at default size in list order, so the third frame goes to (50, 50);
        // a frame that would leave the screen goes to (0, 0) and the cascade restarts there.
        int n = 0;
        for (Iterator i = frames.iterator(); i.hasNext();) {
          MJFrame frame = (MJFrame)i.next();
          frame.setBounds(n*xOffset, n*yOffset, Const.defaultBounds.width, Const.defaultBounds.height);
          if (!Const.screen.contains(frame.getBounds())) {
            n = 0;
            frame.setLocation(0, 0);
          }
          showFrame(frame);
          n++;
        }
        break;

      case cmSelect:
        // Optionally every other window is iconified before the chosen one is shown.
        if (windowChooser.showDialog(frames, this) == ok) {
          MJFrame frame = (MJFrame)windowChooser.getSelectedValue();
          if (frame != null) {
            if (windowChooser.minimizeAllOthers()) { 
              for (Iterator i = frames.iterator(); i.hasNext();) {
                Object next = i.next();
                if (next != frame) ((MJFrame)next).setState(ICONIFIED);
              }
            }
            showFrame(frame);
          }
        }
        break;

      case cmNext:
        // updateIndex first corrects this frame's position; the index wraps, so Next on the last
        // frame shows the first.
        int i = updateIndex() + 1;
        showFrame((MJFrame)frames.get(i < frames.size() ? i : 0));
        break;

      case cmPrevious:
        // Previous on the first frame wraps to the last one.
        i = updateIndex() - 1;
        showFrame((MJFrame)frames.get(i >= 0 ? i : frames.size() - 1));
        break;

      /* command: help */
      case cmHelp:
        if (helpFrame == null) helpFrame = createHelpFrame();
        showFrame(helpFrame);
        break;

      case cmAbout:
        if (!aboutShowing) {
          aboutShowing = true;
          createAboutWindow().setVisible(true);
        }
        break;
        
      /* command: popup menu */
      case cmCutText   : area[param].cut();
        break;
      // param is the area index from the popup that sent the command: 0 editor, 1 input, 2 output,
      // 3 code.
      case cmCopyText  : area[param].copy();
        break;
      case cmPasteText : area[param].paste();
        break;
      case cmSelectText: area[param].selectAll();
        area[param].getCaret().setSelectionVisible(true);
        break;

      case cmLoadText   : tryLoadText(area[param]); 
        break;
      case cmSaveText   : trySaveText(area[param]); 
        break;
      case cmDumpText   : System.out.print(area[param].getText()); 
        break;
      case cmClearText  : area[param].setText("");
        break;
      case cmTabPlaceIn:
        // The placement is also stored in config, so Save now and exit persist it.
        tabbedPaneIn.setTabPlacement(config.tabPlaceIn = param);
        break;
      case cmTabPlaceOut:
        tabbedPaneOut.setTabPlacement(config.tabPlaceOut = param);
        break;
      case cmTabPlaceBrowser:
        tabbedPaneBrowser.setTabPlacement(config.tabPlaceBrowser = param);
        break;
      case cmSplitOrientation:
        // Switching orientation recentres the divider at half the pane.
        splitPane.setOrientation(config.splitOrientation = param);
        splitPane.setDividerLocation(0.5);
        break;
      case cmResetProgress:
        progressBar.setValue(0);
        break;
      case cmDisableProgress:
        // Disabling also clears useRuntimeLimit, so threadWorking no longer stops long-running
        // programs.
        progressBar.setVisible(config.useRuntimeLimit = false);
        break;
    }
  }

  /**
   * Invoked when the caret has been updated.
   * Used for updating the caret position label
   * and for selecting the source line referenced by an error message
   * in the output.
   */
  public void caretUpdate(CaretEvent e) {
    // Editor caret moves refresh dot, line and col, which keyTyped, search, indent and goto rely
    // on; the label shows line and column 1-based.
    if (e.getSource() == editor) {
      dot = e.getDot();
      line = editorRoot.getElementIndex(dot);
      col = dot - editorRoot.getElement(line).getStartOffset();
      caretLabel.setText(new StringBuffer().append(line + 1).append(" : ").append(col + 1).toString());
    } else if (stateIs(stCompiledWithErrors)) {
      Document outputDoc = outputArea.getDocument();
      Element outputRoot = outputDoc.getDefaultRootElement();
      int ln = outputRoot.getElementIndex(e.getDot());
      Element lineElem = outputRoot.getElement(ln);
      int start = lineElem.getStartOffset();
      // The length excludes the line's trailing newline; an empty output line is ignored.
      int textLen = lineElem.getEndOffset() - start - 1;
      if (textLen > 0) {
        String text = getText(outputDoc, start, textLen);
        ln = scanNumber(text, textLen) - 1;
        if (ln >= 0 && ln < editorRoot.getElementCount()) {
          lineElem = editorRoot.getElement(ln);
          // The selection runs from the line start to just before its newline.
          caret.setDot(lineElem.getStartOffset());
          caret.moveDot(lineElem.getEndOffset() - 1);
          caret.setSelectionVisible(true);
        }
      }
    }
  }
  
  public void keyPressed(KeyEvent e) { 
  }

  public void keyReleased(KeyEvent e) { 
  }
  
  public void keyTyped(KeyEvent e) { 
    // Only when useTab is on; this listener is attached to the editor alone.
    if (config.useTab) {
      switch (e.getKeyChar()) {
        case '\t':
          // Highlighting is switched off around these programmatic edits and back on afterwards.
          syntax.setEnabled(false);
          // Replaces the character before the caret with blanks up to the next tab stop: with tab
          // 4 and col 6, the tab sat at column 5, 5 % 4 = 1, and 4 - 1 = 3 blanks fill columns 5
          // to 7.
          replace(dot - 1, 1, getSpace(config.tab - (col - 1) % config.tab)); // replace tab
          syntax.setEnabled(true);
          break;
        case '\n':
          if (line <= 0) break;
          syntax.setEnabled(false);
          Element lineElem = editorRoot.getElement(line - 1);
          int start = lineElem.getStartOffset();
          // With the caret at the start of the new line, dot - start - 1 is the previous line's
          // length without its newline; e.g. start 10 and dot 17 give 6.
          int length = dot - start - 1;
          if (length > 0) {
            String text = getText(editorDoc, start, length);
            int i = 0;
            // Counts leading spaces only, so a line indented with tabs copies no indent.
            for (; i < length && isBlank(text.charAt(i)); i++); // count blank spaces
            if (i > 0) insertString(dot, text.substring(0, i)); // copy indent
          }
          syntax.setEnabled(true);
          break;
      }
    }
  }

  public void threadWorking(ThreadEvent e) {
    // Called through the ThreadListener interface; while the program runs, each call shows new VM
    // output and advances the progress bar by one.
    if (stateIs(stRunning)) {
      appendOutput();
      int n = progressBar.getValue() + 1;
      // On reaching runtimeLimit the counter wraps to 0, and with useRuntimeLimit on the program
      // is stopped; with limit 100 the 100th call stops it and shows 0.
      if (n == config.runtimeLimit) {
        if (config.useRuntimeLimit) stop();
        n = 0;
      }
      progressBar.setValue(n);
    }
  }

  public void threadFinished(ThreadEvent e) { 
  }

  /**
   * Invoked when the undo list has been modified.
   * Used for setting the file state to modified.
   */
  public void undoableEditHappened(UndoableEditEvent e) {
    // Any undoable edit, including auto-indent and Tab replacement, marks the file modified.
    newFileState(stModified);
  }

  /**
   * Invoked by the VM when more input is needed.
   */
  public InputStream request() {
    // Output is flushed first, so it is visible while the modal dialog is open.
    appendOutput();
    newState(stWaiting);
    // The state is Waiting while the dialog is open and returns to Running afterwards, also on
    // cancel.
    Object input = showDialog(dlgRequest);
    newState(stRunning);
    // Cancelling hands null to the VM.
    if (input == null) return null;
    // The answer gets a line end, so "42" becomes "42" plus eol, and is passed as bytes in the
    // platform charset; with persistentInput it is also appended to the input area, so a rerun
    // reads it again.
    String text = new StringBuffer().append(input).append(Const.eol).toString();
    if (config.persistentInput) inputArea.append(text);
    return new ByteArrayInputStream(text.getBytes());
  }
  
  public String toString() {
    // The compile-busy message prints the locking frame through this title.
    return getFileTitle();
  }

  /* syntax highlighting interface (from SyntaxDescriptor): */
  
  public SyntaxConstants getSyntaxConstants() {
    // A fresh object is built from the current configuration styles on each call, so style changes
    // are seen the next time it is asked for.
    SyntaxConstants sc = new SyntaxConstants(config.styles[Config.plain], config.styles[Config.comment], config.styles[Config.comment]);
    sc.blockCommentLevel = Integer.MAX_VALUE;
    sc.lineCommentLevel  = 0;
    return sc;
  }
  
  public boolean isTokenCommentLevel(int commentLevel) {
    return commentLevel == 0;
  }
  
  public int isTokenChar(int ch) {
    // Decides whether ch starts a token: a letter or underscore starts an identifier, a digit a
    // number, anything else nothing (0).
    return isLetter(ch) ? tkIdentifier : isDigit(ch) ? tkNumber : 0;
  }
  
  public boolean isTokenChar(int ch, int tokenType) {
    // Continuation rules: identifiers go on with letters, digits or underscores, numbers only with
    // digits.
    return tokenType == tkIdentifier && (isLetter(ch) || isDigit(ch)) || 
           tokenType == tkNumber && isDigit(ch);
  }

  public int isDelimiterChar(int ch) {
    // A single quote opens a character constant and also closes it (next method), with backslash
    // as the escape character.
    return ch == '\'' ? tkCharConst : 0;
  }
  
  public boolean isDelimiterChar(int ch, int tokenType) {
    return ch == '\'';
  }
  
  public boolean isEscapeChar(int ch, int tokenType) {
    return ch == '\\';
  }
  
  public SimpleAttributeSet getTokenStyle(String text, int tokenType, 
      int commentLevel) {
    // Identifiers are looked up in keywordSet before symbolSet, so a word in both gets the keyword
    // style; unknown token types fall back to plain.
    switch (tokenType) {
      case tkIdentifier:
        return keywordSet.contains(text) ? config.styles[Config.keyword] : 
               symbolSet.contains(text)  ? config.styles[Config.symbol] : config.styles[Config.identifier];
      case tkNumber:
        return config.styles[Config.number];
      case tkCharConst:
        return config.styles[Config.charConst];
    }
    return config.styles[Config.plain];
  }
  
  /* private methods: */
  
  /* set the current state: */
  private void newState(int st) {
    // An unchanged state is ignored. Entering stCompiling takes the global compileLock, and any
    // later state of this frame releases it, so compiled, error or ready all free compiling for
    // every window.
    if (st != state) {
      state = st;
      stateIcon.setColor(stateColor[st]);
      stateLabel.setText(stateText[st]);
      if (st == stCompiling) {
        MJFrame.compileLock = this;
      } else if (compileLock == this) {
        MJFrame.compileLock = null;
      }
    }
  }
  
  private boolean stateIs(int st) {
    return st == state;
  }
  
  private void newFileState(int st) {
    if (st != fileState) {
      fileState = st;
      fileStateLabel.setText(fileStateText[st]);
    }
  }

  private boolean fileStateIs(int st) {
    return st == fileState;
  }

  File getSelectedFile() {
    File newFile = fileChooser.getSelectedFile();
    // The extension is completed only when a SimpleFileFilter is selected; with the chooser's
    // all-files filter the chosen file is returned unchanged.
    if (fileChooser.getFileFilter() instanceof SimpleFileFilter) {
      SimpleFileFilter filter = (SimpleFileFilter)fileChooser.getFileFilter();
      newFile = Util.completeFile(newFile, filter.getExtension());
    }
    return newFile;
  }

  private boolean showFileDialog(SimpleFileFilter filter, int dialogType) {
    // The shared chooser is reset for each use with the default file, this window's last
    // directory, the filter and the dialog type; the directory is stored back even when the dialog
    // is cancelled.
    fileChooser.setSelectedFile(Const.defaultFile);
    fileChooser.setCurrentDirectory(config.directory);
    fileChooser.setFileFilter(filter);
    fileChooser.setDialogType(dialogType);
    // A null button text makes the chooser use the default approve text of the dialog type.
    boolean result = fileChooser.showDialog(this, null) == JFileChooser.APPROVE_OPTION;
    config.directory = fileChooser.getCurrentDirectory();
    return result;
  }

  boolean showOpenDialog(SimpleFileFilter filter) {
    return showFileDialog(filter, JFileChooser.OPEN_DIALOG);
  }

  boolean showSaveDialog(SimpleFileFilter filter) {
    return showFileDialog(filter, JFileChooser.SAVE_DIALOG);
  }

  /**
   * Show one of several dialogs (modal).
   *
   * @return An Integer object for buttons, the input for text input,
   *         otherwise null.
   */
  Object showDialog(int type) {
    return showDialog(type, null);
  }

  Object showDialog(int type, Object arg) {
    // arg is appended to messages or, for dlgNewLine, used as the initial text; only the input and
    // confirm cases set value.
    Object value = null;
    switch (type) {
      case dlgCannotRead:
        JOptionPane.showMessageDialog(this, 
          new StringBuffer().append("File not found!\n").append(arg).toString(),
          "I/O Errror", JOptionPane.ERROR_MESSAGE);
        break;
      case dlgCannotWrite:
        JOptionPane.showMessageDialog(this, 
          new StringBuffer().append("Cannot save this file!\n").append(arg).toString(),
          "I/O Error", JOptionPane.ERROR_MESSAGE);
        break;
      case dlgStringNotFound:
        JOptionPane.showMessageDialog(this, 
          new StringBuffer().append("String not found!\n").append(arg).toString(), 
          "Search", JOptionPane.INFORMATION_MESSAGE);
        break;
      case dlgNoSuchLine:
        JOptionPane.showMessageDialog(this, 
          new StringBuffer().append("No such line!\n").append(arg).toString(),
          "Error", JOptionPane.ERROR_MESSAGE);
        break;
      case dlgCompiling:
        JOptionPane.showMessageDialog(this, 
          new StringBuffer().append("Compiler is busy!\n[").append(compileLock).append("]").toString(),
          "Error", JOptionPane.ERROR_MESSAGE);
        break;
      case dlgRunning:
        JOptionPane.showMessageDialog(this, "Program is running!", 
          "Error", JOptionPane.ERROR_MESSAGE);
        break;
      case dlgCompilerError:
        JOptionPane.showMessageDialog(this, 
          new StringBuffer().append("The following excption was thrown by the compiler:\n")
            .append(arg).toString(), "Error", 
          JOptionPane.ERROR_MESSAGE);
        break;
      case dlgVMError:
        JOptionPane.showMessageDialog(this, 
          new StringBuffer().append("The following excption was thrown by the VM:\n")
            .append(arg).toString(), "Error", 
          JOptionPane.ERROR_MESSAGE);
        break;
      case dlgFindText:
        value = JOptionPane.showInputDialog(this, "Find text:", "Find", 
          JOptionPane.QUESTION_MESSAGE);
        break;
      case dlgNewLine:
        value = JOptionPane.showInputDialog(this, "New line:", "Goto", 
          JOptionPane.QUESTION_MESSAGE, null, null, arg);
        break;
      case dlgRequest:
        value = JOptionPane.showInputDialog(this, "More input needed.", 
          "Input", JOptionPane.QUESTION_MESSAGE);
        break;
      case dlgOverwrite:
        value = getOption(JOptionPane.showConfirmDialog(this, 
          new StringBuffer().append("Overwrite this file?\n").append(arg).toString(), "File already exists",
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
        break;
      case dlgModified:
        value = getOption(JOptionPane.showConfirmDialog(this, "Modified buffers exist.\nContinue anyway?",
          "Modified buffers", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
    }
    return value;
  }

  /**
   * Any other result, such as closing the dialog, gives null.
   */
  private Object getOption(int option) {
    switch (option) {
      case JOptionPane.OK_OPTION    : return OK;
      case JOptionPane.CANCEL_OPTION: return CANCEL;
    }
    return null;
  }

  /* start a new thread for running or compiling */  
  private boolean tryStartThread(Runnable run) {
    // Refuses while any frame holds compileLock, this one included, or while this program runs,
    // returning false so callers leave the progress bar alone.
    if (compileLock != null) {
      showDialog(dlgCompiling);
      return false;
    }
    if (stateIs(stRunning)) {
      showDialog(dlgRunning);
      return false;
    }
    // One monitor per frame, reused for every compile, run and continue.
    if (monitor == null) monitor = new DefaultThreadMonitor(this);
    Thread thread = monitor.start(run);
    // The thread may already have finished; only a live thread gets the lowest priority.
    if (thread.isAlive()) thread.setPriority(Thread.MIN_PRIORITY);
    return true;
  }

  /** Returns the filetitle of the current source file. */
  private String getFileTitle() {
    return sourceFile == null ? new StringBuffer().append("New File ").append(fileNo).toString() : sourceFile.getName();
  }
  
  /** Replaces a given interval by a string */
  private void replace(int offset, int length, String text) {
    try {
      // Replaced text gets the plain style; a bad range is printed and the edit skipped.
      editorDoc.replace(offset, length, text, config.styles[Config.plain]);
    } catch (BadLocationException ex) {
      ex.printStackTrace();
    }
  }
  
  /** Inserts a string at a given index */
  private void insertString(int offset, String text) {
    try {
      editorDoc.insertString(offset, text, config.styles[Config.plain]);
    } catch (BadLocationException ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Search for a given string expression.
   *
   * @param expr A string expression.
   */
  private void search(String expr) {
    // Only the text from the caret to the end is searched; a hit at offset i of that slice lies at
    // dot + i, so dot 100 and a hit at 5 select from 105 for expr.length() characters.
    int i = getText(editorDoc, dot, editorDoc.getLength() - dot).indexOf(expr);
    if (i >= 0) {
      i += dot;
      caret.setDot(i);
      caret.moveDot(i + expr.length());
      caret.setSelectionVisible(true);
    } else { // not found
      showDialog(dlgStringNotFound, expr);
    }
  }

  /**
   * Indents or unindents all selected lines.
   *
   * @param insert If true, indent, otherwise, unindent.
   */
  private void indent(boolean insert) {
    syntax.setEnabled(false);
    // The affected lines run from the caret line to the mark line in either order; without a
    // selection both are the same line.
    int mark = caret.getMark();
    int markLine = editorRoot.getElementIndex(mark);
    // line still refers to the caret-line field here; the local declared below shadows it only
    // from then on.
    int startLine = Math.min(line, markLine);
    int endLine = Math.max(line, markLine);
    int line, start, end, i;
    Element lineElem;
    String text;
    for (line = startLine; line <= endLine; line++) {
      lineElem = editorRoot.getElement(line);
      start = lineElem.getStartOffset();
      end = lineElem.getEndOffset();
      if (insert) {
        // Indenting inserts the space string, config.tab blanks, at every line start.
        insertString(start, space);
      } else if (end - start >= config.tab) {
        // Unindent looks only at lines at least config.tab long counting the newline, removing up
        // to config.tab leading blanks; with tab 4, "  x" plus newline loses two blanks, while a
        // 3-character line is left alone.
        text = getText(editorDoc, start, config.tab);
        i = 0;
        for (; i < config.tab && isBlank(text.charAt(i)); i++);
        if (i > 0) replace(start, i, "");
      }
    }
    caret.setSelectionVisible(true);
    syntax.setEnabled(true);
  }

  /* Start of actions:  ***************************************************/
  
  /* returns the index of this frame in the list of open windows */
  private int updateIndex() {
    // Frames are only appended or removed, so a frame's position can only shrink; the search
    // clamps to the last slot and walks down until it finds this frame.
    if (index > frames.size() - 1) index = frames.size() - 1;
    while (frames.get(index) != this) index--;
    return index;
  }

  /* update the title which is displayed in the titlebar: */
  private void updateTitle() {
    setTitle(new StringBuffer().append(getFileTitle()).append(" - MicroJava++").toString());
  }

  /** Opens a file dialog to load a textfile */
  private void tryLoadText(JTextComponent text) {
    boolean repeat;
    // Loops until the user cancels or a file is read; an unreadable choice shows an error and
    // reopens the chooser.
    do {
      repeat = false;
      if (showOpenDialog(txtFilter)) {
        File newFile = getSelectedFile();
        if (!newFile.isFile()) {
          showDialog(dlgCannotRead, newFile.getName());
          repeat = true;
        } else {
          try {
            loadText(newFile, text);
          } catch (IOException ex) {
            showDialog(dlgCannotRead, newFile.getName());
            repeat = true;
          }
        }
      }
    } while (repeat);
  }

  /** Opens a file dialog to save a textfile (excluding source files) */
  void trySaveText(JTextComponent text) {
    boolean repeat;
    do {
      repeat = false;
      if (showSaveDialog(txtFilter)) {
        File newFile = getSelectedFile(); // txtFilter
        // Files in the open-file table are refused, so a text area cannot overwrite a source open
        // in any window.
        if (files.containsKey(newFile)) {
          showDialog(dlgCannotWrite, newFile.getName());
          repeat = true;
        } else {
          // An existing file needs confirmation; cancelling reopens the chooser.
          if (newFile.isFile() && showDialog(dlgOverwrite, newFile.getName()) == CANCEL) {
            repeat = true;
          } else {
            try {
              saveText(newFile, text);
            } catch (IOException ex) {
              showDialog(dlgCannotWrite, newFile.getName());
              repeat = true;
            }
          }
        }
      }
    } while (repeat);
  }

  /** Open a source file if not already open */
  private void tryOpen() {
    boolean repeat;
    do {
      repeat = false;
      if (showOpenDialog(srcFilter)) {
        File newFile = getSelectedFile();
        if (!newFile.isFile()) {
          showDialog(dlgCannotRead, newFile.getName());
          repeat = true;
        } else {
          // A file already open in some window only brings that window forward.
          MJFrame frame = (MJFrame)files.get(newFile);
          if (frame == null) {
            frame = this;
            if (config.singleWindow) {
              // continue in a do-while jumps to the while test, and repeat is true, so the chooser
              // opens again.
              if (config.checkBuffers && fileStateIs(stModified) && showDialog(dlgModified) == CANCEL) {
                repeat = true;
                continue;
              }
              newState(stReady);
            } else if (!fileStateIs(stEmpty)) {
              // In multi-window mode a non-empty window keeps its text and a new cascaded window
              // receives the file; an empty one is reused.
              config.setup(getBounds(), splitPane.getDividerLocation());
              frame = new MJFrame(config.cloneConfig());
            }
            try {
              // On a read error the window is still shown together with the error message.
              frame.load(newFile);
            } catch (IOException ex) {
              showFrame(frame);
              frame.showDialog(dlgCannotRead, newFile.getName());
            }
          }
          showFrame(frame);
        }
      }
    } while (repeat);
  }
  
  /**
   * Loads without any dialog; read errors are ignored.
   */
  void tryLoad(File newFile) {
    try {
      load(newFile);
    } catch (IOException e) {}
  }
    
  /** Loads a source file into the editor */
  private void load(File newFile) throws IOException {
    // Reading replaces the editor's document, so after registering the file the undo listener,
    // root element, tab set and highlighter are moved to the new document.
    loadText(newFile, editor);
    // The open-file table maps each file to its window; the old file's entry is dropped when
    // another file takes its place.
    if (sourceFile != newFile) {
      if (sourceFile != null) files.remove(sourceFile);
      files.put(sourceFile = newFile, this);
    }
    updateTitle();
    newFileState(stLoaded);
    editorDoc.removeUndoableEditListener(this);
    editorDoc = (DefaultStyledDocument)editor.getDocument();
    editorRoot = editorDoc.getDefaultRootElement();
    editor.getLogicalStyle().addAttribute(StyleConstants.TabSet, emptyTabSet);
    // Formatting runs before the undo listener is attached again, so any edits made by
    // updateFormat never reach undoableEditHappened.
    syntax.setDocument(editorDoc);
    syntax.updateFormat();
    editorDoc.addUndoableEditListener(this);
  }
  
  /** Tries to save a file under a new name (save as) */
  private void trySaveAs() {
    boolean repeat;
    do {
      repeat = false;
      if (showSaveDialog(srcFilter)) {
        File newFile = getSelectedFile();
        // Saving under the current name needs no checks; a file open in another window is refused;
        // an existing file needs confirmation.
        if (newFile.equals(sourceFile)) {
          // do nothing
        } else if (files.containsKey(newFile)) {
          showDialog(dlgCannotWrite, newFile.getName());
          repeat = true;
          continue;
        } else if (newFile.isFile() && showDialog(dlgOverwrite, newFile.getName()) == CANCEL) {
          repeat = true;
          continue;
        }
        try {
          save(newFile);
        } catch (IOException ex) {
          showDialog(dlgCannotWrite, newFile.getName());
          repeat = true;
        }
      }
    } while (repeat);
  }

  /* Saves a file. */
  private void save(File newFile) throws IOException {
    saveText(newFile, editor);
    // As in load, the open-file table entry moves to the new file, so later opens find this
    // window.
    if (newFile != sourceFile) {
      if (sourceFile != null) files.remove(sourceFile);
      files.put(sourceFile = newFile, this);
    }
    updateTitle();
    newFileState(stSaved);
  }

  /* Closes the frame unless the user cancels because of modified buffers. */
  final void tryClose() {
    // Called for the window's close button; returning here keeps the window open.
    if (config.checkBuffers && fileStateIs(stModified) && showDialog(dlgModified) == CANCEL) return;
    close();
  }

  /* Closes the frame and exits the program if the last frame is closed. */
  private void close() {
    // The frame leaves the open-file table and the frame list; closing the last one ends the
    // program through exit, which may save the configuration.
    dispose();
    if (sourceFile != null) files.remove(sourceFile);
    frames.remove(updateIndex());
    if (frames.isEmpty()) exit();
  }

  /* Exits the program if all buffers are saved. */
  private void tryExit() {
    boolean modified;
    if (config.checkBuffers) {
      // One prompt covers this and every other window; the loop stops at the first modified
      // buffer.
      modified = fileStateIs(stModified);
      for (Iterator i = frames.iterator(); !modified && i.hasNext();) {
        modified = ((MJFrame)i.next()).fileStateIs(stModified);
      }
      if (modified && showDialog(dlgModified) == CANCEL) return;
    }
    exit();
  }

  /* Exits the program. */
  private void exit() {
    if  (config.saveConfig) {
      // The configuration is saved with this window's geometry before the process terminates with
      // status 0.
      config.setup(getBounds(), splitPane.getDividerLocation());
      Config.saveConfig(config);
    }
    Runtime.getRuntime().exit(0);
  }
  
  /* Appends output from the VM to the output area. */
  private void appendOutput() {
    // Pending VM output is flushed into output first; output.toString may be shortened by
    // LimitedOutputStream.
    vm.flushOut();
    if (output.size() > 0) {
      String s = output.toString();
      // config.output is a bit set, so text can go to the output area, the console, both or
      // neither.
      if ((config.output & Config.textArea) != 0) {
        outputArea.append(s);
      }
      if ((config.output & Config.console) != 0) {
        System.out.print(s);
      }
      // Resetting after copying means each call shows only new output.
      output.reset();
    }
  }

  /** Append a newline to the document if it doesn't end with one. */
  private void ensureNewline(Document doc, JTextArea area) {
    // Compares the last character with Const.eol; an empty document gets nothing appended.
    if (doc.getLength() > 0 && !Const.eol.equals(getText(doc, doc.getLength() - 1, 1))) {
      area.append(Const.eol);
    }
  }

  /** Compile the source code currently contained in the editor. */
  private void compile() {
    // Entering stCompiling also takes the global compile lock, released by whatever state follows.
    newState(stCompiling);
    try {
      // The scanner reads a snapshot of the editor text; parser messages go to a StringWriter that
      // becomes the output area's content.
      Scanner.init(new StringReader(getText(editorDoc)));
      long time = System.currentTimeMillis();
      StringWriter writer;
      Parser.parse(new PrintWriter(writer = new StringWriter(), true));
      time = System.currentTimeMillis() - time;
      timeLabel.setText(new StringBuffer().append("t = ").append(time).append("ms").toString());
      outputArea.setText(writer.toString());
      // Results are read from Code's static fields and copied into this frame's own fields and
      // buffer, which initVM later uses.
      dataSize = Code.dataSize;
      mainpc = Code.mainpc;
      pc = Code.pc;
      // The buffer grows to at least pc, or doubles when that is larger: length 100 with pc 150
      // gives 200, with pc 250 gives 250. It never shrinks, so only the first pc bytes are
      // meaningful.
      if (pc > code.length) {
        code = new byte[pc > code.length << 1 ? pc : code.length << 1];
      }
      System.arraycopy(Code.buf, 0, code, 0, pc); // copy code buffer
      // The copied bytes are disassembled into the code area.
      Decoder.decode(new PrintWriter(writer = new StringWriter(), true), code, 0, pc);
      codeArea.setText(writer.toString());
      if (Parser.Errors.count() == 0) {
        newState(stCompiled);
        // With saveSource on, a modified named file is saved after a clean compile; the save is
        // queued on the event thread rather than done on the compile thread.
        if (config.saveSource && sourceFile != null && fileStateIs(stModified)) {
          EventQueue.invokeLater(runSave);
        }
      } else {
        newState(stCompiledWithErrors);
      }
    } catch (Throwable ex) {
      // Any throwable from scanner, parser or decoder ends in stCompilerError, which also releases
      // the compile lock.
      newState(stCompilerError);
      ex.printStackTrace();
      showDialog(dlgCompilerError, ex);
    }
  }

  /**
   * Initialize the VM.
   * Must be called after the program has been successfully compiled.
   */
  private void initVM() {
    try {
      // Both areas get a trailing newline first; the VM then reads the whole input text and writes
      // into the output buffer, which starts empty.
      Document inputDoc = inputArea.getDocument();
      Document outputDoc = outputArea.getDocument();
      ensureNewline(inputDoc, inputArea);
      ensureNewline(outputDoc, outputArea);
      output.reset();
      // One VM per frame, created on the first run and reused afterwards.
      if (vm == null) vm = new VM(this);
      vm.setIn(new ByteArrayInputStream(getText(inputDoc).getBytes()));
      vm.setOut(new PrintStream(output));
      vm.init(code, dataSize, mainpc, config.debugOutput);
    } catch (Throwable ex) {
      // On failure the state leaves stCompiled, which runRun checks before interpreting.
      newState(stVMError);
      ex.printStackTrace();
      showDialog(dlgVMError, ex);
    }
  }

  /** Runs the already compiled program. */
  private void interpret() {
    newState(stRunning);
    try {
      long time = System.currentTimeMillis();
      vm.interpret();
      time = System.currentTimeMillis() - time;
      timeLabel.setText(new StringBuffer().append("t = ").append(time).append("ms").toString());
      // A stop() during interpretation sets stStopped, which is kept so Continue can resume;
      // otherwise the VM's error flag picks the final state.
      if (!stateIs(stStopped)) {
        newState(vm.errorOccured() ? stFinishedWithErrors : stFinished);
      }
      // Output written after the last threadWorking call is shown here.
      appendOutput();
    } catch (Throwable ex) {
      newState(stVMError);
      ex.printStackTrace();
      showDialog(dlgVMError, ex);
    }
  }

  /* stop the interpreter, e.g. in the case of an endless loop */
  private void stop() {
    // After the VM is told to stop, the state becomes stStopped, which interpret keeps and
    // runContinue requires.
    vm.stop(); // interrupts a virtual infinite loop
    newState(stStopped);
  }
   
  /** Static locking to prevent parallel or recursive compiler calls. */
  static volatile Object compileLock = null;
   
  /* run methods: */
  
  /** Compiles the source code. */
  private final Runnable runCompile = new Runnable() {
    public void run() {
      compile();
    }
  };
  
  /** Compiles and runs the source code. */
  private final Runnable runRun = new Runnable() {
    public void run() {
      compile();
      // Each step runs only if the previous one left the state at stCompiled: a compile with
      // errors skips the VM, and a failing initVM skips interpretation.
      if (stateIs(stCompiled)) {
        initVM();
        if (stateIs(stCompiled)) interpret();
      }
    }
  };
  
  /** Continues a stopped thread (from the current program counter). */
  private final Runnable runContinue = new Runnable() {
    public void run() {
      // Resumes the same VM without compiling or initialising it again, and only from the stopped
      // state.
      if (stateIs(stStopped)) interpret();
    }
  };
  
  /** Saves the source file. */
  private final Runnable runSave = new Runnable() {
    public void run() {
      // Runs on the event thread through invokeLater; write errors are ignored here.
      try {
        save(sourceFile);
      } catch (IOException ex) { }
    }
  };

  /** Buffer for the VM output, shortened in case of output flooding. */
  private final ByteArrayOutputStream output = new LimitedOutputStream(this, 256);
}
