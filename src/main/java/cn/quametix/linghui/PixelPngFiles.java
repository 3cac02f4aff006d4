/*
 * Assembles PNG files in the app cache from raw RGBA pixels sent in numbered packets. begin
 * reserves a bitmap and a target name; append fills the bitmap in row-major order; commit
 * compresses it to a temporary .part file and renames it into place. Only one image can be in
 * progress, and at most 8 finished files are kept until cancel or close deletes them. The
 * constructor removes leftovers whose names match these patterns, and every method is synchronized
 * on the instance.
 */
package cn.quametix.linghui;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class PixelPngFiles implements Closeable {
    private final File cache;
    /**
     * Committed files by id; their number is capped by begin.
     */
    private final Map<String, File> prepared = new HashMap<>();
    private String active;
    private File target;
    private Bitmap bitmap;
    private int width;
    private int height;
    /**
     * Pixels filled so far in the active bitmap, counted row-major from the top left.
     */
    private int written;
    /**
     * Index of the last accepted packet; it is 0 after begin, so the first append must use index 1
     * and commit uses the index after the last packet.
     */
    private int sequence;

    PixelPngFiles(File cache) {
        this.cache = cache;
        File[] files = cache.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() &&
                        ((file.getName().startsWith(".luoci-png-") && file.getName().endsWith(".part")) ||
                                file.getName().matches(
                                        "luoci-share-[a-f0-9]{8}" +
                                                "(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.png"
                                ))) {
                    file.delete();
                }
            }
        }
    }

    synchronized boolean contains(String id) {
        return id.equals(active) || prepared.containsKey(id);
    }

    synchronized void begin(
            String id,
            String name,
            int width,
            int height,
            long byteLength
    ) throws Exception {
        // For example, a 100 × 50 image must declare 100 × 50 × 4 = 20,000 bytes. At most
        // 24,000,000 pixels are allowed; the products are computed in long to avoid int overflow.
        if (active != null ||
                prepared.size() >= 8 ||
                !id.matches("[a-f0-9]{32}") ||
                prepared.containsKey(id) ||
                !name.matches("luoci-share-[a-f0-9-]{1,80}\\.png") ||
                width < 1 ||
                height < 1 ||
                (long) width * height > 24_000_000L ||
                byteLength != (long) width * height * 4) {
            throw new IOException();
        }
        File output = new File(cache, name).getCanonicalFile();
        // The canonical path must sit directly in the cache directory, and an existing file is
        // never overwritten.
        if (!output.getParentFile().equals(cache.getCanonicalFile()) || output.exists()) {
            throw new IOException();
        }
        Bitmap buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Not premultiplied, so the alpha values sent are stored as given rather than multiplied
        // into the colour channels.
        buffer.setPremultiplied(false);
        bitmap = buffer;
        active = id;
        target = output;
        this.width = width;
        this.height = height;
        written = 0;
        sequence = 0;
    }

    synchronized void append(String id, int index, byte[] packet) throws Exception {
        // The first 36 bytes of each packet are a header; the rest is RGBA pixel data
        int byteCount = packet.length - 36;
        // Packets must arrive in order, carry 1 byte to 1 MiB of whole pixels after the header,
        // and not overfill the image. A rejected packet changes no state.
        if (!id.equals(active) ||
                index != sequence + 1 ||
                byteCount <= 0 ||
                byteCount > 1_048_576 ||
                byteCount % 4 != 0 ||
                (long) written + byteCount / 4 > (long) width * height) {
            throw new IOException();
        }
        int pixelCount = byteCount / 4;
        int[] pixels = new int[pixelCount];
        int offset = 36;
        for (int pixel = 0; pixel < pixelCount; pixel++) {
            // RGBA bytes to an ARGB int
            pixels[pixel] = ((packet[offset + 3] & 255) << 24) |
                    ((packet[offset] & 255) << 16) |
                    ((packet[offset + 1] & 255) << 8) |
                    (packet[offset + 2] & 255);
            offset += 4;
        }
        int read = 0;
        while (read < pixelCount) {
            int x = written % width;
            int y = written / width;
            int quantity = pixelCount - read;
            int w = Math.min(width - x, quantity);
            // Whole rows are written in one call, partial rows one at a time
            int h = x == 0 && w == width ? quantity / width : 1;
            bitmap.setPixels(pixels, read, w, x, y, w, h);
            read += w * h;
            written += w * h;
        }
        sequence = index;
    }

    synchronized String commit(String id, int index) throws Exception {
        // Commit needs every pixel filled; width × height is at most 24,000,000, so the int
        // product cannot overflow.
        if (!id.equals(active) || index != sequence + 1 || written != width * height) {
            throw new IOException();
        }
        File output = File.createTempFile(".luoci-png-", ".part", cache);
        try {
            try (FileOutputStream stream = new FileOutputStream(output)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw new IOException();
                }
                stream.flush();
            }
            // After a successful rename the delete in finally finds nothing. Either way the bitmap
            // and active state are released, so a failed commit means starting over with begin.
            if (!output.renameTo(target)) throw new IOException();
            prepared.put(id, target);
            return target.toURI().toString();
        } finally {
            output.delete();
            bitmap.recycle();
            bitmap = null;
            active = null;
            target = null;
        }
    }

    /**
     * Aborts the in-progress image if the id matches, and also deletes a committed file with that
     * id.
     */
    synchronized void cancel(String id) {
        if (id.equals(active)) {
            bitmap.recycle();
            bitmap = null;
            active = null;
            target = null;
        }
        File file = prepared.remove(id);
        if (file != null) file.delete();
    }

    @Override
    public synchronized void close() {
        if (active != null) cancel(active);
        // A copy of the keys is iterated because cancel removes entries from the map.
        for (String id : new ArrayList<>(prepared.keySet())) cancel(id);
    }
}
