package app.bytes

import okio.SegmentedByteString

val hexChars: CharArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

/**
 * Upper and lower case are both accepted ('B' and 'b' give 11); any other character throws
 * IllegalArgumentException.
 */
fun hexDigitValue(c: Char): Int {
  return when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> throw IllegalArgumentException("Unexpected hex digit: $c")
  }
}

fun SegmentedByteString.segmentIndex(pos: Int): Int {
  // Binary search for pos + 1 over the cumulative segment offsets in the directory.
  val value = pos + 1
  var left = 0
  var right = segments.size - 1
  // The directory holds cumulative segment end offsets, so the first entry greater than pos is the
  // segment holding pos.
  while (left <= right) {
    val mid = (left + right) ushr 1
    val midValue = directory[mid]
    if (midValue < value) {
      left = mid + 1
    } else if (midValue > value) {
      right = mid - 1
    } else {
      return mid
    }
  }
  // With no exact match this resolves to left, the index of the first end offset above pos + 1.
  val index = -left - 1
  return if (index < 0) index.inv() else index
}
