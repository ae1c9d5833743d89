/*
 * Carries the state that encoders share while turning a message into codewords. That state is the
 * message as ISO-8859-1 characters, a read position excluding tailLength trailing characters, the
 * codeword buffer, the current mode (starting at -1) and the chosen symbol. Encoders read through
 * currentChar and hasMoreChars, advance index themselves, append codewords, and call
 * ensureSymbolCapacity, which replaces the symbol when none is set or its dataCapacity is too
 * small.
 */
package barcode.datamatrix;

import java.nio.charset.StandardCharsets;

public final class EncoderContext {

  public final String message;
  public Pitch shapeHint;
  public final StringBuilder codewords;
  public Key symbolInfo;
  public int encodingMode;
  public int tailLength;
  public int index;

  public EncoderContext(String str) {
    byte[] bytes = str.getBytes(StandardCharsets.ISO_8859_1);
    StringBuilder sb = new StringBuilder(bytes.length);
    for (int i = 0, length = bytes.length; i < length; i++) {
      char c = (char) (bytes[i] & 0xff);
      // getBytes turns unmappable characters into '?', so a '?' byte where the input had another
      // character rejects the message.
      if (c == '?' && str.charAt(i) != '?') {
        throw new IllegalArgumentException(
            "Message contains characters outside ISO-8859-1 encoding.");
      }
      sb.append(c);
    }
    this.message = sb.toString();
    this.shapeHint = Pitch.FORCE_NONE;
    this.codewords = new StringBuilder(str.length());
    this.encodingMode = -1;
  }

  public final char currentChar() {
      return message.charAt(this.index);
  }

  public final boolean hasMoreChars() {
      return this.index < this.message.length() - this.tailLength;
  }

  public final void ensureSymbolCapacity(int verticalAreaRequested) {
      if (this.symbolInfo == null || verticalAreaRequested > this.symbolInfo.dataCapacity) {
          this.symbolInfo = Key.create(verticalAreaRequested, this.shapeHint);
      }
  }

  public final void appendCodeword(char codeword) {
      this.codewords.append(codeword);
  }
}
