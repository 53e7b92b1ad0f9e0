// Stand-in for com.google.firebase:firebase-database, which no registry here serves: one location's
// JSON as read over REST (org.json values), with its children in query order and getValue mapping
// a JSON object onto a model class's fields by name, as the app's ShowRelease.FromFirebase expects.
package com.google.firebase.database;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSnapshot {

    private static final String TAG = "DataSnapshot";

    private final Object value;
    private final List<DataSnapshot> children;

    DataSnapshot(Object value, List<DataSnapshot> children) {
        this.value = value;
        this.children = children;
    }

    public Iterable<DataSnapshot> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(convert(value, type));
    }

    Object childValue(String name) {
        return value instanceof JSONObject ? ((JSONObject) value).opt(name) : null;
    }

    static List<DataSnapshot> childrenOf(Object value) {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            // Keys are sorted as plain strings here, so "10" comes before "9"; Firebase puts keys
            // that parse as 32-bit integers first, in numeric order, and only then the other keys
            // as strings.
            Collections.sort(keys);
            for (String childKey : keys) {
                Object childValue = object.opt(childKey);
                children.add(new DataSnapshot(childValue, childrenOf(childValue)));
            }
        }
        return children;
    }

    private static Object convert(Object json, Class<?> type) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            return toObject((JSONObject) json, type);
        }
        if (json instanceof Number) {
            Number number = (Number) json;
            if (type == Long.class || type == long.class) {
                return number.longValue();
            }
            if (type == Integer.class || type == int.class) {
                return number.intValue();
            }
            if (type == Double.class || type == double.class) {
                return number.doubleValue();
            }
            if (type == Float.class || type == float.class) {
                return number.floatValue();
            }
        }
        if (type == String.class && !(json instanceof JSONArray)) {
            // Any value that is not an array, numbers and booleans included, becomes its text in
            // this stub, unlike Firebase, which throws when a number or boolean is read into a
            // String.
            return String.valueOf(json);
        }
        if (type.isInstance(json) || (type == boolean.class && json instanceof Boolean)) {
            return json;
        }
        // This stub throws IllegalStateException for a value it cannot convert, where Firebase
        // throws DatabaseException.
        throw new IllegalStateException("Can't convert " + json.getClass().getSimpleName() + " to " + type.getName());
    }

    private static Object toObject(JSONObject json, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object result = constructor.newInstance();
            Set<String> known = new HashSet<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    known.add(field.getName());
                    Object fieldValue = convert(json.opt(field.getName()), field.getType());
                    if (fieldValue != null) {
                        field.setAccessible(true);
                        field.set(result, fieldValue);
                    }
                }
            }
            if (!type.isAnnotationPresent(IgnoreExtraProperties.class)) {
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String name = it.next();
                    if (!known.contains(name)) {
                        Log.w(TAG, "No field for " + name + " found on " + type.getName());
                    }
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't map JSON onto " + type.getName(), e);
        }
    }
}
