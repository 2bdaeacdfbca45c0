/*
 * Tests the save screen's three items end to end: saving to the PhotoRetouch folder, sharing, and
 * the before-and-after screen. The editor starts DialogSaveSendActivity for a result. The tests
 * either run that screen and tap a row, or set selectedItem by hand. They then pass the result
 * back to the editor and play a frame so the save can finish.
 */
package com.galsanex.apps.photo.retouch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.advasoft.touchretouch.TouchRetouchLib;
import com.galsanex.apps.photo.retouch.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.Utils;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Save, then a tap on the item in the save screen, whose result goes back to the editor. */
    private DialogSaveSendActivity chooseSaveItem(TouchRetouchActivity editor, int item) {
        Phone.click(editor, R.id.BtnSave);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        DialogSaveSendActivity screen = Robolectric.buildActivity(DialogSaveSendActivity.class, request.intent).setup().get();
        // The screen's content view is its bare ListView, the first child of android.R.id.content.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Sets selectedItem and RESULT_OK on the screen before its result is passed on.
        list.performItemClick(null, item, item);
        // Robolectric does not carry the result between the two activities, so it is passed by
        // hand, with no data, since the choice travels in selectedItem.
        shadowOf(editor).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // A frame and a timer run let the save finish and show its toast.
        Phone.frame(editor);
        return screen;
    }

    @Test
    public void savingAPictureTurnedByExifSwapsItsSides() throws Exception {
        // Stored as 400x300, but the EXIF tag turns it 90 degrees, so it shows as 300x400.
        File jpeg = Phone.picture(folder.getRoot(), "turned.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        TouchRetouchActivity editor = Phone.open(jpeg);
        Phone.cloneStroke(editor);
        assertTrue(TouchRetouchLib.NeedToSave());

        DialogSaveSendActivity screen = chooseSaveItem(editor, 0);
        // The title gives the turned size, width first.
        assertEquals(editor.getString(R.string.select_save_dialog_title) + " (300x400)", screen.getTitle());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Only .jpg files are counted, and this save is expected to be the only one.
        File[] saved = Utils.getSaveDir().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertEquals("image/jpeg", Phone.bounds(saved[0]).outMimeType);
        // The saved file has the upright size: 300 wide and 400 high, the stored sides swapped.
        assertEquals(300, Phone.bounds(saved[0]).outWidth);
        assertEquals(400, Phone.bounds(saved[0]).outHeight);
        assertEquals(editor.getString(R.string.text_save_file_successfully), ShadowToast.getTextOfLatestToast());
        // A successful save clears the unsaved flag.
        assertFalse(TouchRetouchLib.NeedToSave());
    }

    @Test
    public void shareSendsTheSavedFile() throws Exception {
        TouchRetouchActivity editor = Phone.open(Phone.picture(folder.getRoot(), "share.jpg", 800, 600, Bitmap.CompressFormat.JPEG));
        // Item 1 shares; no stroke is needed, so an unchanged picture can be sent too.
        chooseSaveItem(editor, 1);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared copy sits in the hidden .share folder, named share_t.jpg for share.jpg, and
        // keeps the full 800 px width.
        assertEquals(new File(Utils.getShareDir(), "share_t.jpg"), shared);
        assertEquals(800, Phone.bounds(shared).outWidth);
    }

    @Test
    public void contestShowsThePictureBeforeAndAfter() throws Exception {
        File jpeg = Phone.picture(folder.getRoot(), "contest.jpg", 800, 600, Bitmap.CompressFormat.JPEG);
        TouchRetouchActivity editor = Phone.open(jpeg);
        Phone.click(editor, R.id.BtnSave);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // Set by hand instead of running the screen; item 2 is the before-and-after view.
        DialogSaveSendActivity.selectedItem = 2;
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The contest screen is started for a result, with the opened file as its start path.
        Intent contest = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(jpeg.getAbsolutePath(), contest.getStringExtra("StartPicturePath"));

        ViewContestActivity screen = Robolectric.buildActivity(ViewContestActivity.class, contest).setup().get();
        // Its root is the vertical layout, with the before picture as child 0 and the after
        // picture as child 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 2; i++) {
            BitmapDrawable picture = (BitmapDrawable) ((ImageView) layout.getChildAt(i)).getDrawable();
            assertNotNull(picture);
            // Both decode at full width, so halving 800 px falls below the screen's longer side
            // and the sample size stays 1.
            assertEquals(800, picture.getBitmap().getWidth());
        }
        // The finished picture is written to a file before the screen starts.
        assertTrue(new File(contest.getStringExtra("FinishPicturePath")).exists());
    }
}
