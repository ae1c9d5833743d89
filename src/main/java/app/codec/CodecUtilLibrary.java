/*
 * Decodes protobuf wire-format data from byte arrays and runs small float tensor operations on
 * Column values, with EdgeEffect and file-mapping helpers. The decoders share one oy0 state: each
 * reads at a position, leaves an int result in a, a long in b or an object in c, and returns the
 * position past what it consumed, so callers chain them. Length checks throw n0_2 when a length is
 * negative or too long. The tensor ops index Column data as a flat row-major array by shape,
 * return early while CrashGuard.isCrashing reports CodecUtil, and pass any Throwable to
 * CrashGuard.handle, returning null where a result is due.
 */
package app.codec;

import app.notation.Accidental;
import app.notation.Clef;
import app.notation.Harmony;
import app.notation.Instrument;
import app.notation.KeySignature;
import app.notation.Measure;
import notation.Note;
import app.notation.NoteChord;
import app.notation.NoteType;
import app.notation.RhythmValue;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import app.notation.AccompanimentHelper;
import android.text.InputFilter;
import android.widget.EdgeEffect;

import com.google.android.gms.internal.ads.oy0;
import com.google.android.gms.internal.play_billing.f0_2;
import com.google.android.gms.internal.play_billing.g0_2;
import com.google.android.gms.internal.play_billing.k0_2;
import com.google.android.gms.internal.play_billing.k1_2;
import com.google.android.gms.internal.play_billing.n0_2;
import com.google.android.gms.internal.play_billing.n1_2;
import com.google.android.gms.internal.play_billing.u_2;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import files.FileDescriptorCompat;
import safety.CrashGuard;
import app.midi.AppSettings;
import sync.LockHolder;
import util.AssetHelper;
import widgets.EdgeEffectApi31;
import widgets.EdgeEffectLegacy;

public abstract class CodecUtilLibrary {
    // Library code (protobuf wire decoder, float Column ML ops, EdgeEffect compat, file mapping, CrashGuard, filter and animation hooks) that the decompiler merged into CodecUtil; not the app's, kept out of the build.
	public static int readBytes (byte[] arr, int dataOffset, oy0 parseState) throws n0_2 {
        // Reads a length-prefixed byte field and returns the position after it. For example,
        // [0x03, x, y, z] at offset 0 gives pos 1 and length 3, stores the three bytes in c and
        // returns 4.
        int pos = readVarint32(arr, dataOffset, parseState);
        int length = parseState.a;
        // A negative length comes from a varint whose top bit landed in the sign, and is rejected
        // before it could be used as an offset.
        if (length < 0) {
            throw n0_2.b();
        }
        if (length > arr.length - pos) {
            throw n0_2.c();
        }
        // A zero length stores the shared u_2.m value instead of slicing the array.
        if (length == 0) {
            parseState.c = u_2.m;
            return pos;
        }
        parseState.c = u_2.j(arr, pos, length);
        return pos + length;
    }
	// Reads a little-endian 32-bit value.
	public static int readFixed32 (int dataOffset, byte[] arr) {
		// Masking each byte with 0xFF stops sign extension. The bytes 01 02 03 04 give 0x04030201.
		return (arr[dataOffset] & 0xFF) | ((arr[dataOffset+1] & 0xFF) << 8) | ((arr[dataOffset+2] & 0xFF) << 16) | ((arr[dataOffset+3] & 0xFF) << 24);
	}

    /**
     * startIndex must point at the length prefix of the first message, with its tag already
     * consumed. Each further element must be preceded by the same fieldTag.
     */
    public static int parseRepeatedMessage (k1_2 schema, int fieldTag, byte[] buffer, int startIndex, int endIndex, k0_2 protoList, oy0 parseState) throws n0_2 {
        f0_2 message = schema.a();
        startIndex = readMessage(message, schema, buffer, startIndex, endIndex, parseState);
        schema.b(message);
        parseState.c = message;
        protoList.add(message);
        while (startIndex < endIndex) {
            int pos = readVarint32(buffer, startIndex, parseState);
            // On a different tag the loop stops and returns the position before that tag, not
            // after it, so the caller reads the tag again itself.
            if (fieldTag != parseState.a) {
                break;
            }
            f0_2 nextMessage = schema.a();
            pos = readMessage(nextMessage, schema, buffer, pos, endIndex, parseState);
            schema.b(nextMessage);
            parseState.c = nextMessage;
            protoList.add(nextMessage);
            startIndex = pos;
        }
        return startIndex;
    }

