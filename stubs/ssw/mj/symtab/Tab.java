/*
 * Stand-in for the MicroJava compiler's symbol table (outside code that can't be had here): a
 * stack of scopes, the universe at the bottom with the predeclared names.
 */
package ssw.mj.symtab;

public class Tab {

  public static Scope topScope; // innermost open scope
  public static int level;      // -1 universe, 0 program, 1 class or method

  public static Struct noType, intType, charType, nullType;
  public static Obj noObj;      // stands for undeclared names
  public static Obj chrObj, ordObj, lenObj;

  /* Opens the universe and declares int, char, null, chr, ord and len in it. */
  public static void init() {
    topScope = null;
    level = -2;
    openScope();
    noType = new Struct(Struct.None);
    intType = new Struct(Struct.Int);
    charType = new Struct(Struct.Char);
    nullType = new Struct(Struct.Class);
    noObj = new Obj(Obj.Var, "???", noType);
    insert(Obj.Type, "int", intType);
    insert(Obj.Type, "char", charType);
    insert(Obj.Con, "null", nullType);
    chrObj = predeclare("chr", charType, "i", intType);
    ordObj = predeclare("ord", intType, "ch", charType);
    lenObj = predeclare("len", intType, "arr", new Struct(Struct.Arr, noType));
  }

  /* A predeclared method with one parameter. */
  private static Obj predeclare(String name, Struct type, String par, Struct parType) {
    Obj meth = insert(Obj.Meth, name, type);
    meth.locals = new Obj(Obj.Var, par, parType);
    meth.locals.level = 1;
    meth.nPars = 1;
    return meth;
  }

  public static void openScope() {
    Scope s = new Scope();
    s.outer = topScope;
    topScope = s;
    level++;
  }

  public static void closeScope() {
    topScope = topScope.outer;
    level--;
  }

  /* Declares a name in the top scope; null if it is declared there already. Variables and
     fields get the next free address. */
  public static Obj insert(int kind, String name, Struct type) {
    Obj last = null;
    for (Obj p = topScope.locals; p != null; p = p.next) {
      if (p.name.equals(name)) return null;
      last = p;
    }
    Obj obj = new Obj(kind, name, type);
    if (kind == Obj.Var || kind == Obj.Fld) {
      obj.adr = topScope.nVars++;
      if (kind == Obj.Var) obj.level = level;
    }
    if (last == null) topScope.locals = obj; else last.next = obj;
    return obj;
  }

  /* Looks a name up from the top scope outwards; null if it is not declared. */
  public static Obj find(String name) {
    for (Scope s = topScope; s != null; s = s.outer)
      for (Obj p = s.locals; p != null; p = p.next)
        if (p.name.equals(name)) return p;
    return null;
  }

  /* The field of a class type; null if there is none of that name. */
  public static Obj findField(String name, Struct type) {
    for (Obj p = type.fields; p != null; p = p.next)
      if (p.name.equals(name)) return p;
    return null;
  }
}
