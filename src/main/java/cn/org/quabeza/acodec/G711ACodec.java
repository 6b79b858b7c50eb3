/*
 * Converts between 16-bit signed little-endian mono PCM at 8 kHz and one-byte A-law by wrapping
 * the input bytes in an AudioInputStream of one format and having Java Sound give a stream in the
 * other.
 */
package cn.org.quabeza.acodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * G.711 A-law, one byte a sample, converted by Java Sound's own A-law codec.
 */
public class G711ACodec extends AudioCodec {
    private static final AudioFormat PCM = new AudioFormat(8000f, 16, 1, true, false);
    private static final AudioFormat ALAW = new AudioFormat(AudioFormat.Encoding.ALAW, 8000f, 8, 1, 1, 8000f, false);

    public byte[] toPCM(byte[] buf) {
        return convert(buf, ALAW, PCM);
    }

    public byte[] fromPCM(byte[] buf) {
        return convert(buf, PCM, ALAW);
    }

    private static byte[] convert(byte[] buf, AudioFormat from, AudioFormat to) {
        // The frame count is the byte count over the frame size, 2 for PCM and 1 for A-law, so
        // 1600 PCM bytes give 800 frames and 800 A-law bytes.
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(buf), from, buf.length / from.getFrameSize());
        try {
            return AudioSystem.getAudioInputStream(to, in).readAllBytes();
        } catch (IOException e) {
            // Wrapped unchecked so that toPCM and fromPCM need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
