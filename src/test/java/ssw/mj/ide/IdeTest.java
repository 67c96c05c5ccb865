/*
 * Drives the MicroJava IDE end to end through its menus, popups and dialogs, and checks the
 * editor, the output areas, the code listing, the browser and the windows. Each test builds a
 * TestFrame with newFrame, which answers its own showDialog calls from a queue. Each test then
 * reads private frame fields through reflection with get and runs Swing work on the event thread
 * through onEventThread. Modal dialogs block the event thread inside click, so answer finds such a
 * dialog from a background thread and reports any failure through answerFailure, which click
 * rethrows. dispose runs after every test and removes the frame from the static frame registries,
 * so later tests start from a single frame.
 */
package ssw.mj.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.text.StyleConstants;

import org.junit.After;
import org.junit.Test;

public class IdeTest {

  /** A frame whose dialogs answer from a list instead of waiting for the user. */
  static class TestFrame extends MJFrame {
    /**
     * Answers are handed out in the order they were added. When the list is empty, showDialog
     * returns null; the persistent-input test relies on this to end its second run with "end of
     * input".
     */
    final LinkedList answers = new LinkedList();

    TestFrame(Config config) {
      super(config);
    }

    /**
     * Ignores the dialog type and argument and returns the next queued answer, so no window opens
     * and the test never blocks on a dialog.
     */
    Object showDialog(int type, Object arg) {
      return answers.isEmpty() ? null : answers.removeFirst();
    }
  }

  private TestFrame frame;

  private TestFrame newFrame(Config config) {
    // The frame is given fixed bounds before it is constructed from the config, so positions such
    // as the (0,0) checked after Arrange do not depend on stored settings.
    config.setup(new Rectangle(0, 0, 730, 545), 215);
    // The field is set here so that dispose can clean up after the test even when it fails.
    return frame = new TestFrame(config);
  }

  private TestFrame newFrame() {
    // Each test starts from a clone of the defaults, which it can then change before the frame is
    // built.
    return newFrame(Config.defaults().cloneConfig());
  }

  @After
  public void dispose() throws Exception {
    // Tests that never called newFrame leave frame null, and nothing needs cleaning up for them.
    if (frame != null) {
      // a program left running is stopped before the frame goes
      click("Run", "Stop");
      frame.dispose();
      // frames is a static vector shared by every MJFrame. Without this removal, the window test's
      // check of exactly 2 frames would also count frames left over from earlier tests.
      frames().remove(frame);
      // Collection.remove on the map's values deletes one entry whose value is this frame, so the
      // file is no longer listed as open in this frame.
      MJFrame.files.values().remove(frame);
    }
  }

  /**
   * Reads the private static field frames; get(null) works here because the field belongs to the
   * class, not to an instance.
   */
  private static java.util.Vector frames() throws Exception {
    Field f = MJFrame.class.getDeclaredField("frames");
    f.setAccessible(true);
    // The registry is returned as a raw Vector, so callers can remove frames from it.
    return (java.util.Vector)f.get(null);
  }

  /** What went wrong while a dialog was answered. */
  private volatile Throwable answerFailure;

  /**
   * Reads a private instance field of the current frame by name; renaming that field makes this
   * throw NoSuchFieldException.
   */
  private Object get(String name) throws Exception {
    Field f = MJFrame.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(frame);
  }

  /**
   * invokeAndWait returns only after r has finished on the event thread; an exception thrown in r
   * reaches the caller wrapped in an InvocationTargetException.
   */
  private void onEventThread(Runnable r) throws Exception {
    EventQueue.invokeAndWait(r);
  }

