package app.bits;

import java.util.Arrays;

/**
 * A simple, fast array of bits, represented compactly by an array of ints internally.
 */
public final class BitArray implements Cloneable {

  /**
   * Bit i lives in words[i / 32] at position i % 32, counting from the low bit.
   */
  public int[] words;
  public int size;

  public BitArray() {
    this.size = 0;
    this.words = new int[1];
  }

  // Leaves the fields unset; clone() fills them in
  public BitArray(int ignored) {
  }

  public final void appendBit(boolean bit) {
    int bits = size;
    ensureCapacity(bits + 1);
    if (bit) {
      words[size / 32] |= 1 << (bits & 0x1F);
    }
    size++;
  }

  /**
   * <p>Appends the least-significant bits, from value, in order from most-significant to
   * least-significant. For example, appending 6 bits from 0x000001E will append the bits
   * 0, 1, 1, 1, 1, 0 in that order.</p>
   */
  public final void appendBits(int value, int numBits) {
    if (numBits < 0 || numBits > 32) {
      throw new IllegalArgumentException("Num bits must be between 0 and 32");
    }
    // Grows once up front, so the appends below never reallocate.
    ensureCapacity(size + numBits);
    for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
      // Walks from bit numBits-1 down to bit 0, so the highest selected bit is appended first.
      appendBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
    }
  }

  public final void ensureCapacity(int size) {
    if (size > words.length * 32) {
      // Rounds up to whole words, e.g. 33 bits need (33+31)/32 = 2 words; old words are copied and
      // new ones start at zero.
      int newSize = ((size + 31) / 32);
      int[] newBits = new int[newSize];
      System.arraycopy(words, 0, newBits, 0, words.length);
      words = newBits;
    }
  }

  @Override
  public final Object clone() {
    int[] wordsCopy = words.clone();
    BitArray copy = new BitArray(0);
    copy.words = wordsCopy;
    copy.size = size;
    return copy;
  }

  public final boolean get(int i) {
    return (words[i / 32] & (1 << (i & 0x1F))) != 0;
  }

  public final int getSizeInBytes() {
    // Rounds up to whole bytes, e.g. 9 bits report 2 bytes.
    return (size + 7) / 8;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof BitArray)) {
      return false;
    }
    BitArray other = (BitArray) o;
    return size == other.size && Arrays.equals(words, other.words);
  }

  @Override
  public final int hashCode() {
    return 31 * size + Arrays.hashCode(words);
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder(size + (size / 8) + 1);
    for (int i = 0; i < size; i++) {
      // A space opens every group of 8 bits, including the first, e.g. 10 set bits print as "
      // XXXXXXXX XX".
      if ((i & 0x07) == 0) {
        result.append(' ');
      }
      result.append(get(i) ? 'X' : '.');
    }
    return result.toString();
  }

}
