// Stand-in for the Parse SDK class FindCallback (in-memory, for running under Robolectric).
package com.parse;

import java.util.List;

public abstract class FindCallback<T extends ParseObject> {

    public abstract void done(List<T> objects, ParseException e);
}
