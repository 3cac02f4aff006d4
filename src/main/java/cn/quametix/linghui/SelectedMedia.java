package cn.quametix.linghui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Media picked in the page's file chooser, by the id announced to the page. Used from the picker,
 * upload and UI threads at once.
 */
final class SelectedMedia {
    static final class Entry {
        final Uri uri;
        final long size;
        /** Empty when the resolver does not know the type. */
        final String type;

        Entry(Uri uri, long size, String type) {
            this.uri = uri;
            this.size = size;
            this.type = type;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Returns [{"id","name","size","type"}] for the picked uris; null, when the chooser was
     * cancelled, gives an empty array. An unknown size is 0, which no upload accepts.
     */
    JSONArray register(ContentResolver resolver, Uri[] uris) {
        JSONArray result = new JSONArray();
        if (uris == null) return result;
        for (Uri uri : uris) {
            String name = "";
            long size = 0;
            try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) name = cursor.getString(0);
                    if (!cursor.isNull(1)) size = cursor.getLong(1);
                }
            } catch (RuntimeException ignored) {
            }
            String type = resolver.getType(uri);
            Entry entry = new Entry(uri, size, type == null ? "" : type);
            String id = UUID.randomUUID().toString();
            try {
                result.put(new JSONObject().put("id", id).put("name", name).put("size", size).put("type", entry.type));
                entries.put(id, entry);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    void discard(JSONArray selection) {
        for (int i = 0; i < selection.length(); i++) {
            JSONObject item = selection.optJSONObject(i);
            if (item != null) entries.remove(item.optString("id"));
        }
    }

    void clear() {
        entries.clear();
    }

    Entry get(String id) throws IOException {
        Entry entry = entries.get(id);
        if (entry == null) throw new IOException();
        return entry;
    }
}
