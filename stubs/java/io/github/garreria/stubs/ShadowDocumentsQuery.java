// Stand-in for the system's way into a DocumentsProvider: Android's ContentResolver queries a
// provider with a Bundle of arguments, which DocumentsProvider answers; Robolectric's resolver uses
// the older form, which DocumentsProvider refuses. Here that form hands on to the Bundle one.
package io.github.garreria.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsQuery {
    @RealObject private DocumentsProvider provider;

    @Implementation
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return provider.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
