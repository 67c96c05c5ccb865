/*
 * Runs compiled MicroJava programs on VM and checks what they print. load compiles the source
 * through Scanner and Parser, copies the emitted bytes out of Code.buf and initializes the VM with
 * them, Code.dataSize and Code.mainpc. Every run writes into the one buffer out. Input comes from
 * the stream given to setIn and, once that is used up, from the listener, which hands out answers
 * one per request and counts them. Further tests stop and resume a run from a second thread,
 * compare the debug trace with Decoder's listing and run hand-written bytecode.
 */
package ssw.mj.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import ssw.mj.Parser;
import ssw.mj.Scanner;
import ssw.mj.codegen.Code;

public class VMTest {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private String[] answers = new String[0]; // what the listener hands on, one per request
  private int requests = 0;
  /**
   * Gives null once answers are used up; the end-of-input case relies on the default empty array.
   */
  private final VM vm = new VM(new VMInputListener() {
    public InputStream request() {
      return requests < answers.length ? new ByteArrayInputStream(answers[requests++].getBytes()) : null;
    }
  });

  /** Compiles as MJFrame.compile does and prepares the VM for a run. */
  private void load(String src, String input, boolean debug) {
    Scanner.init(new StringReader(src));
    StringWriter errors = new StringWriter();
    Parser.parse(new PrintWriter(errors, true));
    assertEquals(errors.toString(), 0, Parser.Errors.count());
    // Code.buf can hold more than was emitted, so only the first Code.pc bytes are passed on.
    byte[] code = new byte[Code.pc];
    System.arraycopy(Code.buf, 0, code, 0, Code.pc);
    vm.setIn(new ByteArrayInputStream(input.getBytes()));
    vm.setOut(new PrintStream(out));
    vm.init(code, Code.dataSize, Code.mainpc, debug);
  }

  private String output() {
    // Flushing first makes output the VM still buffers visible in out.
    vm.flushOut();
    return out.toString();
  }

  private String run(String src, String input) {
    load(src, input, false);
    vm.interpret();
    return output();
  }

  /**
   * No local is assigned before body runs, so the null-reference case reads o.f on an unassigned
   * o.
   */
  private static String main(String body) {
    return "program P class C { int f; C next; } { void main() int i, x; char c; int[] a; C o; char[] s; {"
      + body + "} }";
  }

  @Test
  public void runsProgramsWithMethodsObjectsArraysAndLoops() {
    String src = "program P final int n = 5; final char star = '*'; int g; class Node { int val; Node next; }"
      + "{ int fact(int k) { if (k <= 1) return 1; return k * fact(k - 1); }"
      + "  void main() int i; Node list, p; char[] s; int[] a; {"
      + "    i = 0; while (i < n) { p = new Node; p.val = i * i; p.next = list; list = p; i++; }"
      + "    p = list; while (p != null) { print(p.val, 3); p = p.next; }"
      + "    s = new char[3]; s[0] = chr(ord('a') + 1); s[1] = star; s[2] = '\\n';"
      + "    i = 0; do { print(s[i]); i++; } while (i < len(s));"
      + "    a = new int[4]; i = 0; while (1 == 1) { if (i >= len(a) || i == 3 && g == 0) break; a[i] = fact(i + 2); i++; }"
      + "    print(a[0]); print(a[2], 4); g--; print(g); print(-n % 3); print(7 / 2);"
      + "  } }";
    // The list prints newest first, 16 down to 0. The loop breaks at i == 3 with g still 0, so
    // a[0] = fact(2) = 2 and a[2] = fact(4) = 24. -n % 3 prints -2 because the minus applies to
    // the whole term n % 3, and 7 / 2 prints 3.
    assertEquals(" 16  9  4  1  0b*\n2  24-1-23", run(src, ""));
    assertFalse(vm.errorOccured());
  }

  @Test
  public void readSkipsBlanksAndCommasAndPrintRightAligns() {
    // 12 and -5 are read across the blank, comma and newline. print(i + x, 4) pads 7 to "   7",
    // print(c, 2) gives " x", 12345 is not cut to width 2, and the last read takes the 7 after x.
    String out = run(main("read(i); read(x); read(c); print(i + x, 4); print(c, 2); print(12345, 2); read(c); print(c);"),
      " 12,\n-5x7");
    assertEquals("   7 x123457", out);
  }

