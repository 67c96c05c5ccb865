/*
 * Colors a styled document line by line as it is edited, and tracks nested block comments and line
 * comments across lines. Each insert or remove is deferred to the AWT event queue. There run
 * shifts a per-line table of comment levels when lines were added or removed and rescans from the
 * edited line. scanLine styles a line, starting from the level the line above left. It then moves
 * on to the following lines while the stored end level keeps changing, so an opened or closed
 * comment spreads down the document. The SyntaxDescriptor recognizes and styles tokens outside
 * comments.
 */
package ssw.mj.ide;

import java.awt.EventQueue;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;

public class DefaultSyntaxHighlighter implements SyntaxHighlighter, DocumentListener, Runnable {
  /**
   * Per line index, the comment nesting level in force at that line's end; scanLine reads entry
   * line-1 as a line's starting level.
   */
  private IntVector vector=new IntVector();
  private SyntaxDescriptor descriptor;
  private SyntaxConstants constants;
  private DefaultStyledDocument document;
  private Element root;
  private DocumentEvent event;
  private boolean enabled;
  /**
   * Line count at the last scan; comparing it with the root's count tells how many lines an edit
   * added or removed.
   */
  private int lineCount=0;

  public DefaultSyntaxHighlighter() {
  }

  public DefaultSyntaxHighlighter(SyntaxDescriptor descriptor, DefaultStyledDocument document,
                                  boolean enabled) {
    this();
    setSyntaxDescriptor(descriptor);
    setDocument(document);
    setEnabled(enabled);
  }

  public void setSyntaxDescriptor(SyntaxDescriptor descriptor) {
    this.descriptor=descriptor;
    constants=descriptor.getSyntaxConstants();
  }

  public SyntaxDescriptor getSyntaxDescriptor() {
    return descriptor;
  }

  /**
   * Must run before run or updateFormat, which both read root; the listener moves from the old
   * document to the new one.
   */
  public void setDocument(DefaultStyledDocument doc) {
    if(document!=null) document.removeDocumentListener(this);
    document=doc; document.addDocumentListener(this);
    root=document.getDefaultRootElement();
    lineCount=root.getElementCount();
    vector.setNextSize(lineCount);
  }

  public DefaultStyledDocument getDocument() {
    return document;
  }

