/*
 * Turns a picked Uri or a camera reply into a local file and reports its path with its EXIF
 * rotation. A readable file Uri is used in place. Any other Uri is copied through the
 * ContentResolver to one fixed cache file, and a camera thumbnail is written as JPEG to another.
 * So each open replaces the previous copy of the same kind. setListener must come first, with a
 * listener that is an Activity, since every other call uses both fields.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.galsanex.apps.photo.retouch.activity.TouchRetouchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a picture for the editor: a file:// Uri by its path, a content:// Uri or a camera
 * thumbnail through a copy in the app's cache folder. The listener, which is also the Activity
 * that reads Uris and starts the camera, gets the path and the EXIF orientation in degrees.
 */
public class ExternalImageOpener {

    private ImageOpenListener listener;
    private Activity activity;

    public void setListener(ImageOpenListener listener) {
        this.listener = listener;
        // The cast fails if the listener is not an Activity. That Activity supplies the content
        // resolver, the cache folder and startActivityForResult.
        this.activity = (Activity) listener;
    }

    public void openUri(Uri uri) {
        if (uri == null) {
            listener.onError("no picture");
            return;
        }
        // Only the file scheme is read in place; any other scheme goes through the copy below.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.canRead()) {
                open(file, TouchRetouchActivity.PICK_FROM_FILE);
            } else {
                listener.onError("can't read " + uri);
            }
            return;
        }
        try {
            // openInputStream throws FileNotFoundException, an IOException, for content it can't
            // open; that is caught below, together with SecurityException.
            InputStream in = activity.getContentResolver().openInputStream(uri);
            // The same name each time, so a later open overwrites this copy.
            File file = new File(activity.getCacheDir(), "opened_picture");
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[65536];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // out is closed before open, so ExifInterface and the listener see the whole copy.
            out.close();
            in.close();
            // Reported with PICK_FROM_FILE, like a file Uri, since the copy is now a plain file.
            open(file, TouchRetouchActivity.PICK_FROM_FILE);
        } catch (IOException | SecurityException e) {
            listener.onError("can't read " + uri + ": " + e);
        }
    }

    public void pickImage() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TouchRetouchActivity.PICK_FROM_CAMERA_2);
    }

    /**
     * The camera's answer: the Uri of its picture, else the thumbnail in the extra "data".
     */
    public void openResult(Intent data) {
        // A null Intent counts as no picture.
        Uri uri = data == null ? null : data.getData();
        Bitmap thumbnail = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        // A Uri takes precedence over the thumbnail when both are present.
        if (uri != null) {
            openUri(uri);
        } else if (thumbnail != null) {
            File file = new File(activity.getCacheDir(), "camera_picture.jpg");
            try {
                OutputStream out = new FileOutputStream(file);
                // Quality 95 of 100; the file is only as large as the thumbnail bitmap.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.close();
                // Reported with PICK_FROM_CAMERA_2, whereas a camera reply with a Uri goes through
                // openUri as PICK_FROM_FILE.
                open(file, TouchRetouchActivity.PICK_FROM_CAMERA_2);
            } catch (IOException e) {
                listener.onError("can't write " + file + ": " + e);
            }
        } else {
            listener.onError("no picture from the camera");
        }
    }

    private void open(File file, int code) {
        int degrees = 0;
        try {
            // Only the three plain rotations map to degrees; NORMAL, a missing tag and the flipped
            // or transposed values all leave 0.
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            // A file whose EXIF can't be read still opens, not turned.
            Utils.log("PhotoRetouch", "no exif in " + file);
        }
        listener.onImageOpened(file.getAbsolutePath(), String.valueOf(degrees), code);
    }
}
