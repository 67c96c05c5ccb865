/*
 * Stand-in for the MicroJava compiler's scope (outside code that can't be had here): the
 * objects declared in the universe, the program, a class or a method, in declaration order.
 */
package ssw.mj.symtab;

public class Scope {
  public Scope outer; // enclosing scope
  public Obj locals;  // the declared objects, linked by next
  public int nVars;   // number of variables (or fields) declared here
}
