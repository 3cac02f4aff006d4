/*
 * Identifies a local media file from its content rather than its name and returns its MIME type,
 * file extension and whether it is video. It first decodes image bounds, then falls back to video
 * metadata; only the listed image and video formats are accepted. expected limits the probe to
 * images, videos or either ("auto"), and every rejection throws.
 */
package cn.quametix.linghui;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

final class MediaFileInfo {
    final String mime;
    final String extension;
    final boolean video;

    private MediaFileInfo(String mime, String extension, boolean video) {
        this.mime = mime;
        this.extension = extension;
        this.video = video;
    }

    static MediaFileInfo inspect(File source, String expected) throws Exception {
        if (!"auto".equals(expected) &&
                !"image".equals(expected) &&
                !"video".equals(expected)) {
            throw new IOException();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decoding bounds only reads the header without allocating pixels; on failure the width
        // and height are left at -1.
        BitmapFactory.decodeFile(source.getPath(), options);
        if (options.outWidth > 0 &&
                options.outHeight > 0 &&
                !"video".equals(expected)) {
            // Images larger than 128 MiB (134,217,728 bytes) are rejected.
            if (source.length() > 134_217_728L) throw new IOException();
            String mime = options.outMimeType;
            if ("image/jpeg".equals(mime)) return new MediaFileInfo(mime, ".jpg", false);
            if ("image/png".equals(mime)) return new MediaFileInfo(mime, ".png", false);
            if ("image/webp".equals(mime)) return new MediaFileInfo(mime, ".webp", false);
            if ("image/gif".equals(mime)) return new MediaFileInfo(mime, ".gif", false);
            if ("image/avif".equals(mime)) return new MediaFileInfo(mime, ".avif", false);
        }
        // An unlisted or undecodable image under "auto" falls through to the video probe; under
        // "image" it fails here.
        if ("image".equals(expected)) throw new IOException();
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            metadata.setDataSource(source.getPath());
            String mime = metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_MIMETYPE
            );
            // A missing width or height comes back as null, and parseInt then throws
            // NumberFormatException rather than IOException.
            int width = Integer.parseInt(
                    metadata.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                    )
            );
            int height = Integer.parseInt(
                    metadata.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                    )
            );
            if (width < 1 || height < 1) throw new IOException();
            if ("video/mp4".equals(mime)) return new MediaFileInfo(mime, ".mp4", true);
            if ("video/webm".equals(mime)) return new MediaFileInfo(mime, ".webm", true);
            if ("video/quicktime".equals(mime)) return new MediaFileInfo(mime, ".mov", true);
            if ("video/3gpp".equals(mime)) return new MediaFileInfo(mime, ".3gp", true);
        } finally {
            // Released on every path, including the returns above.
            metadata.release();
        }
        throw new IOException();
    }
}