    public static int parseUnknownField (int fieldTag, byte[] buffer, int startIndex, int endIndex, n1_2 unknownFieldSet, oy0 parseState) throws n0_2 {
        int pos;
        // Field number 0 (tag bits above the low 3) is rejected before the wire type is looked at.
        if ((fieldTag >>> 3) == 0) {
            throw new n0_2("Protocol message contained an invalid tag (zero).");
        }
        // Wire types: 0 varint, 1 fixed 64-bit (8 bytes), 2 length-delimited, 3 group start, 5
        // fixed 32-bit (4 bytes). Types 4, 6 and 7 throw.
        int tagWireType = fieldTag & 7;
        if (tagWireType != 0) {
            if (tagWireType == 1) {
                long fixed64 = readFixed64(startIndex, buffer);
                unknownFieldSet.c(fieldTag, fixed64);
                return startIndex + 8;
            }
            if (tagWireType != 2) {
                if (tagWireType != 3) {
                    if (tagWireType != 5) {
                        throw new n0_2("Protocol message contained an invalid tag (zero).");
                    }
                    int fixed32 = readFixed32(startIndex, buffer);
                    unknownFieldSet.c(fieldTag, fixed32);
                    return startIndex + 4;
                }
                // A group ends at the matching end-group tag.
                int endGroupTag = (fieldTag & (-8)) | 4;
                n1_2 group = n1_2.b();
                int tag = 0;
                while (true) {
                    if (startIndex >= endIndex) {
                        break;
                    }
                    startIndex = readVarint32(buffer, startIndex, parseState);
                    tag = parseState.a;
                    if (tag == endGroupTag) {
                        break;
                    }
                    // Fields inside the group are parsed recursively into their own set, so nested
                    // groups are handled, and the whole set is stored under the group's tag.
                    startIndex = parseUnknownField(tag, buffer, startIndex, endIndex, group, parseState);
                }
                // Running past endIndex, or reaching it without the end tag, fails the parse.
                if (startIndex > endIndex || tag != endGroupTag) {
                    throw new n0_2("Failed to parse the message.");
                }
                unknownFieldSet.c(fieldTag, group);
                return startIndex;
            }
            int offset = readVarint32(buffer, startIndex, parseState);
            int length = parseState.a;
            if (length < 0) {
                throw n0_2.b();
            }
            // The length is checked against the whole buffer, not against endIndex.
            if (length > buffer.length - offset) {
                throw n0_2.c();
            }
            if (length == 0) {
                unknownFieldSet.c(fieldTag, u_2.m);
            } else {
                unknownFieldSet.c(fieldTag, u_2.j(buffer, offset, length));
            }
            return offset + length;
        } else {
            pos = readVarint64(buffer, startIndex, parseState);
            unknownFieldSet.c(fieldTag, parseState.b);
        }
        return pos;
    }

	public static int readVarint32 (byte[] buffer, int pos, oy0 parseState) {
        int next = pos + 1;
        byte b = buffer[pos];
        // A byte with its top bit set is negative as a Java byte and marks a continuation, so only
        // single-byte values take this fast path.
        if (b < 0) {
            return readVarint32Tail(b, buffer, next, parseState);
        }
        parseState.a = b;
        return next;
    }
	public static int readVarint32Tail (int firstByte, byte[] buffer, int pos, oy0 parseState) {
        byte b = buffer[pos];
        // Each byte adds 7 bits, low group first. 0xAC 0x02 gives 0x2C | 2<<7 = 300.
        int value = firstByte & 127;
        int afterSecond = pos + 1;
        if (b >= 0) {
            parseState.a = value | (b << 7);
            return afterSecond;
        }
        int value14 = value | ((b & Byte.MAX_VALUE) << 7);
        pos += 2;
        byte b2 = buffer[afterSecond];
        if (b2 >= 0) {
            parseState.a = value14 | (b2 << 14);
            return pos;
        }
        int value21 = value14 | ((b2 & Byte.MAX_VALUE) << 14);
        int afterFourth = pos + 1;
        byte b3 = buffer[pos];
        if (b3 >= 0) {
            parseState.a = value21 | (b3 << 21);
            return afterFourth;
        }
        int value28 = value21 | ((b3 & Byte.MAX_VALUE) << 21);
        pos = afterFourth + 1;
        byte b4 = buffer[afterFourth];
        if (b4 >= 0) {
            // The fifth byte is shifted by 28, so any of its bits beyond 32 fall off the int.
            parseState.a = value28 | (b4 << 28);
            return pos;
        }
        int result = value28 | ((b4 & Byte.MAX_VALUE) << 28);
        // Skips the remaining continuation bytes of an oversized varint.
        while (true) {
            int next = pos + 1;
            if (buffer[pos] >= 0) {
                parseState.a = result;
                return next;
            }
            pos = next;
        }
    }

