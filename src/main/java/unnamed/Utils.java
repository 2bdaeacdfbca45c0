/*
 * Groups three kinds of help: debug logging, reading a raw resource as one string, and the folders
 * on external storage. Those folders are PhotoRetouch with the hidden .share and .undo folders
 * below it, and each is created when first asked for.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Scanner;

public class Utils {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static String readRawText(int rawId, Context context) {
        // The \\A delimiter matches only the start of input, so next() returns the whole resource
        // at once; an empty resource gives an empty string.
        Scanner scanner = new Scanner(context.getResources().openRawResource(rawId), "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return text;
    }

    /**
     * The library folder that saved pictures go to; saveToGallery names the same folder.
     */
    public static File getSaveDir() {
        return makeDir(new File(Environment.getExternalStorageDirectory(), "PhotoRetouch"));
    }

    public static File getShareDir() {
        return makeDir(new File(getSaveDir(), ".share"));
    }

    public static File getUndoDir() {
        return makeDir(new File(getSaveDir(), ".undo"));
    }

    private static File makeDir(File dir) {
        // A folder that can't be created is logged but still returned.
        if (!dir.exists() && !dir.mkdirs()) {
            log("PhotoRetouch", "can't create " + dir);
        }
        return dir;
    }
}
