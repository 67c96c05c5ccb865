package ssw.mj.ide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The virtual machine that runs the compiled MicroJava code. The opcodes and their operands are
 * those of the {@linkplain Decoder}; words are Java ints.
 */
public class VM {
	
	private static final int estackSize = 1024; // expression stack (words)
	private static final int pstackSize = 16384; // method frames (words)
	private static final int heapSize = 1 << 20; // heap (words)
	
	private final VMInputListener listener;
	private InputStream in;
	private PrintStream out;
	/**
	 * Output is collected here and passed on to out by flushOut, so the caller copies it on its
	 * own thread.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final PrintWriter trace = new PrintWriter(buffer, true);
	
	private byte[] code;
	private int[] data, heap, estack, pstack;
	private int pc, adr, esp, psp, fp, free;
	private int lookahead = -1; // character read ahead by read, -1 if none
	private boolean debug, finished, error;
	private volatile boolean stopped;
	
	/**
	 * The listener is asked for a new input stream whenever the current one is used up.
	 */
	public VM(final VMInputListener listener) {
		this.listener = listener;
	}
	
	public void setIn(final InputStream in) {
		this.in = in;
		lookahead = -1;
	}
	
	public void setOut(final PrintStream out) {
		this.out = out;
	}
	
	/**
	 * Prepares a run of code from startPc, with dataSize zeroed static words.
	 */
	public void init(final byte[] code, final int dataSize, final int startPc, final boolean debug) {
		this.code = code;
		this.debug = debug;
		data = new int[dataSize];
		heap = new int[heapSize];
		estack = new int[estackSize];
		pstack = new int[pstackSize];
		pc = startPc;
		esp = psp = fp = 0;
		free = 1; // address 0 is null
		finished = error = stopped = false;
		synchronized (buffer) {
			buffer.reset();
		}
	}
	
	/**
	 * Runs until the program ends, a runtime error occurs or {@linkplain #stop() stop} is called;
	 * after a stop, the next call goes on from there.
	 */
	public void interpret() {
		stopped = false;
		try {
			while (!finished && !stopped) {
				adr = pc;
				if (debug) synchronized (buffer) {
					Decoder.decode(trace, code, adr, adr + 1);
				}
				step();
			}
		} catch (VMException ex) {
			finished = error = true;
			print("-- runtime error at " + adr + ": " + ex.getMessage() + "\n");
		}
	}
	
	/**
	 * Makes a running {@linkplain #interpret() interpret} return at the next instruction.
	 */
	public void stop() {
		stopped = true;
	}
	
