/*
 * Stand-in for the MicroJava compiler's symbol table object (outside code that can't be had
 * here): a named constant, variable, type, method, field or program.
 */
package ssw.mj.symtab;

public class Obj {

  // kinds, in the order of the browser's object names
  public static final int Con = 0, Var = 1, Type = 2, Meth = 3, Fld = 4, Prog = 5;
  private static final String[] kindNames = { "Con", "Var", "Type", "Meth", "Fld", "Prog" };

  public int kind;
  public String name;
  public Struct type;  // never null: the None type for void methods and the program
  public Obj next;     // next object of the same scope
  public int adr;      // Con: value; Var: address or index; Fld: index; Meth: code address
  public int level;    // Var: 0 global, 1 local
  public Obj locals;   // Meth: parameters, then local variables; Prog: the declarations
  public int nPars;    // Meth: number of parameters

  public Obj(int kind, String name, Struct type) {
    this.kind = kind;
    this.name = name;
    this.type = type;
  }

  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append(kindNames[kind]).append(' ').append(name);
    switch (kind) {
      case Con:
        b.append(": ").append(type).append(", val ").append(adr);
        break;
      case Var:
        b.append(": ").append(type).append(", adr ").append(adr).append(", level ").append(level);
        break;
      case Type:
        b.append(": ").append(type);
        break;
      case Meth:
        b.append(": ").append(type.kind == Struct.None ? "void" : type.toString());
        b.append(", adr ").append(adr).append(", ").append(nPars).append(nPars == 1 ? " par" : " pars");
        break;
      case Fld:
        b.append(": ").append(type).append(", adr ").append(adr);
        break;
    }
    return b.toString();
  }
}
