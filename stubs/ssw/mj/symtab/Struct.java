/*
 * Stand-in for the MicroJava compiler's type structure (outside code that can't be had here):
 * the type of a symbol table object, read by the parser and by the IDE's symbol table browser.
 */
package ssw.mj.symtab;

public class Struct {

  // kinds, in the order of the browser's type names
  public static final int None = 0, Int = 1, Char = 2, Arr = 3, Class = 4;

  public int kind;        // None, Int, Char, Arr, Class
  public Struct elemType; // Arr: element type
  public int n;           // Class: number of fields
  public Obj fields;      // Class: the fields

  public Struct(int kind) {
    this.kind = kind;
  }

  public Struct(int kind, Struct elemType) {
    this.kind = kind;
    this.elemType = elemType;
  }

  public boolean isRefType() {
    return kind == Class || kind == Arr;
  }

  /* Classes are the same only by name (the same object), arrays by their element type. */
  public boolean sameAs(Struct other) {
    return this == other || kind == Arr && other.kind == Arr && elemType.sameAs(other.elemType);
  }

  /* May values of the two types be compared with each other? */
  public boolean compatibleWith(Struct other) {
    return sameAs(other)
      || this == Tab.nullType && other.isRefType()
      || other == Tab.nullType && isRefType();
  }

  /* May a value of this type be assigned to (or passed as) a variable of type dest? An array
     of None (the parameter of len, or of an unknown type) takes any array. */
  public boolean assignableTo(Struct dest) {
    return sameAs(dest)
      || this == Tab.nullType && dest.isRefType()
      || kind == Arr && dest.kind == Arr && dest.elemType.kind == None;
  }

  public String toString() {
    switch (kind) {
      case Int: return "int";
      case Char: return "char";
      case Arr: return "Arr of " + elemType;
      case Class: return "Class [" + n + (n == 1 ? " field]" : " fields]");
      default: return "None";
    }
  }
}
