/*
 * Converts values to and from byte arrays and strings for transfer. Objects go through Gson as
 * UTF-8 JSON, and Transferable objects get beforeSend before encoding and afterReceive after
 * decoding. Int and float arrays use a four-byte little-endian layout, and a bitmap with its uri
 * is packed with Java object serialization. Each decoder expects exactly the layout its paired
 * encoder writes. The JSON and bitmap paths log or print any exception and return null rather than
 * throwing.
 */
package com.sytevel.core.wear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sytevel.models.wear.Transferable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

public class ByteConverter {

    /**
     * Each thread lazily gets its own Gson through initialValue on its first getGson call, so no
     * single instance is shared across threads.
     */
    private static final ThreadLocal<Gson> GSON_INSTANCE = new ThreadLocal<Gson>() {
        @Override
        protected Gson initialValue() {
            return new GsonBuilder().create();
        }
    };

    private static Gson getGson() {
        return GSON_INSTANCE.get();
    }

    /**
     * Decodes UTF-8 JSON bytes into an instance of type, then runs afterReceive when the result is
     * Transferable. Any exception, such as malformed JSON or one thrown by afterReceive, is logged
     * and yields null.
     */
    public static <T> T fromBytes(byte[] bytes, Class<T> type) {
        JsonReader jsonReader = null;
        ByteArrayInputStream inputBuffer = new ByteArrayInputStream(bytes);
        try {
            jsonReader = new JsonReader(new InputStreamReader(inputBuffer, "UTF-8"));
            Gson gson = getGson();
            T object = gson.fromJson(jsonReader, type);
            if(object instanceof Transferable){
                ((Transferable) object).afterReceive();
            }
            return object;
        }
        catch (Exception e) {
            Log.e("ByteConv", "Exception converting from json", e);
            return null;
        }
        finally {
            // A failure while closing is swallowed so it cannot replace the value or null already
            // chosen.
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the first four bytes as a little-endian int, so {0x04, 0x03, 0x02, 0x01} gives
     * 0x01020304. Masking with 0xFF stops a negative byte such as 0xFF from sign-extending and
     * setting every higher bit. Fewer than four bytes throws ArrayIndexOutOfBoundsException, and
     * bytes after the fourth are ignored.
     */
    public static int fromBytesInt(byte[] array) {
        int i = 0;
        return ((array[i++] & 0xFF)) | ((array[i++] & 0xFF) << 8) | ((array[i++] & 0xFF) << 16) | ((array[i++] & 0xFF) << 24);
    }

    public static int[] fromBytesIntArray(byte[] array) {
        // Integer division drops a trailing partial group, so a 10-byte array yields two ints and
        // its last two bytes are ignored.
        int[] intArray = new int[array.length / 4];

        int j = 0;
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = ((array[j++] & 0xFF)) | ((array[j++] & 0xFF) << 8) | ((array[j++] & 0xFF) << 16) | ((array[j++] & 0xFF) << 24);
        }

        return intArray;
    }

    public static float[] fromBytesFloatArray(byte[] array) {
        float[] floatArray = new float[array.length / 4];

        int j = 0;
        for (int i = 0; i < floatArray.length; i++) {
            // Rebuilds the little-endian bit pattern written by getBytes(float[]) and reinterprets
            // it as a float, so -0.0f and infinities come back unchanged.
            int integer = ((array[j++] & 0xFF)) | ((array[j++] & 0xFF) << 8) | ((array[j++] & 0xFF) << 16) | ((array[j++] & 0xFF) << 24);
            floatArray[i] = Float.intBitsToFloat(integer);
        }

        return floatArray;
    }

    /**
     * Encodes object as UTF-8 JSON using the declared type, calling beforeSend first when it is
     * Transferable. Any exception is logged and yields null.
     */
    public static <T>byte[] getBytes(T object, Class<T> type) {
        ByteArrayOutputStream outputBuffer = null;
        JsonWriter jsonWriter = null;
        try {
            outputBuffer = new ByteArrayOutputStream();
            jsonWriter = new JsonWriter(new OutputStreamWriter(outputBuffer, "UTF-8"));
            Gson gson = getGson();
            if(object instanceof Transferable) {
                ((Transferable) object).beforeSend();
            }
            gson.toJson(object, type, jsonWriter);
            // Closing flushes characters still held by the OutputStreamWriter into outputBuffer
            // before toByteArray copies it. Clearing the reference keeps the finally block from
            // closing the writer a second time.
            jsonWriter.close();
            jsonWriter = null;
            return outputBuffer.toByteArray();
        }
        catch (Exception e) {
            Log.e("ByteConv", "Exception converting object", e);
            return null;
        }
        finally {
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static byte[] getBytes(float[] values) {
        int pos = 0;
        // Each value becomes four bytes, lowest byte first, the layout fromBytesFloatArray reads
        // back. An empty input gives an empty array.
        byte array[] = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++)
        {
            int v = Float.floatToIntBits(values[i]);
            array[pos++] = (byte) ((v >>> 0) & 0xFF);
            array[pos++] = (byte) ((v >>> 8) & 0xFF);
            array[pos++] = (byte) ((v >>> 16) & 0xFF);
            array[pos++] = (byte) ((v >>> 24) & 0xFF);
        }
        return array;
    }

    public static byte[] getBytes(int[] values) {
        int pos = 0;
        // Same layout as fromBytesIntArray reads: the value 0x01020304 is stored as 0x04, 0x03,
        // 0x02, 0x01.
        byte array[] = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++)
        {
            int v = values[i];
            array[pos++] = (byte) ((v >>> 0) & 0xFF);
            array[pos++] = (byte) ((v >>> 8) & 0xFF);
            array[pos++] = (byte) ((v >>> 16) & 0xFF);
            array[pos++] = (byte) ((v >>> 24) & 0xFF);
        }
        return array;
    }

    public static byte[] getBytes(int v) {
        int pos = 0;
        byte array[] = new byte[4];
        array[pos++] = (byte) ((v >>> 0) & 0xFF);
        array[pos++] = (byte) ((v >>> 8) & 0xFF);
        array[pos++] = (byte) ((v >>> 16) & 0xFF);
        array[pos++] = (byte) ((v >>> 24) & 0xFF);
        return array;
    }

    /**
     * Same encoding as the generic getBytes, including the beforeSend call, but returns the JSON
     * text itself. Errors are logged and give null.
     */
    public static <T> String getString(T object, Class<T> type) {
        try {
            Gson gson = getGson();
            if(object instanceof Transferable) {
                ((Transferable) object).beforeSend();
            }
            return gson.toJson(object, type);
        }
        catch (Exception e) {
            Log.e("ByteConv", "Exception converting object", e);
            return null;
        }
    }

    /**
     * Reads until read returns -1 and leaves the stream open for the caller to close. An
     * IOException from read propagates.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Transform a Bitmap and an Uri in a byte array
     * @param bitmap
     * @param uri
     * @return byte array
     */
    public static byte[] getBytesFromBitmap(Bitmap bitmap, String uri) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            // The uri string goes first and the PNG bytes second, as separate objects;
            // fromBytesBitmap reads them back in this order and with these types.
            ObjectOutputStream stream = new ObjectOutputStream(byteOutStream);
            stream.writeObject(uri);

            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);

