package com.galsanex.apps.photo.retouch.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start here, with Robolectric as the phone: the launcher asks for a picture, gets the
 * one named by -Dpicture (or one made here), the editor opens it while this plays the GL
 * thread, and the editor's window is written to target/editor.png.
 * Run: mvn test -Dtest=StartExample [-Dpicture=/path/to/picture.jpg]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        String named = System.getProperty("picture", "");
        File picture = named.isEmpty()
                ? Phone.picture(new File("target"), "example.jpg", 1200, 900, Bitmap.CompressFormat.JPEG)
                : new File(named).getAbsoluteFile();
        ShadowActivity launcher = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get());
        Intent pick = launcher.getNextStartedActivityForResult().intent;
        launcher.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TouchRetouchActivity editor = Phone.open(launcher.getNextStartedActivity());
        Phone.frame(editor);

        View window = editor.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        FileOutputStream out = new FileOutputStream("target/editor.png");
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Opened " + picture + " (" + TouchRetouchActivity.imageWidth + "x"
                + TouchRetouchActivity.imageHeight + "); the editor's window is in target/editor.png");
    }
}
