package barcode.datamatrix;

import com.google.android.gms.internal.play_billing.EncoderSupport;

import encoding.TripletEncoder;

public final class C40X12Encoder extends TripletEncoder {

  public final int mode;

  public C40X12Encoder(int mode) {
    super(4);
    this.mode = mode;
  }

  @Override // TripletEncoder
  public void encode(EncoderContext encoderContext) {
    switch (this.mode) {
      case 1:
        // Encode in triplets until the look-ahead selects another mode
        StringBuilder stringBuilder = new StringBuilder();
        while (encoderContext.hasMoreChars()) {
          char currentChar = encoderContext.currentChar();
          encoderContext.index++;
          encodeChar(currentChar, stringBuilder);
          if (stringBuilder.length() % 3 == 0) {
            TripletEncoder.writeNextTriplet(encoderContext, stringBuilder);
            if (EncoderSupport.lookAheadMode(encoderContext.message, encoderContext.index, 3) != 3) {
              encoderContext.encodingMode = 0;
              break;
            }
          }
        }
        handleEnd(encoderContext, stringBuilder);
        return;
      default:
        super.encode(encoderContext);
        return;
    }
  }

  @Override // TripletEncoder
  public final int encodeChar(char c10, StringBuilder sb) {
    switch (this.mode) {
      case 0:
        if (c10 == ' ') {
          sb.append((char) 3);
          return 1;
        } else if (c10 >= '0' && c10 <= '9') {
          sb.append((char) (c10 - ','));
          return 1;
        } else if (c10 >= 'a' && c10 <= 'z') {
          sb.append((char) (c10 - 'S'));
          return 1;
        } else if (c10 < ' ') {
          sb.append((char) 0);
          sb.append(c10);
          return 2;
        } else if (c10 >= '!' && c10 <= '/') {
          sb.append((char) 1);
          sb.append((char) (c10 - '!'));
          return 2;
        } else if (c10 >= ':' && c10 <= '@') {
          sb.append((char) 1);
          sb.append((char) (c10 - '+'));
          return 2;
        } else if (c10 >= '[' && c10 <= '_') {
          sb.append((char) 1);
          sb.append((char) (c10 - 'E'));
          return 2;
        } else if (c10 == '`') {
          sb.append((char) 2);
          sb.append((char) (c10 - '`'));
          return 2;
        } else if (c10 >= 'A' && c10 <= 'Z') {
          sb.append((char) 2);
          sb.append((char) (c10 - '@'));
          return 2;
        } else if (c10 >= '{' && c10 <= '\u007f') {
          sb.append((char) 2);
          sb.append((char) (c10 - '`'));
          return 2;
        } else {
          sb.append("\u0001\u001e");
          return encodeChar((char) (c10 - 128), sb) + 2;
        }
      default:
        if (c10 == '\r') {
          sb.append((char) 0);
        } else if (c10 == '*') {
          sb.append((char) 1);
        } else if (c10 != '>') {
          if (c10 == ' ') {
            sb.append((char) 3);
          } else if (c10 >= '0' && c10 <= '9') {
            sb.append((char) (c10 - ','));
          } else if (c10 < 'A' || c10 > 'Z') {
            EncoderSupport.illegalCharacter(c10);
            throw null;
          } else {
            sb.append((char) (c10 - '3'));
          }
        } else {
          sb.append((char) 2);
        }
        return 1;
    }
  }

  @Override // TripletEncoder
  public final int getEncodingMode() {
    switch (this.mode) {
      case 0:
        return 2;
      default:
        return 3;
    }
  }

  @Override // TripletEncoder
  public void handleEnd(EncoderContext encoderContext, StringBuilder sb) {
    switch (this.mode) {
      case 1:
        StringBuilder stringBuilder = encoderContext.codewords;
        encoderContext.ensureSymbolCapacity(stringBuilder.length());
        int length = encoderContext.symbolInfo.dataCapacity - stringBuilder.length();
        int length2 = sb.length();
        encoderContext.index -= length2;
        String str = encoderContext.message;
        if (str.length() - encoderContext.tailLength - encoderContext.index > 1 || length > 1 || str.length() - encoderContext.tailLength
            - encoderContext.index != length) {
          encoderContext.appendCodeword((char) 254);
        }
        if (encoderContext.encodingMode < 0) {
          encoderContext.encodingMode = 0;
          return;
        }
        return;
      default:
        super.handleEnd(encoderContext, sb);
        return;
    }
  }
}
