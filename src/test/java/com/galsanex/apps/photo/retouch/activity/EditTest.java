/*
 * Robolectric tests of the editor's tool buttons, undo and redo, brush size, zoom and the restart
 * of its GL surface, each on a fresh 800x600 JPEG. Results are read from static fields of
 * TouchRetouchLib, which Phone resets on every open. Phone.frame plays one GL frame and then the
 * timer's run, and most checks of what the engine did come only after it.
 */
package com.galsanex.apps.photo.retouch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.advasoft.touchretouch.TouchRetouchLib;
import com.galsanex.apps.photo.retouch.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TouchRetouchActivity editor;

    @Before
    public void openPicture() throws Exception {
        // Phone.open also plays surface creation, a 320x470 surface and one frame, so every test
        // starts with the engine ready.
        editor = Phone.open(Phone.picture(folder.getRoot(), "edit.jpg", 800, 600, Bitmap.CompressFormat.JPEG));
    }

    private int visibility(int id) {
        return editor.findViewById(id).getVisibility();
    }

    @Test
    public void objectRemovalToolsAndClearAll() {
        Phone.click(editor, R.id.BtnObjectRemoval);
        assertEquals(View.VISIBLE, visibility(R.id.toolsPane));
        assertEquals(View.GONE, visibility(R.id.mainPane));
        // Tool codes as this test sees them: object removal starts on 1, lasso is 0, erase 2, and
        // clone stamp 5.
        assertEquals(1, TouchRetouchLib.editTool);
        Phone.click(editor, R.id.BtnLasso);
        assertEquals(0, TouchRetouchLib.editTool);
        Phone.stroke(editor);
        // marked is checked only after a frame and a timer run; the stroke alone is not relied on.
        Phone.frame(editor);
        assertTrue(TouchRetouchLib.marked);

        Phone.click(editor, R.id.BtnErase);
        assertEquals(2, TouchRetouchLib.editTool);
        // The settings button toggles the added panel: the first press shows it with Clear All,
        // and the second press hides it.
        Phone.click(editor, R.id.BtnSettings);
        assertEquals(View.VISIBLE, visibility(R.id.addedPanel));
        assertEquals(View.VISIBLE, visibility(R.id.BtnClearAll));
        Phone.click(editor, R.id.BtnClearAll);
        Phone.frame(editor);
        assertFalse(TouchRetouchLib.marked);
        Phone.click(editor, R.id.BtnSettings);
        assertEquals(View.GONE, visibility(R.id.addedPanel));
    }

    @Test
    public void quickRepairRunsRemovalWhenTheFingerLifts() {
        Phone.click(editor, R.id.BtnQuickRepair);
        // Quick repair has no Go button; lifting the finger runs removal at once, and while unpaid
        // that ends in the offer of the full version.
        assertEquals(View.GONE, visibility(R.id.BtnGo));
        Phone.stroke(editor);
        Phone.frame(editor);
        assertEquals(editor.getString(R.string.text_buy_full_version), shadowOf(Phone.dialog()).getMessage());
    }

    @Test
    public void goWhileUnpaidOffersTheFullVersion() {
        Phone.click(editor, R.id.BtnObjectRemoval);
        Phone.stroke(editor);
        Phone.frame(editor);
        Phone.click(editor, R.id.BtnGo);
        Phone.frame(editor);
        assertEquals(editor.getString(R.string.text_buy_full_version), shadowOf(Phone.dialog()).getMessage());
        // Accepting opens the market page for this package; the marks stay, since nothing was
        // removed.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(editor).getNextStartedActivity();
        assertEquals("http://market.android.com/details?id=com.galsanex.apps.photo.retouch", market.getDataString());
        assertTrue(TouchRetouchLib.marked);
    }

    @Test
    public void goWhenFullThenUndoAndRedo() {
        Phone.click(editor, R.id.BtnObjectRemoval);
        Phone.stroke(editor);
        Phone.frame(editor);
        // Set after the stroke and before Go, so only the removal itself runs as the paid version.
        TouchRetouchLib.fullVersion = true;
        Phone.click(editor, R.id.BtnGo);
        Phone.frame(editor);
        // After Go, undo is on and redo off; undo swaps the two, and redo swaps them back.
        assertUndoRedo(true, false);
        Phone.click(editor, R.id.BtnUndo);
        Phone.frame(editor);
        assertUndoRedo(false, true);
        Phone.click(editor, R.id.BtnRedo);
        Phone.frame(editor);
        assertUndoRedo(true, false);
    }

    @Test
    public void goUndoAndRedoEndWhenTheGlThreadDrawsAsTheProgressShows() {
        Phone.click(editor, R.id.BtnObjectRemoval);
        Phone.stroke(editor);
        Phone.frame(editor);
        TouchRetouchLib.fullVersion = true;
        View bar = editor.findViewById(R.id.progressbar);
        ViewGroup parent = (ViewGroup) bar.getParent();
        // Stands in for the progress bar and draws a GL frame the moment the editor shows it, so
        // the command finishes while the bar is still up. Each button must still end with the bar
        // hidden.
        View drawingBar = new View(editor) {
            @Override
            public void setVisibility(int visibility) {
                if (visibility == View.VISIBLE) Phone.renderer(editor).onDrawFrame(Phone.GL);
                super.setVisibility(visibility);
            }
        };
        // The same id, so lookups of R.id.progressbar, this test's included, find this view.
        drawingBar.setId(R.id.progressbar);
        parent.removeView(bar);
        parent.addView(drawingBar);
        for (int button : new int[] {R.id.BtnGo, R.id.BtnUndo, R.id.BtnRedo}) {
            Phone.click(editor, button);
            Phone.frame(editor);
            assertEquals(View.INVISIBLE, visibility(R.id.progressbar));
        }
        // Go, undo and redo in turn leave one removal done: undo on, redo off.
        assertUndoRedo(true, false);
    }

    private void assertUndoRedo(boolean undo, boolean redo) {
        assertEquals(undo, editor.findViewById(R.id.BtnUndo).isEnabled());
        assertEquals(redo, editor.findViewById(R.id.BtnRedo).isEnabled());
    }

    @Test
    public void cloneStampModeFlipAndStroke() {
        Phone.click(editor, R.id.BtnObjectClone);
        assertEquals(5, TouchRetouchLib.editTool);
        Phone.click(editor, R.id.BtnCloneMode);
        Phone.click(editor, R.id.BtnSettings);
        assertEquals(View.VISIBLE, visibility(R.id.cloneModePanel));
        // The third clone mode and the second flip button reach the engine as 2 and 1.
        Phone.click(editor, R.id.cloneModel3);
        Phone.click(editor, R.id.BtnCloneFlip);
        Phone.click(editor, R.id.BtnSettings);
        assertEquals(View.VISIBLE, visibility(R.id.flipModePanel));
        Phone.click(editor, R.id.flipModel2);
        assertEquals(2, TouchRetouchLib.cloneMode);
        assertEquals(1, TouchRetouchLib.flipMode);

        // Choosing modes adds no undo step; the stroke does.
        assertUndoRedo(false, false);
        Phone.stroke(editor);
        Phone.frame(editor);
        assertUndoRedo(true, false);
    }

    @Test
    public void brushSizeIsProgressPlusTwoCappedAt208() {
        SeekBar seekBar = (SeekBar) editor.findViewById(R.id.seekBar);
        seekBar.setProgress(100);
        // Progress 100 gives 102; 230 would give 232 but is capped at 208.
        assertEquals(102, TouchRetouchLib.brushSize);
        seekBar.setProgress(230);
        assertEquals(208, TouchRetouchLib.brushSize);
    }

    @Test
    public void zoomButtonsAndDoubleTapShowTheZoom() {
        assertEquals(View.VISIBLE, visibility(R.id.zoomPanel));
        Phone.click(editor, R.id.BtnZoomPlus);
        // One press of plus goes from the opening view to zoom 2.
        assertEquals(2f, TouchRetouchLib.GetZoom(), 0);
        assertEquals(View.VISIBLE, visibility(R.id.ZoomSizeLayout));
        // The zoom label hides again within 700 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.INVISIBLE, visibility(R.id.ZoomSizeLayout));

        // Two strokes at the same point in quick succession count as a double tap, which shows the
        // label again.
        Phone.stroke(editor);
        Phone.stroke(editor);
        assertEquals(View.VISIBLE, visibility(R.id.ZoomSizeLayout));
    }

    @Test
    public void surfaceSizesThenRecreatedSendsShadersHintAndLastToolAgain() {
        // The engine gets the main layout's height as its surface height and the bottom panel's
        // height as its bottom margin.
        assertEquals(editor.findViewById(R.id.mainScreenLayout).getHeight(), TouchRetouchLib.surfaceHeight);
        assertEquals(editor.findViewById(R.id.bottomPanel).getHeight(), TouchRetouchLib.marginBottom);
        assertTrue(TouchRetouchLib.marginBottom > 0);
        Phone.click(editor, R.id.BtnObjectRemoval);
        Phone.click(editor, R.id.BtnLasso);
        // Clears what the next onSurfaceCreated must send again: the shader source and the tool.
        TouchRetouchLib.noTexFrag = null;
        TouchRetouchLib.editTool = -1;
        // Hint setting "3" reaches the engine as mode 2.
        PreferenceManager.getDefaultSharedPreferences(editor).edit().putString("pref_list_show_hint", "3").commit();
        // Plays a new GL surface being created, as after the surface is lost.
        Phone.renderer(editor).onSurfaceCreated(Phone.GL, null);
        assertTrue(TouchRetouchLib.noTexFrag.contains("gl_FragColor"));
        assertEquals(2, TouchRetouchLib.fingerMoveHintMode);
        assertEquals(0, TouchRetouchLib.editTool);
        // Five clone textures are made again, with new ids from the Phone.GL proxy.
        assertEquals(5, TouchRetouchLib.cloneTextures.length);
    }
}
