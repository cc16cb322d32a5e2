/*
 * Holds a named event with a category, id, timestamp and a map of number or string extras. write
 * emits a tag of 5 and the fields, and computeSize mirrors them. toBytes and fromBytes turn the
 * extras map into a self-describing byte layout and back.
 */
package com.obvivex.analyticssdk.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DataRecord implements Payload {
    public String name;
    public String category;

    public long recordId = -1;

    public String sessionId;

    public long timestamp;

    //number & string
    public Map<String, Object> extras;

    @Override
    public void write(PayloadOutput out) throws IOException {
        // The tag counts the fields written after it: name, category, recordId, timestamp and extras
        // make five.
        out.writeTag(5);
        out.writeString(name);
        out.writeString(category);
        // Only the low 32 bits of recordId are written; computeSize casts the same way so the
        // sizes match.
        out.writeInt((int) recordId);
        out.writeLong(timestamp);
        out.writeMap(extras);
    }

    public byte[] serializeExtras() {
        return DataRecord.toBytes(extras);
    }

    @Override
    public int computeSize() {
        // Extras are counted as the byte array from serializeExtras, which is null for a null or
        // empty map.
        return PayloadOutput.sizeOfInt(5) +
                PayloadOutput.sizeOfString(name) +
                PayloadOutput.sizeOfString(category) +
                PayloadOutput.sizeOfInt((int) recordId) +
                PayloadOutput.sizeOfLong(timestamp) +
                PayloadOutput.sizeOfBytes(serializeExtras());
    }

    /**
     * number / string
     */
    public static byte[] toBytes(Map<String, Object> map) {
        // A null or empty map gives null rather than an empty array, and fromBytes maps null or
        // empty input back to null.
        if (map == null || map.size() == 0) {
            return null;
        }

        int count = map.size();

        ByteArrayOutputStream out = null;
        DataOutputStream dos = null;
        byte[] bytes = null;

        try {
            out = new ByteArrayOutputStream();
            dos = new DataOutputStream(out);
            // The layout is an int entry count, then for each entry a modified-UTF-8 key, an int
            // type marker and the value.
            dos.writeInt(count);

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                dos.writeUTF(entry.getKey());

                Object value = entry.getValue();


                if (value instanceof Number) {

                    // Integer and Long both go out as a long under marker '7', so an Integer 3
                    // comes back as Long 3. Any other Number, such as Float or Short, goes out as
                    // a double under 'B' and comes back as Double.
                    if (value instanceof Integer || value instanceof Long) {
                        dos.writeInt('7');
                        dos.writeLong(((Number) value).longValue());
                    } else {
                        dos.writeInt('B');
                        dos.writeDouble(((Number) value).doubleValue());
                    }

                } else if (value == null || value instanceof String) {

                    dos.writeInt('X');

                    String str = (value == null) ? "" : (String) value;
                    dos.writeUTF(str);
                } else {
                    // Any other value type drops the whole map and returns null; the finally block
                    // still closes both streams.
                    return null;
                }
            }

            bytes = out.toByteArray();

        } catch (Exception e) {
            // On failure bytes stays null. For example, a key or string over 65535 encoded bytes
            // makes writeUTF throw, and a null key throws too.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }


    /**
     * Reverses toBytes: '7' values come back as Long, 'B' values as Double and 'X' values as
     * String.
     */
    public static Map<String, Object> fromBytes(byte[] bytes) {//字母转string or number


        if (bytes == null || bytes.length == 0) {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>();


        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {

            bais = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bais);


            // The loop trusts the stored count; data that ends early makes a read throw
            // EOFException, which returns null.
            int count = dis.readInt();

            for (int i = 0; i < count; i++) {

                String key = dis.readUTF();

                int vtype = dis.readInt();
                Object value;
                if (vtype == 'B') {
                    value = dis.readDouble();
                } else if (vtype == '7') {
                    value = dis.readLong();
                } else if (vtype == 'X') {
                    value = dis.readUTF();
                } else {
                    // An unknown marker returns null and discards the entries read so far.
                    return null;
                }

                map.put(key, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }
}
