/*
 * Abstract base that keeps a byte array; subclasses supply getEmptyBytes.
 */
package app.codec;

abstract class BytesCodec {

    private final byte[] bytes;

    BytesCodec(final byte[] bytes) {
        this.bytes = bytes;
    }

    protected abstract byte[] getEmptyBytes();

}
