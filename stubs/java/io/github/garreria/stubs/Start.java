// Stand-in for the device's home screen: starts the build's MAIN/LAUNCHER activity in Robolectric,
// the way a launcher starts it, then writes a picture of the screen to target/start-<package>.png
// and prints the texts it shows. Run by the README's start commands (profiles start and start-exalt).
package io.github.garreria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        main.setClassName(app, info.name);
        System.out.println("Started " + app.getPackageName() + " at " + target);
        Activity activity = Robolectric.buildActivity(
                Class.forName(target).asSubclass(Activity.class), main).setup().get();
        // Unlike a device, whose main looper keeps running, Robolectric only runs queued work when
        // idled, so the app gets 20 idle passes 100 ms apart (about two seconds); anything posted
        // for later is not run before the picture is taken.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        File picture = new File("target/start-" + app.getPackageName() + ".png");
        Bitmap bitmap = draw(activity.getWindow().getDecorView());
        if (screen != activity.getWindow().getDecorView()) {
            // A dialog shows over the dimmed screen, in the middle.
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - screen.getWidth()) / 2f, (bitmap.getHeight() - screen.getHeight()) / 2f);
            screen.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
        if (screen != activity.getWindow().getDecorView()) print(activity.getWindow().getDecorView());
        print(screen);
    }

    private static Bitmap draw(View view) {
        // A view that was never laid out has width or height 0; it is then drawn at 1080 by 1920
        // instead of failing.
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
