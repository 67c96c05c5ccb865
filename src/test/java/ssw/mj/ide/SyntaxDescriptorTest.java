/*
 * Tests the C++ and JavaScript syntax descriptors by letting DefaultSyntaxHighlighter style a
 * DefaultStyledDocument and reading back, for chosen characters, the red part of the foreground
 * color, which is the style index. The first two tests style a whole text once. The last two
 * delete text after a first updateFormat and check that later lines are restyled: one waits for
 * the event thread when the highlighter was built with true, the other calls updateFormat again
 * when it was built with false.
 */
package ssw.mj.ide;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

public class SyntaxDescriptorTest {
  // each style is told apart by its own foreground color
  private static final int def = 1, ident = 2, number = 3, chr = 4, string = 5, comment = 6,
    keyword = 7, directive = 8, literal = 9;
  /**
   * Ten sets, so the constants 1 to 9 index the array directly; index 0 is built but never handed
   * to a descriptor.
   */
  private final SimpleAttributeSet[] styles = new SimpleAttributeSet[10];

  public SyntaxDescriptorTest() {
    for (int i = 0; i < styles.length; i++) {
      styles[i] = new SimpleAttributeSet();
      StyleConstants.setForeground(styles[i], new Color(i, 0, 0));
    }
  }

  private CPPSyntaxDescriptor cpp() {
    return new CPPSyntaxDescriptor(styles[def], styles[ident], styles[number], styles[chr],
      styles[string], styles[comment], styles[keyword], styles[directive], styles[literal]);
  }

  /**
   * Gives the style index at offset, read back from the red component set in the constructor.
   */
  private static int style(DefaultStyledDocument doc, int offset) {
    return StyleConstants.getForeground(doc.getCharacterElement(offset).getAttributes()).getRed();
  }

  /**
   * expected alternates a word and its style index. Only the first character of the word's first
   * occurrence in text is checked, so words are picked to occur first where meant, as "n;" instead
   * of "n", which already occurs in "#include".
   */
  private void assertStyles(SyntaxDescriptor descriptor, String text, Object[] expected)
      throws Exception {
    DefaultStyledDocument doc = new DefaultStyledDocument();
    doc.insertString(0, text, null);
    new DefaultSyntaxHighlighter(descriptor, doc, false).updateFormat();
    for (int i = 0; i < expected.length; i += 2) {
      String word = (String)expected[i];
      Color color = StyleConstants.getForeground(
        doc.getCharacterElement(text.indexOf(word)).getAttributes());
      assertEquals(word, ((Integer)expected[i + 1]).intValue(), color.getRed());
    }
  }

  @Test
  public void cppDescriptorStylesCAndCppWords() throws Exception {
    CPPSyntaxDescriptor cpp = cpp();
    String text = "#include <x.h>\n/* note */\nstatic bool f() { return true + 42 + 'c' + \"s\" + n; } // end\n";
    assertStyles(cpp, text, new Object[] {
      "#include", new Integer(directive), "note", new Integer(comment), "static", new Integer(keyword),
      "bool", new Integer(keyword), "return", new Integer(keyword), "true", new Integer(literal),
      "42", new Integer(number), "'c'", new Integer(chr), "\"s\"", new Integer(string),
      "n;", new Integer(ident), "end", new Integer(comment), "{", new Integer(def)});
  }

  @Test
  public void jsDescriptorStylesJavaAndJavaScriptWords() throws Exception {
    JSSyntaxDescriptor js = new JSSyntaxDescriptor(styles[def], styles[ident], styles[number],
      styles[chr], styles[string], styles[comment], styles[keyword], styles[literal]);
    // var is expected in the identifier style, so this descriptor does not count it as a keyword.
    String text = "function f(a) { if (typeof a == null) return false; var x = 7; }";
    assertStyles(js, text, new Object[] {
      "function", new Integer(keyword), "typeof", new Integer(keyword), "if", new Integer(keyword),
      "return", new Integer(keyword), "null", new Integer(literal), "false", new Integer(literal),
      "7", new Integer(number), "var", new Integer(ident)});
  }

  @Test
  public void deletingALineWhenTheLevelTableIsFullRescansTheLinesAfterIt() throws Exception {
    DefaultStyledDocument doc = new DefaultStyledDocument();
    // 64 lines, so the open comment's level table is exactly full
    StringBuffer text = new StringBuffer("/*\n*/ static");
    for (int i = 2; i < 64; i++) text.append('\n');
    doc.insertString(0, text.toString(), null);
    new DefaultSyntaxHighlighter(cpp(), doc, true).updateFormat();
    assertEquals(comment, style(doc, 3));
    doc.remove(0, 3);
    // the rescan was queued on the event thread
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    assertEquals(def, style(doc, 0));
  }

  @Test
  public void aFullRescanCoversLinesAddedOrRemovedWhileDisabled() throws Exception {
    DefaultStyledDocument doc = new DefaultStyledDocument();
    DefaultSyntaxHighlighter highlighter = new DefaultSyntaxHighlighter(cpp(), doc, false);
    doc.insertString(0, "int a;\nstatic b;\n", null);
    highlighter.updateFormat();
    assertEquals(keyword, style(doc, 7));
    // Deleting "int a;\n" moves static from offset 7 to offset 0, which the second updateFormat
    // must restyle.
    doc.remove(0, 7);
    highlighter.updateFormat();
    assertEquals(keyword, style(doc, 0));
  }
}
