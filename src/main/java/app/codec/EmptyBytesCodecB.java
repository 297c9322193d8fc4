/*
 * Specializes BytesCodec by passing the given bytes up; getEmptyBytes encodes a string literal as
 * ISO-8859-1.
 */
package app.codec;

import java.nio.charset.StandardCharsets;

final class EmptyBytesCodecB extends BytesCodec {

    EmptyBytesCodecB(final byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] getEmptyBytes() {
        return "".getBytes(StandardCharsets.ISO_8859_1);
    }

}
