/*
 * Stand-in for the MicroJava compiler's parser (outside code that can't be had here): a
 * recursive descent parser that checks the program, fills the symbol table and emits the code
 * through Code, all in one pass.
 */
package ssw.mj;

import java.io.PrintWriter;

import ssw.mj.codegen.Code;
import ssw.mj.codegen.Code.Operand;
import ssw.mj.symtab.Obj;
import ssw.mj.symtab.Scope;
import ssw.mj.symtab.Struct;
import ssw.mj.symtab.Tab;

public class Parser {

  /** The errors of the last compile. */
  public static class Errors {
    private static int n;
    private static PrintWriter out;

    public static int count() {
      return n;
    }

    static void print(int line, int col, String msg) {
      n++;
      out.println("line " + line + ", col " + col + ": " + msg);
    }
  }

  private static final int minErrDist = 3; // tokens between two reported syntax errors

  private static Scanner.Token t;   // last recognized token
  private static Scanner.Token la;  // lookahead token
  private static int sym;           // kind of la
  private static int errDist;       // tokens scanned since the last syntax error

  private static Obj curMeth;       // method being compiled
  private static boolean voidMeth;  // is it declared void?
  private static boolean mainSeen;  // has a method main been declared?
  private static int loops;         // depth of loops around the current statement
  private static int breaks;        // unfixed break jumps of the innermost loop

  // the type of an unknown type name; unlike Tab.noType it does not mean void
  private static final Struct errType = new Struct(Struct.None);

  /* Compiles the text given to Scanner.init. */
  public static void parse(PrintWriter out) {
    Errors.n = 0;
    Errors.out = out;
    errDist = minErrDist;
    t = null;
    la = null;
    curMeth = null;
    voidMeth = true;
    mainSeen = false;
    loops = 0;
    breaks = 0;
    Code.init();
    Tab.init();
    Scope universe = Tab.topScope;
    scan();
    Program();
    if (Code.pc > Code.buf.length) {
      Errors.print(la.line, la.col, "program too large");
      Code.pc = Code.buf.length;
    }
    Tab.topScope = universe;
    Tab.level = -1;
  }

  //---------- error handling

  /* A syntax error; reported only if it is not too close to the previous one. */
  static void synErr(int line, int col, String msg) {
    if (errDist >= minErrDist) Errors.print(line, col, msg);
    errDist = 0;
  }

  /* A semantic error at tok; suppressed right after a syntax error (it may be a consequence). */
  private static void semErr(Scanner.Token tok, String msg) {
    if (errDist >= minErrDist) Errors.print(tok.line, tok.col, msg);
  }

  private static void error(String msg) {
    synErr(la.line, la.col, msg);
  }

  /* Something missing: reported just behind the last token if the lookahead is on a later line. */
  private static void expected(String what) {
    if (t != null && t.line < la.line) synErr(t.line, t.end, what + " expected");
    else synErr(la.line, la.col, what + " expected");
  }

  //---------- tokens

  private static void scan() {
    t = la;
    la = Scanner.next();
    sym = la.kind;
    errDist++;
  }

  private static void check(int kind) {
    if (sym == kind) scan();
    else expected(Scanner.names[kind]);
  }

  /* An identifier's name, or null if there is none. */
  private static String ident() {
    if (sym == Scanner.ident) {
      scan();
      return t.str;
    }
    expected("identifier");
    return null;
  }

  private static boolean startsExpr(int s) {
    return s == Scanner.ident || s == Scanner.number || s == Scanner.charCon
      || s == Scanner.new_ || s == Scanner.lpar || s == Scanner.minus;
  }

  /* Where skipping over a bad statement stops. */
  private static boolean syncStat(int s) {
    switch (s) {
      case Scanner.if_: case Scanner.while_: case Scanner.do_: case Scanner.break_:
      case Scanner.return_: case Scanner.read_: case Scanner.print_: case Scanner.lbrace:
      case Scanner.semicolon: case Scanner.rbrace: case Scanner.void_: case Scanner.eof:
        return true;
    }
    return false;
  }

  /* Where skipping over a bad global declaration stops. */
  private static boolean syncDecl(int s) {
    return s == Scanner.final_ || s == Scanner.ident || s == Scanner.class_
      || s == Scanner.lbrace || s == Scanner.void_ || s == Scanner.eof;
  }

