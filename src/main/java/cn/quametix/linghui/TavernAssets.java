package cn.quametix.linghui;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads bounded streams and copies the bundled tavern runtime (assets under tavern/project) into
 * the files directory, where TavernUpdates takes it as the baseline.
 */
final class TavernAssets {
    private static final String BUNDLE = "tavern/project";
    private static File prepared;

    private TavernAssets() {}

    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    /**
     * Reads the stream whole and closes it. More than maximum bytes is an IOException.
     */
    static byte[] readBytes(InputStream input, int maximum) throws IOException {
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int read; (read = stream.read(buffer)) != -1;) {
                if (output.size() + read > maximum) throw new IOException();
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    static String read(InputStream input, int maximum) throws IOException {
        return new String(readBytes(input, maximum), StandardCharsets.UTF_8);
    }

    static String digest(String value) {
        return Diagnostics.fingerprint(value);
    }

    private static void list(AssetManager assets, String path, List<String> files) throws IOException {
        String[] children = assets.list(path);
        // An asset file has no children; a folder always has some, since empty folders are not
        // packed.
        if (children == null || children.length == 0) {
            files.add(path.substring(BUNDLE.length() + 1));
            return;
        }
        for (String child : children) list(assets, path + "/" + child, files);
    }

    /**
     * Returns files/project-HASH, where HASH is the SHA-256 of the bundle's names and contents. It
     * is copied into a staging folder and renamed into place, so a half copy is never used, and
     * reused while the bundle is unchanged.
     */
    static synchronized File prepare(Context context) throws Exception {
        if (prepared != null && prepared.isDirectory()) return prepared;
        AssetManager assets = context.getAssets();
        List<String> files = new ArrayList<>();
        list(assets, BUNDLE, files);
        Collections.sort(files);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String name : files) {
            // The NUL separators keep a name from running into the content around it.
            digest.update((name + "\0").getBytes(StandardCharsets.UTF_8));
            try (InputStream input = assets.open(BUNDLE + "/" + name)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
            }
            digest.update((byte) 0);
        }
        File project = new File(context.getFilesDir(), "project-" + hex(digest.digest()));
        if (!project.isDirectory()) {
            File staging = new File(context.getFilesDir(), project.getName() + ".staging");
            TavernUpdates.remove(staging);
            for (String name : files) {
                File output = new File(staging, name);
                if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) throw new IOException();
                try (InputStream input = assets.open(BUNDLE + "/" + name);
                     FileOutputStream stream = new FileOutputStream(output)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1;) stream.write(buffer, 0, read);
                    stream.getFD().sync();
                }
            }
            if (!staging.renameTo(project)) {
                TavernUpdates.remove(staging);
                throw new IOException();
            }
        }
        prepared = project;
        return project;
    }
}