    /**
     * Reads one varint value, then more while each is preceded by fieldTag. Like
     * parseRepeatedMessage, it returns the position of the first different tag. startIndex must
     * point at a value, not at a tag.
     */
    public static int readPackedVarints (int fieldTag, byte[] buffer, int startIndex, int endIndex, k0_2 protoList, oy0 parseState) {
        g0_2 protoListHelper = (g0_2) protoList;
        startIndex = readVarint32(buffer, startIndex, parseState);
        protoListHelper.h(parseState.a);
        while (startIndex < endIndex) {
            int pos = readVarint32(buffer, startIndex, parseState);
            if (fieldTag != parseState.a) {
                break;
            }
            startIndex = readVarint32(buffer, pos, parseState);
            protoListHelper.h(parseState.a);
        }
        return startIndex;
    }

    public static int readVarint64 (byte[] buffer, int pos, oy0 parseState) {
        int afterSecond = pos + 2;
        int next = pos + 1;
        long first = buffer[pos];
		if (first >= 0) {
            parseState.b = first;
            return next;
        }
        byte b = buffer[next];
        byte current = b;
        // The second byte's 7 bits go to shift 7, and each later byte's to 7 more. The first
        // byte's low 7 bits are OR'd in at the end, so 0xAC 0x02 also gives 300 here.
        long result = (long) (b & Byte.MAX_VALUE) << 7;

        int index = afterSecond;
        int shift = 7;
        while (current < 0) {
            current = buffer[index];
            index++;
            shift += 7;
            result |= (long) (current & Byte.MAX_VALUE) << shift;
        }
        parseState.b = (first & 127) | result;
        return index;
    }

    public static int readMessage(Object obj, k1_2 schema, byte[] data, int offset, int limit, oy0 parseState) throws n0_2 {
        int pos = offset + 1;
        int length = data[offset];
        // A length prefix longer than one byte continues through readVarint32Tail with the first
        // byte already consumed.
        if (length < 0) {
            pos = readVarint32Tail(length, data, pos, parseState);
            length = parseState.a;
        }
        // The length is bounded by limit, not by the buffer, so a nested message cannot extend
        // past its enclosing message.
        if (length < 0 || length > limit - pos) {
            throw n0_2.c();
        }
        int end = pos + length;
        // schema.i parses only the range [pos, end), and the message is then left in c for the
        // caller.
        schema.i(obj, data, pos, end, parseState);
        parseState.c = obj;
        return end;
    }

    // Reads a little-endian 64-bit value.
    public static long readFixed64 (int offset, byte[] bytes) {
        // Each byte is masked with 255L before shifting, so no byte's sign spreads into the higher
        // bits.
        long low = (bytes[offset] & 255L)
                | ((bytes[offset + 1] & 255L) << 8)
                | ((bytes[offset + 2] & 255L) << 16)
                | ((bytes[offset + 3] & 255L) << 24);
        long byte4 = (bytes[offset + 4] & 255L) << 32;
        long byte5 = (bytes[offset + 5] & 255L) << 40;
        return (bytes[offset + 6] & 255L) << 48
                | ((bytes[offset + 7] & 255L) << 56)
                | byte5
                | byte4
                | low;
    }

