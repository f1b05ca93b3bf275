/*
 * Stores named UTF-8 text files in one folder, and the instance lock serializes every read, write
 * and remove. Each name is checked against a pattern before any file is touched. Writes go to a
 * synced temporary file that is then renamed over the target. readAll gathers a stream into memory
 * and throws TooLarge once a byte limit would be passed.
 */
package org.alsavo.studio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

final class Store {
    private static final String NEW = ".new";
    /**
     * The first character cannot be a dot, which rules out "." and "..". A name has at most 181
     * characters.
     */
    private static final Pattern NAME =
            Pattern.compile("[A-Za-z0-9_%-][A-Za-z0-9._%-]{0,180}");
    private final File folder;

    Store(File folder) {
        this.folder = folder;
    }

    // Only plain names inside the folder are allowed; temporary files are never addressable.
    private File fileOf(String name) throws IOException {
        if (name == null || !NAME.matcher(name).matches() || name.endsWith(NEW)) {
            throw new IOException("name");
        }
        return new File(folder, name);
    }

    synchronized String read(String name) throws IOException {
        File file = fileOf(name);
        if (!file.isFile()) {
            // A missing file reads as null rather than as an error.
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in, Long.MAX_VALUE), StandardCharsets.UTF_8);
        }
    }

    // Writes to a temporary file first and renames it over the target.
    synchronized void write(String name, String text) throws IOException {
        File file = fileOf(name);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("folder");
        }
        File next = new File(folder, name + NEW);
        try {
            try (FileOutputStream out = new FileOutputStream(next)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Syncing before the rename pushes the new bytes to storage before the name points
                // at them.
                out.getFD().sync();
            }
            if (!next.renameTo(file)) {
                throw new IOException("rename");
            }
        } finally {
            // After any failure the leftover temporary file is deleted; after a successful rename
            // it no longer exists.
            if (next.exists()) {
                next.delete();
            }
        }
    }

    synchronized void remove(String name) throws IOException {
        File file = fileOf(name);
        // Removing a name that has no file is not an error.
        if (file.exists() && !file.delete()) {
            throw new IOException("delete");
        }
    }

    static byte[] readAll(InputStream in, long most) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] part = new byte[65536];
        int n;
        while ((n = in.read(part)) > 0) {
            // The sum is taken as a long to avoid int overflow. For example, with most 10 and 8
            // bytes held, a 4-byte read throws before anything is written.
            if (out.size() + (long) n > most) {
                throw new TooLarge();
            }
            out.write(part, 0, n);
        }
        return out.toByteArray();
    }

    static final class TooLarge extends IOException {
    }
}
