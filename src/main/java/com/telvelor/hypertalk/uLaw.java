/*
 * Converts between 16-bit little-endian signed PCM and 8-bit mu-law samples, using the standard
 * G.711 bias of 132.
 */
package com.telvelor.hypertalk;

public class uLaw {
    /*
     * Convert 8-bit u-law value to 16-bit linear PCM
     */
    public static short uLawToLinearSample(byte uSample) {
            // Mu-law bytes are stored inverted. After inversion, bit 7 is the sign, bits 4-6 the
            // exponent and bits 0-3 the mantissa. Example: 0x00 inverts to 0xFF, giving
            // ((15<<3)+132)<<7 - 132 = 32124, which is negated to -32124.
            uSample = (byte) (~uSample);
            int mantissa = uSample & 0x0F;
            int exponent = (uSample >> 4) & 0x07;
            int sign = uSample & 0x80;
            int sample = ((mantissa << 3) + 0x84) << exponent;
            sample -= 0x84;
            return (short) (sign == 0 ? sample : -sample);
    }
    
    public static byte[] decode(byte[] aSamples) {
            short s;
            byte[] aBytes = new byte[aSamples.length * 2];
            for (int i = 0; i < aSamples.length; i++) {
                    s = uLawToLinearSample(aSamples[i]);
                    aBytes[(i << 1)] = (byte) ((s) & 0xFF);
                    aBytes[(i << 1) + 1] = (byte) ((s >> 8) & 0xFF);
            }
            return aBytes;
    }
    
    /*
     * Convert 16-bit linear PCM value to 8-bit u-law
     */
    public static byte linearToULawSample(short sample) {
            int sign;
            int exponent;
            int mantissa;
            int ulawbyte;
            int MAX = 32635;
            final int BIAS = 0x84;

            // Moves bit 15 of the sample to bit 7, where the mu-law sign belongs.
            sign = (sample >> 8) & 0x80;
            if (sign != 0) {
                    sample = (short) -sample;
            }

            // -32768 stays negative after negation
            if (sample > MAX || sample < 0) {
                    sample = (short) MAX;
            }

            // The earlier clip to 32635 keeps the biased value inside a short: 32635 + 132 =
            // 32767.
            sample += BIAS;
            exponent = 7;

            // Finds the highest set bit from bit 14 down to bit 7; its position minus 7 is the
            // exponent. Example: sample 0 becomes 132, with only bit 7 set, so the exponent and
            // mantissa are both 0 and the byte is 0xFF.
            for (int expMask = 0x4000; (sample & expMask) == 0 && exponent > 0; exponent--, expMask >>= 1)
                    ;

            mantissa = (sample >> (exponent + 3)) & 0x0F;
            ulawbyte = ~(sign | (exponent << 4) | mantissa);

            return (byte) ulawbyte;
    }

    public static byte[] encode(byte[] buffer, int cnt) {
            // Takes signed PCM data and encodes it as ulaw data
            short sample;
            // cnt counts PCM bytes, so cnt / 2 samples are encoded and an odd trailing byte is
            // ignored.
            byte[] ulaw = new byte[cnt / 2];
            for (int i = 0; i < ulaw.length; i++) {
            	sample = (short) ((buffer[i << 1] & 0xFF) | (buffer[(i << 1) + 1] << 8));
                ulaw[i] = linearToULawSample(sample);
            }
            return ulaw;
    }
}