  //---------- symbol table helpers

  /* Declares name in the top scope; a name declared twice gets an object outside the scope. */
  private static Obj declare(int kind, String name, Struct type, Scanner.Token pos) {
    Obj obj = null;
    if (name != null) {
      obj = Tab.insert(kind, name, type);
      if (obj == null) semErr(pos, name + " declared twice");
    }
    if (obj == null) obj = new Obj(kind, name == null ? "???" : name, type);
    return obj;
  }

  private static Obj find(String name, Scanner.Token pos) {
    Obj obj = Tab.find(name);
    if (obj == null) {
      semErr(pos, name + " not declared");
      obj = Tab.noObj;
    }
    return obj;
  }

  /* The type named at pos, or errType after an error. */
  private static Struct typeNamed(String name, Scanner.Token pos) {
    if (name == null) return errType;
    Obj obj = find(name, pos);
    if (obj.kind == Obj.Type) return obj.type;
    if (obj != Tab.noObj) semErr(pos, name + " is not a type");
    return errType;
  }

  /* False for the type of something erroneous (or void), so that checks involving it are
     skipped and an error is not reported again. */
  private static boolean known(Struct type) {
    return type.kind != Struct.None;
  }

  /* A value of an erroneous expression. */
  private static Operand noValue() {
    return new Operand(Operand.Stack, 0, Tab.noType);
  }

  private static boolean isVariable(Operand x, Scanner.Token pos) {
    if (x.kind == Operand.Local || x.kind == Operand.Static || x.kind == Operand.Fld
        || x.kind == Operand.Elem) return true;
    if (x.kind == Operand.Meth || known(x.type)) semErr(pos, "variable expected");
    return false;
  }

  //---------- declarations

  // Program = "program" ident { ConstDecl | VarDecl | ClassDecl } "{" { MethodDecl } "}".
  private static void Program() {
    check(Scanner.program_);
    String name = ident();
    Obj prog = declare(Obj.Prog, name, Tab.noType, t);
    Tab.openScope();
    for (;;) {
      if (sym == Scanner.final_) ConstDecl();
      else if (sym == Scanner.ident) VarDecl(Obj.Var);
      else if (sym == Scanner.class_) ClassDecl();
      else if (sym == Scanner.lbrace || sym == Scanner.void_ || sym == Scanner.eof) break;
      else {
        error("invalid declaration");
        do scan(); while (!syncDecl(sym));
      }
    }
    Code.dataSize = Tab.topScope.nVars;
    if (Code.dataSize > 32767) semErr(la, "too many global variables");
    check(Scanner.lbrace);
    while (sym != Scanner.rbrace && sym != Scanner.eof) {
      if (sym == Scanner.ident || sym == Scanner.void_) MethodDecl();
      else {
        error("method declaration expected");
        do scan();
        while (sym != Scanner.ident && sym != Scanner.void_ && sym != Scanner.rbrace
               && sym != Scanner.eof);
      }
    }
    if (!mainSeen) semErr(la, "void main() not declared");
    check(Scanner.rbrace);
    if (sym != Scanner.eof) error("end of file expected");
    prog.locals = Tab.topScope.locals;
    Tab.closeScope();
  }

  // ConstDecl = "final" Type ident "=" ["-"] (number | charConst) ";".
  private static void ConstDecl() {
    scan();
    Scanner.Token tpos = la;
    Struct type = Type();
    if (type != Tab.intType && type != Tab.charType && known(type)) {
      semErr(tpos, "int or char type expected");
    }
    String name = ident();
    Obj obj = declare(Obj.Con, name, type, t);
    check(Scanner.assign);
    boolean minus = false;
    if (sym == Scanner.minus && type == Tab.intType) {
      scan();
      minus = true;
    }
    if (sym == Scanner.number || sym == Scanner.charCon) {
      scan();
      Struct vtype = t.kind == Scanner.number ? Tab.intType : Tab.charType;
      if (vtype != type && known(type)) semErr(t, "constant does not match its type");
      obj.adr = minus ? -t.val : t.val;
    } else {
      expected("constant");
    }
    check(Scanner.semicolon);
  }

