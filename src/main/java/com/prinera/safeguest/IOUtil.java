/*
 * Reads a whole file into a byte array and writes a byte array to a file. Each stream is closed in
 * a finally block, even when the transfer throws.
 */
package com.prinera.safeguest;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOUtil {

    public static byte[] readFile(File file) throws IOException {
        // The array is sized from the length at call time; readFully throws EOFException if the
        // file turns out shorter.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }

    public static void saveFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
