// Stand-in for the Parse SDK class ParseFile (in-memory, for running under Robolectric).
package com.parse;

public class ParseFile {

    private final String name;
    private final byte[] data;
    private final String contentType;

    public ParseFile(String name, byte[] data, String contentType) {
        this.name = name;
        this.data = data;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() throws ParseException {
        return data;
    }
}