  // VarDecl = Type ident { "," ident } ";".  (globals, locals or fields)
  private static void VarDecl(int kind) {
    Struct type = Type();
    for (;;) {
      String name = ident();
      // after an unknown type a type name is rather a garbled declaration (e.g. "fianl int")
      // than a variable that should hide the type
      Obj old = name == null || known(type) ? null : Tab.find(name);
      if (old == null || old.kind != Obj.Type) declare(kind, name, type, t);
      if (sym != Scanner.comma) break;
      scan();
    }
    check(Scanner.semicolon);
  }

  // ClassDecl = "class" ident "{" { VarDecl } "}".
  private static void ClassDecl() {
    scan();
    String name = ident();
    Struct type = new Struct(Struct.Class);
    declare(Obj.Type, name, type, t);
    check(Scanner.lbrace);
    Tab.openScope();
    while (sym == Scanner.ident) VarDecl(Obj.Fld);
    type.fields = Tab.topScope.locals;
    type.n = Tab.topScope.nVars;
    Tab.closeScope();
    check(Scanner.rbrace);
  }

  // Type = ident [ "[" "]" ].
  private static Struct Type() {
    String name = ident();
    Struct type = typeNamed(name, t);
    if (sym == Scanner.lbrack) {
      scan();
      check(Scanner.rbrack);
      type = new Struct(Struct.Arr, type);
    }
    return type;
  }

  // MethodDecl = (Type | "void") ident "(" [ Type ident { "," Type ident } ] ")"
  //              { VarDecl } Block.
  private static void MethodDecl() {
    Struct type = Tab.noType;
    voidMeth = sym == Scanner.void_;
    if (voidMeth) scan(); else type = Type();
    String name = ident();
    Scanner.Token pos = t;
    Obj meth = declare(Obj.Meth, name, type, pos);
    boolean isMain = "main".equals(name) && Tab.find(name) == meth;
    curMeth = meth;
    Tab.openScope();
    check(Scanner.lpar);
    if (sym == Scanner.ident) {
      for (;;) {
        Struct ptype = Type();
        String pname = ident();
        declare(Obj.Var, pname, ptype, t);
        if (sym != Scanner.comma) break;
        scan();
      }
    }
    meth.nPars = Tab.topScope.nVars;
    meth.locals = Tab.topScope.locals;
    check(Scanner.rpar);
    if (isMain) {
      mainSeen = true;
      if (!voidMeth || meth.nPars != 0) semErr(pos, "main must be void and have no parameters");
    }
    while (sym == Scanner.ident) VarDecl(Obj.Var);
    meth.locals = Tab.topScope.locals;
    if (Tab.topScope.nVars > 127) semErr(pos, "too many local variables");
    meth.adr = Code.pc;
    if (isMain) Code.mainpc = Code.pc;
    Code.put(Code.enter);
    Code.put(meth.nPars);
    Code.put(Tab.topScope.nVars);
    Block();
    if (voidMeth) {
      Code.put(Code.exit);
      Code.put(Code.return_);
    } else {
      Code.put(Code.trap);
      Code.put(1);
    }
    Tab.closeScope();
  }

  //---------- statements

  // Block = "{" { Statement } "}".
  private static void Block() {
    check(Scanner.lbrace);
    while (sym != Scanner.rbrace && sym != Scanner.eof && sym != Scanner.void_) Statement();
    check(Scanner.rbrace);
  }

