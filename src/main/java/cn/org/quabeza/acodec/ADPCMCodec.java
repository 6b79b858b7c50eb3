package cn.org.quabeza.acodec;

/**
 * IMA ADPCM: 4 bits a sample, two samples a byte with the first in the low nibble. Each buffer
 * is coded on its own, from a zero sample and the smallest step.
 */
public class ADPCMCodec extends AudioCodec {
    private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8 };
    private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
            37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
            307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
            1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
            9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

    private int predictor;
    private int index;

    public byte[] fromPCM(byte[] buf) {
        predictor = 0;
        index = 0;
        int samples = buf.length / 2;
        byte[] out = new byte[(samples + 1) / 2];
        for (int i = 0; i < samples; i++) {
            int diff = (short) ((buf[2 * i] & 0xFF) | (buf[2 * i + 1] << 8)) - predictor;
            int nibble = diff < 0 ? 8 : 0;
            diff = Math.abs(diff);
            for (int bit = 4, step = STEP_TABLE[index]; bit > 0; bit >>= 1, step >>= 1) {
                if (diff >= step) {
                    nibble |= bit;
                    diff -= step;
                }
            }
            decodeNibble(nibble);
            out[i / 2] |= nibble << (i & 1) * 4;
        }
        return out;
    }

    public byte[] toPCM(byte[] buf) {
        predictor = 0;
        index = 0;
        byte[] out = new byte[buf.length * 4];
        for (int i = 0; i < buf.length * 2; i++) {
            int sample = decodeNibble(buf[i / 2] >> (i & 1) * 4 & 0x0F);
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
        return out;
    }

    /**
     * Moves the predictor and the step index by one code, the same on both sides, and gives the
     * new sample.
     */
    private int decodeNibble(int nibble) {
        int step = STEP_TABLE[index];
        int delta = step >> 3;
        if ((nibble & 4) != 0) delta += step;
        if ((nibble & 2) != 0) delta += step >> 1;
        if ((nibble & 1) != 0) delta += step >> 2;
        predictor = Math.max(-32768, Math.min(32767, predictor + ((nibble & 8) != 0 ? -delta : delta)));
        index = Math.max(0, Math.min(88, index + INDEX_TABLE[nibble & 7]));
        return predictor;
    }
}