  public void setEnabled(boolean enabled) {
    this.enabled=enabled;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void updateFormat() {
    // Lines added or removed while disabled were not counted, so the count is taken anew.
    lineCount=root.getElementCount();
    scanLine(0, true);
  }

  public void changedUpdate(DocumentEvent e) {
  }

  public void insertUpdate(DocumentEvent e) {
    update(e);
  }

  public void removeUpdate(DocumentEvent e) {
    update(e);
  }

  private void update(final DocumentEvent e) {
    if(enabled) {
      // Scanning is deferred to the AWT event queue. Each queued scan stores its own event in the
      // field that run reads.
      EventQueue.invokeLater(new Runnable() {
        public void run() { event=e; DefaultSyntaxHighlighter.this.run(); }
      });
    }
  }

  public void run() {
    int offset, line, lastLine, newLineCount;

    offset=event.getOffset();
    // Lines added or removed are inserted into or deleted from the level table at this index, so
    // the entries stay aligned with the lines below.
    line=root.getElementIndex(offset);
    newLineCount=root.getElementCount();

    if(newLineCount>lineCount) {
      vector.setNextSize(newLineCount);
      vector.insert(line, newLineCount-lineCount, newLineCount);
      lineCount=newLineCount;
    } else if(newLineCount<lineCount) {
      vector.delete(line, lineCount-newLineCount, lineCount);
      lineCount=newLineCount;
    }

    line=scanLine(line, false);
    if(event.getType()==DocumentEvent.EventType.INSERT) {
      lastLine=root.getElementIndex(offset+event.getLength());
      for(; line<=lastLine; line=scanLine(line, false));
    }
  }

  /**
   * Returns the index after the last line scanned; with all true it walks to the document end
   * whether or not levels change.
   */
  private int scanLine(int line, boolean all) {
    Element elem;
    int offset, length, cmLevel, cmBlock, cmLine, type;
    String text=null;
    boolean repeat, esc;

    do {
      elem=root.getElement(line);
      offset=elem.getStartOffset();
      // The -1 leaves the line's trailing newline out of the scanned text.
      length=elem.getEndOffset()-offset-1;
      cmLevel=vector.get(line-1);
      // Start of an open block comment within this line, or -1; a line that begins inside a
      // comment starts it at 0 so its leading text gets the comment style.
      cmBlock=cmLevel==0?-1:0;
      // Where a line comment began; once set, no more comment tags are looked for on this line.
      cmLine=-1;

      try {
        text=document.getText(offset, length);
      } catch(BadLocationException ex) {
        ex.printStackTrace(); break;
      }

      // The whole line is first reset to the default style, replacing old attributes, before
      // comment and token styles are laid over it.
      setStyle(offset, length, constants.defaultStyle, true);

      // pos is advanced explicitly by each branch
      for(int pos=0, ch, advance; pos<length; ) {
        ch=text.charAt(pos);
        if(cmLine==-1) {
          // A close tag is matched only inside a block comment; when the level drops to zero, the
          // span from cmBlock through the tag's end gets the block comment style.
          if(cmLevel>0 &&
             (advance=scanCommentTag(constants.blockCommentCloseTag, text, length, pos, ch))>0) {
            pos+=advance;
            if(--cmLevel==0) {
              setStyle(offset+cmBlock, pos-cmBlock, constants.blockCommentStyle, false);
              cmBlock=-1;
            }
            continue;
          }
          if(cmLevel<constants.blockCommentLevel &&
             (advance=scanCommentTag(constants.blockCommentOpenTag, text, length, pos, ch))>0) {
            // Open tags nest up to blockCommentLevel, but only the outermost one records where the
            // styled span starts.
            if(cmLevel++==0) cmBlock=pos;
            pos+=advance;
            continue;
          }
          if(cmLevel<constants.lineCommentLevel &&
             (advance=scanCommentTag(constants.lineCommentOpenTag, text, length, pos, ch))>0) {
            // A line comment raises the level only until this line's end, where it is lowered
            // again so it never carries into the next line.
            cmLevel++; cmLine=pos;
            pos+=advance;
            continue;
          }
        }
        // With the default descriptor tokens count only at level zero, so text inside a comment is
        // stepped over one character at a time.
        if(descriptor.isTokenCommentLevel(cmLevel)) {
          if((type=descriptor.isTokenChar(ch))!=0) {
            int token=pos++; while(pos<length && descriptor.isTokenChar(text.charAt(pos), type)) pos++;
            setStyle(offset+token, pos-token,
              descriptor.getTokenStyle(text.substring(token, pos), type, cmLevel), false);
          } else if((type=descriptor.isDelimiterChar(ch))!=0) {
            int token=pos++; esc=false;
            // A literal runs to the matching delimiter or, if unclosed, to the line end, and an
            // escaped character never ends it. Example: in "a\"b" the escaped quote is skipped and
            // the token covers all six characters.
            while(pos<length) {
              ch=text.charAt(pos++);
              if(esc) esc=false;
              else if(descriptor.isEscapeChar(ch, type)) esc=true;
              else if(descriptor.isDelimiterChar(ch, type)) break;
            }
            setStyle(offset+token, pos-token,
              descriptor.getTokenStyle(text.substring(token, pos), type, cmLevel), false);    
          } else {
            pos++;
          }
        } else {
          pos++;
        }
      }
      if(cmLine!=-1) {
        cmLevel--; setStyle(offset+cmLine, length-cmLine, constants.lineCommentStyle, false);
      }
      // A block comment still open at the line end is styled to the end; its level stays in
      // cmLevel and is stored for the next line.
      if(cmBlock!=-1) {
        setStyle(offset+cmBlock, length-cmBlock, constants.blockCommentStyle, false);
      }

      repeat=false;
      // Stores this line's end level at entry line-1 after line was advanced. Scanning continues
      // while set returns true or all was requested. After the last line nothing is stored.
      if(++line<lineCount && (vector.set(line-1, cmLevel) || all)) {
        repeat=true;
      }
    } while(repeat);

    return line;
  }

  private void setStyle(int offset, int length, SimpleAttributeSet style, boolean replace) {
    if(style!=null) document.setCharacterAttributes(offset, length, style, replace);
  }

  /**
   * Tries each alternative tag in order and returns the length of the first that matches at pos,
   * or 0. Past the line end c becomes -1, which equals no char, so a tag cut off by the line end
   * fails; an empty tag never matches.
   */
  private int scanCommentTag(char[][] tag, String text, int length, int pos, int ch) {
    int j, k, p, c;

    for(int i=0; i<tag.length; i++) {
      for(j=0, k=tag[i].length, c=ch, p=pos; j<k && c==tag[i][j]; j++)
        c=++p<length?text.charAt(p):-1;
      if(j==k && k>0) return j;
    }

    return 0;
  }
}
