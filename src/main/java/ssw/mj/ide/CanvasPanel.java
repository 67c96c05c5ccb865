/*
 * Builds a symbol-table browser with three views filled lazily from Tab.topScope: a painted graph
 * of one scope, a JTree and an indented text listing. createSymtabBrowser wires the toolbar
 * buttons and the scope combo box to a single CanvasPanel, and actionPerformed dispatches on the
 * first character of each action command. Nothing is built until Fetch is pressed. After that,
 * each tab change calls initialize, which builds only the selected view and records it in a
 * bitmask, so each view is built at most once per fetch. The graph walk turns the symbol table
 * into CanvasNode lists and adds every nested scope to the combo box. It then paints the selected
 * scope and the collected structures into an off-screen image, which grows when nodes need more
 * room.
 */
package ssw.mj.ide;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

import java.awt.event.MouseAdapter;

import ssw.mj.symtab.Obj;
import ssw.mj.symtab.Tab;

/** CanvasPanel - symtab browser panel.
 */
class CanvasPanel
extends JPanel
implements ActionListener, ChangeListener, Scrollable {

  // public interface -------------------------------------------------------

  static JComponent createSymtabBrowser(MJFrame frame) {
    // allocate UI components
    JComboBox scopeBox = new JComboBox();
    JLabel nodeLabel = new JLabel("Click 'Fetch Symbol Table'.");
    JScrollPane scrollPaneGraph = new JScrollPane();
    JScrollPane scrollPaneTree = new JScrollPane();
    JScrollPane scrollPaneText = new JScrollPane();
    // The constructor installs the canvas as the graph scroll pane's viewport view, and the canvas
    // also serves as the action listener of every toolbar button below.
    CanvasPanel canvas =
      new CanvasPanel(frame, scrollPaneGraph, scrollPaneTree, scrollPaneText,
        scopeBox, nodeLabel);

    // layout components
    JPanel p;
    JToolBar toolBar;
    JPanel panel = new JPanel(new BorderLayout());

    // The tabs are inserted at ixGraph, ixTree and ixText, so tab positions equal the index
    // constants that initialize and cmSave switch on.
    panel.add(frame.tabbedPaneBrowser, BorderLayout.CENTER);
    frame.tabbedPaneBrowser.insertTab("Graph", null, scrollPaneGraph,
      "Symtab Browser Graph", ixGraph);
    frame.tabbedPaneBrowser.insertTab("Tree", null, scrollPaneTree,
      "Tree", ixTree);
    frame.tabbedPaneBrowser.insertTab("Text", null, scrollPaneText,
      "Text", ixText);

    panel.add(p = new JPanel(new FlowLayout(FlowLayout.LEFT, inset, inset)),
      BorderLayout.NORTH);
    p.add(toolBar = new JToolBar());
    toolBar.setFloatable(false);
    toolBar.setRollover(true);
    // Each button carries one cm constant as its command, which actionPerformed decodes from the
    // first character.
    toolBar.add(MJFrame.createIconButton(Const.fetchIcon, cmFetch, 0, canvas));
    toolBar.add(MJFrame.createIconButton(Const.previousIcon, cmPrevious, 0, canvas));
    toolBar.add(MJFrame.createIconButton(Const.nextIcon, cmNext, 0, canvas));
    toolBar.add(MJFrame.createIconButton(Const.parentIcon, cmParent, 0, canvas));
    toolBar.add(MJFrame.createIconButton(Const.saveIcon, cmSave, 0, canvas));
    toolBar.add(MJFrame.createIconButton(Const.dumpIcon, cmDump, 0, canvas));
    p.add(toolBar = new JToolBar());
    toolBar.setFloatable(false);
    toolBar.setRollover(true);
    toolBar.add(scopeBox);
    panel.add(p = new JPanel(new FlowLayout(FlowLayout.LEFT, inset, inset)),
      BorderLayout.SOUTH);
    p.add(nodeLabel);

    // setup components; the command is the character with code cmScopeBox
    scopeBox.setActionCommand("" + (char) cmScopeBox);
    scopeBox.addMouseWheelListener(ComboBoxScroller.instance);
    // The box stays disabled until initializeGraph fills it, and ComboBoxScroller ignores disabled
    // boxes.
    scopeBox.setEnabled(false);

    return panel;
  }

  // private implementation -------------------------------------------------

  private static final Font font = new Font("Arial", Font.PLAIN, 9);

  static final int minimumWidth = 10, minimumHeight = 10;
  static final int initialWidth = 500;
  /**
   * Nodes start at the minimum margin; stepY is the vertical gap that paint adds between the
   * object row and the structure row.
   */
  static final int startX = minimumWidth, startY = minimumHeight,
    stepX = 10, stepY = 4;
  /**
   * universeIndex is the position of the Universe entry, which initializeGraph always adds first;
   * the label counts are the text lines reserved per node in each row, which paint multiplies by
   * the font height.
   */
  static final int universeIndex = 0, nObjectLabels = 7, nStructLabels = 5;
  static final int inset = 3;

  /**
   * Unit and block scroll increments in pixels; a block is ten units, giving 200 horizontally and
   * 100 vertically.
   */
  private static final int xScroll = 20, yScroll = 10;
  private static final int xScrollBlock = xScroll * 10,
    yScrollBlock = yScroll * 10;

  /**
   * Command codes, compared in actionPerformed with the first character of the action command.
   */
  private static final int cmFetch = 0;
  private static final int cmPrevious = 1;
  private static final int cmNext = 2;
  private static final int cmParent = 3;
  private static final int cmSave = 4;
  private static final int cmDump = 5;
  private static final int cmScopeBox = 6;

  /**
   * Tab positions of the three views, which also serve as the bit numbers in indexMask.
   */
  private static final int ixGraph = 0;
  private static final int ixTree = 1;
  private static final int ixText = 2;

  /**
   * objectTemplate heads the scope row and structTemplate heads the structure row in paintScope.
   */
  private static final CanvasNode objectTemplate = new CanvasNode(true);
  private static final CanvasNode structTemplate = new CanvasNode(false);

  private static final String universeString = "Universe";

  /**
   * Maps each structure type met during the graph walk to its "[id]" label and keeps a type from
   * getting a second node; it is static, so it is reset under the class lock.
   */
  static final Map structMap = new HashMap();
  /**
   * Row geometry is computed once from font metrics on the first paint; firstLineY == -1 means it
   * has not been computed yet.
   */
  private static int firstLineY = -1, secondLineY, firstLineHeight,
    totalHeight, nextStructId;
  private static CanvasNode lastStruct;

  private final MJFrame frame;
  private final JScrollPane scrollPaneGraph, scrollPaneTree, scrollPaneText;
  private final JComboBox scopeBox;
  private final JLabel nodeLabel;
  private JTextArea textArea = null;

  /**
   * Current width of the off-screen image; resizeImage at least doubles it.
   */
  private int availWidth = initialWidth;
  /**
   * Bit i set means view i has been built since the last fetch; cmFetch clears the mask.
   */
  private int indexMask = 0;
  private Image bufImage = null;
  private Graphics bufGraphics;
  private FontMetrics fontMetrics;
  private Dimension size = new Dimension(minimumWidth, minimumHeight);
  private CanvasNode universe = null;
  /**
   * struct heads the list of structure nodes; scope is the node list currently shown in the first
   * row.
   */
  CanvasNode struct = null, scope = null;
  /**
   * Combo box index of the program object's scope, or -1 if there is none; cmParent uses it.
   */
  private int programIndex;
  /**
   * Set by the first fetch; until then only cmFetch is handled.
   */
  private boolean initialized = false;


  private CanvasPanel(MJFrame frame, JScrollPane scrollPaneGraph,
  JScrollPane scrollPaneTree, JScrollPane scrollPaneText, JComboBox scopeBox,
  JLabel nodeLabel) {
    this.frame = frame;
    this.scrollPaneGraph = scrollPaneGraph;
    this.scrollPaneTree = scrollPaneTree;
    this.scrollPaneText = scrollPaneText;
    this.scopeBox = scopeBox;
    this.nodeLabel = nodeLabel;
    scrollPaneGraph.setViewportView(this);
  }


  /**
   * Runs once, so tab switches and canvas clicks are handled only after the first fetch.
   */
  private void initializeUI() {
    initialized = true;
    frame.tabbedPaneBrowser.addChangeListener(this);
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A click is tested against the scope row first and reaches the structure row only if no
        // scope node was hit.
        if (!clickList(scope, e))
          clickList(struct, e);
      }});
  }


  /**
   * Shows the text of the first node that contains the click in the bottom label. A left click on
   * a node with locals also selects that node in the scope box, which fires cmScopeBox and
   * repaints that scope. Returns whether a node was hit; a null list returns false.
   */
  final boolean clickList(CanvasNode node, MouseEvent e) {
    Point p = e.getPoint();
    for (; node != null; node = node.next)
      if (node.contains(p)) {
        // getString may throw, so the error goes to a dialog instead of ending event handling.
        try {
          nodeLabel.setText(node.getString());
        } catch (Throwable ex) {
          ex.printStackTrace();
          frame.showDialog(MJFrame.dlgCompilerError, ex);
        }
        if (node.locals != null && e.getButton() == MouseEvent.BUTTON1)
          scopeBox.setSelectedItem(node);
        return true;
      }
    return false;
  }


  // ActionListener implementation ------------------------------------------

  public void actionPerformed(ActionEvent e) {
    int command = e.getActionCommand().charAt(0);

    // Before the first fetch every other command is ignored; the first fetch also installs the
    // listeners.
    if (!initialized) {
      if (command != cmFetch) return;
      initializeUI();
    }

    switch (command) {
      case cmFetch:
        // Fetching is refused while a compile holds the lock. Otherwise the mask is cleared so
        // every view is rebuilt from the current table, starting with the visible tab.
        if (MJFrame.compileLock != null) frame.showDialog(MJFrame.dlgCompiling);
        else {
          indexMask = 0;
          initialize();
        }
        break;

      // Previous and next wrap around: with 4 items, previous from 0 selects 3 and next from 3
      // selects 0. With no selection (-1) nothing happens.
      case cmPrevious:
        int index = scopeBox.getSelectedIndex();
        if (index >= 0) {
          index--;
          scopeBox.setSelectedIndex(index >= 0 ? index : scopeBox.getItemCount() - 1);
        }
        break;

      case cmNext:
        index = scopeBox.getSelectedIndex();
        if (index >= 0) {
          index++;
          scopeBox.setSelectedIndex(index < scopeBox.getItemCount() ? index : 0);
        }
        break;

      // Example with programIndex 2: index 5 moves to 2, and index 2 moves to Universe at 0. With
      // no program entry, any index above 0 moves to 0.
      case cmParent:
        index = scopeBox.getSelectedIndex();
        if (programIndex >= 0 && index > programIndex)
          scopeBox.setSelectedIndex(programIndex);
        else if (index > 0)
          scopeBox.setSelectedIndex(0);
        break;

      // Saves the graph as PNG or the text listing, depending on the visible tab; on the tree tab
      // nothing happens.
      case cmSave:
        switch (frame.tabbedPaneBrowser.getSelectedIndex()) {
          case ixGraph:
            trySaveImage();
            break;
          case ixText:
            frame.trySaveText(textArea);
            break;
        }
        break;

      // Prints only after the text view has been built at least once.
      case cmDump:
        if (textArea != null) System.out.print(textArea.getText());
        break;

      // The Universe entry is the string constant itself, compared by reference, and maps to the
      // top-level list; any other entry is a node whose locals become the shown scope.
      case cmScopeBox:
        Object item = scopeBox.getSelectedItem();
        scope = item == universeString ? universe : ((CanvasNode) item).locals;
        paintScope();
        break;
    }
  }


  // ChangeListener implementation ------------------------------------------

  public void stateChanged(ChangeEvent e) {
    // Every tab switch builds the newly visible view unless its bit is already set.
    initialize();
  }


  // save graph image as PNG

  private void trySaveImage() {
    // Loops until a file is written or the dialog is cancelled. Choosing an open editor file, or
    // declining an overwrite, reopens the dialog.
    for (; ; ) {
      if (frame.showSaveDialog(MJFrame.pngFilter)) {
        File newFile = frame.getSelectedFile();
        if (MJFrame.files.containsKey(newFile)) {
          // reject currently open file
          frame.showDialog(MJFrame.dlgCannotWrite, newFile.getName());
          continue;
        } else {
          if (newFile.isFile() && frame.showDialog(MJFrame.dlgOverwrite, newFile.getName()) == MJFrame.CANCEL)
            continue;

          boolean success = false;
          try {
            BufferedImage buf = (BufferedImage) bufImage;
            // Only the painted extent recorded in size is saved, not the whole, possibly larger,
            // buffer.
            buf = buf.getSubimage(0, 0, size.width, size.height);
            success = ImageIO.write(buf, Const.formatPng, newFile);
          } catch (IOException e) {
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          // Any failure, including ImageIO reporting no writer with false, ends in a cannot-write
          // dialog and leaves the loop.
          if (!success)
            frame.showDialog(MJFrame.dlgCannotWrite, newFile.getName());
          return;
        }
      }
      return;
    }
  }


  // helper methods ---------------------------------------------------------

  // create text listing of the symbol table, indented by nesting level

  private void recurseSymtab(StringBuffer buf, String prefix, Obj obj) {
    // Writes one line per object with the prefix, then its children one level deeper. For a kind 2
    // object with a type, the children are the fields of that type; otherwise they are its locals.
    // A null list ends the recursion.
    for (; obj != null; obj = obj.next) {
      buf.append(prefix + obj + Const.eol);
      if (obj.kind == 2 && obj.type != null)
        recurseSymtab(buf, prefix + frame.space, obj.type.fields);
      else
        recurseSymtab(buf, prefix + frame.space, obj.locals);
    }
  }


  // create tree of the symbol table

  private void recurseSymtab(DefaultMutableTreeNode root, Obj obj) {
    // Same traversal as the text listing, with one tree node per object added under its parent's
    // node.
    for (; obj != null; obj = obj.next) {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(obj);
      root.add(node);
      if (obj.kind == 2 && obj.type != null)
        recurseSymtab(node, obj.type.fields);
      else
        recurseSymtab(node, obj.locals);
    }
  }


  // create canvas node list of one scope, collecting structures on the way

  private CanvasNode recurseSymtab(Obj obj) {
    // Builds one scope's CanvasNode list and returns its head, or null for an empty scope. Each
    // object with locals is added to the scope box before its locals are walked, so the box lists
    // scopes in pre-order.
    CanvasNode first = null, node = null;
    for (; obj != null; obj = obj.next) {
      // programIndex records the item count when the program object (kind 5) is reached and
      // stays -1 if there is none.
      if (obj.kind == 5)
        programIndex = scopeBox.getItemCount();

      // A type of kind 3 or 4 gets one structure node the first time it is seen anywhere in the
      // walk. Only a kind 4 type with fields becomes a browsable scope, and walking its fields can
      // add further structures.
      if (obj.type != null &&
          (obj.type.kind == 4 || obj.type.kind == 3)
          && !structMap.containsKey(obj.type)) {
        structMap.put(obj.type, "[" + nextStructId + "]");
        CanvasNode n = new CanvasNode(obj, nextStructId++);
        // lastStruct is the tail of the struct list and struct is its head; the first node sets
        // both.
        lastStruct = struct == null ? struct = n : (lastStruct.next = n);
        if (obj.type.kind == 4 && obj.type.fields != null) {
          scopeBox.addItem(lastStruct);
          lastStruct.locals = recurseSymtab(obj.type.fields);
        }
      }

      // Every object also gets its own node, appended to the tail of this scope's list through
      // node.
      CanvasNode n = new CanvasNode(obj);
      node = first == null ? first = n : (node.next = n);
      if (obj.locals != null) {
        scopeBox.addItem(node);
        node.locals = recurseSymtab(obj.locals);
      }
    }
    return first;
  }


  // create symbol table canvas, tree, and text lazily

  private void initialize() {
    // Returns at once if the selected view is already built. The bit is set only after a build
    // succeeds, so a failed build is tried again on the next switch or fetch.
    int index = frame.tabbedPaneBrowser.getSelectedIndex();
    if ((indexMask & (1 << index)) != 0) return;

    try {
      if (Tab.topScope == null)
        Tab.init();
      switch (index) {
        case ixGraph:
          initializeGraph();
          paintScope();
          break;
        case ixTree:
          initializeTree();
          break;
        case ixText:
          initializeText();
          break;
      }
      indexMask |= 1 << index;
    } catch (Throwable ex) {
      ex.printStackTrace();
      frame.showDialog(MJFrame.dlgCompilerError, ex);
    }
  }


  private void initializeGraph() {
    // The listener is detached while items are replaced, so the rebuild fires no cmScopeBox; it is
    // reattached after Universe is selected.
    scopeBox.removeActionListener(this);
    scopeBox.removeAllItems();
    scopeBox.addItem(universeString);
    nodeLabel.setText(universeString);
    // Reset before the walk, because recurseSymtab sets programIndex and appends to struct.
    programIndex = -1;
    struct = null;
    // structMap, nextStructId and lastStruct are static and shared by all panels, so the rebuild
    // that renumbers and refills them is locked on the class.
    synchronized (CanvasPanel.class) {
      nextStructId = 1;
      structMap.clear();
      scope = universe = recurseSymtab(Tab.topScope.locals);
    }
    scopeBox.setSelectedIndex(universeIndex);
    scopeBox.addActionListener(this);
    if (!scopeBox.isEnabled())
      scopeBox.setEnabled(true);
  }


  private void initializeTree() {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Universe");
    recurseSymtab(root, Tab.topScope.locals);
    JTree tree = new JTree(root);
    // A single click expands or collapses a node.
    tree.setToggleClickCount(1);
    scrollPaneTree.setViewportView(tree);
  }


  private void initializeText() {
    StringBuffer buf = new StringBuffer();
    recurseSymtab(buf, "", Tab.topScope.locals);
    // The text area is created once and reused on later fetches, so cmSave and cmDump always refer
    // to the same area.
    if (textArea == null)
      textArea = frame.createTextArea(false);
    textArea.setText(buf.toString());
    scrollPaneText.setViewportView(textArea);
  }


  // Graphics/Component implementation ---------------------------------------

  public void paint(Graphics g) {
    // The buffer is created on the first paint, when a Graphics is available for font metrics.
    // Example with font height 12: firstLineY = 10+12+3 = 25, firstLineHeight = 25+84+3 = 112,
    // secondLineY = 4+112+3 = 119, totalHeight = 119+60+3 = 182.
    if (bufImage == null) {
      if (firstLineY == -1) {
        int fontHeight = g.getFontMetrics(font).getHeight();
        firstLineY = startY + fontHeight + inset;
        firstLineHeight = firstLineY + fontHeight * nObjectLabels + inset;
        secondLineY = stepY + firstLineHeight + inset;
        totalHeight = secondLineY + fontHeight * nStructLabels + inset;
      }
      bufImage = createImage(initialWidth, totalHeight);
      bufGraphics = bufImage.getGraphics();
      bufGraphics.setFont(font);
      fontMetrics = bufGraphics.getFontMetrics();
    }
    // The whole buffer width is drawn; the preferred size decides how much of it the scroll pane
    // shows.
    g.drawImage(bufImage, 0, 0, availWidth, totalHeight, this);
  }


  // paint dummies, scope, and structures represented by current scope

  void paintScope() {
    // Clears the buffer and paints the template of each non-empty row. Both node lists then start
    // right of the wider template, so the two rows line up. size grows to cover the rows drawn and
    // the widest row, and resetting the viewport makes the scroll bars follow it.
    int firstNodeX = 0;

    bufGraphics.setColor(getBackground());
    bufGraphics.fillRect(0, 0, availWidth, totalHeight);
    size.width = minimumWidth;
    size.height = minimumHeight;

    if (scope != null) {
      firstNodeX = paintTemplate(objectTemplate, firstNodeX, firstLineY);
      size.height = firstLineHeight;
    }
    if (struct != null) {
      firstNodeX = paintTemplate(structTemplate, firstNodeX, secondLineY);
      size.height = totalHeight;
    }

    paintList(scope, firstNodeX, firstLineY);
    paintList(struct, firstNodeX, secondLineY);

    scrollPaneGraph.setViewportView(this);
    repaint();
  }


  /**
   * Paints the template at the left margin and returns the larger of the given x and the x the
   * template reached.
   */
  private int paintTemplate(CanvasNode template, int firstNodeX, int lineY) {
    CanvasNode.setPosition(startX, lineY);
    paintNode(template);
    return CanvasNode.nextX > firstNodeX ? CanvasNode.nextX : firstNodeX;
  }


  /**
   * Paints the list left to right from firstNodeX; the x reached at the end widens size if it is
   * larger.
   */
  private void paintList(CanvasNode node, int firstNodeX, int lineY) {
    CanvasNode.setPosition(firstNodeX, lineY);
    for (; node != null; node = node.next)
      paintNode(node);
    if (CanvasNode.nextX > size.width)
      size.width = CanvasNode.nextX;
  }


  /**
   * A positive result means the node did not fit, so the buffer is enlarged and the node is
   * painted again with the new width.
   */
  private void paintNode(CanvasNode node) {
    int requestedWidth = node.paint(bufGraphics, fontMetrics, availWidth);
    if (requestedWidth > 0) {
      resizeImage(requestedWidth);
      node.paint(bufGraphics, fontMetrics, availWidth);
    }
  }


  private void resizeImage(int requestedWidth) {
    // create a new image at least twice as big to avoid excessive resizing
    int newWidth = requestedWidth > availWidth << 1 ?
      requestedWidth : (availWidth << 1);
    // Examples: with availWidth 500, a request of 700 gives 1000, and a request of 1500 gives
    // 1500. The old contents are copied over so nodes already painted are kept.
    Image newImage = createImage(newWidth, totalHeight);
    bufGraphics = newImage.getGraphics();
    bufGraphics.setFont(font);
    bufGraphics.drawImage(bufImage, 0, 0, availWidth, totalHeight, this);
    bufImage = newImage;
    availWidth = newWidth;
  }


  // Scrollable implementation ----------------------------------------------

  public Dimension getPreferredSize() {
    // Returns the same Dimension that paintScope updates in place.
    return size;
  }

  public Dimension getPreferredScrollableViewportSize() {
    return size;
  }


  public int getScrollableUnitIncrement(Rectangle rect, int orient, int dir) {
    return orient == SwingConstants.HORIZONTAL ? xScroll : yScroll;
  }

  public int getScrollableBlockIncrement(Rectangle rect, int orient, int dir) {
    return orient == SwingConstants.HORIZONTAL ? xScrollBlock : yScrollBlock;
  }


  /**
   * The panel never stretches to the viewport in either direction, so the scroll pane scrolls once
   * the graph is larger than the view.
   */
  public boolean getScrollableTracksViewportWidth() {
    return false;
  }

  public boolean getScrollableTracksViewportHeight() {
    return false;
  }
}
