/*
 * Computes an MD5 digest in steps. update copies bytes into the 64-byte buffer held in the
 * MD5State and runs transform on each full block. digest pads the data, appends the length, and
 * reads the 16 result bytes out of the state words. Because padding is based on the running byte
 * count, every update must come before digest. The constructor argument is ignored.
 */
package unnamed;

/**
 * MD5 摘要 (RFC 1321), 状态保存在 MD5State; toHex 输出小写十六进制
 */
public class Base64Codec {

    /**
     * Sixty-four per-step constants, indexed by the step number i in transform.
     */
    private static final int[] T = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};

    /**
     * Rotation amounts, four per round; step i uses S[(i >> 4) * 4 + (i & 3)], so step 17 uses
     * S[5] = 9.
     */
    private static final int[] S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    private MD5State state = new MD5State();

    public Base64Codec(Object ignored) {
    }

    public void update(byte[] input) {
        for (int i = 0; i < input.length; i++) {
            // count is the total number of bytes fed in, and its low six bits give the position
            // within the current block, so a block is transformed as soon as position 63 is
            // filled.
            int index = (int) (state.count++ & 63);
            state.buffer[index] = input[i];
            if (index == 63) {
                transform(state.state, state.buffer);
            }
        }
    }

    // 补位(0x80, 0..., 64位长度)后返回16字节摘要
    public byte[] digest() {
        // The bit length is taken before padding, since the update of the tail below also advances
        // count.
        long bits = state.count << 3;
        // Pads so that count plus pad is 56 mod 64, leaving room for the 8 length bytes to end a
        // block; count 3 gives pad 53, and count 56 gives a full 64.
        int pad = (int) ((55 - state.count) & 63) + 1;
        byte[] tail = new byte[pad + 8];
        tail[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            // The length is written little-endian, low byte first.
            tail[pad + i] = (byte) (bits >>> (8 * i));
        }
        update(tail);
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Each state word is emitted low byte first: out[i] is byte (i & 3) of word i >> 2.
            out[i] = (byte) (state.state[i >> 2] >>> (8 * (i & 3)));
        }
        return out;
    }

    public static String toHex(byte[] hash) {
        StringBuffer buf = new StringBuffer(hash.length * 2);
        for (int i = 0; i < hash.length; i++) {
            // High nibble first; the & 15 removes the sign extension of negative bytes.
            buf.append("0123456789abcdef".charAt((hash[i] >> 4) & 15));
            buf.append("0123456789abcdef".charAt(hash[i] & 15));
        }
        return buf.toString();
    }

    private static void transform(int[] st, byte[] block) {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            // Reads the block as 16 little-endian words; the top byte needs no mask because
            // shifting by 24 pushes its sign bits out.
            x[i] = (block[4 * i] & 0xff) | (block[4 * i + 1] & 0xff) << 8
                    | (block[4 * i + 2] & 0xff) << 16 | block[4 * i + 3] << 24;
        }
        int a = st[0], b = st[1], c = st[2], d = st[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            // Four rounds of 16 steps each; each round chooses its own mixing function f and
            // message word index g.
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            int sum = a + f + T[i] + x[g];
            int s = S[(i >> 4) * 4 + (i & 3)];
            // The registers rotate every step: the rotated sum is added to the old b, while a, d
            // and c take the old d, c and b.
            a = d;
            d = c;
            c = b;
            b += sum << s | sum >>> (32 - s);
        }
        // The block result is added to the running state rather than replacing it.
        st[0] += a;
        st[1] += b;
        st[2] += c;
        st[3] += d;
    }
}
