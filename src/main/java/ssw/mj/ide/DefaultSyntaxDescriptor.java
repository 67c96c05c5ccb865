/*
 * Classifies characters and tokens for a syntax highlighter and picks a text style for each token.
 * Identifiers start with a letter, underscore, dollar or hash. Numbers start with a digit and go
 * on through hex digits and l, L, x or X. Char and string literals are bounded by single or double
 * quotes, with backslash as the escape. getTokenStyle first looks up the token's exact text in a
 * word-to-style map filled through addStyle, and only falls back to the per-type style when that
 * text has no entry; tokens are recognized only at comment level zero.
 */
package ssw.mj.ide;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.SimpleAttributeSet;

public class DefaultSyntaxDescriptor implements SyntaxDescriptor, Serializable {
  /**
   * Token type codes; zero is left free to mean "no token", which isTokenChar and isDelimiterChar
   * return for any other character.
   */
  public static final int tkIdentifier=0x01;
  public static final int tkNumber    =0x02;
  public static final int tkChar      =0x03;
  public static final int tkString    =0x04;

  protected final SimpleAttributeSet identifierStyle, numberStyle, charStyle, stringStyle;
  /**
   * Maps a word's exact text to its style; adding the same word again replaces the earlier entry.
   */
  protected final Map styleMap=new HashMap();
  protected final SyntaxConstants constants;

  public DefaultSyntaxDescriptor(SimpleAttributeSet defaultStyle, SimpleAttributeSet identifierStyle,
                                 SimpleAttributeSet numberStyle, SimpleAttributeSet charStyle,
                                 SimpleAttributeSet stringStyle, SimpleAttributeSet commentStyle) {
    this.identifierStyle=identifierStyle;
    this.numberStyle=numberStyle;
    this.charStyle=charStyle;
    this.stringStyle=stringStyle;
    // The same comment style fills both comment style arguments.
    constants=new SyntaxConstants(defaultStyle, commentStyle, commentStyle);
  }

  protected void addStyle(String word, SimpleAttributeSet style) {
    styleMap.put(word, style);
  }

  protected void addStyle(String[] words, SimpleAttributeSet style) {
    for(int i=0; i<words.length; i++) {
      addStyle(words[i], style);
    }
  }

  protected boolean isIdentifierStart(int ch) {
    if('a'<=ch && ch<='z' || 'A'<=ch && ch<='Z' || ch=='_' || ch=='$' || ch=='#') {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isIdentifierPart(int ch) {
    if('a'<=ch && ch<='z' || 'A'<=ch && ch<='Z' || '0'<=ch && ch<='9' || ch=='_' || ch=='$' || ch=='#') {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isNumberStart(int ch) {
    if('0'<=ch && ch<='9') {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isNumberPart(int ch) {
    // Letters a to f, l and x count anywhere after the first digit, so "0x1F" is one number token:
    // '0' starts it and x, 1 and F all continue it.
    if('0'<=ch && ch<='9' || 'a'<=ch && ch<='f' || 'A'<=ch && ch<='F' || 
       ch=='l' || ch=='L' || ch=='x' || ch=='X') {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isCharDelimiter(int ch) {
    if(ch=='\'') {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isStringDelimiter(int ch) {
    if(ch=='\"') {
      return true;
    } else {
      return false;
    }
  }

  public SyntaxConstants getSyntaxConstants() {
    return constants;
  }

  public boolean isTokenCommentLevel(int commentLevel) {
    if(commentLevel==0) {
      return true;
    } else {
      return false;
    }
  }

  public int isTokenChar(int ch) {
    // Only the first character decides the type, so "a1" is an identifier while "1a" is a number.
    return isIdentifierStart(ch)?tkIdentifier:isNumberStart(ch)?tkNumber:0;
  }

  public boolean isTokenChar(int ch, int tokenType) {
    if(tokenType==tkIdentifier && isIdentifierPart(ch) ||
       tokenType==tkNumber && isNumberPart(ch)) {
      return true;
    } else {
      return false;
    }
  }

  public int isDelimiterChar(int ch) {
    return isCharDelimiter(ch)?tkChar:isStringDelimiter(ch)?tkString:0;
  }

  public boolean isDelimiterChar(int ch, int tokenType) {
    // True only for the same kind of quote that opened the literal, so a single quote inside a
    // string does not end it.
    if(tokenType==isDelimiterChar(ch)) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isEscapeChar(int ch, int tokenType) {
    if(ch=='\\') {
      return true;
    } else {
      return false;
    }
  }

  public SimpleAttributeSet getTokenStyle(String text, int tokenType, int commentLevel) {
    // The map wins over the token type, so a word added with addStyle keeps its own style whatever
    // type it was scanned as.
    Object style=styleMap.get(text);

    if(style instanceof SimpleAttributeSet) {
      return (SimpleAttributeSet)style;
    } else {
      switch(tokenType) {
        case tkIdentifier:return identifierStyle;
        case tkNumber:    return numberStyle;
        case tkChar:      return charStyle;
        case tkString:    return stringStyle;
      }
    }

    // Reached for an unknown token type with no map entry; the highlighter's setStyle skips null
    // styles.
    return null;
  }
}
