// Stand-in for the Parse SDK class GetCallback (in-memory, for running under Robolectric).
package com.parse;

public abstract class GetCallback<T extends ParseObject> {

    public abstract void done(T object, ParseException e);
}
