package cn.org.quabeza.acodec;

import com.telvelor.hypertalk.uLaw;

/**
 * G.711 µ-law, one byte a sample, through the µ-law that the calls use.
 */
public class G711UCodec extends AudioCodec {
    public byte[] toPCM(byte[] buf) {
        return uLaw.decode(buf);
    }

    public byte[] fromPCM(byte[] buf) {
        return uLaw.encode(buf, buf.length);
    }
}
