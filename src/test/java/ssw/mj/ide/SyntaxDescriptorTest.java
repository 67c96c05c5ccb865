package ssw.mj.ide;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

public class SyntaxDescriptorTest {
  // each style is told apart by its own foreground color
  private static final int def = 1, ident = 2, number = 3, chr = 4, string = 5, comment = 6,
    keyword = 7, directive = 8, literal = 9;
  private final SimpleAttributeSet[] styles = new SimpleAttributeSet[10];

  public SyntaxDescriptorTest() {
    for (int i = 0; i < styles.length; i++) {
      styles[i] = new SimpleAttributeSet();
      StyleConstants.setForeground(styles[i], new Color(i, 0, 0));
    }
  }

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
    CPPSyntaxDescriptor cpp = new CPPSyntaxDescriptor(styles[def], styles[ident], styles[number],
      styles[chr], styles[string], styles[comment], styles[keyword], styles[directive],
      styles[literal]);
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
    String text = "function f(a) { if (typeof a == null) return false; var x = 7; }";
    assertStyles(js, text, new Object[] {
      "function", new Integer(keyword), "typeof", new Integer(keyword), "if", new Integer(keyword),
      "return", new Integer(keyword), "null", new Integer(literal), "false", new Integer(literal),
      "7", new Integer(number), "var", new Integer(ident)});
  }
}
