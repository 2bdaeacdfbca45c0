package com.galsanex.apps.photo.retouch.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.advasoft.touchretouch.TouchRetouchLib;
import com.galsanex.apps.photo.retouch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the phone's part for the editor: makes pictures, plays the GL thread with a GL10 that
 * hands out texture ids, lets the update timer's posts run, and touches the picture.
 */
public class Phone {

    private static int nextTexture = 1;

    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glGenTextures")) {
                    int[] ids = (int[]) args[1];
                    for (int i = 0; i < (int) args[0]; i++) ids[(int) args[2] + i] = nextTexture++;
                }
                return null;
            });

    public static File picture(File dir, String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(format, 90, out);
        out.close();
        return file;
    }

    /** The last opened editor's lifecycle, for the system's part in ending it. */
    public static ActivityController<TouchRetouchActivity> controller;

    public static TouchRetouchActivity open(File picture) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(picture)));
    }

    /** Starts the editor on a fresh engine and plays the GL thread's start and first frame. */
    public static TouchRetouchActivity open(Intent intent) {
        TouchRetouchLib.destroyResources();
        controller = Robolectric.buildActivity(TouchRetouchActivity.class, intent).setup();
        TouchRetouchActivity editor = controller.get();
        GLSurfaceView.Renderer renderer = renderer(editor);
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 320, 470);
        frame(editor);
        return editor;
    }

    public static GLSurfaceView.Renderer renderer(TouchRetouchActivity editor) {
        try {
            Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return (GLSurfaceView.Renderer) field.get(editor.findViewById(R.id.glSurfaceView));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** One frame of the GL thread, then the update timer's next run on the UI thread. */
    public static void frame(TouchRetouchActivity editor) {
        renderer(editor).onDrawFrame(GL);
        update();
    }

    public static void update() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void stroke(TouchRetouchActivity editor) {
        View surface = editor.findViewById(R.id.glSurfaceView);
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 220, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 220, 0));
    }

    /** A clone stamp stroke: a change of the picture, so something to save and to undo. */
    public static void cloneStroke(TouchRetouchActivity editor) {
        click(editor, R.id.BtnObjectClone);
        stroke(editor);
        frame(editor);
    }

    /** A picture file's size and type, read without decoding its pixels. */
    public static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pressItem(int position) {
        shadowOf(dialog()).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
