/*
 * Maps a codec name, compared ignoring case, to a new codec instance for adpcm, g711a or g711u.
 * Any other name, including null, raises UnsupportedEncodingException carrying that name.
 */
package cn.org.quabeza.acodec;

import java.io.UnsupportedEncodingException;

public final class CodecFactory {
    public static AudioCodec getCodec(String codec) throws UnsupportedEncodingException {
        if ("adpcm".equalsIgnoreCase(codec)) {
            return new ADPCMCodec();
        } else if ("g711a".equalsIgnoreCase(codec)) {
            return new G711ACodec();
        } else if ("g711u".equalsIgnoreCase(codec)) {
            return new G711UCodec();
        }
        throw new UnsupportedEncodingException(codec);
    }
}
