// Stand-in for the system's MediaStore provider (authority "media"), its Downloads collection only: a
// row inserted with a display name and a relative path is that file in that folder of shared storage
// (Environment.getExternalStorageDirectory()). While the row is pending (IS_PENDING 1) the file is
// named .pending-<name>; clearing IS_PENDING publishes it under its name. The app writes it through
// openFile; deleting the row deletes the file.
package io.github.garreria.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class MediaDownloads extends ContentProvider {
    private final Map<Long, File> rows = new HashMap<>();
    private long next = 1;

    /**
     * Registers the provider for this test, in place of Robolectric's fake one, which adds a random
     * part to every file name, where Android keeps the name asked for.
     */
    public static void install() {
        if (!(ShadowContentResolver.getProvider(MediaStore.Downloads.EXTERNAL_CONTENT_URI) instanceof MediaDownloads))
            Robolectric.setupContentProvider(MediaDownloads.class, MediaStore.AUTHORITY);
    }

    @Override public boolean onCreate() { return true; }

    private static File named(File file, boolean pending) {
        String name = file.getName().replaceFirst("^\\.pending-", "");
        return new File(file.getParentFile(), pending ? ".pending-" + name : name);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!"downloads".equals(uri.getLastPathSegment())) return null;
        String folder = values.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)
                ? values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) : Environment.DIRECTORY_DOWNLOADS;
        File file = named(new File(new File(Environment.getExternalStorageDirectory(), folder),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)),
                Integer.valueOf(1).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING)));
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        rows.put(next, file);
        return ContentUris.withAppendedId(uri, next++);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = rows.get(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        File file = rows.get(ContentUris.parseId(uri));
        if (file == null) return 0;
        if (values.containsKey(MediaStore.MediaColumns.IS_PENDING)) {
            File moved = named(file, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1);
            if (!moved.equals(file) && !file.renameTo(moved)) return 0;
            rows.put(ContentUris.parseId(uri), moved);
        }
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        File file = rows.remove(ContentUris.parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override public String getType(Uri uri) { return null; }
}