	/**
	 * Passes the buffered output on to the output stream.
	 */
	public void flushOut() {
		synchronized (buffer) {
			try {
				buffer.writeTo(out);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			buffer.reset();
		}
		out.flush();
	}
	
	public boolean errorOccured() {
		return error;
	}
	
	private void print(final String s) {
		synchronized (buffer) {
			trace.print(s);
			trace.flush();
		}
	}
	
	// operands, big-endian as in the Decoder
	
	private int next() {
		return code[pc++];
	}
	
	private int next2() {
		return (next() << 8) + (next() & 0xff);
	}
	
	private int next4() {
		return (next2() << 16) + (next2() & 0xffff);
	}
	
	// stacks and heap
	
	private void push(final int x) throws VMException {
		if (esp == estackSize) throw new VMException("expression stack overflow");
		estack[esp++] = x;
	}
	
	private int pop() throws VMException {
		if (esp == 0) throw new VMException("expression stack underflow");
		return estack[--esp];
	}
	
	private void ppush(final int x) throws VMException {
		if (psp == pstackSize) throw new VMException("stack overflow");
		pstack[psp++] = x;
	}
	
	private int alloc(final int size) throws VMException {
		// a length of Integer.MAX_VALUE + 1 overflows to a negative size
		if (size < 0 || size > heapSize - free) throw new VMException("heap overflow");
		int a = free;
		free += size > 0 ? size : 1; // an object without fields still gets an address of its own
		return a;
	}
	
	private int object(final int a, final int offset) throws VMException {
		if (a == 0) throw new VMException("null reference");
		if (a < 0 || a + offset < 0 || a + offset >= free) throw new VMException("illegal address");
		return a + offset;
	}
	
	private int element(final int a, final int i) throws VMException {
		int len = heap[object(a, 0)];
		if (i < 0 || i >= len) throw new VMException("index " + i + " out of bounds");
		return object(a, i + 1);
	}
	
	private void jump(final boolean cond) {
		int dist = next2();
		if (cond) pc = adr + dist;
	}
	
	// input
	
	private int nextByte() throws VMException {
		try {
			return in.read();
		} catch (IOException ex) {
			throw new VMException(ex.toString());
		}
	}
	
	private int read() throws VMException {
		int ch = lookahead;
		lookahead = -1;
		while (ch < 0) {
			ch = nextByte();
			if (ch < 0) {
				// the input is used up: ask for more
				in = listener.request();
				if (in == null) throw new VMException("end of input");
			}
		}
		return ch;
	}
	
	private int readInt() throws VMException {
		int ch;
		// blanks, line ends and the commas of the input generator separate numbers
		while (Character.isWhitespace((char)(ch = read())) || ch == ',');
		boolean neg = ch == '-';
		if (neg) ch = read();
		if (ch < '0' || ch > '9') throw new VMException("number expected");
		int val = 0;
		while (ch >= '0' && ch <= '9') {
			val = val * 10 + ch - '0';
			ch = nextByte(); // the end of the current input also ends the number
		}
		lookahead = ch;
		return neg ? -val : val;
	}
	
	private void print(final String s, final int width) {
		StringBuffer buf = new StringBuffer();
		for (int i = s.length(); i < width; i++) buf.append(' ');
		print(buf.append(s).toString());
	}
	
	// executes one instruction
	
	private void step() throws VMException {
		int x, y, a;
		int op = next();
		switch (op) {
			case 0x01: push(pstack[fp + (next() & 0xff)]); break; // load
			case 0x02: case 0x03: case 0x04: case 0x05: push(pstack[fp + op - 0x02]); break;
			case 0x06: pstack[fp + (next() & 0xff)] = pop(); break; // store
			case 0x07: case 0x08: case 0x09: case 0x0a: pstack[fp + op - 0x07] = pop(); break;
			case 0x0b: push(data[next2()]); break; // getstatic
			case 0x0c: data[next2()] = pop(); break; // putstatic
			case 0x0d: x = next2(); push(heap[object(pop(), x)]); break; // getfield
			case 0x0e: x = next2(); y = pop(); heap[object(pop(), x)] = y; break; // putfield
			case 0x0f: case 0x10: case 0x11: case 0x12: case 0x13: case 0x14: push(op - 0x0f); break;
			case 0x15: push(-1); break;
			case 0x16: push(next4()); break;
			case 0x17: y = pop(); push(pop() + y); break;
			case 0x18: y = pop(); push(pop() - y); break;
			case 0x19: y = pop(); push(pop() * y); break;
			case 0x1a: case 0x1b: // div, rem
				y = pop();
				if (y == 0) throw new VMException("division by zero");
				x = pop();
				push(op == 0x1a ? x / y : x % y);
				break;
			case 0x1c: push(-pop()); break;
			case 0x1d: y = pop(); push(pop() << y); break;
			case 0x1e: y = pop(); push(pop() >> y); break;
			case 0x1f: x = next() & 0xff; pstack[fp + x] += next(); break; // inc
			case 0x20: // new
				x = next2();
				push(alloc(x));
				break;
			case 0x21: // newarray
				next();
				x = pop();
				if (x < 0) throw new VMException("negative array size");
				a = alloc(x + 1);
				heap[a] = x;
				push(a);
				break;
			case 0x22: case 0x24: x = pop(); push(heap[element(pop(), x)]); break; // aload, baload
			case 0x23: case 0x25: // astore, bastore
				y = pop();
				x = pop();
				heap[element(pop(), x)] = y;
				break;
			case 0x26: push(heap[object(pop(), 0)]); break; // arraylength
			case 0x27: pop(); break;
			case 0x28: x = pop(); push(x); push(x); break;
			case 0x29: y = pop(); x = pop(); push(x); push(y); push(x); push(y); break;
			case 0x2a: jump(true); break;
			case 0x2b: y = pop(); jump(pop() == y); break;
			case 0x2c: y = pop(); jump(pop() != y); break;
			case 0x2d: y = pop(); jump(pop() < y); break;
			case 0x2e: y = pop(); jump(pop() <= y); break;
			case 0x2f: y = pop(); jump(pop() > y); break;
			case 0x30: y = pop(); jump(pop() >= y); break;
			case 0x31: // call
				x = next2();
				ppush(pc);
				pc = adr + x;
				break;
			case 0x32: // return; from the first method the program ends
				if (psp == 0) finished = true;
				else pc = pstack[--psp];
				break;
			case 0x33: // enter
				x = next() & 0xff;
				y = next() & 0xff;
				ppush(fp);
				fp = psp;
				if (y > pstackSize - psp) throw new VMException("stack overflow");
				for (int i = 0; i < y; i++) pstack[psp + i] = 0;
				psp += y;
				for (int i = x - 1; i >= 0; i--) pstack[fp + i] = pop();
				break;
			case 0x34: // exit
				psp = fp;
				fp = pstack[--psp];
				break;
			case 0x35: push(readInt()); break;
			case 0x36: y = pop(); print(String.valueOf(pop()), y); break;
			case 0x37: push(read()); break;
			case 0x38: y = pop(); print(String.valueOf((char)pop()), y); break;
			case 0x39: // trap
				x = next();
				throw new VMException(x == 1 ? "missing return value (trap 1)" : "trap " + x);
			default: throw new VMException("unknown opcode " + op);
		}
	}
	
}