  private static void Statement() {
    Operand x;
    Scanner.Token pos;
    switch (sym) {

      // Designator ( "=" Expr | ActPars | "++" | "--" ) ";"
      case Scanner.ident:
        pos = la;
        x = Designator();
        if (sym == Scanner.assign) {
          Scanner.Token op = la;
          scan();
          boolean isVar = isVariable(x, pos);
          Operand y = Expr();
          Code.load(y);
          if (isVar && known(x.type) && known(y.type) && !y.type.assignableTo(x.type)) {
            semErr(op, "incompatible types in assignment");
          }
          Code.store(x);
        } else if (sym == Scanner.lpar) {
          Struct type = call(x, pos);
          if (known(type)) Code.put(Code.pop);
        } else if (sym == Scanner.pplus || sym == Scanner.mminus) {
          int d = sym == Scanner.pplus ? 1 : -1;
          scan();
          if (isVariable(x, pos)) {
            if (x.type != Tab.intType && known(x.type)) semErr(pos, "int variable expected");
            Code.inc(x, d);
          }
        } else {
          error("assignment or call expected");
        }
        check(Scanner.semicolon);
        break;

      // "if" "(" Condition ")" Statement [ "else" Statement ]
      case Scanner.if_: {
        scan();
        check(Scanner.lpar);
        Operand c = Condition();
        check(Scanner.rpar);
        Code.fJump(c);
        Code.fixup(c.tChain);
        Statement();
        if (sym == Scanner.else_) {
          scan();
          int end = Code.jump(0);
          Code.fixup(c.fChain);
          Statement();
          Code.fixup(end);
        } else {
          Code.fixup(c.fChain);
        }
        break;
      }

      // "while" "(" Condition ")" Statement
      case Scanner.while_: {
        scan();
        int top = Code.pc;
        check(Scanner.lpar);
        Operand c = Condition();
        check(Scanner.rpar);
        Code.fJump(c);
        Code.fixup(c.tChain);
        int outer = breaks;
        breaks = 0;
        loops++;
        Statement();
        Code.jumpTo(top);
        Code.fixup(c.fChain);
        Code.fixup(breaks);
        loops--;
        breaks = outer;
        break;
      }

      // "do" Statement "while" "(" Condition ")" ";"
      case Scanner.do_: {
        scan();
        int top = Code.pc;
        int outer = breaks;
        breaks = 0;
        loops++;
        Statement();
        check(Scanner.while_);
        check(Scanner.lpar);
        Operand c = Condition();
        check(Scanner.rpar);
        Code.tJump(c);
        Code.fixup(c.tChain, top);
        Code.fixup(c.fChain);
        Code.fixup(breaks);
        loops--;
        breaks = outer;
        check(Scanner.semicolon);
        break;
      }

      // "break" ";"
      case Scanner.break_:
        scan();
        if (loops == 0) semErr(t, "break outside a loop");
        else breaks = Code.jump(breaks);
        check(Scanner.semicolon);
        break;

      // "return" [ Expr ] ";"
      case Scanner.return_:
        scan();
        pos = t;
        if (startsExpr(sym)) {
          x = Expr();
          Code.load(x);
          if (voidMeth) semErr(pos, "void method must not return a value");
          else if (known(x.type) && known(curMeth.type)
                   && !x.type.assignableTo(curMeth.type)) semErr(pos, "incompatible return value");
        } else if (!voidMeth) {
          semErr(pos, "return value expected");
        }
        Code.put(Code.exit);
        Code.put(Code.return_);
        check(Scanner.semicolon);
        break;

      // "read" "(" Designator ")" ";"
      case Scanner.read_:
        scan();
        check(Scanner.lpar);
        pos = la;
        x = Designator();
        if (isVariable(x, pos)) {
          if (x.type == Tab.charType) Code.put(Code.bread);
          else {
            if (x.type != Tab.intType && known(x.type)) semErr(pos, "int or char variable expected");
            Code.put(Code.read);
          }
          Code.store(x);
        }
        check(Scanner.rpar);
        check(Scanner.semicolon);
        break;

      // "print" "(" Expr [ "," number ] ")" ";"
      case Scanner.print_: {
        scan();
        check(Scanner.lpar);
        pos = la;
        x = Expr();
        Code.load(x);
        int width = 0;
        if (sym == Scanner.comma) {
          scan();
          if (sym == Scanner.number) {
            scan();
            width = t.val;
          } else {
            expected("number");
          }
        }
        Code.loadConst(width);
        if (x.type == Tab.charType) Code.put(Code.bprint);
        else {
          if (x.type != Tab.intType && known(x.type)) semErr(pos, "int or char value expected");
          Code.put(Code.print);
        }
        check(Scanner.rpar);
        check(Scanner.semicolon);
        break;
      }

      case Scanner.lbrace:
        Block();
        break;

      case Scanner.semicolon:
        scan();
        break;

      default:
        // nothing is skipped at a } or the end, so the enclosing block ends there
        error("invalid statement");
        while (!syncStat(sym)) scan();
        if (sym == Scanner.semicolon) scan();
        break;
    }
  }

