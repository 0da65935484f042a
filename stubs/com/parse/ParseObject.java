// Stand-in for the Parse SDK class ParseObject (in-memory, for running under Robolectric).
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParseObject {

    // The one backend of the whole process: class name -> object id -> stored fields.
    private static final Map<String, Map<String, Map<String, Object>>> STORE = new HashMap<>();

    private final String className;
    private String objectId;
    private final Map<String, Object> fields = new HashMap<>();

    public ParseObject(String className) {
        this.className = className;
    }

    public static ParseObject createWithoutData(String className, String objectId) {
        ParseObject object = new ParseObject(className);
        object.objectId = objectId;
        return object;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public String getString(String key) {
        Object value = fields.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = fields.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public ParseObject getParseObject(String key) {
        Object value = fields.get(key);
        return value instanceof ParseObject ? (ParseObject) value : null;
    }

    public ParseGeoPoint getParseGeoPoint(String key) {
        Object value = fields.get(key);
        return value instanceof ParseGeoPoint ? (ParseGeoPoint) value : null;
    }

    public ParseFile getParseFile(String key) {
        Object value = fields.get(key);
        return value instanceof ParseFile ? (ParseFile) value : null;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    // Creates the object (under a new id, or under the id set on it) or merges its fields over the stored ones.
    public void save() throws ParseException {
        synchronized (STORE) {
            Map<String, Map<String, Object>> objects = STORE.get(className);
            if (objects == null) {
                objects = new LinkedHashMap<>();
                STORE.put(className, objects);
            }
            if (objectId == null) {
                objectId = newObjectId(objects);
            }
            Map<String, Object> stored = objects.get(objectId);
            if (stored == null) {
                stored = new HashMap<>();
                objects.put(objectId, stored);
            }
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                Object value = field.getValue();
                if (value instanceof ParseObject && ((ParseObject) value).objectId == null) {
                    ((ParseObject) value).save();
                }
                stored.put(field.getKey(), detach(value));
            }
        }
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /**
     * Unlike the Parse SDK, which saves on a background thread, this saves synchronously before
     * returning; only the callback is posted to the main looper.
     */
    public void saveInBackground(final SaveCallback callback) {
        ParseException error = null;
        try {
            save();
        } catch (ParseException e) {
            error = e;
        }
        final ParseException result = error;
        if (callback != null) {
            post(() -> callback.done(result));
        }
    }

    public void fetch() throws ParseException {
        synchronized (STORE) {
            Map<String, Object> stored = storedFields(className, objectId);
            if (stored == null) {
                throw new ParseException(ParseException.OBJECT_NOT_FOUND, "object not found for fetch");
            }
            fields.clear();
            for (Map.Entry<String, Object> field : stored.entrySet()) {
                fields.put(field.getKey(), detach(field.getValue()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
        ParseException error = null;
        try {
            fetch();
        } catch (ParseException e) {
            error = e;
        }
        final T object = error == null ? (T) this : null;
        final ParseException result = error;
        post(() -> callback.done(object, result));
    }

    // Package-private helpers for ParseQuery.

    String getClassName() {
        return className;
    }

    Object get(String key) {
        return fields.get(key);
    }

    // A fresh copy of the stored object, or null when there is none.
    static ParseObject load(String className, String objectId) {
        ParseObject object = createWithoutData(className, objectId);
        try {
            object.fetch();
        } catch (ParseException e) {
            return null;
        }
        return object;
    }

    // Fresh copies of all stored objects of a class, oldest first.
    static List<ParseObject> loadAll(String className) {
        synchronized (STORE) {
            List<ParseObject> objects = new ArrayList<>();
            Map<String, Map<String, Object>> stored = STORE.get(className);
            if (stored != null) {
                for (String objectId : stored.keySet()) {
                    objects.add(load(className, objectId));
                }
            }
            return objects;
        }
    }

    private static Map<String, Object> storedFields(String className, String objectId) {
        Map<String, Map<String, Object>> objects = STORE.get(className);
        return objects == null || objectId == null ? null : objects.get(objectId);
    }

    // ParseObject values are kept and handed out as pointers (class name + id, no data).
    private static Object detach(Object value) {
        if (value instanceof ParseObject) {
            ParseObject object = (ParseObject) value;
            return createWithoutData(object.className, object.objectId);
        }
        return value;
    }

    private static String newObjectId(Map<String, Map<String, Object>> objects) {
        String objectId;
        do {
            objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        } while (objects.containsKey(objectId));
        return objectId;
    }

    // Runs a callback on the main looper, as the SDK hands back results.
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
