/*
 * Streams an uploaded binary into a hidden ".part" file beside its destination and renames it into
 * place only once every declared byte has arrived. A transfer goes begin, then append for each
 * frame in sequence, then commit, and cancel discards it at any point. All state lives in the
 * shared writes map, keyed by a 32-character hex id and guarded by the instance lock; at most two
 * transfers are open at once. The constructor deletes leftover ".part" files in the cache
 * directory and in each 64-hex-named folder under the content cache.
 */
package cn.quametix.linghui;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class BinaryFiles implements Closeable {
    /**
     * Per-transfer state: seq is the last accepted frame number, starting at 0; written counts
     * payload bytes; touched drives the 60-second idle timeout.
     */
    private static final class Write {
        FileOutputStream output;
        int seq;
        long size;
        File target;
        File temporary;
        long written;
        long touched = System.currentTimeMillis();
    }

    private final File cache;
    private final File data;
    private final Map<String, Write> writes = new HashMap<>();

    BinaryFiles(File data, File cache) {
        this.data = data;
        this.cache = cache;
        cleanParts(cache);
        File[] chats = new File(data, "luoci-content-cache-v1").listFiles();
        if (chats != null) for (File directory : chats) {
            if (directory.getName().matches("[a-f0-9]{64}")) cleanParts(directory);
        }
    }

    synchronized boolean contains(String id) {
        return writes.containsKey(id);
    }

    /**
     * Deletes only files whose names match the prefix and suffix that begin gives its temporary
     * files, so other files in the directory stay untouched.
     */
    private void cleanParts(File directory) {
        File[] parts = directory.listFiles();
        if (parts == null) return;
        for (File part : parts) if (part.isFile() && part.getName().startsWith(".luoci-binary-") && part.getName().endsWith(".part")) part.delete();
    }

    synchronized void begin(String id, String kind, String path, long size) throws Exception {
        // Transfers idle for more than 60 seconds are cancelled only here, when a new one starts;
        // the key set is copied because cancel removes entries.
        for (String key : new ArrayList<>(writes.keySet())) if (System.currentTimeMillis() - writes.get(key).touched > 60000L) cancel(key);
        // Temporary cache uploads may be up to 200 MiB, the largest upload. Everything else is
        // limited to 80 MiB, and DATA files are further capped at 10 MiB below.
        long limit = "CACHE".equals(kind) && UploadPolicy.isTemporaryUpload(path) ? UploadPolicy.MAX_VIDEO_BYTES : 80L * 1024L * 1024L;
        if (!id.matches("[a-f0-9]{32}") || writes.containsKey(id) || writes.size() >= 2 || size < 1 || size > limit) throw new IOException();
        File root;
        // A DATA request larger than 10 MiB fails this test and, not being CACHE, falls through to
        // the final throw.
        if ("DATA".equals(kind) && path.matches("luoci-content-cache-v1/[a-f0-9]{64}/[a-f0-9]{64}\\.bin") && size <= 10L * 1024L * 1024L) root = data;
        else if ("CACHE".equals(kind) && path.matches("luoci-share-[\\p{L}\\p{N}._-]{1,150}")) root = cache;
        else throw new IOException();
        File target = new File(root, path).getCanonicalFile();
        // The resolved path must lie strictly inside the chosen root. A target that resolves
        // elsewhere, for example through a symbolic link, is rejected.
        if (!target.getPath().startsWith(root.getCanonicalPath() + File.separator)) throw new IOException();
        File directory = target.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        Write write = new Write();
        write.target = target;
        write.size = size;
        // The temporary file is created in the target's own directory, so the later rename stays
        // on one filesystem.
        write.temporary = File.createTempFile(".luoci-binary-", ".part", directory);
        try {
            write.output = new FileOutputStream(write.temporary);
            writes.put(id, write);
        } catch (Exception error) {
            write.temporary.delete();
            throw error;
        }
    }

    // Each frame carries a 36-byte header; only the bytes after it are written.
    synchronized void append(String id, int seq, byte[] frame) throws Exception {
        Write write = writes.get(id);
        // The first frame must carry seq 1, and each payload is 1 byte to 1 MiB. Example: with
        // size 100, a 136-byte frame writes 100 bytes, and any further frame fails.
        if (write == null || seq != write.seq + 1 || frame.length <= 36 || frame.length > 1024 * 1024 + 36 || write.written + frame.length - 36L > write.size) throw new IOException();
        write.output.write(frame, 36, frame.length - 36);
        write.written += frame.length - 36L;
        write.seq = seq;
        write.touched = System.currentTimeMillis();
    }

    synchronized String commit(String id, int seq) throws Exception {
        Write write = writes.get(id);
        // Commit takes the seq after the last frame; after frames 1 to 3 it is 4, and it needs
        // exactly size bytes written.
        if (write == null || seq != write.seq + 1 || write.written != write.size) throw new IOException();
        try {
            write.output.flush();
            write.output.close();
            if (!write.temporary.renameTo(write.target)) throw new IOException();
            return write.target.toURI().toString();
        } finally {
            // Cancel always runs, removing the entry. After a successful rename the temporary path
            // no longer exists; after a failure it removes the partial file.
            cancel(id);
        }
    }

    /**
     * Unknown ids are ignored, so cancelling twice is harmless.
     */
    synchronized void cancel(String id) {
        Write write = writes.remove(id);
        if (write == null) return;
        try {
            write.output.close();
        } catch (IOException ignored) {
        }
        write.temporary.delete();
    }

    @Override
    public synchronized void close() {
        for (String id : new ArrayList<>(writes.keySet())) cancel(id);
    }
}
