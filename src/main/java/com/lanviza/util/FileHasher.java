/*
 * Wraps file reads and writes of bytes, UTF-8 text and Java-serialized objects so that no
 * exception escapes. A failed write is logged and returns nothing. A failed read is logged and
 * returns null. The string methods go through the byte methods, while the object methods open
 * their own streams.
 */
package com.lanviza.util;

import android.util.Log;

import com.lanviza.LogTags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes the SDK's files. Failures are logged; reads then return null.
 */
public class FileHasher {

    public static void writeBytes(File file, byte[] bytes) {
        // Opening the stream truncates an existing file, so a write that fails partway can leave
        // it empty or partial.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (Exception e) {
            Log.e(LogTags.logTag, "Could not write " + file, e);
        }
    }

    public static void writeString(File file, String text) {
        writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            Log.e(LogTags.logTag, "Could not read " + file, e);
            return null;
        }
    }

    public static String readString(File file) {
        byte[] bytes = readBytes(file);
        // An empty file gives an empty string, and only a failed read gives null.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeObject(File file, Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (Exception e) {
            Log.e(LogTags.logTag, "Could not write " + file, e);
        }
    }

    public static Object readObject(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            // Any failure, such as a missing class or a file that writeObject did not produce, is
            // logged and turned into null.
            return in.readObject();
        } catch (Exception e) {
            Log.e(LogTags.logTag, "Could not read " + path, e);
            return null;
        }
    }
}
