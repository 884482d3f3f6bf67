package com.aldatix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.baktat.blgstuttgart.R;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (`mvn -B test -Dtest=AppStart`): the sales API stand-in, then what Android runs, the manifest's
 * Application and its launcher activity; prints the texts the screen shows and draws it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void showsTheLoginScreenWithLanguagesAndBranches() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the launch intent, so the test follows the manifest and
        // names no activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // With an always-true condition, await idles the main looper once and returns, delivering
        // whatever is already posted.
        backend.await(() -> true);

        View root = screen.getWindow().getDecorView();
        List<String> texts = Backend.texts(root);
        System.out.println("Sales API stand-in at " + backend.server.baseUrl() + "; " + app.getClass().getSimpleName()
                + " started " + launcher.getSimpleName() + ", which shows:\n  " + String.join("\n  ", texts));
        // Drawing needs the size laid out during setup; the target directory must already exist
        // for the file to open.
        Bitmap image = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertTrue(app instanceof EdafApplication);
        assertTrue(texts.toString(), texts.containsAll(List.of("Deutsch", "English", "Türkçe", "Français", "Italiano", "Anmeldung")));
        screen.findViewById(R.id.panelBranches).performClick();
        // With (?s) the names may sit on different lines, but Stuttgart must come before Muenchen;
        // await polls for up to 10 s.
        backend.await(() -> Backend.dialogText().matches("(?s).*Stuttgart.*Muenchen.*"));
    }
}
