package app.bytes

import okio.Buffer
import java.io.EOFException

val hexBytes: ByteArray = "0123456789abcdef".toByteArray(Charsets.UTF_8)

@Throws(EOFException::class)
fun Buffer.readUtf8Line(newlineByteCount: Long): String {
  // A preceding '\r' is dropped and both bytes of "\r\n" are skipped: for "ab\r\n" the count is 3,
  // so "ab" is read and 2 bytes skipped. The count must be > 0 before looking one byte back.
  return if (newlineByteCount > 0L && getByte(newlineByteCount - 1L) == '\r'.code.toByte()) {
    val result = readString(newlineByteCount - 1L, Charsets.UTF_8)
    skip(2L)
    result
  } else {
    val result = readString(newlineByteCount, Charsets.UTF_8)
    skip(1L)
    result
  }
}
