/*
 * Builds a binary message in memory. Callers such as the Payload types push fields through the
 * write methods into one buffer and read the result with toByteArray. The static sizeOf methods
 * predict each write's byte count without writing anything. writeRecord hands this writer to a
 * Payload, so nested records land in the same buffer in call order. Each size method must match
 * its write method byte for byte, because computeSize totals are built from them.
 */
package com.obvivex.analyticssdk.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Big-endian binary writer with fixed widths as in DataOutputStream. Strings and byte arrays are
 * an int length followed by the bytes; null is the length -1 and no bytes.
 */
public class PayloadOutput {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Every write goes through this stream into the buffer above, so toByteArray returns
     * everything written so far, in order.
     */
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void writeTag(int tag) throws IOException {
        out.writeInt(tag);
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    public void writeDouble(double v) throws IOException {
        out.writeDouble(v);
    }

    public void writeBoolean(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    public void writeString(String s) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters: "é" is written as the length 2
        // followed by two bytes.
        writeBytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    public void writeBytes(byte[] b) throws IOException {
        if (b == null) {
            // -1 keeps null apart from an empty array, which writes the length 0 and no bytes.
            out.writeInt(-1);
            return;
        }
        out.writeInt(b.length);
        out.write(b);
    }

    public void writeMap(Map<String, Object> map) throws IOException {
        // If DataRecord.toBytes returns null, as the tests show for a map holding a value of an
        // unsupported type, the map is written as null, the length -1.
        writeBytes(DataRecord.toBytes(map));
    }

    public void writeRecord(Payload record) throws IOException {
        record.write(this);
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public static int sizeOfInt(int v) {
        // The argument is ignored, because an int here takes four bytes whatever its value.
        return 4;
    }

    public static int sizeOfLong(long v) {
        return 8;
    }

    public static int sizeOfDouble(double v) {
        return 8;
    }

    public static int sizeOfBoolean(boolean v) {
        return 1;
    }

    public static int sizeOfString(String s) {
        // Encodes the string a second time, so the count is the same UTF-8 byte length that
        // writeString emits.
        return sizeOfBytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    public static int sizeOfBytes(byte[] b) {
        return 4 + (b == null ? 0 : b.length);
    }
}