    /**
     * Adds b[k] in place to feature k of every batch and time step of a [batch, time, features]
     * column. b must hold at least features values.
     */
    public static final void addBias(Column x, Column b) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return;
        }
        try {
            int nBatch = x.shape[0];
            int tSteps = x.shape[1];
            int features = x.shape[2];
            float[] xD = x.data;
            float[] bD = b.data;
            for (int batch = 0; batch < nBatch; batch++) {
                for (int t = 0; t < tSteps; t++) {
                    for (int k = 0; k < features; k++) {
                        // The flat index is batch·time·features + t·features + k. For shape
                        // [2,3,4], element (1,2,3) is at 12+8+3 = 23.
                        xD[(batch * tSteps * features) + (t * features) + k] = xD[(batch * tSteps * features) + (t * features) + k] + bD[k];
                    }
                }
            }
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
        }
    }

    /**
     * Joins 2-D columns side by side. Every part must have xs[0]'s row count. An empty array
     * throws at xs[0] and yields null.
     */
    public static final Column concatColumns(Column[] xs) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return null;
        }
        try {
            int n = xs[0].shape[0];
            int totalFeat = 0;
            int length = xs.length;
            for (int i = 0; i < length; i++) {
                totalFeat += xs[i].shape[1];
            }
            Column column = new Column(new int[]{n, totalFeat});
            float[] outD = column.data;
            for (int b = 0; b < n; b++) {
                // Row b's parts are copied one after another. With widths 2 and 3, row 1 starts at
                // offset 5, the first part fills 5 to 6 and the second 7 to 9.
                int offset = (b * totalFeat) + 0;
                for (Column part : xs) {
                    float[] xD = part.data;
                    int xF = part.shape[1];
                    System.arraycopy(xD, b * xF, outD, offset, xF);
                    offset += xF;
                }
            }
            return column;
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
            return null;
        }
    }

    /**
     * Valid 1-D convolution over time with stride 1 and no padding. x is [batch, time, cIn] and w
     * is [kSize, cIn, cOut].
     */
    public static final Column convolve(Column x, Column w) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return null;
        }
        try {
            int nBatch = x.shape[0];
            int tSteps = x.shape[1];
            int cIn = x.shape[2];
            int kSize = w.shape[0];
            // Each output step needs a full window, so time 10 with a window of 3 gives 8 output
            // steps.
            int tOut = (tSteps - kSize) + 1;
            int cOut = w.shape[2];
            Column column = new Column(new int[]{nBatch, tOut, cOut});
            float[] xD = x.data;
            float[] outD = column.data;
            float[] wD = w.data;
            for (int b = 0; b < nBatch; b++) {
                for (int out = 0; out < cOut; out++) {
                    for (int o = 0; o < tOut; o++) {
                        float sum = 0.0f;
                        for (int k = 0; k < kSize; k++) {
                            for (int c = 0; c < cIn; c++) {
                                // The weight index ((k·cIn)+c)·cOut+out reads w as
                                // [kSize][cIn][cOut].
                                sum += xD[(b * tSteps * cIn) + ((k + o) * cIn) + c] * wD[(((k * cIn) + c) * cOut) + out];
                            }
                        }
                        outD[(b * tOut * cOut) + (o * cOut) + out] = sum;
                    }
                }
            }
            return column;
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
            return null;
        }
    }

    public static final Column linear(Column x, Column w, Column b) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return null;
        }
        try {
            int n = x.shape[0];
            // The bias length sets the output width and must equal w's second dimension. If matMul
            // returns null, the NullPointerException that follows is handled below and null is
            // returned.
            int cOut = b.shape[0];
            Column mm = matMul(x, w);
            float[] bD = b.data;
            float[] outD = mm.data;
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < cOut; j++) {
                    outD[(i * cOut) + j] = outD[(i * cOut) + j] + bD[j];
                }
            }
            return mm;
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
            return null;
        }
    }

    /**
     * Each string is tokenized and its first 128 ids select rows of w, which is [vocab, cIn]. The
     * output is [samples, 128, cIn]. Fewer than 128 ids, or an id past the table, throws and
     * yields null.
     */
    public static final Column embedLookup(String[] idxs, Column w) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return null;
        }
        try {
            int nSamples = idxs.length;
            int cIn = w.shape[1];
            Column column = new Column(new int[]{nSamples, 128, cIn});
            float[] outD = column.data;
            float[] wD = w.data;
            for (int i = 0; i < nSamples; i++) {
                int[] ids = TensorUtils.INSTANCE.tokenize(idxs[i]);
                for (int t = 0; t < 128; t++) {
                    System.arraycopy(wD, ids[t] * cIn, outD, (i * 128 * cIn) + (t * cIn), cIn);
                }
            }
            return column;
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
            return null;
        }
    }

    /**
     * Flattens in place every dimension after the first. Shape [2,3,4] becomes [2,12]. Columns
     * with one dimension are left as they are.
     */
    public static final void flatten(Column x) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return;
        }
        try {
            if (1 < x.shape.length) {
                int flatF = 1;
                int length = x.shape.length;
                for (int i = 1; i < length; i++) {
                    flatF *= x.shape[i];
                }
                x.shape = new int[]{x.shape[0], flatF};
                // A new array of the new element count is allocated, and at most min(old size, new
                // count) values are copied into it.
                int sizeC = TensorUtils.elementCount(x.shape);
                float[] data = new float[sizeC];
                int sizeO = Math.min(x.size, sizeC);
                System.arraycopy(x.data, 0, data, 0, sizeO);
                x.data = data;
                x.size = sizeC;
            }
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
        }
    }

    /**
     * EdgeEffect distance exists from API 31. Older versions report 0.
     */
    public static float getDistance (EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.getDistance(edgeEffect);
        }
        return 0.0f;
    }

    /**
     * Sliding maximum over time, with window k and stride 1. Values [1,5,2,4] with k=2 give
     * [5,5,4].
     */
    public static final Column maxPool(Column x, int k) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return null;
        }
        try {
            int nBatch = x.shape[0];
            int tSteps = x.shape[1];
            int features = x.shape[2];
            int tOut = (tSteps - k) + 1;
            Column column = new Column(new int[]{nBatch, tOut, features});
            float[] xD = x.data;
            float[] outD = column.data;
            for (int b = 0; b < nBatch; b++) {
                for (int f = 0; f < features; f++) {
                    for (int t = 0; t < tOut; t++) {
                        int o = (b * tOut * features) + (t * features) + f;
                        int xsO = (b * tSteps * features) + (t * features) + f;
                        // Starting at negative infinity lets any real value in the window replace
                        // it.
                        outD[o] = Float.NEGATIVE_INFINITY;
                        for (int pp = 0; pp < k; pp++) {
                            float xSi = xD[xsO + (pp * features)];
                            outD[o] = Math.max(outD[o], xSi);
                        }
                    }
                }
            }
            return column;
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
            return null;
        }
    }

	/**
	 * Takes and releases LockHolder.lock twice. lock() blocks while another thread holds it, so
	 * the call returns only after that thread lets go. uri is not read.
	 */
	public static void touchLock (Uri uri) {
		ReentrantLock reentrantLock = LockHolder.lock;
		reentrantLock.lock();
		reentrantLock.unlock();
		reentrantLock.lock();
		reentrantLock.unlock();
	}

	public static MappedByteBuffer mapFile (Context context, Uri musicFileUri) {
		  ContentResolver contentResolver = context.getContentResolver();
		  // The descriptor is opened read-only, and a null descriptor yields null.
		  try (ParcelFileDescriptor descriptor = FileDescriptorCompat.open(contentResolver, musicFileUri, "r", null)) {
			  if (descriptor == null) { return null; }

			  try (FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor())) {
				  FileChannel channel = fileInputStream.getChannel(); long size = channel.size();
				  // The whole file is mapped read-only. The mapping stays usable after the try
				  // blocks close the stream and descriptor, because a MappedByteBuffer does not
				  // depend on its channel staying open. Any IOException yields null.
				  return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
			  }
		  } catch (IOException e) { return null; }
    }

    /**
     * x is [batch, features] and w is [features, cOut], with features taken from w. Each output
     * cell is zeroed and then summed over features.
     */
    public static final Column matMul(Column x, Column w) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return null;
        }
        try {
            int nBatch = x.shape[0];
            int features = w.shape[0];
            int cOut = w.shape[1];
            Column column = new Column(new int[]{nBatch, cOut});
            float[] xD = x.data;
            float[] wD = w.data;
            float[] outD = column.data;
            for (int b = 0; b < nBatch; b++) {
                for (int o = 0; o < cOut; o++) {
                    int out = (b * cOut) + o;
                    outD[out] = 0.0f;
                    for (int f = 0; f < features; f++) {
                        outD[out] = outD[out] + (xD[(b * features) + f] * wD[(f * cOut) + o]);
                    }
                }
            }
            return column;
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
            return null;
        }
    }

	public static float pullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement)
	{
		float distance;
		// From API 31 the platform's own pull distance is returned. Older versions call onPull and
		// report the whole requested delta as consumed.
		if (Build.VERSION.SDK_INT >= 31) {
			distance = EdgeEffectApi31.onPullDistance(edgeEffect, deltaDistance, displacement);
		} else {
			EdgeEffectLegacy.onPull(edgeEffect, deltaDistance, displacement);
			distance = deltaDistance;
		}
		return distance;
	}

    public abstract InputFilter[] applyFilters(InputFilter[] inputFilterArr);

    public static final void relu(Column x) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return;
        }
        try {
            float[] d = x.data;
            int length = d.length;
            for (int i = 0; i < length; i++) {
                // NaN compares false with 0, so NaN entries are left unchanged.
                if (d[i] < 0.0f) {
                    d[i] = 0.0f;
                }
            }
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
        }
    }

    public static final void softmax(Column x) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return;
        }
        try {
            int nBatch = x.shape[0];
            int cOut = x.shape[1];
            float[] d = x.data;
            for (int i = 0; i < nBatch; i++) {
                int irec = i * cOut;
                int irecend = irec + cOut;
                // The running maximum starts at Float.MIN_VALUE, the smallest positive float, so
                // every exponent below is at most zero and exp cannot overflow.
                float oldmax = Float.MIN_VALUE;
                for (int j = irec; j < irecend; j++) {
                    float f = d[j];
                    if (f > oldmax) {
                        oldmax = f;
                    }
                }
                float summ = 0.0f;
                for (int j2 = irec; j2 < irecend; j2++) {
                    // Row [1,2] gives max 2, exponentials 0.368 and 1, sum 1.368, and
                    // probabilities 0.269 and 0.731.
                    d[j2] = (float) Math.exp(d[j2] - oldmax);
                    summ += d[j2];
                }
                for (int j3 = irec; j3 < irecend; j3++) {
                    d[j3] = d[j3] / summ;
                }
            }
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
        }
    }

    public abstract void setAnimating(boolean isAnimating);

    public abstract void setVisible(boolean isVisible);

    public static final Column transpose(Column x) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return null;
        }
        try {
            int h = x.shape[0];
            int w = x.shape[1];
            Column column = new Column(new int[]{w, h});
            float[] d = x.data;
            float[] outD = column.data;
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    // Element (i,j) of an h×w input moves to (j,i). In a 2×3 input, (0,2) goes to
                    // flat index 2·2+0 = 4.
                    outD[(j * h) + i] = d[(i * w) + j];
                }
            }
            return column;
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
            return null;
        }
    }

    /**
     * Reverses all three axes, [n,t,c] to [c,t,n].
     */
    public static final Column permute(Column x) {
        if (CrashGuard.isCrashing(CodecUtil.class)) {
            return null;
        }
        try {
            int nBatch = x.shape[0];
            int tSteps = x.shape[1];
            int cIn = x.shape[2];
            Column column = new Column(new int[]{cIn, tSteps, nBatch});
            float[] d = x.data;
            float[] outD = column.data;
            for (int b = 0; b < nBatch; b++) {
                for (int t = 0; t < tSteps; t++) {
                    for (int c = 0; c < cIn; c++) {
                        // Input (b,t,c) lands at c·n·t + t·n + b. With n=2, t=3, c=4, element
                        // (1,0,2) goes to 13.
                        outD[(t * nBatch) + (c * nBatch * tSteps) + b] = d[(t * cIn) + (b * tSteps * cIn) + c];
                    }
                }
            }
            return column;
        } catch (Throwable th) {
            CrashGuard.handle(CodecUtil.class, th);
            return null;
        }
    }
}