  /**
   * Finds the first item with this text in the first menu with this text and clicks it on the
   * event thread. A modal dialog opened by the item keeps this call blocked until answer closes
   * it.
   */
  private void click(String menuText, String itemText) throws Exception {
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
      JMenu menu = frame.getJMenuBar().getMenu(i);
      if (!menu.getText().equals(menuText)) continue;
      for (int j = 0; j < menu.getItemCount(); j++) {
        final JMenuItem item = menu.getItem(j);
        // getItem returns null for separators, so those entries are skipped.
        if (item != null && item.getText().equals(itemText)) {
          onEventThread(new Runnable() {
            public void run() {
              item.doClick(0);
            }
          });
          // A failure inside a dialog answered in the background would otherwise go unnoticed, so
          // it is rethrown here on the test thread.
          if (answerFailure != null) throw new AssertionError(answerFailure);
          return;
        }
      }
    }
    fail("no menu item " + menuText + " > " + itemText);
  }

  /**
   * Polls the state label up to 1000 times, 10 ms apart, for about 10 s in all; the final
   * assertEquals shows the last text if it never matched.
   */
  private void waitForState(String text) throws Exception {
    JLabel label = (JLabel)get("stateLabel");
    for (int i = 0; i < 1000 && !text.equals(label.getText()); i++) Thread.sleep(10);
    assertEquals(text, label.getText());
    // the state of a run that ended is shown before its last output is; the thread is waited for
    ThreadMonitor monitor = (ThreadMonitor)get("monitor");
    // States ending in "..." mean the run is still going, so there is no thread to wait for. Any
    // other state waits up to about 5 s for the monitor's thread, so its last output is in place
    // before the asserts.
    if (!text.endsWith("...")) {
      for (int i = 0; i < 500 && monitor.isRunning(); i++) Thread.sleep(10);
    }
  }

  /**
   * Reads the text of a named text component off the event thread; the tests call it only after
   * waitForState or after an event-thread call has returned.
   */
  private String text(String area) throws Exception {
    return ((javax.swing.text.JTextComponent)get(area)).getText();
  }

  /**
   * Setting the text on the event thread keeps document changes and their listeners, such as
   * syntax highlighting, on the thread Swing expects.
   */
  private void setText(final String area, final String text) throws Exception {
    final Object c = get(area);
    onEventThread(new Runnable() {
      public void run() {
        ((javax.swing.text.JTextComponent)c).setText(text);
      }
    });
  }

  /**
   * With the input "3 4", main reads x=3 and y=4 and prints 7 in a field of width 5, then a
   * newline and the constant 'a', which gives "    7\na".
   */
  private static final String sum =
      "program Sum\n"
    + "  final char a = 'a';\n"
    + "{\n"
    + "  int add(int x, int y) { return x + y; }\n"
    + "  void main() int x, y; {\n"
    + "    read(x); read(y);\n"
    + "    print(add(x, y), 5); print('\\n'); print(a);\n"
    + "  }\n"
    + "}\n";

  @Test
  public void startLoadsAFileNamedWithoutItsExtensionAndHighlightsIt() throws Exception {
    File file = File.createTempFile("sum", ".mj");
    file.deleteOnExit();
    FileWriter w = new FileWriter(file);
    w.write(sum);
    w.close();
    // A name like /tmp/sum123.mj loses its last 3 characters, ".mj". completeFile must add the
    // extension back for tryLoad to find the file.
    String name = file.getPath();
    newFrame().tryLoad(Util.completeFile(new File(name.substring(0, name.length() - 3)), ".mj"));
    assertEquals(sum, text("editor"));
    // The title is the file name followed by " - MicroJava++", with no directory.
    assertEquals(file.getName() + " - MicroJava++", frame.getTitle());
    String[] menus = {"File", "Edit", "Run", "Options", "Window", "Help"};
    for (int i = 0; i < menus.length; i++) assertEquals(menus[i], frame.getJMenuBar().getMenu(i).getText());
    // keywords are drawn bold, identifiers not
    JTextPane editor = (JTextPane)get("editor");
    // Offset 0 of "program" is inside the keyword and the offset of "Sum" is inside an identifier,
    // so the two character elements carry different attributes.
    assertTrue(StyleConstants.isBold(editor.getStyledDocument().getCharacterElement(sum.indexOf("program")).getAttributes()));
    assertFalse(StyleConstants.isBold(editor.getStyledDocument().getCharacterElement(sum.indexOf("Sum")).getAttributes()));
  }

  /**
   * Finds the PopupListener among the component's mouse listeners and reads its private menu. It
   * returns null when no PopupListener is installed, and the caller then fails on
   * menu.isVisible().
   */
  private JPopupMenu popup(Component c) throws Exception {
    Field f = PopupListener.class.getDeclaredField("menu");
    f.setAccessible(true);
    java.awt.event.MouseListener[] listeners = c.getMouseListeners();
    for (int i = 0; i < listeners.length; i++)
      if (listeners[i] instanceof PopupListener) return (JPopupMenu)f.get(listeners[i]);
    return null;
  }

  /**
   * Only the popup's direct children are searched, and the first item with a matching text is
   * clicked.
   */
  private void act(JPopupMenu menu, String text) {
    for (int i = 0; i < menu.getComponentCount(); i++) {
      Component c = menu.getComponent(i);
      if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(text)) {
        ((JMenuItem)c).doClick(0);
        return;
      }
    }
    fail("no popup entry " + text);
  }

  /**
   * Opens the popup of every listed component, then runs three entries and checks what each one
   * changed.
   */
  @Test
  public void popupMenusOpenOnTheTriggerAndTheirEntriesAct() throws Exception {
    newFrame().setVisible(true);
    setText("outputArea", "some output");
    final Component[] components = {(Component)get("editor"), (Component)get("inputArea"),
      (Component)get("outputArea"), (Component)get("codeArea"), (Component)get("tabbedPaneIn"),
      (Component)get("tabbedPaneOut"), frame.tabbedPaneBrowser, (Component)get("progressBar")};
    for (int i = 0; i < components.length; i++) {
      final Component c = components[i];
      // Index 3 is the codeArea, which is opened through the context-menu key, so PopupListener's
      // keyboard path is tested as well.
      final boolean key = i == 3;
      onEventThread(new Runnable() {
        public void run() {
          // the tabs that hold the component are selected, so that it shows
          for (Component p = c; p.getParent() != null; p = p.getParent())
            if (p.getParent() instanceof JTabbedPane) ((JTabbedPane)p.getParent()).setSelectedComponent(p);
          // A mouse press with the popup-trigger flag set and BUTTON3 at (2,2) makes
          // maybeShowPopup show the menu. The key press opens it in the middle of the component
          // instead.
          c.dispatchEvent(key
            ? (java.awt.AWTEvent)new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTEXT_MENU, KeyEvent.CHAR_UNDEFINED)
            : new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, true, MouseEvent.BUTTON3));
        }
      });
      // The menu is hidden after each check, so the next component's popup is the only one
      // visible.
      JPopupMenu menu = popup(c);
      assertTrue("popup of component " + i, menu.isVisible());
      menu.setVisible(false);
    }
    // All three entries are run in one event-thread task; checked exceptions from popup are
    // wrapped because run cannot throw them.
    onEventThread(new Runnable() {
      public void run() {
        try {
          act(popup(components[2]), "Select All");
          act(popup(components[5]), "Left");
          act(popup(components[7]), "Disable");
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    });
    // "Select All" on the output popup selects the whole text set at the start of the test.
    assertEquals("some output", ((JTextArea)get("outputArea")).getSelectedText());
    assertEquals(SwingConstants.LEFT, ((JTabbedPane)get("tabbedPaneOut")).getTabPlacement());
    // "Disable" on the progress bar popup turns the runtime limit off in the frame's config and
    // hides the bar.
    assertFalse(frame.config.useRuntimeLimit);
    assertFalse(((JProgressBar)get("progressBar")).isVisible());
  }

  @Test
  public void compileShowsTheCodeAndTheTime() throws Exception {
    newFrame();
    setText("editor", sum);
    click("Run", "Compile");
    waitForState("Program compiled successfully.");
    // The method add has 2 parameters and 2 local words in all, so its listing line has "enter
    // 2,2". An index above 0 means the line is preceded by its address.
    assertTrue(text("codeArea"), text("codeArea").indexOf(": enter 2,2\n") > 0);
    // The time label must show a whole number of milliseconds, such as "t = 12ms".
    assertTrue(((JLabel)get("timeLabel")).getText().matches("t = \\d+ms"));
  }

  @Test
  public void runReadsTheInputTabAndPrintsToOutputAndConsole() throws Exception {
    Config config = Config.defaults().cloneConfig();
    // Config.both sends program output to the output area and to System.out, so both are checked
    // against the same text.
    config.output = Config.both;
    newFrame(config);
    setText("editor", sum);
    setText("inputArea", "3 4");
    PrintStream stdout = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    // System.out is replaced before the run starts so the console copy is caught; the finally
    // restores it even when the wait fails.
    System.setOut(new PrintStream(console, true));
    try {
      click("Run", "Run");
      waitForState("Program finished successfully.");
    } finally {
      System.setOut(stdout);
    }
    // With the input "3 4", the output is four blanks, 7, a newline and a, as traced at sum.
    assertEquals("    7\na", text("outputArea"));
    assertEquals("    7\na", console.toString());
  }

  @Test
  public void compileErrorsAreListedAndAClickSelectsTheirLine() throws Exception {
    newFrame();
    String src = "program P {\n  void main() int x; {\n    x = 'c';\n    y = 1;\n  }\n}\n";
    setText("editor", src);
    click("Run", "Compile");
    waitForState("Program compiled with errors.");
    String[] lines = text("outputArea").split("\n");
    assertEquals(text("outputArea"), 2, lines.length);
    assertTrue(lines[0], lines[0].matches("line 3, col \\d+: .*"));
    assertTrue(lines[1], lines[1].matches("line 4, col \\d+: .*"));
    final JTextArea output = (JTextArea)get("outputArea");
    onEventThread(new Runnable() {
      public void run() {
        output.setCaretPosition(output.getText().indexOf("line 4") + 2);
      }
    });
    // The selection holds the line's text without its line end.
    assertEquals("    y = 1;", ((JTextPane)get("editor")).getSelectedText());
  }

  /**
   * A first run that needs more input than the tab holds, and a second run with no input and no
   * answer at all.
   */
  @Test
  public void moreInputIsAskedForAndKeptWhenPersistentAndCancelEndsTheRun() throws Exception {
    Config config = Config.defaults().cloneConfig();
    config.persistentInput = true;
    newFrame(config);
    setText("editor", "program P { void main() int x, y; { read(x); read(y); print(x + y); } }");
    setText("inputArea", "1");
    // read(x) takes the 1 from the input tab. read(y) finds the input used up, asks through
    // showDialog, gets "5" and prints 1+5=6.
    frame.answers.add("5");
    click("Run", "Run");
    waitForState("Program finished successfully.");
    assertEquals("6", text("outputArea"));
    // With persistentInput set, the answer is appended to the input tab, and both the old and the
    // new entry end with a line break.
    assertEquals("1\n5\n", text("inputArea"));
    setText("inputArea", "");
    setText("outputArea", "");
    click("Run", "Run");
    // No input and an empty answer queue give a null answer, and the VM reports a runtime error
    // with the text "end of input".
    waitForState("Program finished with errors.");
    assertTrue(text("outputArea"), text("outputArea").matches("-- runtime error at \\d+: end of input\n"));
  }

  @Test
  public void stopHaltsAnEndlessLoopContinueResumesAndTheRuntimeLimitStopsIt() throws Exception {
    Config config = Config.defaults().cloneConfig();
    config.runtimeLimit = 2;
    newFrame(config);
    // The loop never ends, so the run can only be halted by Stop or by the runtime limit.
    setText("editor", "program P { void main() int i; { while (1 == 1) i++; } }");
    click("Run", "Run");
    waitForState("Program is running...");
    click("Run", "Stop");
    waitForState("Program stopped.");
    click("Run", "Continue");
    waitForState("Program is running...");
    // the timer reports once a second; the second report reaches the limit of 2
    waitForState("Program stopped.");
    // The progress bar returns to 0 when the limit stops the program.
    assertEquals(0, ((JProgressBar)get("progressBar")).getValue());
  }

  /** A task that runs until its latch is counted down. */
  private static Runnable until(final java.util.concurrent.CountDownLatch latch) {
    // Keeps a monitored thread busy until the test counts the latch down; an interrupt also ends
    // it, silently.
    return new Runnable() {
      public void run() {
        try {
          latch.await();
        } catch (InterruptedException ex) {
        }
      }
    };
  }

  /**
   * Checks that a worker which was stopped and then replaced by a new start fires no
   * threadFinished when it ends, while the later worker fires exactly one.
   */
  @Test
  public void aWorkerStoppedAndReplacedByALaterStartReportsNothing() throws Exception {
    java.util.concurrent.CountDownLatch first = new java.util.concurrent.CountDownLatch(1);
    java.util.concurrent.CountDownLatch second = new java.util.concurrent.CountDownLatch(1);
    final int[] finished = {0};
    DefaultThreadMonitor monitor = new DefaultThreadMonitor(new ThreadAdapter() {
      public void threadFinished(ThreadEvent e) {
        finished[0]++;
      }
    });
    Runnable none = new Runnable() {
      public void run() {
      }
    };
    // The first worker stays alive after stop, because stop does not end until's wait.
    Thread old = monitor.start(until(first));
    monitor.stop();
    Thread next = monitor.start(until(second));
    // The old thread ends only now, after the new one has taken its place.
    first.countDown();
    old.join();
    // An empty task run through invokeAndWait returns only after the events posted before it have
    // run, so a report queued by the old thread would already be counted here.
    onEventThread(none);
    assertEquals(0, finished[0]);
    // The second worker is still waiting on its latch, so the monitor still counts as running.
    assertTrue(monitor.isRunning());
    second.countDown();
    next.join();
    onEventThread(none);
    assertEquals(1, finished[0]);
    assertFalse(monitor.isRunning());
  }

  @Test
  public void debugOutputTracesEachInstructionUpToARuntimeError() throws Exception {
    Config config = Config.defaults().cloneConfig();
    config.debugOutput = true;
    newFrame(config);
    setText("editor", "program P { void main() int x; { x = 0; print(1 / x); } }");
    click("Run", "Run");
    waitForState("Program finished with errors.");
    String code = text("codeArea");
    String trace = text("outputArea");
    // Takes the address text at the start of the listing line that holds ": div", which is where
    // the division by zero happens.
    String div = code.substring(code.lastIndexOf('\n', code.indexOf(": div")) + 1, code.indexOf(": div"));
    // Adding 6 to the index of ": div" covers those 5 characters and the line break. The trace
    // must therefore repeat the listing word for word up to and including the div line, since x=0
    // and print(1/x) run straight through with no jumps.
    assertTrue(trace, trace.startsWith(code.substring(0, code.indexOf(": div") + 6)));
    // The error line names the same address as the div line, so the VM's adr is the address of the
    // failing instruction.
    assertTrue(trace, trace.endsWith("-- runtime error at " + div + ": division by zero\n"));
  }

  /**
   * Compiles a program with a class, a global, a method with a parameter and main, then checks the
   * graph browser, the scope box, node descriptions and the text view.
   */
  @Test
  public void browserShowsTheSymbolTableAndParentGoesToTheProgramScope() throws Exception {
    newFrame().setVisible(true);
    setText("editor", "program P class C { int f; } int g;\n{ void m(int p) {} void main() C c; { } }");
    click("Run", "Compile");
    waitForState("Program compiled successfully.");
    final JTabbedPane out = (JTabbedPane)get("tabbedPaneOut");
    // The first tab of tabbedPaneBrowser holds a scroll pane whose view is the canvas that draws
    // the graph.
    final CanvasPanel canvas = (CanvasPanel)((JScrollPane)frame.tabbedPaneBrowser.getComponentAt(0)).getViewport().getView();
    onEventThread(new Runnable() {
      public void run() {
        // Index 2 of the output tabs is the browser; selecting it makes the canvas show so that it
        // gets a Graphics.
        out.setSelectedIndex(2); // Browser: the graph is painted
      }
    });
    // Waits up to about 1 s for the canvas to be displayed, because getGraphics returns null until
    // then.
    for (int i = 0; i < 100 && canvas.getGraphics() == null; i++) Thread.sleep(10);
    onEventThread(new Runnable() {
      public void run() {
        canvas.paint(canvas.getGraphics());
        // The command is a single character, (char)0, which the code's own note calls Fetch; it
        // loads the compiled symbol table into the canvas and the scope box.
        canvas.actionPerformed(new java.awt.event.ActionEvent(canvas, 0, "" + (char)0)); // Fetch
      }
    });
    JComboBox scopes = findScopeBox(out);
    // Both indices stay -1 if the entry is missing, and the assert below then fails.
    int program = -1, method = -1;
    for (int i = 0; i < scopes.getItemCount(); i++) {
      String s = scopes.getItemAt(i).toString();
      if (s.equals("Program P")) program = i;
      if (s.equals("Method m")) method = i;
    }
    // The program scope is not the first entry, and the method's scope comes after it.
    assertTrue(program > 0 && method > program);
    select(scopes, method);
    parent(canvas);
    // Going to the parent of method m's scope selects the program scope.
    assertEquals(program, scopes.getSelectedIndex());
    parent(canvas);
    // One more step up from the program scope selects the first entry of the box.
    assertEquals(0, scopes.getSelectedIndex());

    // a click on a node of the program's scope shows its description
    select(scopes, program);
    // bounds is private in CanvasNode; it gives the node's rectangle on the canvas, where the
    // click below has to land.
    Field bounds = CanvasNode.class.getDeclaredField("bounds");
    bounds.setAccessible(true);
    final CanvasNode node = canvas.scope; // the class C
    final Rectangle r = (Rectangle)bounds.get(node);
    onEventThread(new Runnable() {
      public void run() {
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0,
          r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
      }
    });
    // The label in the browser's lower area shows the description that the clicked node gives
    // through getString.
    assertEquals(node.getString(), findNodeLabel(out).getText());

    // the tree and the text view show the same table
    onEventThread(new Runnable() {
      public void run() {
        // Index 2 of tabbedPaneBrowser is the text view of the same symbol table.
        frame.tabbedPaneBrowser.setSelectedIndex(2);
      }
    });
    JTextArea text = (JTextArea)((JScrollPane)frame.tabbedPaneBrowser.getComponentAt(2)).getViewport().getView();
    // (?s) lets .* cross lines. The pattern needs a line with one frame.space indent holding m,
    // directly followed by a line with two such indents holding p, so the parameter is listed
    // under its method.
    assertTrue(text.getText(), text.getText().matches("(?s).*\n" + frame.space + "[^\n]*m[^\n]*\n"
      + frame.space + frame.space + "[^\n]*p[^\n]*\n.*"));
  }

  private void select(final JComboBox box, final int index) throws Exception {
    onEventThread(new Runnable() {
      public void run() {
        box.setSelectedIndex(index);
      }
    });
  }

  /**
   * Sends the single-character command (char)3; the browser test shows that each call moves the
   * scope box one scope up.
   */
  private void parent(final CanvasPanel canvas) throws Exception {
    onEventThread(new Runnable() {
      public void run() {
        canvas.actionPerformed(new java.awt.event.ActionEvent(canvas, 0, "" + (char)3));
      }
    });
  }

  /**
   * Depth-first search that returns the first descendant of the given type, or null when there is
   * none.
   */
  private static Component find(java.awt.Container c, Class type) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent(i);
      if (type.isInstance(child)) return child;
      if (child instanceof java.awt.Container) {
        Component found = find((java.awt.Container)child, type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * The scope box is the first JComboBox in the browser tab, which is index 2 of the output tabs.
   */
  private JComboBox findScopeBox(JTabbedPane out) {
    return (JComboBox)find((java.awt.Container)out.getComponentAt(2), JComboBox.class);
  }

  private JLabel findNodeLabel(JTabbedPane out) {
    java.awt.Container browser = (java.awt.Container)out.getComponentAt(2);
    // The browser panel's layout must be a BorderLayout, or the cast fails; the description label
    // is the first JLabel in its SOUTH component.
    return (JLabel)find((java.awt.Container)((java.awt.BorderLayout)browser.getLayout())
      .getLayoutComponent(java.awt.BorderLayout.SOUTH), JLabel.class);
  }

  @Test
  public void helpShowsTheHelpPageAndAboutClosesOnAClick() throws Exception {
    newFrame().setVisible(true);
    click("Help", "Help");
    Field f = MJFrame.class.getDeclaredField("helpFrame");
    f.setAccessible(true);
    // helpFrame is a static field, so it is read with null as the object.
    JFrame help = (JFrame)f.get(null);
    assertTrue(help.isVisible());
    JEditorPane page = (JEditorPane)find(help.getContentPane(), JEditorPane.class);
    // the page loads in the background
    for (int i = 0; i < 500 && page.getText().indexOf("Fetch Symbol Table") < 0; i++) Thread.sleep(10);
    // The help page is searched for a known heading after it has loaded in the background.
    assertTrue(page.getText(), page.getText().indexOf("Fetch Symbol Table") >= 0);
    help.dispose();

    click("Help", "About");
    // The About window is taken to be a visible JWindow owned by the frame; if none is found,
    // about stays null and the click below fails.
    Window[] owned = frame.getOwnedWindows();
    JWindow shown = null;
    for (int i = 0; i < owned.length; i++)
      if (owned[i] instanceof JWindow && owned[i].isVisible()) shown = (JWindow)owned[i];
    final JWindow about = shown;
    assertTrue(frame.aboutShowing);
    onEventThread(new Runnable() {
      public void run() {
        about.dispatchEvent(new MouseEvent(about, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
      }
    });
    // A click disposes the window, so it is no longer displayable, and the frame clears its
    // aboutShowing flag.
    assertFalse(about.isDisplayable());
    assertFalse(frame.aboutShowing);
  }

  /**
   * Checks that Goto and Find move the caret, with both dialogs answered from the queue.
   */
  @Test
  public void gotoAndFindMoveTheCaret() throws Exception {
    newFrame();
    setText("editor", "first x\nsecond\nthird x\n");
    JTextPane editor = (JTextPane)get("editor");
    frame.answers.add("3");
    click("Edit", "Goto");
    assertEquals(15, editor.getCaretPosition());
    frame.answers.add("x");
    click("Edit", "Find");
    assertEquals("x", editor.getSelectedText());
    assertEquals(21, editor.getSelectionStart());
  }

  /** Something done in a dialog before it is closed. */
  interface DialogAction {
    /**
     * Runs on the event thread, after the dialog has been found and before its button is pressed.
     */
    void act(JDialog dialog) throws Exception;
  }

  /**
   * Waits in the background for the modal dialog with this title, does the action in it on the
   * event thread and presses the button with this text (none if null).
   */
  private void answer(final String title, final String button, final DialogAction action) {
    // A separate thread is needed because the modal dialog blocks the event thread call inside
    // click until the dialog closes.
    new Thread() {
      public void run() {
        try {
          JDialog dialog = null;
          // Polls all windows up to 500 times, 10 ms apart, for a showing JDialog with exactly
          // this title.
          for (int i = 0; i < 500 && dialog == null; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++)
              if (windows[j] instanceof JDialog && windows[j].isShowing()
                  && title.equals(((JDialog)windows[j]).getTitle())) dialog = (JDialog)windows[j];
            Thread.sleep(10);
          }
          final JDialog d = dialog;
          onEventThread(new Runnable() {
            public void run() {
              try {
                action.act(d);
                if (button != null) button(d, button).doClick(0);
              } catch (Throwable ex) {
                // The failure is kept for click to rethrow. The dialog is disposed so the modal
                // wait ends and click can return.
                answerFailure = ex;
                d.dispose();
              }
            }
          });
        } catch (Exception ex) {
          answerFailure = ex;
        }
      }
    }.start();
  }

  /**
   * Depth-first search for the first button whose text matches exactly; returns null when there is
   * none.
   */
  private static AbstractButton button(java.awt.Container c, String text) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent(i);
      if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()))
        return (AbstractButton)child;
      if (child instanceof java.awt.Container) {
        AbstractButton found = button((java.awt.Container)child, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static final DialogAction nothing = new DialogAction() {
    public void act(JDialog dialog) {
    }
  };

  @Test
  public void inputGeneratorAppendsTheGeneratedItems() throws Exception {
    newFrame();
    setText("inputArea", "1\n");
    answer("Input Generator", "OK", new DialogAction() {
      public void act(JDialog dialog) {
        button(dialog, "Random").doClick(0); // the numbers 0, 1, 2, ... in turn
      }
    });
    click("Run", "Input Generator");
    String[] lines = text("inputArea").split("\n");
    // One line for the 1 that was already there, then 10 generated lines of 10 numbers each, 11
    // lines in all.
    assertEquals(11, lines.length);
    assertEquals("0,1,2,3,4,5,6,7,8,9", lines[1]);
    // The last generated line holds 90 to 99, so 100 numbers were appended in rows of ten,
    // separated by commas.
    assertEquals("90,91,92,93,94,95,96,97,98,99", lines[10]);
  }

  @Test
  public void configurationFontAndSyntaxColorsAreStoredWithOk() throws Exception {
    newFrame();
    answer("Configuration", "OK", new DialogAction() {
      public void act(JDialog dialog) {
        button(dialog, "Debug output").doClick(0);
        button(dialog, "Console").doClick(0);
      }
    });
    click("Options", "Configuration");
    // Pressing OK stores both choices in the frame's config: the debug flag and output to the
    // console.
    assertTrue(frame.config.debugOutput);
    assertEquals(Config.console, frame.config.output);

    answer("Font", "OK", new DialogAction() {
      public void act(JDialog dialog) {
        ((JTextField)find(dialog.getContentPane(), JTextField.class)).setText("Serif");
      }
    });
    click("Options", "Font");
    // The name typed into the Font dialog's text field becomes the editor's font.
    assertEquals("Serif", ((JTextPane)get("editor")).getFont().getName());

    setText("editor", "program P { }");
    answer("Syntax colors", "OK", new DialogAction() {
      public void act(JDialog dialog) {
        ((JList)find(dialog.getContentPane(), JList.class)).setSelectedIndex(Config.keyword);
        ((JColorChooser)find(dialog.getContentPane(), JColorChooser.class)).setColor(Color.red);
      }
    });
    click("Options", "Syntax colors");
    JTextPane editor = (JTextPane)get("editor");
    // Offset 0 lies in the keyword "program", so the colour chosen for Config.keyword must show in
    // the editor once OK is pressed.
    assertEquals(Color.red, StyleConstants.getForeground(editor.getStyledDocument().getCharacterElement(0).getAttributes()));
  }

  /**
   * Saves the editor under a new name, resets the editor from that file and opens it again.
   */
  @Test
  public void saveAsResetAndOpenWorkOnTheSourceFile() throws Exception {
    newFrame();
    final File file = File.createTempFile("saved", ".mj");
    // Only a free, unique name is wanted, so the file is deleted and Save as has to create it.
    file.delete();
    file.deleteOnExit();
    setText("editor", "program P { }");
    DialogAction choose = new DialogAction() {
      public void act(JDialog dialog) {
        JFileChooser chooser = (JFileChooser)find(dialog.getContentPane(), JFileChooser.class);
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
    };
    // No button is given, because approveSelection already closes the chooser dialog.
    answer("Save", null, choose);
    click("File", "Save as");
    assertEquals(file.getName() + " - MicroJava++", frame.getTitle());
    assertEquals("program P { }", new String(java.nio.file.Files.readAllBytes(file.toPath())));

    setText("editor", "changed");
    // Reset replaces the unsaved text with the file's saved content.
    click("File", "Reset");
    assertEquals("program P { }", text("editor"));

    // the file is open here already, so Open brings this window to the front
    answer("Open", null, choose);
    click("File", "Open");
    // The editor still holds the file's text after Open.
    assertEquals("program P { }", text("editor"));
  }

  @Test
  public void indentAndUnindentShiftTheSelectedLines() throws Exception {
    newFrame();
    setText("editor", "a\nb\nc\n");
    final JTextPane editor = (JTextPane)get("editor");
    onEventThread(new Runnable() {
      public void run() {
        editor.setCaretPosition(0);
        editor.moveCaretPosition(3); // lines 1 and 2
      }
    });
    click("Edit", "Indent");
    // Both selected lines get two leading blanks; the third line, outside the selection, is left
    // alone.
    assertEquals("  a\n  b\nc\n", text("editor"));
    click("Edit", "Unindent");
    assertEquals("a\nb\nc\n", text("editor"));
  }

  /**
   * Opens a second window with New, arranges both, then uses the window list to select the second
   * and minimize the first.
   */
  @Test
  public void newOpensAWindowAndTheWindowCommandsGoRound() throws Exception {
    newFrame().setVisible(true);
    click("File", "New");
    final java.util.Vector frames = frames();
    final MJFrame second = (MJFrame)frames.lastElement();
    try {
      assertEquals(2, frames.size());
      assertTrue(second.isVisible());
      assertTrue(second.getTitle().startsWith("New File "));
      click("Window", "Arrange");
      // Arrange places the windows in a cascade, the first at the origin and the next 25 pixels
      // further right and down.
      assertEquals(new java.awt.Point(0, 0), frame.getLocation());
      assertEquals(new java.awt.Point(25, 25), second.getLocation());
      answer("Window list", "OK", new DialogAction() {
        public void act(JDialog dialog) {
          JList list = (JList)find(dialog.getContentPane(), JList.class);
          // The list opens with the current frame selected.
          assertEquals(frame, list.getSelectedValue());
          list.setSelectedValue(second, false);
          button(dialog, "Minimize all other windows").doClick(0);
        }
      });
      click("Window", "Select");
      for (int i = 0; i < 100 && frame.getState() != JFrame.ICONIFIED; i++) Thread.sleep(10);
      // The frame's state changes some time after the button is pressed, so it is polled for up to
      // about 1 s.
      assertEquals(JFrame.ICONIFIED, frame.getState());
    } finally {
      // dispose after the test handles only frame, so the second window is removed from the
      // registry and disposed here.
      frames.remove(second);
      second.dispose();
    }
  }
}
