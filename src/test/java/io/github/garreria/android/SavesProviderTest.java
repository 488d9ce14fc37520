/*
 * Tests that use SavesProvider as a file manager would, through ContentResolver and
 * DocumentsContract URIs. setUp finds the provider by its documents-provider intent, creates it
 * from the manifest's info, and writes one save file, "main" = {1}. One test walks the roots,
 * reads and writes the save, and checks that writing it holds the saves lock and leaves a
 * read-only backup. The other test checks that paths outside the saves, new files and unknown
 * titles do not open.
 */
package io.github.garreria.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A file manager browsing and editing the saves through the documents provider calls. */
@RunWith(RobolectricTestRunner.class)
public class SavesProviderTest {
    /**
     * The same title ID that the other tests install.
     */
    static final String ID = GameImportTest.ID;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Taken from the manifest in setUp, not hard-coded, so every URI matches the registered
     * provider.
     */
    private String authority;

    @Before
    public void setUp() throws IOException {
        // Found and registered as the system finds a documents provider.
        ProviderInfo info = app.getPackageManager().queryIntentContentProviders(
                new Intent(DocumentsContract.PROVIDER_INTERFACE), 0).get(0).providerInfo;
        // Exactly this provider must answer the documents-provider intent, since only the first
        // match is used.
        assertEquals(SavesProvider.class.getName(), info.name);
        authority = info.authority;
        Robolectric.buildContentProvider(SavesProvider.class).create(info);
        // The title's user save folder, which SavesProvider serves under the document ID
        // "<ID>/main".
        File user = new File(app.getFilesDir(), "savedata/" + ID + "/user");
        user.mkdirs();
        Files.write(new File(user, "main").toPath(), new byte[]{1});
    }

    private List<String> ids(Uri uri) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID)));
        }
        return ids;
    }

    private List<String> children(String id) {
        return ids(DocumentsContract.buildChildDocumentsUri(authority, id));
    }

    private Uri doc(String id) {
        return DocumentsContract.buildDocumentUri(authority, id);
    }

    private byte[] read(String id) throws IOException {
        try (InputStream in = resolver.openInputStream(doc(id))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aFileManagerBrowsesTheSavesAndWritingOneKeepsABackup() throws Exception {
        String root = ids(DocumentsContract.buildRootsUri(authority)).get(0);
        assertEquals(List.of(ID), children(root));
        assertEquals(List.of(ID + "/main"), children(ID));
        // Querying a file's own document URI returns that one file's ID.
        assertEquals(List.of(ID + "/main"), ids(doc(ID + "/main")));
        assertArrayEquals(new byte[]{1}, read(ID + "/main"));

        try (OutputStream out = resolver.openOutputStream(doc(ID + "/main"), "w")) {
            out.write(2);
            try {
                // While the write stream is open, taking the saves lock must fail with IN_USE, so
                // a game cannot take the saves in the middle of a write.
                SaveArchive.lock(app.getFilesDir(), ID).close();
                fail("the game could take the saves while they are written");
            } catch (IOException e) {
                assertEquals(SaveArchive.IN_USE, e.getMessage());
            }
        }
        // Main-looper work runs before the lock is tried again.
        shadowOf(Looper.getMainLooper()).idle();
        // After the stream closes, the lock can be taken, and released at once.
        SaveArchive.lock(app.getFilesDir(), ID).close();
        assertArrayEquals(new byte[]{2}, read(ID + "/main"));

        // The backup folder is listed first among the title's children, with the ID
        // "<ID>/:backups".
        assertEquals(ID + "/:backups", children(ID).get(0));
        String backup = children(ID + "/:backups").get(0);
        assertEquals(List.of(backup + "/main"), children(backup));
        // The backup holds the content from before the write, {1}.
        assertArrayEquals(new byte[]{1}, read(backup + "/main"));
        // Backups can be read but not opened for writing.
        refused(backup + "/main", "w");
    }

    private void refused(String id, String mode) {
        try {
            // Opening for the given mode must fail; close() runs only if it wrongly opens.
            resolver.openFileDescriptor(doc(id), mode).close();
            fail("opened " + id);
        } catch (IOException expected) {
            // FileNotFoundException, as the provider calls allow
        }
    }

    @Test
    public void nothingOutsideTheSavesOpens() throws Exception {
        // A real file above the saves folder, so reaching it by ".." would be a true escape.
        new File(app.getFilesDir(), "secret").createNewFile();
        refused(ID + "/../../../secret", "r");
        // Mode "w" on a file that does not exist is refused, so no new file can be created.
        refused(ID + "/new", "w");
        // A title with no saves folder here is refused.
        refused("0004000000055D00/main", "r");
    }
}