            stream.writeObject(byteArrayBitmapStream.toByteArray());

            // Closing flushes the object stream's buffer into byteOutStream before its bytes are
            // copied. Any exception, for example from a null bitmap, leaves the result null.
            stream.close();
            bytes = byteOutStream.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static class BitmapInfo {
        public Bitmap bitmap;
        public String uri;
    }

    /**
     * Transform a byte array into an object contain a Bitmap and an Uri
     * @param bytes
     * @return BitmapInfo containing a bitmap and an Uri
     */
    public static BitmapInfo fromBytesBitmap(byte[] bytes) {
        BitmapInfo bitmapInfo = null;
        try {
            ByteArrayInputStream byteInStream = new ByteArrayInputStream(bytes);
            // Only String and byte[] classes may be resolved, and any proxy class is rejected. A
            // stream holding any other serialized type therefore throws InvalidClassException, and
            // the method returns null.
            ObjectInputStream objectInputStream = new ObjectInputStream(byteInStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!byte[].class.getName().equals(name) && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in bitmap data");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in bitmap data");
                }
            };

            bitmapInfo = new BitmapInfo();

            Object dataUri = objectInputStream.readObject();
            bitmapInfo.uri = (String) dataUri;

            Object dataBitmap = objectInputStream.readObject();
            byte[] bitmapBytes = (byte[]) dataBitmap;
            // decodeByteArray returns null for bytes it cannot decode as an image, so bitmap can
            // be null even though uri was read.
            bitmapInfo.bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);

            objectInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            // A failure after the holder is created, such as a wrong cast or a truncated stream,
            // discards the partly filled holder.
            bitmapInfo = null;
        }
        return bitmapInfo;
    }

}
