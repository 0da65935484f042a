// Stand-in for the Parse SDK class ParseQuery (in-memory, for running under Robolectric).
package com.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {

    private final String className;
    private final Map<String, Object> equalTo = new LinkedHashMap<>();
    private String nearKey;
    private ParseGeoPoint nearPoint;

    private ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<T>(className);
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, value);
        return this;
    }

    public ParseQuery<T> whereNear(String key, ParseGeoPoint point) {
        nearKey = key;
        nearPoint = point;
        return this;
    }

    @SuppressWarnings("unchecked")
    public void getInBackground(String objectId, final GetCallback<T> callback) {
        ParseObject found = null;
        if (objectId != null && !objectId.isEmpty()) {
            found = ParseObject.load(className, objectId);
        }
        if (found != null && !matches(found)) {
            found = null;
        }
        final T object = (T) found;
        final ParseException error = found == null
                ? new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query")
                : null;
        ParseObject.post(() -> callback.done(object, error));
    }

    public void countInBackground(final CountCallback callback) {
        final int count = find().size();
        ParseObject.post(() -> callback.done(count, null));
    }

    /**
     * Unlike Parse, which returns at most 100 results by default and can report network or server
     * failures, this stub returns every match and always passes a null error.
     */
    public void findInBackground(final FindCallback<T> callback) {
        final List<T> objects = find();
        ParseObject.post(() -> callback.done(objects, null));
    }

    @SuppressWarnings("unchecked")
    private List<T> find() {
        List<T> results = new ArrayList<>();
        for (ParseObject object : ParseObject.loadAll(className)) {
            if (matches(object)) {
                results.add((T) object);
            }
        }
        if (nearKey != null) {
            Collections.sort(results, new Comparator<T>() {
                @Override
                public int compare(T a, T b) {
                    return Double.compare(distance(a.getParseGeoPoint(nearKey), nearPoint),
                            distance(b.getParseGeoPoint(nearKey), nearPoint));
                }
            });
        }
        return results;
    }

    private boolean matches(ParseObject object) {
        for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
            if (!sameValue(object.get(condition.getKey()), condition.getValue())) {
                return false;
            }
        }
        return nearKey == null || object.getParseGeoPoint(nearKey) != null;
    }

    // Pointers are equal when they name the same object; other values by equals.
    private static boolean sameValue(Object actual, Object expected) {
        if (actual instanceof ParseObject && expected instanceof ParseObject) {
            ParseObject a = (ParseObject) actual;
            ParseObject b = (ParseObject) expected;
            return a.getClassName().equals(b.getClassName())
                    && a.getObjectId() != null && a.getObjectId().equals(b.getObjectId());
        }
        return actual == null ? expected == null : actual.equals(expected);
    }

    // Great-circle distance in radians (haversine).
    private static double distance(ParseGeoPoint from, ParseGeoPoint to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
