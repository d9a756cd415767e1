/*
 * Lets Gson read the server's number fields leniently. The factory gives an adapter for int, long,
 * float and double fields, primitive or boxed, and returns null for every other type so Gson uses
 * its own adapters there. The adapter reads each value as a string, so a JSON number and a quoted
 * number take the same path. It then turns the value into the field's own type.
 */
package com.welnora.minecloud.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Lenient numbers for server JSON: a number field may come as a string, and an empty or
 * unreadable string reads as 0.
 */
public class GsonAdapters {

    private GsonAdapters() {
    }

    public static final TypeAdapterFactory TYPE_ADAPTER_FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            if (raw == int.class || raw == Integer.class || raw == long.class || raw == Long.class
                    || raw == double.class || raw == Double.class || raw == float.class || raw == Float.class) {
                // raw.isPrimitive() decides what a JSON null becomes: 0 for a primitive field,
                // which cannot hold null, and null for a boxed one.
                return (TypeAdapter<T>) new LenientNumberAdapter(raw, raw.isPrimitive());
            }
            return null;
        }
    };

    private static final class LenientNumberAdapter extends TypeAdapter<Number> {
        private final Class<?> type;
        private final boolean primitive;

        LenientNumberAdapter(Class<?> type, boolean primitive) {
            this.type = type;
            this.primitive = primitive;
        }

        @Override
        public void write(JsonWriter out, Number value) throws IOException {
            out.value(value);
        }

        @Override
        public Number read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return primitive ? convert(0) : null;
            }
            String text = in.nextString().trim();
            // Longs try an exact integer parse first because a double loses precision above 2^53:
            // "9007199254740993" would come back as ...992.
            if ((type == long.class || type == Long.class) && !text.isEmpty()) {
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException ignored) {
                    // not a plain integer; read it as a decimal below
                }
            }
            try {
                // The casts in convert truncate toward zero, so "12.9" gives 12 for an int and
                // "3.5" gives 3 for a long.
                return convert(Double.parseDouble(text.isEmpty() ? "0" : text));
            } catch (NumberFormatException e) {
                return convert(0);
            }
        }

        private Number convert(double d) {
            if (type == int.class || type == Integer.class) {
                return (int) d;
            } else if (type == long.class || type == Long.class) {
                return (long) d;
            } else if (type == float.class || type == Float.class) {
                return (float) d;
            }
            return d;
        }
    }
}
