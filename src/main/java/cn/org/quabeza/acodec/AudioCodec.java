/*
 * Abstract codec that converts audio buffers to and from PCM bytes.
 */
package cn.org.quabeza.acodec;

public abstract class AudioCodec {
    public abstract byte[] toPCM(byte[] buf);
    public abstract byte[] fromPCM(byte[] buf);
}
