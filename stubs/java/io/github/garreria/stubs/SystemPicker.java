// Stand-in for the system's document picker: answers the picker intent an activity started for a
// result (ACTION_OPEN_DOCUMENT, ACTION_OPEN_DOCUMENT_TREE, ACTION_GET_CONTENT or
// ACTION_CREATE_DOCUMENT) with the user's choice of a file or folder in shared storage, as a
// content URI of LocalDocuments with read, write and persistable grants, the way the system does.
package io.github.garreria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

public final class SystemPicker {
    private SystemPicker() {}

    /** Registers the storage provider, as the system has it; pick does this itself. */
    public static void install() {
        if (ShadowContentResolver.getProvider(Uri.parse("content://" + LocalDocuments.AUTHORITY)) != null) return;
        ProviderInfo info = new ProviderInfo();
        info.authority = LocalDocuments.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocuments.class).create(info);
    }

    /** The URI the picker gives for a folder picked as a tree. */
    public static Uri tree(File folder) {
        install();
        return DocumentsContract.buildTreeDocumentUri(LocalDocuments.AUTHORITY, LocalDocuments.id(folder));
    }

    /** The URI the picker gives for a picked file. */
    public static Uri document(File file) {
        install();
        return DocumentsContract.buildDocumentUri(LocalDocuments.AUTHORITY, LocalDocuments.id(file));
    }

    /**
     * The user picks choice in the picker the activity opened: a file, a folder for a tree, or for
     * ACTION_CREATE_DOCUMENT the folder the new document goes in, named as the app suggested.
     * Returns the URI handed back.
     */
    public static Uri pick(Activity activity, File choice) throws Exception {
        ShadowActivity.IntentForResult request = next(activity);
        String action = request.intent.getAction();
        Uri uri;
        if (Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            String title = request.intent.getStringExtra(Intent.EXTRA_TITLE);
            String type = request.intent.getType();
            uri = DocumentsContract.createDocument(activity.getContentResolver(), document(choice),
                    type != null ? type : "application/octet-stream", title != null ? title : "Untitled");
        } else {
            uri = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action) ? tree(choice) : document(choice);
        }
        Intent result = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }

    /** The user backs out of the picker. */
    public static void cancel(Activity activity) {
        ShadowActivity.IntentForResult request = next(activity);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult next(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("No picker was opened");
        String action = request.intent.getAction();
        if (!Intent.ACTION_OPEN_DOCUMENT.equals(action) && !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)
                && !Intent.ACTION_GET_CONTENT.equals(action) && !Intent.ACTION_CREATE_DOCUMENT.equals(action))
            throw new IllegalStateException("Not a picker: " + request.intent);
        return request;
    }
}
