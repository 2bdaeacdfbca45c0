package com.advasoft.touchretouch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the maker's native retouching engine and OpenGL ES 2.0 renderer, which can't be
 * had here. It draws nothing: it keeps the state that the activity's calls leave, in public
 * static fields, so that the editor's jobs run and can be seen. The licence and the purchase
 * stay in force: init answers 2, and OnGoSelected answers false unless a test has set
 * fullVersion itself.
 */
public class TouchRetouchLib {

    /** Set only by a test's own call: nothing in the app makes the stand-in full. */
    public static boolean fullVersion = false;

    public static int screenWidth, screenHeight, rotation, sdk;
    public static String undoPath;
    public static boolean retouchAnimation;
    public static int fingerMoveHintMode = -1;
    public static int editTool = -1, brushSize, cloneMode, flipMode;
    public static int surfaceWidth, surfaceHeight, marginTop, marginBottom;
    public static int[] cloneTextures;
    public static int cloneSourceTexture;
    public static String doubleTexFrag, doubleTexVert, noTexFrag, noTexVert, singleTexFrag, singleTexVert;
    public static float lastStep;

    /** The picture: a path opened at a scale and turned by quarter turns, or a tiled size. */
    public static String picturePath;
    public static int pictureScale = 1, pictureTurns, pictureWidth, pictureHeight;
    public static int[] tileTextures;

    public static boolean marked;
    public static int undoSteps, redoSteps;
    public static boolean needToSave;
    public static float zoom = 1;
    public static final Set<Integer> pointersDown = new HashSet<Integer>();

    public static int init(int width, int height, int rotation, int sdk) {
        screenWidth = width;
        screenHeight = height;
        TouchRetouchLib.rotation = rotation;
        TouchRetouchLib.sdk = sdk;
        return 2;
    }

    public static void setUndoPath(String path) {
        undoPath = path;
    }

    public static void SetRetouchAnimation(boolean animation) {
        retouchAnimation = animation;
    }

    public static void SetFingerMoveHintMode(int mode) {
        fingerMoveHintMode = mode;
    }

    public static void SetEditTool(int tool, int size) {
        editTool = tool;
        brushSize = size;
    }

    public static void SetBrushSize(int size) {
        brushSize = size;
    }

    public static void SetCloneStampType(int mode, int flip) {
        cloneMode = mode;
        flipMode = flip;
    }

    public static void SetScreenSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public static void SetMargins(int top, int bottom) {
        marginTop = top;
        marginBottom = bottom;
    }

    public static void surfaceChanged(int rotation) {
        TouchRetouchLib.rotation = rotation;
    }

    public static void initResources(int rotation) {
        TouchRetouchLib.rotation = rotation;
    }

    public static void setCloneTextures(int[] textures, int sourceTexture) {
        cloneTextures = textures;
        cloneSourceTexture = sourceTexture;
    }

    public static void loadResourcesDoubleTexFrag(String text) {
        doubleTexFrag = text;
    }

    public static void loadResourcesDoubleTexVert(String text) {
        doubleTexVert = text;
    }

    public static void loadResourcesNoTexFrag(String text) {
        noTexFrag = text;
    }

    public static void loadResourcesNoTexVert(String text) {
        noTexVert = text;
    }

    public static void loadResourcesSingleTexFrag(String text) {
        singleTexFrag = text;
    }

    public static void loadResourcesSingleTexVert(String text) {
        singleTexVert = text;
    }

    public static void step(float seconds) {
        lastStep = seconds;
    }

    public static void splitImage3(String path, int scale, int quarterTurns) {
        newPicture();
        picturePath = path;
        pictureScale = scale;
        pictureTurns = quarterTurns;
    }

    public static void splitImage2(int[] textures, int width, int height, int cols, int rows, int tileSize) {
        newPicture();
        tileTextures = textures;
        pictureWidth = width;
        pictureHeight = height;
    }

    private static void newPicture() {
        picturePath = null;
        tileTextures = null;
        pictureScale = 1;
        pictureTurns = 0;
        marked = false;
        undoSteps = 0;
        redoSteps = 0;
        needToSave = false;
        zoom = 1;
    }

    private static void change() {
        undoSteps++;
        redoSteps = 0;
        needToSave = true;
    }

    /** The brush marks while it moves, the lasso when it closes, the eraser clears the mark. */
    public static void nativeTouch(int x, int y, int action, int pointerId) {
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                pointersDown.add(pointerId);
                if (editTool == 1) marked = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointersDown.remove(pointerId);
                break;
            case MotionEvent.ACTION_UP:
                pointersDown.clear();
                if (editTool == 0 || editTool == 1) marked = true;
                if (editTool == 2) marked = false;
                if (editTool == 5) change();
                break;
            case MotionEvent.ACTION_CANCEL:
                pointersDown.clear();
                break;
        }
    }

    public static int getPanelsVisible() {
        return pointersDown.isEmpty() ? 0 : 1;
    }

    public static boolean OnGoSelected() {
        if (!fullVersion) return false;
        if (marked) {
            marked = false;
            change();
        }
        return true;
    }

    public static void OnUndoSelected() {
        if (undoSteps > 0) {
            undoSteps--;
            redoSteps++;
            needToSave = true;
        }
    }

    public static void OnRedoSelected() {
        if (redoSteps > 0) {
            redoSteps--;
            undoSteps++;
            needToSave = true;
        }
    }

    public static int getUndoState() {
        return undoSteps > 0 ? 1 : 0;
    }

    public static int getRedoState() {
        return redoSteps > 0 ? 1 : 0;
    }

    public static void OnClearAllSelected() {
        marked = false;
    }

    public static boolean NeedToSave() {
        return needToSave;
    }

    public static void ImageSaved() {
        needToSave = false;
    }

    public static void ZoomPicture(boolean zoomIn) {
        zoom = zoomIn ? zoom * 2 : zoom / 2;
    }

    public static float GetZoom() {
        return zoom;
    }

    /** Writes the picture, or for a tiled one a plain canvas, as a JPEG of width x height. */
    public static void SaveImage(String path, int width, int height) {
        Bitmap picture = null;
        if (picturePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = pictureScale;
            Bitmap decoded = BitmapFactory.decodeFile(picturePath, options);
            if (decoded != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90 * pictureTurns);
                picture = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                picture = Bitmap.createScaledBitmap(picture, width, height, true);
            }
        }
        if (picture == null) {
            picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.WHITE);
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        } catch (IOException e) {
            Log.e("TouchRetouchLib", "can't write " + path, e);
        }
    }

    public static void destroyResources() {
        newPicture();
        pointersDown.clear();
        fullVersion = false;
    }
}
