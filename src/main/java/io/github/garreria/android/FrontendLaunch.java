package io.github.garreria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/** Resolves another launcher's reference to an imported Zakuroishi game. */
public final class FrontendLaunch extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            Intent request = getIntent();
            if (!Intent.ACTION_VIEW.equals(request.getAction())) {
                throw new IOException("Expected a game launch request");
            }
            Uri source = request.getData();
            if (source == null) throw new IOException("No game reference supplied");
            String id;
            if ("garreria".equals(source.getScheme())) {
                // Any host other than game, extra path segments, a query or a fragment is rejected
                // before the ID itself is checked.
                if (!"game".equals(source.getHost()) ||
                        source.getPathSegments().size() != 1 ||
                        source.getQuery() != null || source.getFragment() != null) {
                    throw new IOException("Expected garreria://game/TITLE_ID");
                }
                id = FrontendReference.validId(source.getLastPathSegment());
            } else if ("content".equals(source.getScheme())) {
                try (ParcelFileDescriptor pfd = getContentResolver()
                        .openFileDescriptor(source, "r")) {
                    if (pfd == null) throw new IOException("Cannot open frontend reference");
                    // read() needs a seekable channel, which this stream supplies, because it
                    // rewinds to the start and checks the file size.
                    try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
                        id = FrontendReference.read(in.getChannel());
                    }
                }
            } else throw new IOException("Use a content URI or Zakuroishi game link");
            GameLaunch.start(this, GameLaunch.intent(this, id));
            finish();
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle("Couldn't launch this game")
                    .setMessage("Import this game into Zakuroishi first. Frontend references use the installed game's settings and saves.\n\n" + e.getMessage())
                    .setPositiveButton("Open library", (d, w) -> {
                        startActivity(new Intent(this, Launcher.class));
                        finish();
                    })
                    .setNegativeButton("Close", (d, w) -> finish())
                    .setOnCancelListener(d -> finish())
                    .show();
        }
    }
}
