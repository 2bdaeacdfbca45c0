/*
 * Tests the ways out of the editor and into the next picture. It covers back and quit with and
 * without unsaved changes, back while a command is still pending, and opening another picture from
 * the gallery or the camera. It also covers the start-up check for another installed package. Each
 * test opens an 800x600 JPEG made before it, and a clone stroke is what gives the editor something
 * to save.
 */
package com.galsanex.apps.photo.retouch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.advasoft.touchretouch.TouchRetouchLib;
import com.galsanex.apps.photo.retouch.R;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.NetUtils;

@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File jpeg;

    @Before
    public void makePicture() throws Exception {
        jpeg = Phone.picture(folder.getRoot(), "leave.jpg", 800, 600, Bitmap.CompressFormat.JPEG);
    }

    @Test
    public void backWithUnsavedChangesAsksAndNoLeaves() {
        TouchRetouchActivity editor = Phone.open(jpeg);
        // Leaves an unsaved change, so back must ask before leaving.
        Phone.cloneStroke(editor);
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        // Declining to save still leaves, with RESULT_CANCELED.
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void quitWithNothingToSaveEndsWithFirstUser() {
        TouchRetouchActivity editor = Phone.open(jpeg);
        // Nothing was changed, so quit leaves at once with RESULT_FIRST_USER.
        shadowOf(editor).clickMenuItem(R.id.menu_quit);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        // Once destroyed, the update timer runs no more updates of the finished editor.
        Phone.controller.pause().stop().destroy();
        Phone.update();
        // This save-done would show a toast if the finished editor were still updated, so the null
        // toast below shows that it is not.
        editor.enqueueSaveDone(1);
        Phone.update();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void backWhileACommandIsPendingSaysProcessing() {
        TouchRetouchActivity editor = Phone.open(jpeg);
        // No frame follows the click, so the undo is still pending when back is pressed.
        Phone.click(editor, R.id.BtnUndo);
        editor.onBackPressed();
        assertEquals(editor.getString(R.string.text_processing_image), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void openAnotherPictureFromTheGallery() throws Exception {
        TouchRetouchActivity editor = Phone.open(jpeg);
        Phone.cloneStroke(editor);
        Phone.click(editor, R.id.BtnOpenPicture);
        assertEquals(editor.getString(R.string.text_would_you_like_to_save), shadowOf(Phone.dialog()).getMessage());
        // Declining to save brings up the choice of source; item 0 is the gallery and item 1 the
        // camera.
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        Phone.pressItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(TouchRetouchActivity.PICK_FROM_FILE, pick.requestCode);
        File png = Phone.picture(folder.getRoot(), "next.png", 300, 200, Bitmap.CompressFormat.PNG);
        // A 300x200 PNG replaces the JPEG; after one frame the engine has the new width and
        // nothing to save.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Phone.frame(editor);
        assertEquals(300, TouchRetouchLib.pictureWidth);
        assertFalse(TouchRetouchLib.NeedToSave());

        Phone.click(editor, R.id.BtnOpenPicture);
        Phone.pressItem(0);
        pick = shadowOf(editor).getNextStartedActivityForResult();
        // A cancelled pick keeps the current picture, so back still leaves normally.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void cameraThumbnailOpens() {
        TouchRetouchActivity editor = Phone.open(jpeg);
        Phone.click(editor, R.id.BtnOpenPicture);
        Phone.pressItem(1);
        ShadowActivity.IntentForResult capture = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The reply holds only the thumbnail, so the picture comes from the cache folder and its
        // width from the 160x120 bitmap.
        shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        Phone.frame(editor);
        assertTrue(TouchRetouchLib.picturePath.startsWith(editor.getCacheDir().getAbsolutePath()));
        assertEquals(160, TouchRetouchActivity.imageWidth);
    }

    @Test
    public void originalApkFoundAtStartAsksToMailTheDevelopers() {
        // Checked first, so a host without a network fails here with a clear message and not at
        // the dialog.
        assertTrue("the licence check looks only while a network interface is up", NetUtils.isOnline());
        PackageInfo original = new PackageInfo();
        original.packageName = "com.advasoft.touchretouch";
        original.applicationInfo = new android.content.pm.ApplicationInfo();
        original.applicationInfo.packageName = original.packageName;
        original.applicationInfo.publicSourceDir = "/data/app/com.advasoft.touchretouch-1/base.apk";
        // The package manager now lists com.advasoft.touchretouch with its apk path, which the
        // editor looks for at start-up.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(original);

        TouchRetouchActivity editor = Phone.open(jpeg);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // The positive button starts a chooser; the e-mail Intent is its EXTRA_INTENT, with the
        // apk path in the text.
        Intent email = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Path to apk is " + original.applicationInfo.publicSourceDir, email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