  @Test
  public void runtimeErrorsEndTheRunWithTheErrorAndItsAddress() {
    String[][] cases = {
      {"i = 1; x = i / (i - 1);", "division by zero"},
      {"i = 1; x = i % 0;", "division by zero"},
      {"x = o.f;", "null reference"},
      {"a = new int[2]; a[2] = 1;", "index 2 out of bounds"},
      {"s = new char[2]; c = s[-1];", "index -1 out of bounds"},
      {"i = -1; a = new int[i];", "negative array size"},
      {"a = new int[2000000];", "heap overflow"},
      {"read(i); read(x);", "end of input"},
      {"read(i); read(x);", "number expected", "4 -x"},
    };
    for (int k = 0; k < cases.length; k++) {
      out.reset();
      // A case's third entry is its input, otherwise "4". out was reset, so the pattern must match
      // this run's whole output.
      String text = run(main(cases[k][0]), cases[k].length > 2 ? cases[k][2] : "4");
      assertTrue(cases[k][0], vm.errorOccured());
      assertTrue(text, text.matches("-- runtime error at \\d+: " + cases[k][1] + "\n"));
    }
    out.reset();
    String text = run("program P { int f(int k) { if (k > 0) return k; } void main() { print(f(0)); } }", "");
    assertTrue(text, vm.errorOccured() && text.indexOf("missing return value") > 0);
    out.reset();
    text = run("program P { void r() { r(); } void main() { r(); } }", "");
    assertTrue(text, text.matches("-- runtime error at \\d+: stack overflow\n"));
  }

  @Test
  public void usedUpInputIsRequestedFromTheListener() {
    answers = new String[] {"30", "x"};
    // 12 comes from the stream, and 30 and x come from two listener requests, so 12 + 30 prints
    // 42.
    assertEquals("42x", run(main("read(i); read(x); read(c); print(i + x); print(c);"), "12"));
    assertEquals(2, requests);
    assertFalse(vm.errorOccured());
  }

  @Test
  public void stopReturnsAndTheNextInterpretGoesOnFromThere() throws Exception {
    load(main("print('a'); i = 0; while (i < 20000000) i++; print('b');"), "", false);
    Thread thread = new Thread() {
      public void run() {
        vm.interpret();
      }
    };
    thread.start();
    // Polls up to 500 times 10 ms until 'a' has been flushed, so that stop comes during the long
    // loop.
    for (int i = 0; i < 500 && out.size() == 0; i++) {
      Thread.sleep(10);
      vm.flushOut();
    }
    vm.stop();
    thread.join(5000);
    assertFalse(thread.isAlive());
    assertEquals("a", output());
    vm.interpret();
    assertEquals("ab", output());
    assertFalse(vm.errorOccured());
  }

  @Test
  public void debugTracesEachInstructionAsTheCodeTabShowsIt() {
    load("program P { void main() { print(3); } }", "", true);
    StringWriter listing = new StringWriter();
    Decoder.decode(new PrintWriter(listing, true), Code.buf, Code.mainpc, Code.pc);
    vm.interpret();
    String trace = output();
    // The output 3 of print lands right after the traced print instruction, so it is inserted
    // after the first print line of the listing.
    assertEquals(listing.toString().replaceFirst("(?s)print\n", "print\n3"), trace);
  }

  @Test
  public void stackInstructionsFollowTheDecoderEncoding() {
    // Jump distances count from the jump opcode: jne sits at 30, and 30 + 6 = 36. print takes the
    // width from the top of the stack, so after dup2 and sub leave 3, 2, 1, the 2 is printed with
    // width 1 and pop drops the 3. The 0xfd of inc is a signed -3.
    byte[] code = {
      0x33, 0, 2,                          // 0: enter 0,2
      0x16, 0, 1, 0, 2,                    // 3: const 65538
      0x10, 0x1d, 0x11, 0x1e,              // 8: const_1 shl const_2 shr -> 32769
      0x1c, 0x07,                          // 12: neg store_0
      0x1f, 1, (byte)0xfd,                 // 14: inc 1,-3
      0x12, 0x11, 0x29, 0x18, 0x36, 0x27,  // 17: const_3 const_2 dup2 sub print pop -> "2"
      0x03, 0x28, 0x17, 0x0f, 0x36,        // 23: load_1 dup add const_0 print -> "-6"
      0x02, 0x0f, 0x2c, 0, 6,              // 28: load_0 const_0 jne 6 (=36)
      0x14, 0x0f, 0x36,                    // 33: const_5 const_0 print (jumped over)
      0x02, 0x0f, 0x36,                    // 36: load_0 const_0 print -> "-32769"
      0x34, 0x32 };                        // 39: exit return
    vm.setIn(new ByteArrayInputStream(new byte[0]));
    vm.setOut(new PrintStream(out));
    // Data size 0 and start address 0, where the enter instruction is.
    vm.init(code, 0, 0, false);
    vm.interpret();
    assertEquals("2-6-32769", output());
  }
}
