/*
 * Turns a byte array of virtual machine instructions into readable text, one line per instruction
 * giving the address, a colon, the mnemonic and its operands. The loop sets static fields for the
 * buffer, the read position and the current instruction's address. It then calls the per-opcode
 * decode, which reads any operands through get, get2 and get4 and so moves the shared position
 * forward. All state is static, so concurrent decodes would share one position. The single-opcode
 * decode reads its operands correctly only after the loop has set the buffer and position.
 */
package ssw.mj.ide;

import java.io.PrintWriter;

/**
 * Decodes the virtual machine's object code.
 */
public class Decoder
{
    private static byte[] code; // code that is decoded
    private static int cur; // position when reading code
    private static int adr; // address of current instruction
    private static PrintWriter out; // output writer



    /**
     * Returns the next byte sign-extended, so bytes 0x80 to 0xff come back as -128 to -1.
     */
    private static int get()
    {
        return code[cur++];
    }



    /**
     * Reads a big-endian 16-bit value: the high byte keeps its sign and the low byte is masked.
     * For example, bytes 0xff, 0xfe give (-1 << 8) + 254 = -2.
     */
    private static int get2()
    {
        return (get() << 8) + (get() & 0xff);
    }



    /**
     * Combines two 16-bit halves into a signed 32-bit big-endian value, masking the low half so it
     * adds without sign extension.
     */
    private static int get4()
    {
        return (get2() << 16) + (get2() & 0xffff);
    }



    /**
     * The distance is relative to the start of the jump instruction, not to the instruction after
     * it. At adr 20, a distance of -8 prints "-8 (=12)".
     */
    private static String jumpDist()
    {
        int dist = get2();
        int pos = adr + dist;
        return "" + dist + " (=" + pos + ")";
    }



    public static void decode(byte[] buf, int offset, int length)
    {
        decode(new PrintWriter(System.out, true), buf, offset, length);
    }



    public static void decode(PrintWriter output, byte[] buf, int offset, int length)
    {
        // adr and cur both start at offset. The loop compares cur directly with length, so length
        // works as an end position in buf.
        out = output;
        code = buf;
        cur = offset;
        adr = offset;
        while (cur < length)
        {
            // The operand reads inside decode(get()) move cur past the whole instruction, so cur
            // then holds the next instruction's address.
            out.println(adr + ": " + decode(get()));
            adr = cur;
        }
    }



    /**
     * Operand sizes by instruction: load, store, newarray and trap take one byte; inc and enter
     * take two single bytes; the field, static and new instructions take 16 bits; const takes 32
     * bits; jumps and call take a 16-bit relative distance.
     */
    public static String decode(int opCode)
    {
        String s = null;

        switch (opCode)
        {
            case 0x01: s = "load " + get(); break;
            case 0x02: s = "load_0"; break;
            case 0x03: s = "load_1"; break;
            case 0x04: s = "load_2"; break;
            case 0x05: s = "load_3"; break;
            case 0x06: s = "store " + get(); break;
            case 0x07: s = "store_0"; break;
            case 0x08: s = "store_1"; break;
            case 0x09: s = "store_2"; break;
            case 0x0a: s = "store_3"; break;
            case 0x0b: s = "getstatic " + get2(); break;
            case 0x0c: s = "putstatic " + get2(); break;
            case 0x0d: s = "getfield " + get2(); break;
            case 0x0e: s = "putfield " + get2(); break;
            case 0x0f: s = "const_0"; break;
            case 0x10: s = "const_1"; break;
            case 0x11: s = "const_2"; break;
            case 0x12: s = "const_3"; break;
            case 0x13: s = "const_4"; break;
            case 0x14: s = "const_5"; break;
            case 0x15: s = "const_m1"; break;
            case 0x16: s = "const " + get4(); break;
            case 0x17: s = "add"; break;
            case 0x18: s = "sub"; break;
            case 0x19: s = "mul"; break;
            case 0x1a: s = "div"; break;
            case 0x1b: s = "rem"; break;
            case 0x1c: s = "neg"; break;
            case 0x1d: s = "shl"; break;
            case 0x1e: s = "shr"; break;
            case 0x1f: s = "inc " + get() + "," + get(); break;
            case 0x20: s = "new " + get2(); break;
            case 0x21: s = "newarray " + get(); break;
            case 0x22: s = "aload"; break;
            case 0x23: s = "astore"; break;
            case 0x24: s = "baload"; break;
            case 0x25: s = "bastore"; break;
            case 0x26: s = "arraylength"; break;
            case 0x27: s = "pop"; break;
            case 0x28: s = "dup"; break;
            case 0x29: s = "dup2"; break;
            case 0x2a: s = "jmp " + jumpDist(); break;
            case 0x2b: s = "jeq " + jumpDist(); break;
            case 0x2c: s = "jne " + jumpDist(); break;
            case 0x2d: s = "jlt " + jumpDist(); break;
            case 0x2e: s = "jle " + jumpDist(); break;
            case 0x2f: s = "jgt " + jumpDist(); break;
            case 0x30: s = "jge " + jumpDist(); break;
            case 0x31: s = "call " + jumpDist(); break;
            case 0x32: s = "return"; break;
            case 0x33: s = "enter " + get() + "," + get(); break;
            case 0x34: s = "exit"; break;
            case 0x35: s = "read"; break;
            case 0x36: s = "print"; break;
            case 0x37: s = "bread"; break;
            case 0x38: s = "bprint"; break;
            case 0x39: s = "trap " + get(); break;
            // An unknown opcode reads no operands, so decoding carries on at the very next byte.
            default: s = "-- error -- (" + opCode + ")"; break;
        }
        return s;
    }
}
