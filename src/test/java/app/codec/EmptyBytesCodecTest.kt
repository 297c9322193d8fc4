/*
 * Checks that EmptyBytesCodecA and EmptyBytesCodecB, each built from a two-byte array, both expose
 * an empty array through emptyBytes.
 */
package app.codec

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class EmptyBytesCodecTest {
  @Test
  fun bothCodecsGiveAnEmptyByteArray() {
    val bytes = byteArrayOf(1, 2)
    assertArrayEquals(ByteArray(0), EmptyBytesCodecA(bytes).emptyBytes)
    assertArrayEquals(ByteArray(0), EmptyBytesCodecB(bytes).emptyBytes)
  }
}
