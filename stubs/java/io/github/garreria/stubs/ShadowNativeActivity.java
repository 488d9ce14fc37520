// Stand-in for the part of NativeActivity that Robolectric can't run, and for Android's native-activity
// glue behind it: onCreate finds the library the activity's android.app.lib_name meta-data names on
// java.library.path (Android asks its own class loader, which Robolectric's isn't), and the glue
// stand-in libnative_glue.so loads it and calls its entry (android.app.func_name, by default
// ANativeActivity_onCreate) with an ANativeActivity for the activity. The activity's start, resume,
// pause, stop, window focus and destroy then reach the callbacks the entry filled in.
package io.github.garreria.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    static {
        System.loadLibrary("native_glue");
    }

    @RealObject private NativeActivity activity;
    private long handle;

    @Implementation
    protected void onCreate(Bundle state) {
        reflector(ActivityReflector.class, activity).onCreate(state);
        // The window goes to the native side, as NativeActivity sets it up.
        activity.getWindow().takeSurface(activity);
        activity.getWindow().takeInputQueue(activity);
        activity.getWindow().setFormat(PixelFormat.RGB_565);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        activity.setContentView(new View(activity));
        Bundle meta;
        try {
            meta = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Error getting activity info", e);
        }
        if (meta == null) meta = new Bundle();
        String name = meta.getString(NativeActivity.META_DATA_LIB_NAME, "main");
        String library = null;
        for (String folder : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File file = new File(folder, System.mapLibraryName(name));
            if (library == null && file.isFile()) library = file.getAbsolutePath();
        }
        if (library == null) throw new IllegalArgumentException("Unable to find native library " + name);
        File external = activity.getExternalFilesDir(null);
        handle = load(activity, library, meta.getString(NativeActivity.META_DATA_FUNC_NAME,
                "ANativeActivity_onCreate"), activity.getFilesDir().getAbsolutePath(),
                external == null ? "" : external.getAbsolutePath(), Build.VERSION.SDK_INT);
    }

    @Implementation protected void onStartNative(long unused) { event(handle, 0, false); }
    @Implementation protected void onResumeNative(long unused) { event(handle, 1, false); }
    @Implementation protected void onPauseNative(long unused) { event(handle, 2, false); }
    @Implementation protected void onStopNative(long unused) { event(handle, 3, false); }
    @Implementation protected void onWindowFocusChangedNative(long unused, boolean on) { event(handle, 4, on); }

    @Implementation
    protected void unloadNativeCode(long unused) {
        event(handle, 5, false);
        handle = 0;
    }

    private static native long load(Activity activity, String library, String entry, String internal,
            String external, int sdk);

    /** what: 0 start, 1 resume, 2 pause, 3 stop, 4 window focus, 5 destroy. */
    private static native void event(long handle, int what, boolean on);

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle state);
    }
}
