/*
 * Stand-in for the MicroJava compiler's code generator (outside code that can't be had here):
 * the code buffer, the operands of expressions and the instructions the parser emits for them.
 */
package ssw.mj.codegen;

import ssw.mj.symtab.Obj;
import ssw.mj.symtab.Struct;
import ssw.mj.symtab.Tab;

public class Code {

  // opcodes (see the IDE's Decoder)
  public static final int
    load = 0x01, load_0 = 0x02, store = 0x06, store_0 = 0x07,
    getstatic = 0x0b, putstatic = 0x0c, getfield = 0x0d, putfield = 0x0e,
    const_0 = 0x0f, const_1 = 0x10, const_m1 = 0x15, const_ = 0x16,
    add = 0x17, sub = 0x18, mul = 0x19, div = 0x1a, rem = 0x1b, neg = 0x1c, inc = 0x1f,
    new_ = 0x20, newarray = 0x21, aload = 0x22, astore = 0x23, baload = 0x24, bastore = 0x25,
    arraylength = 0x26, pop = 0x27, dup = 0x28, dup2 = 0x29,
    jmp = 0x2a, jeq = 0x2b, call = 0x31, return_ = 0x32, enter = 0x33, exit = 0x34,
    read = 0x35, print = 0x36, bread = 0x37, bprint = 0x38, trap = 0x39;

  // relational operators (in the order of the jumps jeq..jge) and their negations
  public static final int eq = 0, ne = 1, lt = 2, le = 3, gt = 4, ge = 5;
  private static final int[] inverse = { ne, eq, ge, gt, le, lt };

  public static byte[] buf = new byte[8192];
  public static int pc;       // code length; may pass buf.length when the code overflows
  public static int mainpc;   // address of main
  public static int dataSize; // number of global variable words

  /** An operand of an expression: where its value is, or a condition's jumps. */
  public static class Operand {
    public static final int Con = 0, Local = 1, Static = 2, Stack = 3, Fld = 4, Elem = 5,
      Meth = 6, Cond = 7;
    public int kind;
    public Struct type;
    public int val;          // Con: value
    public int adr;          // Local, Static, Fld: address, index
    public int op;           // Cond: relational operator
    public int tChain;       // Cond: unfixed jumps to the true target (0: none)
    public int fChain;       // Cond: unfixed jumps to the false target (0: none)
    public Obj obj;          // the object designated, if any

    public Operand(Obj o) {
      type = o.type;
      val = adr = o.adr;
      obj = o;
      if (o.kind == Obj.Con) kind = Con;
      else if (o.kind == Obj.Meth) kind = Meth;
      else kind = o.level == 0 ? Static : Local;
    }

    public Operand(int kind, int val, Struct type) {
      this.kind = kind;
      this.val = val;
      this.type = type;
    }
  }

  /* Starts a new, empty code buffer. */
  public static void init() {
    buf = new byte[8192];
    pc = 0;
    mainpc = 0;
    dataSize = 0;
  }

  public static void put(int x) {
    if (pc < buf.length) buf[pc] = (byte) x;
    pc++;
  }

  public static void put2(int x) {
    put(x >> 8);
    put(x);
  }

  public static void put4(int x) {
    put2(x >> 16);
    put2(x);
  }

  private static void put2(int pos, int x) {
    if (pos + 1 < buf.length) {
      buf[pos] = (byte) (x >> 8);
      buf[pos + 1] = (byte) x;
    }
  }

  private static int get2(int pos) {
    return pos + 1 < buf.length ? (buf[pos] << 8) + (buf[pos + 1] & 0xff) : 0;
  }

  public static void loadConst(int n) {
    if (n == -1) put(const_m1);
    else if (0 <= n && n <= 5) put(const_0 + n);
    else {
      put(const_);
      put4(n);
    }
  }

  /* Emits the load of x without changing it. */
  private static void emitLoad(Operand x) {
    switch (x.kind) {
      case Operand.Con:
        loadConst(x.val);
        break;
      case Operand.Local:
        if (x.adr < 4) put(load_0 + x.adr);
        else { put(load); put(x.adr); }
        break;
      case Operand.Static:
        put(getstatic); put2(x.adr);
        break;
      case Operand.Fld:
        put(getfield); put2(x.adr);
        break;
      case Operand.Elem:
        put(x.type == Tab.charType ? baload : aload);
        break;
    }
  }

  /* Brings the value of x onto the expression stack. */
  public static void load(Operand x) {
    emitLoad(x);
    x.kind = Operand.Stack;
  }

  /* Stores the value on top of the stack into the variable x (an object or array and index
     of x are below it). */
  public static void store(Operand x) {
    switch (x.kind) {
      case Operand.Local:
        if (x.adr < 4) put(store_0 + x.adr);
        else { put(store); put(x.adr); }
        break;
      case Operand.Static:
        put(putstatic); put2(x.adr);
        break;
      case Operand.Fld:
        put(putfield); put2(x.adr);
        break;
      case Operand.Elem:
        put(x.type == Tab.charType ? bastore : astore);
        break;
    }
  }

  /* x++ (d = 1) or x-- (d = -1). */
  public static void inc(Operand x, int d) {
    if (x.kind == Operand.Local) {
      put(inc); put(x.adr); put(d);
    } else {
      if (x.kind == Operand.Fld) put(dup);
      else if (x.kind == Operand.Elem) put(dup2);
      emitLoad(x);
      put(const_1);
      put(d > 0 ? add : sub);
      store(x);
    }
  }

  /* Emits call to method m. */
  public static void call(Obj m) {
    int at = pc;
    put(call);
    put2(m.adr - at);
  }

  /* Jump to a known target. */
  public static void jumpTo(int target) {
    int at = pc;
    put(jmp);
    put2(target - at);
  }

  /* Unfixed jump added to chain; returns the new chain. */
  public static int jump(int chain) {
    put(jmp);
    put2(chain);
    return pc - 3;
  }

  /* Jumps to the true target if condition x holds. */
  public static void tJump(Operand x) {
    put(jeq + x.op);
    put2(x.tChain);
    x.tChain = pc - 3;
  }

  /* Jumps to the false target if condition x fails. */
  public static void fJump(Operand x) {
    put(jeq + inverse[x.op]);
    put2(x.fChain);
    x.fChain = pc - 3;
  }

  /* Makes the jumps of chain go to target. An unfixed jump holds the address of the next one in
     the chain (never 0, where a method's enter is). */
  public static void fixup(int chain, int target) {
    while (chain > 0) {
      int next = get2(chain + 1);
      put2(chain + 1, target - chain);
      chain = next;
    }
  }

  public static void fixup(int chain) {
    fixup(chain, pc);
  }
}
