/*
 * Resolves the launch intent from the package manager, turns its component's class name into an
 * Activity class and drives that class through creation to a visible window. It then reads the
 * action bar and the settings widgets, and draws the decor view into a bitmap.
 */
package com.draverex.genshinMusic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does the Android launcher's part under Robolectric. It starts the manifest's
 * launcher activity, prints what the screen shows and writes its picture to target/screen.png.
 * Not a test; run it by name: mvn -q test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launch intent gives the activity the same intent a launcher would send.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        // The cast and the lookups below need an AppCompatActivity with an action bar and the
        // settings screen's views.
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + bar.getTitle());
        System.out.println("Up arrow: " + ((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? "on" : "off"));
        System.out.println("BPM limit: " + ((Spinner) activity.findViewById(R.id.spinner_BPM_limit)).getSelectedItem());
        System.out.println("Buttons: " + ((Button) activity.findViewById(R.id.button_export_scripts)).getText()
                + ", " + ((Button) activity.findViewById(R.id.button_import_scripts)).getText());

        View screen = activity.getWindow().getDecorView();
        // The window has been laid out by visible(), so width and height are its real size; native
        // graphics mode makes draw() produce actual pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
