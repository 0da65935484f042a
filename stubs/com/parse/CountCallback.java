// Stand-in for the Parse SDK class CountCallback (in-memory, for running under Robolectric).
package com.parse;

public abstract class CountCallback {

    public abstract void done(int count, ParseException e);
}
