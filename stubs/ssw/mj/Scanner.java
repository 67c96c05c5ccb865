/*
 * Stand-in for the MicroJava compiler's scanner (outside code that can't be had here): reads the
 * source text and hands the parser one token at a time, reporting lexical errors through it.
 */
package ssw.mj;

import java.io.IOException;
import java.io.Reader;

public class Scanner {

  // token kinds
  static final int
    none = 0, ident = 1, number = 2, charCon = 3,
    plus = 4, minus = 5, times = 6, slash = 7, rem = 8,
    eql = 9, neq = 10, lss = 11, leq = 12, gtr = 13, geq = 14, // in the order of Code.eq..ge
    and = 15, or = 16, assign = 17, pplus = 18, mminus = 19,
    semicolon = 20, comma = 21, period = 22, lpar = 23, rpar = 24,
    lbrack = 25, rbrack = 26, lbrace = 27, rbrace = 28,
    break_ = 29, class_ = 30, do_ = 31, else_ = 32, final_ = 33, if_ = 34, new_ = 35,
    print_ = 36, program_ = 37, read_ = 38, return_ = 39, void_ = 40, while_ = 41,
    eof = 42;

  // token names for error messages, indexed by kind; the keywords are looked up here too
  static final String[] names = {
    "?", "identifier", "number", "character constant",
    "+", "-", "*", "/", "%", "==", "!=", "<", "<=", ">", ">=", "&&", "||", "=", "++", "--",
    ";", ",", ".", "(", ")", "[", "]", "{", "}",
    "break", "class", "do", "else", "final", "if", "new", "print", "program", "read", "return",
    "void", "while", "end of file"
  };

  static class Token {
    int kind;
    int line, col; // where the token starts (1-based)
    int end;       // column just after the token
    int val;       // number or character constant: its value
    String str;    // identifier: its name
  }

  private static final int EOF = -1;

  private static String text = ""; // the source
  private static int pos;          // index of the next character in text
  private static int ch;           // current character, EOF at the end
  private static int line, col;    // position of ch

  public static void init(Reader r) {
    StringBuffer b = new StringBuffer();
    try {
      int c;
      while ((c = r.read()) >= 0) b.append((char) c);
    } catch (IOException e) {
      // take what could be read
    }
    text = b.toString();
    pos = 0;
    line = 1;
    col = 0;
    ch = 0;
    nextCh();
  }

  private static void nextCh() {
    if (ch == '\n') {
      line++;
      col = 0;
    }
    if (pos < text.length()) {
      ch = text.charAt(pos++);
      col++;
    } else if (ch != EOF) {
      ch = EOF;
      col++;
    }
  }

  private static boolean isLetter(int c) {
    return 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || c == '_';
  }

  private static boolean isDigit(int c) {
    return '0' <= c && c <= '9';
  }

  /* Returns the next token; at the end of the text always an eof token. */
  static Token next() {
    Token t = new Token();
    for (;;) {
      while (ch != EOF && ch <= ' ') nextCh();
      t.line = line;
      t.col = col;
      if (isLetter(ch)) {
        readName(t);
        break;
      } else if (isDigit(ch)) {
        readNumber(t);
        break;
      } else if (ch == '/') {
        nextCh();
        if (ch == '*') {
          skipComment(t);
          continue;
        } else if (ch == '/') {
          while (ch != '\n' && ch != EOF) nextCh();
          continue;
        }
        t.kind = slash;
        break;
      } else if (ch == '\'') {
        readCharCon(t);
        break;
      }
      int c = ch;
      nextCh();
      switch (c) {
        case EOF: t.kind = eof; break;
        case '+': if (ch == '+') { nextCh(); t.kind = pplus; } else t.kind = plus; break;
        case '-': if (ch == '-') { nextCh(); t.kind = mminus; } else t.kind = minus; break;
        case '*': t.kind = times; break;
        case '%': t.kind = rem; break;
        case '=': if (ch == '=') { nextCh(); t.kind = eql; } else t.kind = assign; break;
        case '<': if (ch == '=') { nextCh(); t.kind = leq; } else t.kind = lss; break;
        case '>': if (ch == '=') { nextCh(); t.kind = geq; } else t.kind = gtr; break;
        case '!': if (ch == '=') { nextCh(); t.kind = neq; } break;
        case '&': if (ch == '&') { nextCh(); t.kind = and; } break;
        case '|': if (ch == '|') { nextCh(); t.kind = or; } break;
        case ';': t.kind = semicolon; break;
        case ',': t.kind = comma; break;
        case '.': t.kind = period; break;
        case '(': t.kind = lpar; break;
        case ')': t.kind = rpar; break;
        case '[': t.kind = lbrack; break;
        case ']': t.kind = rbrack; break;
        case '{': t.kind = lbrace; break;
        case '}': t.kind = rbrace; break;
      }
      if (t.kind != none) break;
      // a character that starts no token (also a single !, & or |): report and skip it
      Parser.synErr(t.line, t.col, "invalid character " + (char) c);
    }
    t.end = col;
    return t;
  }

  private static void readName(Token t) {
    StringBuffer b = new StringBuffer();
    while (isLetter(ch) || isDigit(ch)) {
      b.append((char) ch);
      nextCh();
    }
    t.str = b.toString();
    t.kind = ident;
    for (int k = break_; k <= while_; k++) {
      if (names[k].equals(t.str)) t.kind = k;
    }
  }

  private static void readNumber(Token t) {
    long v = 0;
    while (isDigit(ch)) {
      if (v <= Integer.MAX_VALUE) v = v * 10 + ch - '0';
      nextCh();
    }
    t.kind = number;
    if (v > Integer.MAX_VALUE) Parser.synErr(t.line, t.col, "number too large");
    else t.val = (int) v;
  }

  /* 'c' or one of '\n' '\r' '\t' '\'' '\\'. A constant that is not closed on its line is
     skipped up to the next quote of the line, if there is one. */
  private static void readCharCon(Token t) {
    t.kind = charCon;
    nextCh();
    if (ch == '\'') {
      Parser.synErr(t.line, t.col, "empty character constant");
      nextCh();
      return;
    }
    if (ch == '\n' || ch == '\r' || ch == EOF) {
      Parser.synErr(t.line, t.col, "unterminated character constant");
      return;
    }
    if (ch == '\\') {
      nextCh();
      switch (ch) {
        case 'n': t.val = '\n'; break;
        case 'r': t.val = '\r'; break;
        case 't': t.val = '\t'; break;
        case '\'': t.val = '\''; break;
        case '\\': t.val = '\\'; break;
        default: Parser.synErr(t.line, t.col, "invalid escape sequence"); break;
      }
      if (ch != '\n' && ch != '\r' && ch != EOF) nextCh();
    } else {
      t.val = ch;
      nextCh();
    }
    if (ch == '\'') {
      nextCh();
    } else {
      Parser.synErr(t.line, t.col, "unterminated character constant");
      while (ch != '\'' && ch != '\n' && ch != EOF) nextCh();
      if (ch == '\'') nextCh();
    }
  }

  /* Skips a comment, nested ones included; ch is the '*' after the opening '/'. */
  private static void skipComment(Token t) {
    int depth = 1;
    nextCh();
    while (depth > 0) {
      if (ch == EOF) {
        Parser.synErr(t.line, t.col, "unterminated comment");
        return;
      } else if (ch == '/') {
        nextCh();
        if (ch == '*') { depth++; nextCh(); }
      } else if (ch == '*') {
        nextCh();
        if (ch == '/') { depth--; nextCh(); }
      } else {
        nextCh();
      }
    }
  }
}