  /* ActPars = "(" [ Expr { "," Expr } ] ")", for a call of x (at pos). Emits the call and returns
     the method's result type (None for void or after an error). */
  private static Struct call(Operand x, Scanner.Token pos) {
    Obj meth = null;
    if (x.kind == Operand.Meth) meth = x.obj;
    else if (known(x.type)) semErr(pos, (x.obj != null ? x.obj.name : "designator") + " is not a method");
    check(Scanner.lpar);
    Obj par = meth != null ? meth.locals : null;
    int n = 0;
    if (sym != Scanner.rpar) {
      for (;;) {
        Scanner.Token apos = la;
        Operand a = Expr();
        Code.load(a);
        if (meth != null && n < meth.nPars) {
          if (known(a.type) && known(par.type) && !a.type.assignableTo(par.type)) {
            semErr(apos, "argument " + (n + 1) + ": incompatible type");
          }
          par = par.next;
        }
        n++;
        if (sym != Scanner.comma) break;
        scan();
      }
    }
    check(Scanner.rpar);
    if (meth == null) return Tab.noType;
    if (n != meth.nPars) semErr(pos, "wrong number of arguments");
    if (meth == Tab.lenObj) Code.put(Code.arraylength);
    else if (meth != Tab.chrObj && meth != Tab.ordObj) Code.call(meth);
    return meth.type;
  }

  //---------- conditions

  // Condition = CondTerm { "||" CondTerm }.
  private static Operand Condition() {
    Operand x = CondTerm();
    while (sym == Scanner.or) {
      scan();
      Code.tJump(x);
      Code.fixup(x.fChain);
      Operand y = CondTerm();
      x.fChain = y.fChain;
      x.op = y.op;
    }
    return x;
  }

  // CondTerm = CondFact { "&&" CondFact }.
  private static Operand CondTerm() {
    Operand x = CondFact();
    while (sym == Scanner.and) {
      scan();
      Code.fJump(x);
      Operand y = CondFact();
      x.op = y.op;
    }
    return x;
  }

  // CondFact = Expr Relop Expr.
  private static Operand CondFact() {
    Operand x = Expr();
    Code.load(x);
    Operand c = new Operand(Operand.Cond, 0, Tab.noType);
    if (sym < Scanner.eql || sym > Scanner.geq) {
      error("relational operator expected");
      return c;
    }
    Scanner.Token op = la;
    c.op = sym - Scanner.eql;
    scan();
    Operand y = Expr();
    Code.load(y);
    if (known(x.type) && known(y.type)) {
      if (!x.type.compatibleWith(y.type)) semErr(op, "incomparable operands");
      else if (x.type.isRefType() && c.op != Code.eq && c.op != Code.ne) {
        semErr(op, "only == and != can compare references");
      }
    }
    return c;
  }

  //---------- expressions

  /* Checks the operands of an arithmetic operator; the result is int, or None after an error. */
  private static Struct arith(Struct x, Struct y, Scanner.Token op) {
    if (x == Tab.intType && y == Tab.intType) return Tab.intType;
    if (known(x) && known(y)) semErr(op, "int operands expected");
    return Tab.noType;
  }

  // Expr = [ "-" ] Term { ( "+" | "-" ) Term }.
  private static Operand Expr() {
    Operand x;
    if (sym == Scanner.minus) {
      Scanner.Token op = la;
      scan();
      x = Term();
      if (x.type != Tab.intType && known(x.type)) {
        semErr(op, "int operand expected");
        x.type = Tab.noType;
      }
      if (x.kind == Operand.Con) x.val = -x.val;
      else {
        Code.load(x);
        Code.put(Code.neg);
      }
    } else {
      x = Term();
    }
    while (sym == Scanner.plus || sym == Scanner.minus) {
      Scanner.Token op = la;
      scan();
      Code.load(x);
      Operand y = Term();
      Code.load(y);
      x.type = arith(x.type, y.type, op);
      Code.put(op.kind == Scanner.plus ? Code.add : Code.sub);
    }
    return x;
  }

