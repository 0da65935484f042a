// Stand-in for the Parse SDK class SaveCallback (in-memory, for running under Robolectric).
package com.parse;

public abstract class SaveCallback {

    public abstract void done(ParseException e);
}