  // Term = Factor { ( "*" | "/" | "%" ) Factor }.
  private static Operand Term() {
    Operand x = Factor();
    while (sym == Scanner.times || sym == Scanner.slash || sym == Scanner.rem) {
      Scanner.Token op = la;
      scan();
      Code.load(x);
      Operand y = Factor();
      Code.load(y);
      x.type = arith(x.type, y.type, op);
      Code.put(op.kind == Scanner.times ? Code.mul : op.kind == Scanner.slash ? Code.div : Code.rem);
    }
    return x;
  }

  // Factor = Designator [ ActPars ] | number | charConst | "new" ident [ "[" Expr "]" ]
  //        | "(" Expr ")".
  private static Operand Factor() {
    Operand x;
    Scanner.Token pos = la;
    switch (sym) {
      case Scanner.ident:
        x = Designator();
        if (sym == Scanner.lpar) {
          boolean meth = x.kind == Operand.Meth;
          Struct type = call(x, pos);
          if (meth && type == Tab.noType) semErr(pos, x.obj.name + " has no return value");
          x = new Operand(Operand.Stack, 0, type);
        } else if (x.kind == Operand.Meth) {
          semErr(pos, x.obj.name + " is not a value");
          x = noValue();
        }
        return x;
      case Scanner.number:
        scan();
        return new Operand(Operand.Con, t.val, Tab.intType);
      case Scanner.charCon:
        scan();
        return new Operand(Operand.Con, t.val, Tab.charType);
      case Scanner.new_: {
        scan();
        String name = ident();
        Scanner.Token tpos = t;
        Struct type = typeNamed(name, tpos);
        if (sym == Scanner.lbrack) {
          scan();
          Scanner.Token lpos = la;
          Operand n = Expr();
          Code.load(n);
          if (n.type != Tab.intType && known(n.type)) semErr(lpos, "array length must be int");
          check(Scanner.rbrack);
          Code.put(Code.newarray);
          Code.put(type == Tab.charType ? 0 : 1);
          return new Operand(Operand.Stack, 0, new Struct(Struct.Arr, type));
        }
        if (type.kind != Struct.Class) {
          if (known(type)) semErr(tpos, name + " is not a class");
          return noValue();
        }
        Code.put(Code.new_);
        Code.put2(type.n);
        return new Operand(Operand.Stack, 0, type);
      }
      case Scanner.lpar:
        scan();
        x = Expr();
        check(Scanner.rpar);
        return x;
      default:
        error("invalid expression");
        return noValue();
    }
  }

  // Designator = ident { "." ident | "[" Expr "]" }.
  private static Operand Designator() {
    String name = ident();
    if (name == null) return noValue();
    Scanner.Token pos = t;
    Obj obj = find(name, pos);
    if (obj.kind == Obj.Type || obj.kind == Obj.Prog) {
      semErr(pos, name + " is not a value");
      return noValue();
    }
    Operand x = new Operand(obj);
    while (sym == Scanner.period || sym == Scanner.lbrack) {
      if (x.kind == Operand.Meth) {
        semErr(pos, x.obj.name + " is not a value");
        x = noValue();
      }
      if (sym == Scanner.period) {
        scan();
        String fname = ident();
        Scanner.Token fpos = t;
        if (x.type.kind == Struct.Class) {
          Code.load(x);
          Obj fld = fname == null ? null : Tab.findField(fname, x.type);
          if (fld != null) {
            x.kind = Operand.Fld;
            x.adr = fld.adr;
            x.type = fld.type;
            x.obj = fld;
          } else {
            if (fname != null) semErr(fpos, fname + " is not a field");
            x = noValue();
          }
        } else {
          if (known(x.type)) semErr(fpos, "object expected before .");
          x = noValue();
        }
      } else {
        Scanner.Token lpos = la;
        scan();
        boolean arr = x.type.kind == Struct.Arr;
        if (arr) Code.load(x);
        else if (known(x.type)) semErr(lpos, "array expected before [");
        Scanner.Token ipos = la;
        Operand i = Expr();
        Code.load(i);
        if (i.type != Tab.intType && known(i.type)) semErr(ipos, "index must be int");
        check(Scanner.rbrack);
        if (arr) {
          x.kind = Operand.Elem;
          x.type = x.type.elemType;
        } else {
          x = noValue();
        }
      }
    }
    return x;
  }
}
