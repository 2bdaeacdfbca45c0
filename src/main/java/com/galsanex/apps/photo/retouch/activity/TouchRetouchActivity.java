/*
 * Runs the photo retouching screen. It loads a picture, lets the user choose removal, clone and
 * move tools, and passes touches and commands to the native TouchRetouchLib engine, which draws
 * into a GLSurfaceView. Texture upload, undo, redo, removal, clear, save and share run on the GL
 * thread: the UI thread pushes touches, decoded bitmaps, JPEG paths and ActionCommand codes into
 * synchronized queues, and GlRenderer drains them on each frame in onDrawFrame. Results come back
 * through the save-done and dialog-request queues, which a 200 ms Timer task polls on the UI
 * thread through UiUpdater. The processing flag joins the two sides: showProgress sets it and
 * disables the buttons, the renderer clears it with clearBusy, and UiUpdater then enables the
 * buttons again.
 */
package com.galsanex.apps.photo.retouch.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.advasoft.touchretouch.TouchRetouchLib;
import com.galsanex.apps.photo.retouch.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import unnamed.BaseActivity;
import unnamed.ExternalImageOpener;
import unnamed.ImageOpenListener;
import unnamed.NetUtils;
import unnamed.SaveTracker;
import unnamed.Utils;

/**
 * Serves as the click listener for the toolbar layouts, the touch listener for the GL view, the
 * brush-size seek bar listener, and the callback target of ExternalImageOpener. The current tool
 * is stored as a string under OBJECT_SELECT in the WIPE_OUT preferences, and both onTouch and
 * Settings read it back from there.
 */
public class TouchRetouchActivity extends BaseActivity
implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, ImageOpenListener
{

	    /**
	     * One Runnable instance is reused on every timer tick, because UiUpdater keeps
	     * lastPanelState between runs and compares against it to detect a change.
	     */
	    private Runnable uiUpdater = new UiUpdater();
	    /**
	     * Created on demand by startUpdateTimer and set back to null by stopUpdateTimer. A Timer
	     * that has been cancelled cannot schedule tasks again, so a new one is made each time.
	     */
	    public Timer updateTimer;
	    /**
	     * Keeps startUpdateTimer from scheduling a second repeating UpdateTask on a timer that is
	     * already running.
	     */
	    private boolean updateTimerRunning = false;
	    /**
	     * JPEG file paths waiting for the GL thread. splitPendingImage hands each one to the
	     * native splitImage3 using the current maxResScale.
	     */
	    private Queue<String> savedPathQueue;
	    /**
	     * Commands queued by the UI and run in order by GlRenderer.processActions. The ACT_*
	     * constants define the codes it accepts.
	     */
	    private Queue<ActionCommand> pendingActions;
	    /**
	     * Touch samples waiting for dispatchTouches. The UI thread writes to it and the GL thread
	     * reads from it, always through the synchronized enqueue and poll methods.
	     */
	    private Queue<TouchEvent> touchEventQueue;
	    /**
	     * Screen size in the display's natural orientation, set in initControls. onTouch uses
	     * screenHeight to find the strip just above the bottom panels.
	     */
	    private static int screenWidth;
	    private static int screenHeight;
	    /**
	     * Name of the file being edited. saveImageToFile writes under this name, and saveToGallery
	     * replaces it with a name built from the time.
	     */
	    private String imageFileName;

	    private static String logTag = "MyTouchView";
	    private ExternalImageOpener imagePicker;
	    /**
	     * Set by processImagePath for each image that is opened. It is null when ExifInterface
	     * cannot read the file.
	     */
	    private ExifInterface exifInfo;
	    /**
	     * Static so that the static GlRenderer can update it. splitPendingImage and splitBitmap
	     * overwrite it with the size actually loaded into the engine.
	     */
	    static int imageHeight;
	    /**
	     * Each entry marks a finished save. UiUpdater shows one success toast per entry it polls.
	     */
	    private Queue<Integer> saveDoneQueue;
	    /**
	     * Filled by processActions when the native removal step declines. UiUpdater turns each
	     * entry into the MSG_NOT_FULL_VERSION_SHARE dialog.
	     */
	    private Queue<Integer> dialogRequestQueue;
	    /**
	     * Set true once an image has been handed to the loading path. It is cleared when the user
	     * leaves through the back button or the exit dialog.
	     */
	    private static boolean imageSessionActive = false;
	    GLSurfaceView glSurfaceView;
	    /**
	     * Set by animatePanels when it slides the bottom panel away while the clone tool is
	     * active.
	     */
	    private boolean cloneAnimPending = false;

	    /**
	     * Shows the dialog registered under MSG_PROBLEM; onCreateDialog builds it through
	     * createProblemDialog.
	     */
	    private void showProblemDialog() {

	        showDialog(MSG_PROBLEM);
	    }
	    private static final int MSG_PROBLEM = 606;

	    /**
	     * Called from initControls only when the native init returns 2 and the device is online.
	     * The installed package list and the installed application list are read by the same index
	     * p. When a source directory path contains the fixed package string, its path is stored in
	     * apkPath, which sendEmailToDeveloper later puts into the mail, and the problem dialog is
	     * shown.
	     */
	    private void findTouchRetouchApk() {
	        PackageManager pm = getPackageManager();
	        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
	        List<ApplicationInfo> packagesList = pm.getInstalledApplications(0);

	        int count = packages.size();
	        for (int p = 0; p < count; p++) {
	            PackageInfo info = packages.get(p);
	            ApplicationInfo appInfo = packagesList.get(p);
	            String fileName = appInfo.publicSourceDir;
	            if (fileName.contains("com.advasoft.touchretouch")) {

	                apkPath = fileName;
	                showProblemDialog();
	            }
	        }
	    }

	    /**
	     * UpdateTask runs on the Timer's own thread, so it only posts uiUpdater to the UI thread
	     * here, where view access is allowed.
	     */
	    private void runUiUpdate() {
	        runOnUiThread(uiUpdater);
	    }

	    /**
	     * Compared with the "picsource" intent extra in handleIncomingIntent. When it matches, the
	     * image path and orientation are read straight from the extras.
	     */
	    public static final int PICK_FROM_CAMERA = 702;
	    /**
	     * Request code for a picker result that onActivityResult hands to
	     * ExternalImageOpener.openResult.
	     */
	    public static final int PICK_FROM_CAMERA_2 = 303;

	    /**
	     * Scheduled by startUpdateTimer at a 200 ms period.
	     */
	    private final class UpdateTask extends TimerTask {

	        @Override
	        public void run() {
	            runUiUpdate();
	        }
	    }

	    private String apkPath;
	    private boolean multitouchSupported;
	    /**
	     * Request code for the system content chooser started by openGallery. Its result is routed
	     * to imagePicker.openUri.
	     */
	    public static final int PICK_FROM_FILE = 301;

	    /**
	     * Gives the native engine the absolute path of the undo directory. initControls calls it
	     * after TouchRetouchLib.init.
	     */
	    private void initUndoPath() {
	        File undoDir = Utils.getUndoDir();
	        String undoPath = undoDir.getAbsolutePath();
	        TouchRetouchLib.setUndoPath(undoPath);
	    }

	    /**
	     * Runs from GlRenderer.onSurfaceCreated, so on the GL thread and again whenever the
	     * surface is recreated. The hint list value "1" to "4" maps to native hint mode 0 to 3;
	     * for example "3" sends mode 2. Any other string is only logged, and the engine keeps its
	     * previous mode.
	     */
	    private void applyPreferences() {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        boolean animation = prefs.getBoolean("pref_check_show_animation", true);
	        TouchRetouchLib.SetRetouchAnimation(animation);
	        String str = prefs.getString("pref_list_show_hint", "1");
	        if (str.equals("1")) {
	            TouchRetouchLib.SetFingerMoveHintMode(0);
	            Utils.log("PhotoRetouch", "Auto set");
	        } else if (str.equals("2")) {
	            TouchRetouchLib.SetFingerMoveHintMode(1);
	            Utils.log("PhotoRetouch", "Top Left");
	        } else if (str.equals("3")) {
	            TouchRetouchLib.SetFingerMoveHintMode(2);
	            Utils.log("PhotoRetouch", "Top Right");
	        } else if (str.equals("4")) {
	            TouchRetouchLib.SetFingerMoveHintMode(3);
	            Utils.log("PhotoRetouch", "Off is set");
	        } else {
	            Utils.log("PhotoRetouch", "The value is not allowed!!!!!!!!!!");
	        }
	    }

	    /**
	     * Setting processing blocks onTouch, onBackPressed and UiUpdater until the renderer calls
	     * clearBusy. buttonsPending tells UiUpdater to enable the buttons and hide the progress
	     * bar once processing has been cleared.
	     */
	    private void showProgress() {
	        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
	        processing = true;
	        buttonsPending = true;
	        disableButtons();
	    }

	    /**
	     * disableLayout casts its view to RelativeLayout and disableImageView casts to ImageView,
	     * so each id must be paired with the helper that matches its view type, or a
	     * ClassCastException follows.
	     */
	    private void disableButtons() {
	        disableLayout(R.id.BtnOpenPicture);
	        disableLayout(R.id.BtnUndo);
	        disableLayout(R.id.BtnRedo);
	        disableLayout(R.id.BtnLasso);
	        disableLayout(R.id.BtnBrush);
	        disableLayout(R.id.BtnQuickBrush);
	        disableLayout(R.id.BtnMove);
	        disableLayout(R.id.BtnErase);
	        disableLayout(R.id.BtnGo);
	        disableLayout(R.id.BtnClone);
	        disableLayout(R.id.BtnSave);
	        disableImageView(R.id.BtnClearAll);
	        disableLayout(R.id.BtnCloneTarget);
	        disableLayout(R.id.BtnCloneMode);
	        disableLayout(R.id.BtnCloneFlip);
	        disableImageView(R.id.BtnCloneMode1);
	        disableImageView(R.id.BtnCloneMode2);
	        disableImageView(R.id.BtnCloneMode3);
	        disableImageView(R.id.BtnCloneMode4);
	        disableImageView(R.id.BtnCloneMode5);
	        disableImageView(R.id.BtnFlipMode1);
	        disableImageView(R.id.BtnFlipMode2);
	        disableImageView(R.id.BtnFlipMode3);
	        disableImageView(R.id.BtnFlipMode4);
	    }

	    /**
	     * Enables the toolbar layouts plus the cloneModel and flipModel layouts that hold the mode
	     * choices. The BtnCloneModeN and BtnFlipModeN image views turned off by disableButtons are
	     * not among them.
	     */
	    private void enableButtons() {
	        enableLayout(R.id.BtnOpenPicture);
	        enableLayout(R.id.BtnUndo);
	        enableLayout(R.id.BtnRedo);
	        enableLayout(R.id.BtnLasso);
	        enableLayout(R.id.BtnBrush);
	        enableLayout(R.id.BtnQuickBrush);
	        enableLayout(R.id.BtnMove);
	        enableLayout(R.id.BtnErase);
	        enableLayout(R.id.BtnGo);
	        enableLayout(R.id.BtnClone);
	        enableLayout(R.id.BtnSave);
	        enableImageView(R.id.BtnClearAll);
	        enableLayout(R.id.BtnCloneTarget);
	        enableLayout(R.id.BtnCloneMode);
	        enableLayout(R.id.BtnCloneFlip);
	        enableLayout(R.id.cloneModel1);
	        enableLayout(R.id.cloneModel2);
	        enableLayout(R.id.cloneModel3);
	        enableLayout(R.id.cloneModel4);
	        enableLayout(R.id.cloneModel5);
	        enableLayout(R.id.flipModel1);
	        enableLayout(R.id.flipModel2);
	        enableLayout(R.id.flipModel3);
	        enableLayout(R.id.flipModel4);
	    }

	    private boolean buttonsPending;
	    private boolean processing;

	    /**
	     * Highlights the clone flip entry and records OBJECT_CLONE_MIRRORING, so that the next
	     * Settings call toggles the flip-mode panel (300). The native edit tool is left unchanged.
	     */
	    private void selectCloneMirroring() {
	    	int colorAccent = getResources().getColor(R.color.colorAccent);
			int white = getResources().getColor(R.color.white);
	        // tintView throws when a view has no background drawable. The exception is swallowed
	        // here, and every tint after the failing call in this block is skipped.
	        try {
	        	 tintView((ImageView) findViewById(R.id.imgLasso),white);
	 	        tintView((ImageView) findViewById(R.id.imgBrush),white);
	 	        tintView((ImageView) findViewById(R.id.imgClone),white);
	 	        tintView((ImageView) findViewById(R.id.imgMove),white);
	 	        tintView((ImageView) findViewById(R.id.imgEraser),white);
	 	        tintView((ImageView) findViewById(R.id.imgLoad),white);
	 	        tintView((ImageView) findViewById(R.id.imgUndo),white);
	 	        tintView((ImageView) findViewById(R.id.imgRedo),white);
	 	        tintView((ImageView) findViewById(R.id.imgSave),white);
	 	        tintView((ImageView) findViewById(R.id.imgRemovalSettings),white);
	 			
	 			 tintView((ImageView) findViewById(R.id.imgCloneBrush),white);
	 		     tintView((ImageView) findViewById(R.id.imgCloneFlip),colorAccent);
	 		     tintView((ImageView) findViewById(R.id.imgCloneMode),white);

	        } catch (Exception e) {

	        }
	        ((TextView) findViewById(R.id.txtCLoneBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtCloneMode)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtCloneFlip)).setTextColor(getResources().getColor(R.color.colorAccent));
		    ((TextView) findViewById(R.id.txtRemovalSettings)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLasso)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtQuickBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtClone)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtMove)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLoad)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtUndo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRedo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtEraser)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtSave)).setTextColor(getResources().getColor(R.color.white));
			// The stored OBJECT_SELECT value is how Settings decides which panel the settings
			// button opens.
			SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	 		editor.putString("OBJECT_SELECT", "OBJECT_CLONE_MIRRORING");
	 		editor.apply();
	        
	        // Closes all three option panels (flip, clone mode and the added panel) so the next
	        // Settings tap starts from a closed state.
	        hidePanel(300);
	        hidePanel(301);
	        hidePanel(302);

	    }

	    /**
	     * Records OBJECT_CLONE_HARDNESS so that Settings toggles the clone-mode panel (301), and
	     * highlights the clone mode entry. The native tool is not changed.
	     */
	    private void selectCloneHardness() {
	    	
	        hidePanel(300);
	        hidePanel(301);
	        hidePanel(302);

	        int colorAccent = getResources().getColor(R.color.colorAccent);
			int white = getResources().getColor(R.color.white);

	        try {
	        	tintView((ImageView) findViewById(R.id.imgLasso),white);
		        tintView((ImageView) findViewById(R.id.imgBrush),white);
		        tintView((ImageView) findViewById(R.id.imgClone),white);
		        tintView((ImageView) findViewById(R.id.imgMove),white);
		        tintView((ImageView) findViewById(R.id.imgEraser),white);
		        tintView((ImageView) findViewById(R.id.imgLoad),white);
		        tintView((ImageView) findViewById(R.id.imgUndo),white);
		        tintView((ImageView) findViewById(R.id.imgRedo),white);
		        tintView((ImageView) findViewById(R.id.imgSave),white);
		        tintView((ImageView) findViewById(R.id.imgRemovalSettings),white);
				
				 tintView((ImageView) findViewById(R.id.imgCloneBrush),white);
			     tintView((ImageView) findViewById(R.id.imgCloneFlip),white);
			     tintView((ImageView) findViewById(R.id.imgCloneMode),colorAccent);


	        } catch (Exception e) {

	        }
	        ((TextView) findViewById(R.id.txtCLoneBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtCloneMode)).setTextColor(getResources().getColor(R.color.colorAccent));
		    ((TextView) findViewById(R.id.txtCloneFlip)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRemovalSettings)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLasso)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtQuickBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtClone)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtMove)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLoad)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtUndo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRedo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtEraser)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtSave)).setTextColor(getResources().getColor(R.color.white));
			SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	 		editor.putString("OBJECT_SELECT", "OBJECT_CLONE_HARDNESS");
	 		editor.apply();
	       

	    }

	    /**
	     * Makes the clone brush active again. It highlights the clone brush entry, stores
	     * OBJECT_CLONE_BRUSH, and switches the engine to tool code 5 with the current slider
	     * value.
	     */
	    private void selectCloneBrush() {
	    	 int colorAccent = getResources().getColor(R.color.colorAccent);
				int white = getResources().getColor(R.color.white);
				try {
		        	tintView((ImageView) findViewById(R.id.imgLasso),white);
			        tintView((ImageView) findViewById(R.id.imgBrush),white);
			        tintView((ImageView) findViewById(R.id.imgClone),white);
			        tintView((ImageView) findViewById(R.id.imgMove),white);
			        tintView((ImageView) findViewById(R.id.imgEraser),white);
			        tintView((ImageView) findViewById(R.id.imgLoad),white);
			        tintView((ImageView) findViewById(R.id.imgUndo),white);
			        tintView((ImageView) findViewById(R.id.imgRedo),white);
			        tintView((ImageView) findViewById(R.id.imgSave),white);
			        tintView((ImageView) findViewById(R.id.imgRemovalSettings),white);
					
					 tintView((ImageView) findViewById(R.id.imgCloneBrush),colorAccent);
				     tintView((ImageView) findViewById(R.id.imgCloneFlip),white);
				     tintView((ImageView) findViewById(R.id.imgCloneMode),white);

		        } catch (Exception e) {

		        }
		        ((TextView) findViewById(R.id.txtCLoneBrush)).setTextColor(getResources().getColor(R.color.colorAccent));
			    ((TextView) findViewById(R.id.txtCloneMode)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtCloneFlip)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtRemovalSettings)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtLasso)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtQuickBrush)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtBrush)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtClone)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtMove)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtLoad)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtUndo)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtRedo)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtEraser)).setTextColor(getResources().getColor(R.color.white));
			    ((TextView) findViewById(R.id.txtSave)).setTextColor(getResources().getColor(R.color.white));
				SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
		        SharedPreferences.Editor editor = preferences.edit();
		 		editor.putString("OBJECT_SELECT", "OBJECT_CLONE_BRUSH");
		 		editor.apply();
	    	
	        // Only the flip and clone-mode panels are closed here; the added panel (302) keeps its
	        // state.
	        hidePanel(300);
	        hidePanel(301);
	    
	        // Tool code 5 is the one selectCloneTool and restoreLastTool also send for the clone
	        // tool.
	        TouchRetouchLib.SetEditTool(5, ((SeekBar) findViewById(R.id.seekBar)).getProgress());
	    }

	    /**
	     * The clear is queued for the GL thread. showProgress blocks further input until
	     * processActions runs OnClearAllSelected and calls clearBusy.
	     */
	    private void clearAll() {
	        showProgress();
	        enqueueAction(new ActionCommand(ACT_CLEAR_ALL));
	    }

	    /**
	     * With unsaved native changes, the unsaved-changes dialog comes first. Its Yes button
	     * opens the save screen, and its No button opens the source picker through
	     * OpenSourceRetryListener.
	     */
	    private void openPicture() {
	       
	        hidePanel(302);
	        hidePanel(301);
	        hidePanel(300);

	        if (TouchRetouchLib.NeedToSave()) {
	            showDialog(MSG_UNSAVED_CHANGES);

	        } else {
	            showDialog(PICK_SOURCE_DIALOG);
	        }
	    }
	    
	    /**
	     * Selects the removal brush: engine tool code 1, with OBJECT_REMOVAL_BRUSH stored for
	     * Settings.
	     */
	    private void selectBrushTool() {
	    	
	        hidePanel(302);
	        hidePanel(301);
	        hidePanel(300);
	       
	        
	        SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	 		editor.putString("OBJECT_SELECT", "OBJECT_REMOVAL_BRUSH");
	 		editor.apply();
			
			int colorAccent = getResources().getColor(R.color.colorAccent);
			int white = getResources().getColor(R.color.white);

	        try {
	        	 tintView((ImageView) findViewById(R.id.imgLasso),white);
	 	        tintView((ImageView) findViewById(R.id.imgBrush),colorAccent);
	 	        tintView((ImageView) findViewById(R.id.imgClone),white);
	 	        tintView((ImageView) findViewById(R.id.imgMove),white);
	 	        tintView((ImageView) findViewById(R.id.imgEraser),white);
	 	        tintView((ImageView) findViewById(R.id.imgLoad),white);
	 	        tintView((ImageView) findViewById(R.id.imgUndo),white);
	 	        tintView((ImageView) findViewById(R.id.imgRedo),white);
	 	        tintView((ImageView) findViewById(R.id.imgSave),white);
	 	        tintView((ImageView) findViewById(R.id.imgRemovalSettings),white);
	 			
	 			 tintView((ImageView) findViewById(R.id.imgCloneBrush),white);
	 		     tintView((ImageView) findViewById(R.id.imgCloneFlip),white);
	 		     tintView((ImageView) findViewById(R.id.imgCloneMode),white);

	        } catch (Exception e) {

	        }
	        ((TextView) findViewById(R.id.txtCLoneBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtCloneMode)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtCloneFlip)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRemovalSettings)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLasso)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtQuickBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtBrush)).setTextColor(getResources().getColor(R.color.colorAccent));
		    ((TextView) findViewById(R.id.txtClone)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtMove)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLoad)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtUndo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRedo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtEraser)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtSave)).setTextColor(getResources().getColor(R.color.white));
			// restoreLastTool reads lastSelectedTool to send the tool to the engine again after
			// the GL surface is recreated. The seek bar callbacks read it to decide whether to
			// show the size preview.
			lastSelectedTool = R.id.BtnBrush;
	        // Tool code 1 is shared with the quick brush; the two differ only in how touches end
	        // (see onTouch).
	        TouchRetouchLib.SetEditTool(1, getBrushProgress());
	        
	        // Shows the size preview briefly, and only if it is currently INVISIBLE.
	        showBrushSizePanel();
	    }

	    /**
	     * Does not write OBJECT_SELECT itself. QuickRepair stores OBJECT_QUICK_BRUSH after
	     * clicking this button, and onTouch needs that value to start removal when the finger
	     * lifts. The method returns true in every case.
	     */
	    private boolean selectQuickBrush() {
	       

	        // The Go button is hidden because with the quick brush the removal is started from
	        // onTouch on finger up.
	        findViewById(R.id.BtnGo).setVisibility(View.GONE);
	        
	        int colorAccent = getResources().getColor(R.color.colorAccent);
	 		int white = getResources().getColor(R.color.white);

	         try {
	         	 tintView((ImageView) findViewById(R.id.imgLasso),white);
	  	        tintView((ImageView) findViewById(R.id.imgBrush),colorAccent);
	  	        // Both the brush icon and the quick brush icon are tinted with the accent colour
	  	        // here.
	  	        tintView((ImageView) findViewById(R.id.imgQuickBrush),colorAccent);
	  	        tintView((ImageView) findViewById(R.id.imgClone),white);
	  	        tintView((ImageView) findViewById(R.id.imgMove),white);
	  	        tintView((ImageView) findViewById(R.id.imgEraser),white);
	  	        tintView((ImageView) findViewById(R.id.imgLoad),white);
	  	        tintView((ImageView) findViewById(R.id.imgUndo),white);
	  	        tintView((ImageView) findViewById(R.id.imgRedo),white);
	  	        tintView((ImageView) findViewById(R.id.imgSave),white);
	  	        tintView((ImageView) findViewById(R.id.imgRemovalSettings),white);
	  			
	  			 tintView((ImageView) findViewById(R.id.imgCloneBrush),white);
	  		     tintView((ImageView) findViewById(R.id.imgCloneFlip),white);
	  		     tintView((ImageView) findViewById(R.id.imgCloneMode),white);

	         } catch (Exception e) {

	         }
	         ((TextView) findViewById(R.id.txtCLoneBrush)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtCloneMode)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtCloneFlip)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtRemovalSettings)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtLasso)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtQuickBrush)).setTextColor(getResources().getColor(R.color.colorAccent));
	 	    ((TextView) findViewById(R.id.txtBrush)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtClone)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtMove)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtLoad)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtUndo)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtRedo)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtEraser)).setTextColor(getResources().getColor(R.color.white));
	 	    ((TextView) findViewById(R.id.txtSave)).setTextColor(getResources().getColor(R.color.white));
	 		
	         // Tool code 1 is the same as for the normal brush; restoreLastTool maps BtnQuickBrush
	         // to 1 as well.
	         lastSelectedTool = R.id.BtnQuickBrush;
	        TouchRetouchLib.SetEditTool(1, getBrushProgress());
	        showBrushSizePanel();
	        return true;
	    }

	    /**
	     * Selects the clone stamp, tool code 5. A second tap while the added panel is open in mode
	     * 3 closes that panel and hides the clone buttons; otherwise the clone buttons and the
	     * panel are shown.
	     */
	    private void selectCloneTool() {
	    	 
	    	SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
		        SharedPreferences.Editor editor = preferences.edit();
		 		editor.putString("OBJECT_SELECT", "OBJECT_CLONE_BRUSH");
		 		editor.apply();
	    	
	        // Setting GONE here means the later showBrushSizePanel call, which acts only on
	        // INVISIBLE, leaves the size preview hidden.
	        findViewById(R.id.BrushSizeLayout).setVisibility(View.GONE);
	        
	        int colorAccent = getResources().getColor(R.color.colorAccent);
			int white = getResources().getColor(R.color.white);

	        try {
	        	 tintView((ImageView) findViewById(R.id.imgLasso),white);
	 	        tintView((ImageView) findViewById(R.id.imgBrush),white);
	 	        tintView((ImageView) findViewById(R.id.imgClone),colorAccent);
	 	        tintView((ImageView) findViewById(R.id.imgMove),white);
	 	        tintView((ImageView) findViewById(R.id.imgEraser),white);
	 	        tintView((ImageView) findViewById(R.id.imgLoad),white);
	 	        tintView((ImageView) findViewById(R.id.imgUndo),white);
	 	        tintView((ImageView) findViewById(R.id.imgRedo),white);
	 	        tintView((ImageView) findViewById(R.id.imgSave),white);
	 	        tintView((ImageView) findViewById(R.id.imgRemovalSettings),white);
	 			
	 			 tintView((ImageView) findViewById(R.id.imgCloneBrush),colorAccent);
	 		     tintView((ImageView) findViewById(R.id.imgCloneFlip),white);
	 		     tintView((ImageView) findViewById(R.id.imgCloneMode),white);

	        } catch (Exception e) {

	        }
	        ((TextView) findViewById(R.id.txtCLoneBrush)).setTextColor(getResources().getColor(R.color.colorAccent));
		    ((TextView) findViewById(R.id.txtCloneMode)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtCloneFlip)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRemovalSettings)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLasso)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtQuickBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtClone)).setTextColor(getResources().getColor(R.color.colorAccent));
		    ((TextView) findViewById(R.id.txtMove)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLoad)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtUndo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRedo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtEraser)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtSave)).setTextColor(getResources().getColor(R.color.white));
			
	        hidePanel(300);
	        hidePanel(301);
	        findViewById(R.id.BtnClearAll).setVisibility(View.GONE);

	        // panelMode records which tool last opened panel 302. The panel is closed only when it
	        // was opened by this same tool, in mode 3.
	        if (isPanelVisible(302) && panelMode == 3) {
	            hidePanel(302);
	            hideCloneButtons();
	        } else {
	            showCloneButtons();
	            showPanel(302);
	            panelMode = 3;
	        }
	        lastSelectedTool = R.id.BtnClone;
	        TouchRetouchLib.SetEditTool(5, getBrushProgress());
	        showBrushSizePanel();
	    }

	    /**
	     * Queues ACT_GO. processActions calls OnGoSelected, and when that returns false it queues
	     * a dialog request, which UiUpdater shows as MSG_NOT_FULL_VERSION_SHARE.
	     */
	    private void runObjectRemoval() {
	        showProgress();
	        enqueueAction(new ActionCommand(ACT_GO));
	        hidePanel(302);
	        hidePanel(301);
	        hidePanel(300);
	    }

	    /**
	     * Selects the eraser, engine tool code 2, and stores OBJECT_REMOVAL_ERASER. Settings then
	     * shows the added panel in mode 2 together with the clear-all button.
	     */
	    private void selectEraser() {
	        
	        SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	 		editor.putString("OBJECT_SELECT", "OBJECT_REMOVAL_ERASER");
	 		editor.apply();
	        hidePanel(302);
	        hidePanel(301);
	        hidePanel(300);
	        findViewById(R.id.BrushSizeLayout).setVisibility(View.GONE);

	        int colorAccent = getResources().getColor(R.color.colorAccent);
			int white = getResources().getColor(R.color.white);

	        try {
	        	 tintView((ImageView) findViewById(R.id.imgLasso),white);
	  	        tintView((ImageView) findViewById(R.id.imgBrush),white);
	  	        tintView((ImageView) findViewById(R.id.imgClone),white);
	  	        tintView((ImageView) findViewById(R.id.imgMove),white);
	  	        tintView((ImageView) findViewById(R.id.imgEraser),colorAccent);
	  	        tintView((ImageView) findViewById(R.id.imgLoad),white);
	  	        tintView((ImageView) findViewById(R.id.imgUndo),white);
	  	        tintView((ImageView) findViewById(R.id.imgRedo),white);
	  	        tintView((ImageView) findViewById(R.id.imgSave),white);
	  	        tintView((ImageView) findViewById(R.id.imgRemovalSettings),white);
	  			
	  			 tintView((ImageView) findViewById(R.id.imgCloneBrush),white);
	  		     tintView((ImageView) findViewById(R.id.imgCloneFlip),white);
	  		     tintView((ImageView) findViewById(R.id.imgCloneMode),white);

	        } catch (Exception e) {

	        }
	        ((TextView) findViewById(R.id.txtCLoneBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtCloneMode)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtCloneFlip)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRemovalSettings)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLasso)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtQuickBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtClone)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtMove)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLoad)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtUndo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRedo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtEraser)).setTextColor(getResources().getColor(R.color.colorAccent));
		    ((TextView) findViewById(R.id.txtSave)).setTextColor(getResources().getColor(R.color.white));
			lastSelectedTool = R.id.BtnErase;
	        TouchRetouchLib.SetEditTool(2, getBrushProgress());
	        showBrushSizePanel();
	    }

	    /**
	     * Selects the lasso, engine tool code 0. Unlike the brush tools it does not call
	     * showBrushSizePanel.
	     */
	    private void selectLasso() {
	        
	        SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	 		editor.putString("OBJECT_SELECT", "OBJECT_REMOVAL_LASSO");
	 		editor.apply();

	        int colorAccent = getResources().getColor(R.color.colorAccent);
			int white = getResources().getColor(R.color.white);

	        try {
	        	 tintView((ImageView) findViewById(R.id.imgLasso),colorAccent);
	    	        tintView((ImageView) findViewById(R.id.imgBrush),white);
	    	        tintView((ImageView) findViewById(R.id.imgClone),white);
	    	        tintView((ImageView) findViewById(R.id.imgMove),white);
	    	        tintView((ImageView) findViewById(R.id.imgEraser),white);
	    	        tintView((ImageView) findViewById(R.id.imgLoad),white);
	    	        tintView((ImageView) findViewById(R.id.imgUndo),white);
	    	        tintView((ImageView) findViewById(R.id.imgRedo),white);
	    	        tintView((ImageView) findViewById(R.id.imgSave),white);
	    	        tintView((ImageView) findViewById(R.id.imgRemovalSettings),white);
	    			
	    			 tintView((ImageView) findViewById(R.id.imgCloneBrush),white);
	    		     tintView((ImageView) findViewById(R.id.imgCloneFlip),white);
	    		     tintView((ImageView) findViewById(R.id.imgCloneMode),white);

	        } catch (Exception e) {

	        }
	        ((TextView) findViewById(R.id.txtCLoneBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtCloneMode)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtCloneFlip)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRemovalSettings)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLasso)).setTextColor(getResources().getColor(R.color.colorAccent));
		    ((TextView) findViewById(R.id.txtQuickBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtBrush)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtClone)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtMove)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtLoad)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtUndo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtRedo)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtEraser)).setTextColor(getResources().getColor(R.color.white));
		    ((TextView) findViewById(R.id.txtSave)).setTextColor(getResources().getColor(R.color.white));

	        hidePanel(302);
	        hidePanel(301);
	        hidePanel(300);

	        lastSelectedTool = R.id.BtnLasso;
	        TouchRetouchLib.SetEditTool(0, getBrushProgress());
	    }

	    /**
	     * Like undo, this is queued for the GL thread rather than called directly; processActions
	     * calls clearBusy after the native step.
	     */
	    private void redo() {
	        hidePanel(302);
	        hidePanel(301);
	        hidePanel(300);
	        showProgress();
	        enqueueAction(new ActionCommand(ACT_REDO));
	    }

	    private void undo() {
	        hidePanel(302);
	        hidePanel(301);
	        hidePanel(300);
	        showProgress();
	        enqueueAction(new ActionCommand(ACT_UNDO));
	    }

	    /**
	     * Opens DialogSaveSendActivity with two labelled rows plus the displayed width and height.
	     * Its result arrives in onActivityResult under SAVE_SEND_INTENT, and the choice is read
	     * from the static DialogSaveSendActivity.selectedItem.
	     */
	    private void startSaveSendActivity() {
	        Intent intent = new Intent();
	        intent.setClass(this, DialogSaveSendActivity.class);
	        ArrayList<String> rowList = new ArrayList<String>();
	        rowList.add(getString(R.string.select_save_dialog_library));
	        rowList.add(getString(R.string.select_save_dialog_share));
	        intent.putExtra("save_items", rowList);
	        
	        // An odd number of quarter turns swaps the axes. With orientation 90 the step count is
	        // 1, so a stored 4000x3000 image is reported as 3000x4000.
	        int orient = orientationSteps(orientation);
	        int trueWidth = (orient % 2 == 1) ? imageHeight : imageWidth;
	        int trueHeight = (orient % 2 == 1) ? imageWidth : imageHeight;

	        intent.putExtra("width", trueWidth);
	        intent.putExtra("height", trueHeight);

	        this.startActivityForResult(intent, SAVE_SEND_INTENT);
	    }

	    /**
	     * Integer division rounded up, for positive b. For example ceilDiv(1200, 511) = 1710 / 511
	     * = 3. a + b - 1 wraps around when a is within b of Integer.MAX_VALUE.
	     */
	    public static int ceilDiv(int a, int b) {
	        return (a + b - 1) / b;
	    }

	    /**
	     * On OutOfMemoryError it doubles inSampleSize, sets outOfMemory and tries again
	     * recursively, so the sample size goes 1, 2, 4 and so on until a decode succeeds. The
	     * result is null when BitmapFactory cannot decode the file. The changed options object is
	     * the caller's, so the final inSampleSize stays visible to the caller.
	     */
	    private Bitmap decodeBitmapSafe(String path, Options options) {
	        Utils.log("PhotoRetouch", "trying to decode bitmap file " + options.inSampleSize);
	        Bitmap bitmap;
	        try {
	            bitmap = BitmapFactory.decodeFile(path, options);
	        } catch (OutOfMemoryError e) {
	            Utils.log("PhotoRetouch", "Out of memory error :(");
	            options.inSampleSize *= 2;
	            outOfMemory = true;
	            Utils.log("PhotoRetouch", "Set it twice less with opt.inSampleSize " + options.inSampleSize);
	            bitmap = decodeBitmapSafe(path, options);
	        }
	        return bitmap;
	    }

	    /**
	     * Reset in processImagePath for each image. buildResolutionOptions reads it to leave out
	     * the "original" entry once a full-size decode has failed.
	     */
	    boolean outOfMemory = false;

	    /**
	     * The Boolean(false) tag is set on every button. Passing clickable=false hides the view
	     * with GONE rather than disabling it; later code makes it VISIBLE when it is needed.
	     */
	    private void setupImageButton(int id, boolean clickable) {
	        ImageView v = (ImageView) findViewById(id);
	        v.setOnClickListener(this);
	        v.setTag(new Boolean(false));
	        if (!clickable) v.setVisibility(View.GONE);
	    }
	    
	    /**
	     * Before Lollipop, the background is tinted through DrawableCompat and set back unwrapped. A
	     * view without a background throws here. The tool selectors call this inside a try that
	     * ignores the exception, so any tints after a failing one in that block are skipped.
	     */
	    private void tintView(ImageView imageView, int color) {
	    	
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    		imageView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	    	} else {
	    		Drawable drawable = DrawableCompat.wrap(imageView.getBackground());
	    		DrawableCompat.setTint(drawable,color);
		    	imageView.setBackgroundDrawable(DrawableCompat.unwrap(drawable));
	    	}
    	}

	    /**
	     * Thresholds on the longest image side in pixels. buildResolutionOptions and
	     * getQualityLabel compare against them, with 640 as the smallest size offered.
	     */
	    private static final int QUALITY_LOW = 640;
	    private static final int QUALITY_MEDIUM = 1280;
	    private static final int QUALITY_HIGH = 2560;
	    private static final int QUALITY_HIGHEST = 5120;

	    /**
	     * Entry point for every opened image. It resets the tool to move, reads EXIF, blocks
	     * input, records the orientation and then decodes in two passes: bounds first, then either
	     * the JPEG path or a full bitmap.
	     */
	    private void processImagePath(String path, String orientation) {
	        selectMoveTool(false);
	        exifInfo = readExif(path);
	        showProgress();
	        Utils.log("PhotoRetouch", "ProcessImagePath");

	        imagePath = path;
	        // The orientation arrives as a string of degrees, such as "90". A non-numeric value
	        // makes parseInt throw NumberFormatException.
	        if (orientation != null) {
	            Utils.log("PhotoRetouch", "orient not null!!!");
	            TouchRetouchActivity.orientation = Integer.parseInt(orientation);
	        } else {
	            Utils.log("PhotoRetouch", "orient is null!!!");
	            TouchRetouchActivity.orientation = 0;
	        }

	        File f = new File(path);
	        imageFileName = f.getName();
	        logMemoryInfo();

	        // decodeOptions is static and reused. inSampleSize is reset to 1 here because the
	        // resolution choices multiply it relative to the value it already holds.
	        if (decodeOptions == null) {
	            decodeOptions = new Options();
	        }
	        decodeOptions.inPreferredConfig = Config.ARGB_8888;
	        decodeOptions.inSampleSize = 1;
	        outOfMemory = false;

	        Utils.log("PhotoRetouch", "init config values");

	        // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating
	        // pixels.
	        decodeOptions.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(path, decodeOptions);
	        Utils.log("PhotoRetouch", "mime type = " + decodeOptions.outMimeType);

	        // A null MIME type means BitmapFactory did not recognise the file. The activity shows
	        // an error and finishes with RESULT_CANCELED.
	        if (decodeOptions.outMimeType == null) {
	            Toast.makeText(this, getString(R.string.text_error), Toast.LENGTH_LONG).show();
	            setResult(Activity.RESULT_CANCELED);
	            finish();
	        } else if (decodeOptions.outMimeType.equalsIgnoreCase("image/jpeg")) {
	            Utils.log("PhotoRetouch", "Processing jpeg image!");
	            imageType = IMAGE_JPEG;
	            processJpegImage();
	        } else {
	            // Any other format is decoded fully on the UI thread. With inJustDecodeBounds
	            // false, outWidth and outHeight become the dimensions after sampling.
	            imageType = IMAGE_OTHER;
	            decodeOptions.inJustDecodeBounds = false;
	            currentBitmap = decodeBitmapSafe(imagePath, decodeOptions);
	            Utils.log("PhotoRetouch", "opt.inSampleSize = " + decodeOptions.inSampleSize);
	            imageWidth = decodeOptions.outWidth;
	            imageHeight = decodeOptions.outHeight;
	            Utils.log("PhotoRetouch", "m_cur_image_width = " + imageWidth + ", m_cur_image_height = " + imageHeight);
	            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	            
	            boolean alwaysMaxRes = preferences.getBoolean("pref_check_always_max_res", false);
	            Utils.log("PhotoRetouch", "alwaysMaxRes = " + alwaysMaxRes);
	            // Both branches end with currentBitmap queued for upload, either directly or
	            // through setZoomLevel(0). The else branch also marks the session active.
	            if (alwaysMaxRes) {
	                enqueueBitmap(currentBitmap);
	            } else {
	                zoomDisabled = false;
	                setZoomLevel(0);
	                imageSessionActive = true;
	            }
	            logMemoryInfo();
	        }

	    }

	    private boolean seekBarHidden = false;

	    public static Options decodeOptions;
	    /**
	     * ARGB_4444 options prepared in initControls.
	     */
	    private Options lowMemOptions;

	    /**
	     * Static, so the time of the last pointer release carries over between events; two
	     * releases less than 500 ms apart show the zoom value.
	     */
	    private static long lastTapTime;

	    /**
	     * Always returns true, so the GL view consumes every event, even while processing is set
	     * and nothing is queued. One TouchEvent is queued per pointer, each carrying the whole
	     * masked-and-indexed action code of the event, so a two-finger move gives two MOVE entries
	     * that differ in pointer id.
	     */
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {

	        if (!processing) {
	        	SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
		 		String curTool = preferences.getString("OBJECT_SELECT", null);
	            // getAction() keeps the pointer index bits. A second finger going down is 0x0105,
	            // which equals ACTION_POINTER_2_DOWN, while plain ACTION_POINTER_DOWN (5) matches
	            // only index 0. Changes involving a third pointer, such as 0x0205, match none of
	            // these codes and are not queued.
	            if (event.getAction() == MotionEvent.ACTION_DOWN ||
	                    event.getAction() == MotionEvent.ACTION_MOVE ||
	                    event.getAction() == MotionEvent.ACTION_UP ||
	                    event.getAction() == MotionEvent.ACTION_CANCEL ||
	                    event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN ||
	                    event.getAction() == MotionEvent.ACTION_POINTER_2_UP ||
	                    event.getAction() == MotionEvent.ACTION_POINTER_UP ||
	                    event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {

	                // The zoom panel follows the finger count: it appears when a second finger
	                // lands and is scheduled to fade out when the count returns to one.
	                int count = event.getPointerCount();
	                if (lastPointerCount != count) {
	                    if (count == 2) showZoomPanel();
	                    if (count == 1) hideZoomPanelLater();
	                    lastPointerCount = count;
	                }
	                for (int i = 0; i < count; i++) {
	                    enqueueTouch(new TouchEvent(event.getPointerId(i), event.getAction(),
	                            (int) (event.getX(i)), (int) (event.getY(i))));

	                    // With the seek bar hidden there is no slider to set the size, so a fixed
	                    // brush size of 140 is sent to the engine on each first touch.
	                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                        if (seekBarHidden) {
	                            TouchRetouchLib.SetBrushSize(140);
	                        }

	                    }

	                    // A finger moving into the 15 px band above the bottom panels closes the
	                    // added panel. For example, with screenHeight 1920 and panels 300 px tall,
	                    // any y above 1605 closes it.
	                    if (MotionEvent.ACTION_MOVE == event.getAction()) {
	                        if (isPanelVisible(302)) {
	                            if ((int) event.getY(i) > (screenHeight - getBottomPanelsHeight() - 15)) {
	                                hidePanel(302);
	                            }
	                        }
	                    }

	                    // For a pointer release with two fingers down the loop runs twice, and the
	                    // second pass sees lastTapTime just set by the first, so such a release
	                    // shows the zoom value.
	                    switch (event.getAction()) {

	                        // Lifting the quick brush starts removal at once, unless the zoom
	                        // panel is VISIBLE, which is the case while a pinch is in progress.
	                        // The break then skips the double-tap check.
	                        case MotionEvent.ACTION_UP: {
	                            int panelVisibility = findViewById(R.id.ZoomSizeLayout).getVisibility();
	                            if (curTool != null && curTool.equals("OBJECT_QUICK_BRUSH") && panelVisibility == View.INVISIBLE) {
	                                runObjectRemoval();
	                                break;
	                            }
	                        }
	                        // a plain tap that did not start a quick repair is treated like a pointer release
	                        case MotionEvent.ACTION_POINTER_UP:
	                        case MotionEvent.ACTION_POINTER_2_UP:
	                        	// Two releases less than 500 ms apart show the current zoom
	                        	// percentage, then fade it out after 300 ms.
	                        	if (System.currentTimeMillis() - lastTapTime < 500) {
	                                showZoomPanel();
	                                drawZoomValue(TouchRetouchLib.GetZoom());
	                                hideZoomPanelLater();
	                            }
	                            // Updated on every release, including those that showed the zoom
	                            // value, so a third quick tap shows it again.
	                            lastTapTime = System.currentTimeMillis();
	                            break;

	                        default:
	                            break;
	                    }

	                }
	               
	            }
	        }
	        return true;
	    }

	    /**
	     * Acts only when the preview is INVISIBLE; a GONE preview stays hidden. The Handler is
	     * bound to the UI looper because this runs on the UI thread.
	     */
	    private void showBrushSizePanel() {
	        View brushPanel = findViewById(R.id.BrushSizeLayout);
	        if (brushPanel.getVisibility() == View.INVISIBLE) {
	            brushPanel.setVisibility(View.VISIBLE);
	            Handler handler = new Handler();
	            handler.postDelayed(new BrushPanelHider(), 300);
	        }
	    }

	    /**
	     * Fades the brush-size preview out over 300 ms, if it is still visible when the delayed
	     * task runs.
	     */
	    class BrushPanelHider implements Runnable {

	        @Override
	        public void run() {
	            View brushPanel = findViewById(R.id.BrushSizeLayout);
	            if (brushPanel.getVisibility() == View.VISIBLE) {
	                Animation animation = AnimationUtils.loadAnimation(TouchRetouchActivity.this, R.anim.fade);
	                animation.setDuration(300);
	                brushPanel.startAnimation(animation);
	                brushPanel.setVisibility(View.INVISIBLE);
	            }
	        }
	    }

	    private void showCloneButtons() {
	        findViewById(R.id.BtnCloneTarget).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnCloneMode).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnCloneFlip).setVisibility(View.VISIBLE);

	    }

	    /**
	     * Also hides the clear-all button, which the eraser's Settings branch shows.
	     */
	    private void hideCloneButtons() {
	        findViewById(R.id.BtnClearAll).setVisibility(View.GONE);
	        findViewById(R.id.BtnCloneTarget).setVisibility(View.GONE);
	        findViewById(R.id.BtnCloneMode).setVisibility(View.GONE);
	        findViewById(R.id.BtnCloneFlip).setVisibility(View.GONE);

	    }

	    /**
	     * Returns the raw slider value. onProgressChanged sends progress + 2 to the engine, so the
	     * size passed here to SetEditTool is smaller by two.
	     */
	    private int getBrushProgress() {
	        return ((SeekBar) findViewById(R.id.seekBar)).getProgress();
	    }

	    private void showClearAllButton() {
	        findViewById(R.id.BtnClearAll).setVisibility(View.VISIBLE);
	    }

	    /**
	     * Combined height of the fixed bottom bar and the added panel, used by onTouch for the
	     * band that closes the panel.
	     */
	    private int getBottomPanelsHeight() {
	        return findViewById(R.id.bottomPanel).getHeight() + findViewById(R.id.addedPanel).getHeight();
	    }

	    /**
	     * Values of imageType; setZoomLevel uses them to choose between uploading a bitmap and
	     * queuing a path.
	     */
	    private static final int IMAGE_OTHER = 402;
	    private static final int IMAGE_JPEG = 401;

	    public static int imageType;
	    private Bitmap currentBitmap;

	    /**
	     * Static so the static GlRenderer can read and change it; splitPendingImage divides it by
	     * maxResScale and splitBitmap sets it from the bitmap.
	     */
	    static int imageWidth;
	    public static int orientation;
	    public static String imagePath;
	    /**
	     * Divisor applied to the JPEG size by splitPendingImage and passed to splitImage3;
	     * setZoomLevel sets 1, 2, 4 or 8.
	     */
	    public static int maxResScale;
	    /**
	     * Tile grid computed by splitBitmap: the number of 511-pixel steps needed to cover each
	     * side.
	     */
	    public static int tileCols;
	    public static int tileRows;
	    private boolean zoomDisabled;

	    /**
	     * The size comes from the bounds pass. Both branches queue the path with maxResScale 1,
	     * since setZoomLevel(0) does the same for IMAGE_JPEG.
	     */
	    private void processJpegImage() {
	        imageWidth = decodeOptions.outWidth;
	        imageHeight = decodeOptions.outHeight;
	        Utils.log("PhotoRetouch", "bm width = " + decodeOptions.outWidth + ", bm height = " + decodeOptions.outHeight + " m_opt.outMimeType = " + decodeOptions.outMimeType);
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        boolean alwaysMaxRes = preferences.getBoolean("pref_check_always_max_res", false);
	        Utils.log("PhotoRetouch", "alwaysMaxRes = " + alwaysMaxRes);
	        if (alwaysMaxRes) {
	            maxResScale = 1;
	            enqueueSavedPath(imagePath);
	        } else {
	            zoomDisabled = false;
	            setZoomLevel(0);
	            imageSessionActive = true;
	        }

	    }

	    /**
	     * Built when MSG_PROBLEM is first shown, after the installed-package scan finds a match.
	     * Yes composes the mail and No just closes.
	     */
	    private Dialog createProblemDialog() {

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Send email to developers");
	        builder.setMessage("We found a problem! Please press ok and send the mail we will compose");

	        builder.setPositiveButton(getString(R.string.text_btn_yes), new SendEmailListener());
	        builder.setNegativeButton(getString(R.string.text_btn_no), new CancelListener());
	        return builder.create();
	    }

	    class SendEmailListener implements DialogInterface.OnClickListener {

	        @Override
	        public void onClick(DialogInterface dialogInterface, int i) {
	            sendEmailToDeveloper();
	        }
	    }

	    /**
	     * Does nothing; the dialog closes itself when the button is pressed.
	     */
	    class CancelListener implements DialogInterface.OnClickListener {

	        @Override
	        public void onClick(DialogInterface dialogInterface, int i) {

	        }
	    }

	    /**
	     * Shown by openPicture when there are unsaved changes. Yes opens the save screen, and No
	     * goes straight to the source chooser.
	     */
	    private Dialog createUnsavedChangesDialog() {
	        TextView title = new TextView(this);
	        title.setText(R.string.text_unsaved_changes);
	        title.setPadding(0, 30, 0, 20);
	        title.setGravity(Gravity.CENTER);
	        title.setTextColor(getResources().getColor(android.R.color.white));
	        title.setTextSize(20);
	        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
	                .setCustomTitle(title)
	                .setMessage(getString(R.string.text_would_you_like_to_save))
	                .setPositiveButton(getString(R.string.text_btn_yes), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        saveImage(false);
	                    }
	                }).setNegativeButton(getString(R.string.text_btn_no), new OpenSourceRetryListener());
	        return dialog.create();
	    }

	    /**
	     * Shown by UiUpdater after the native removal step declines. OK opens this app's own store
	     * listing, built from getPackageName().
	     */
	    private Dialog createNotFullVersionDialog() {
	        TextView title = new TextView(this);
	        title.setText(getString(R.string.text_not_full_version));
	        title.setPadding(0, 30, 0, 20);
	        title.setGravity(Gravity.CENTER);
	        title.setTextColor(getResources().getColor(android.R.color.white));
	        title.setTextSize(20);
	        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
	                .setCustomTitle(title)
	                .setMessage(getString(R.string.text_buy_full_version))
	                .setPositiveButton(getString(R.string.text_btn_ok), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	Intent intent = new Intent(Intent.ACTION_VIEW,
	            			        Uri.parse("http://market.android.com/details?id=" + getPackageName()));
	            			startActivity(intent);
	                    }
	                }).setNegativeButton(getString(R.string.text_btn_cancel), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                });
	        return dialog.create();
	    }
	    
	    /**
	     * Yes clears exitAfterSave and opens the save screen, so the activity stays open. No stops
	     * the timer and finishes with RESULT_FIRST_USER when the quit menu set exitAfterSave,
	     * otherwise with RESULT_CANCELED.
	     */
	    private Dialog createExitDialog() {
	        TextView title = new TextView(this);
	        title.setText(R.string.text_unsaved_changes);
	        title.setPadding(0, 30, 0, 20);
	        title.setGravity(Gravity.CENTER);
	        title.setTextColor(getResources().getColor(android.R.color.white));
	        title.setTextSize(20);
	        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
	                .setCustomTitle(title)
	                .setMessage(getString(R.string.text_would_you_like_to_save))
	                .setPositiveButton(getString(R.string.text_btn_yes), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        exitAfterSave = false;
	                        saveImage(false);
	                    }
	                }).setNegativeButton(getString(R.string.text_btn_no), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        stopUpdateTimer();
	                        imageSessionActive = false;
	                        if (exitAfterSave) {
	                            exitAfterSave = false;
	                            setResult(Activity.RESULT_FIRST_USER);
	                            finish();
	                        } else {
	                            setResult(Activity.RESULT_CANCELED);
	                            finish();
	                        }
	                    }
	                });
	        
	        return dialog.create();
	    }

	    /**
	     * The title shows the size as displayed, with axes swapped for odd quarter turns. List
	     * item 0 saves; items 1 and 2 both queue ACT_SHARE.
	     */
	    private Dialog createSaveOptionsDialog() {
	    	
	    	int orient = orientationSteps(TouchRetouchActivity.orientation);
	        int trueWidth = (orient % 2 == 1) ? imageHeight : imageWidth;
	        int trueHeight = (orient % 2 == 1) ? imageWidth : imageHeight;
	        TextView title = new TextView(this);
	        title.setText(getString(R.string.select_save_dialog_title) + " (" +
	                trueWidth + "x" +
	                trueHeight + ")");
	        title.setPadding(0, 30, 0, 20);
	        title.setGravity(Gravity.CENTER);
	        title.setTextColor(getResources().getColor(android.R.color.white));
	        title.setTextSize(20);
	        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
	                .setCustomTitle(title)
	                .setItems(R.array.select_save_dialog_list,
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                                switch (which) {
	                                    case 0:
	                                        saveToGallery();
	                                        break;
	                                    case 1:
	                                        showProgress();
	                                        enqueueAction(new ActionCommand(ACT_SHARE));
	                                        break;
	                                    case 2:
	                                    	showProgress();
	                                        enqueueAction(new ActionCommand(ACT_SHARE));
	                                        break;
	                                }
	                            }
	                        });
	        return dialog.create();
	    }
	    
	    /**
	     * Created in onCreate. adRequest is built once and reused for every interstitial load.
	     */
	    AdView adView;
	    InterstitialAd interstitialAd;
	    AdRequest adRequest;

	    /**
	     * Names the file with the time down to zero-padded milliseconds (SSSSSS gives six digits).
	     * If a file with that name already exists in the PhotoRetouch folder of external storage,
	     * the save waits for the warning dialog.
	     */
	    private void saveToGallery() {
	    	String filepath = Environment.getExternalStorageDirectory()
                    + File.separator + "PhotoRetouch";
	    	String currentDateTimeString = new SimpleDateFormat("MM_dd_yyyy_HHmmss.SSSSSS").format(new Date());
	        String filename="PhotoRetouch" + currentDateTimeString + ".jpg";
	    	File f = new File(filepath, filename);
	    	// Assigned before the existence check, so a save confirmed in the warning dialog uses
	    	// this same name.
	    	imageFileName = filename;
	    	if (f.exists()) {
	            // The save is queued only once the warning is confirmed.
	            showDialog(DIALOG_WARN_FILE_EXIST_RETRY);
	            return;
	        }
	    	
	    	 // The listener shows the interstitial once it has loaded, while the save itself is
	    	 // queued right away below.
	    	 interstitialAd.loadAd(adRequest);

	         interstitialAd.setAdListener(new AdListener() {
	             @Override
	             public void onAdLoaded() {
	                 showInterstitialIfLoaded();
	             }
	         });

	        // saveImageToFile runs on the GL thread and queues a save-done entry, which UiUpdater
	        // turns into the success toast.
	        showProgress();
	        enqueueAction(new ActionCommand(ACT_SAVE));
	    }

	    private void showInterstitialIfLoaded() {
	        //If there's an ad to show
	        if (interstitialAd.isLoaded()) {
	            //Display an interstitial
	            interstitialAd.show();
	        }
	    }

	    /**
	     * Used after a share; like the inline listener in saveToGallery, it shows the interstitial
	     * as soon as it has loaded.
	     */
	    class AdCompleteListener extends AdListener {

	        @Override
	        public void onAdLoaded() {
	            showInterstitialIfLoaded();
	        }
	    }

	    private Dialog createSaveErrorDialog() {

	        TextView title = new TextView(this);
	        title.setText(getString(R.string.text_error));
	        title.setPadding(0, 30, 0, 20);
	        title.setGravity(Gravity.CENTER);
	        title.setTextColor(getResources().getColor(android.R.color.white));
	        title.setTextSize(20);
	        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
	                .setCustomTitle(title)
	                .setMessage(getString(R.string.text_error_cant_save))
	                .setPositiveButton(getString(R.string.text_btn_ok), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                });
	        return adb.create();
	    }

	    /**
	     * Shown by saveToGallery when the timestamped name already exists. OK queues ACT_SAVE;
	     * Cancel leaves nothing queued.
	     */
	    private Dialog createFileExistsDialog() {

	        TextView title = new TextView(this);
	        title.setText(getString(R.string.text_warning));
	        title.setPadding(0, 30, 0, 20);
	        title.setGravity(Gravity.CENTER);
	        title.setTextColor(getResources().getColor(android.R.color.white));
	        title.setTextSize(20);
	        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
	                .setCustomTitle(title)
	                .setMessage(getString(R.string.text_warning_file_exist))
	                .setPositiveButton(getString(R.string.text_btn_ok), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        // Confirming the warning queues the save, over the file with the same name.
	                        showProgress();
	                        enqueueAction(new ActionCommand(ACT_SAVE));
	                    }
	                }).setNegativeButton(getString(R.string.text_btn_cancel), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                });
	        return adb.create();
	    }

	    /**
	     * Lets the No answer of the unsaved-changes dialog continue to the source chooser without
	     * saving.
	     */
	    class OpenSourceRetryListener implements DialogInterface.OnClickListener {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            showDialog(PICK_SOURCE_DIALOG);
	        }
	    }

	    /**
	     * Item 0 opens the system content chooser; item 1 hands the choice to
	     * ExternalImageOpener.pickImage, whose result returns through onImageOpened or onError.
	     */
	    private Dialog createOpenSourceDialog() {

	        TextView title = new TextView(this);
	        title.setText(R.string.select_open_source_title);
	        title.setPadding(0, 30, 0, 20);
	        title.setGravity(Gravity.CENTER);
	        title.setTextColor(getResources().getColor(android.R.color.white));
	        title.setTextSize(20);

	        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
	                .setCustomTitle(title)
	                .setItems(R.array.select_open_source_list,
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                                switch (which) {
	                                    case 0:
	                                        openGallery();
	                                        break;
	                                    case 1:
	                                        pickImageFromSource();
	                                        break;
	                                }
	                            }
	                        });
	        return dialog.create();
	    }

	    /**
	     * The result comes back under PICK_FROM_FILE, and onActivityResult passes its Uri to
	     * imagePicker.
	     */
	    public void openGallery() {

	        Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
	        getImageIntent.setType("image/*");
	        this.startActivityForResult(Intent.createChooser(getImageIntent, getString(R.string.select_open_source_title)), PICK_FROM_FILE);
	    }

	    public void pickImageFromSource() {
	        imagePicker.pickImage();
	    }

	    private TranslateAnimation panelAnimation;

	    // Builds the list of offered load resolutions, halving the size per step down to 640 px
	    private CharSequence[] buildResolutionOptions() {
	        
	        // The option count is the number of thresholds the longest side reaches, at least 1.
	        // For a longest side of 3000 that is 3: original (3000), then 1500 labelled medium,
	        // then 750 labelled low; 375 is below 640 and stops the list. A 500 px image gets only
	        // the original entry.
	        int origSize = imageWidth > imageHeight ? imageWidth : imageHeight;
	        int orient = orientationSteps(orientation);
	        int trueWidth = (orient % 2 == 1) ? imageHeight : imageWidth;
	        int trueHeight = (orient % 2 == 1) ? imageWidth : imageHeight;

	        Utils.log("PhotoRetouch", "bigSide = " + origSize);
	        Utils.log("PhotoRetouch", "m_cur_image_width = " + imageWidth + " m_cur_image_height = " + imageHeight);
	        
	        int numDecodeOptions = 0;
	        if (origSize >= QUALITY_LOW) numDecodeOptions++;
	        if (origSize >= QUALITY_MEDIUM) numDecodeOptions++;
	        if (origSize >= QUALITY_HIGH) numDecodeOptions++;
	        if (origSize >= QUALITY_HIGHEST) numDecodeOptions++;
	        if (numDecodeOptions == 0) numDecodeOptions++;
	        Utils.log("PhotoRetouch", "number of proposals = " + numDecodeOptions);
	        
	        CharSequence[] optionList = new CharSequence[numDecodeOptions];

	        int curDecodeOptionIdx = 0;
	        int scale = 1;

	        // Without a previous out-of-memory failure, entry 0 is the full size and the next
	        // entry starts at half size.
	        if (!outOfMemory) {
	            optionList[curDecodeOptionIdx++] = getString(R.string.quality_original) + " (" + trueWidth + "x" + trueHeight + ")";
	            scale *= 2;
	        }

	        // After a failed full decode, scale is still 1 here, so entry 0 is the already-sampled
	        // bitmap at its current size, labelled highest.
	        if (ceilDiv(origSize, scale) >= QUALITY_LOW) {
	            if (outOfMemory) {
	                optionList[curDecodeOptionIdx++] = getString(R.string.quality_highest) + " (" + ceilDiv(trueWidth, scale) + "x" + ceilDiv(trueHeight, scale) + ")";
	            } else {
	                optionList[curDecodeOptionIdx++] = getQualityLabel(ceilDiv(origSize, scale)) + " (" + ceilDiv(trueWidth, scale) + "x" + ceilDiv(trueHeight, scale) + ")";
	            }
	            scale *= 2;
	        }

	        if (ceilDiv(origSize, scale) >= QUALITY_LOW) {
	            optionList[curDecodeOptionIdx++] = getQualityLabel(ceilDiv(origSize, scale)) + " (" + ceilDiv(trueWidth, scale) + "x" + ceilDiv(trueHeight, scale) + ")";
	            scale *= 2;
	        }

	        if (ceilDiv(origSize, scale) >= QUALITY_LOW) {
	            optionList[curDecodeOptionIdx++] = getQualityLabel(ceilDiv(origSize, scale)) + " (" + ceilDiv(trueWidth, scale) + "x" + ceilDiv(trueHeight, scale) + ")";
	        }
	        return optionList;
	    }

	    /**
	     * Item n maps to an inSampleSize multiplier of 1, 2, 4 or 8, relative to the current
	     * value, matching the halving steps of buildResolutionOptions. Items 1 to 3 recycle the
	     * current bitmap before decoding the smaller one from the file again.
	     */
	    private Dialog createResolutionDialog() {
	        Utils.log("PhotoRetouch", "InitChoseResolutionDialog");
	        TextView title = new TextView(this);
	        title.setText(getString(R.string.select_resolution_dialog));
	        title.setPadding(0, 30, 0, 20);
	        title.setGravity(Gravity.CENTER);
	        title.setTextColor(getResources().getColor(android.R.color.white));
	        title.setTextSize(20);
	        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
	                .setCustomTitle(title)
	                .setItems(buildResolutionOptions(),
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                                switch (which) {
	                                    case 0:
	                                        showProgress();
	                                        enqueueBitmap(currentBitmap);
	                                        break;
	                                    case 1:
	                                        showProgress();
	                                        decodeOptions.inSampleSize *= 2;
	                                        currentBitmap.recycle();
	                                        currentBitmap = decodeBitmapSafe(imagePath, decodeOptions);
	                                        enqueueBitmap(currentBitmap);
	                                        break;
	                                    case 2:
	                                        showProgress();
	                                        decodeOptions.inSampleSize *= 4;
	                                        currentBitmap.recycle();
	                                        currentBitmap = decodeBitmapSafe(imagePath, decodeOptions);
	                                        enqueueBitmap(currentBitmap);
	                                        break;
	                                    case 3:
	                                        showProgress();
	                                        decodeOptions.inSampleSize *= 8;
	                                        currentBitmap.recycle();
	                                        currentBitmap = decodeBitmapSafe(imagePath, decodeOptions);
	                                        enqueueBitmap(currentBitmap);
	                                        break;
	                                }
	                            }
	                        });
	        return adb.create();
	    }

	    /**
	     * Logs the free system memory reported by ActivityManager, before and after decoding.
	     */
	    private void logMemoryInfo() {
	        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	        activityManager.getMemoryInfo(memoryInfo);
	        Utils.log("PhotoRetouch", " memoryInfo.availMem " + memoryInfo.availMem + "\n");
	    }

	    /**
	     * The cast fails unless the id belongs to a RelativeLayout; the image-view ids go through
	     * disableImageView.
	     */
	    private void disableLayout(int id) {
	        RelativeLayout v = (RelativeLayout) findViewById(id);
	        v.setEnabled(false);
	    }

	    private void enableLayout(int id) {
	        RelativeLayout v = (RelativeLayout) findViewById(id);
	        v.setEnabled(true);
	    }

	    private void disableImageView(int id) {
	        ImageView v = (ImageView) findViewById(id);
	        v.setEnabled(false);
	    }

	    private void enableImageView(int id) {
	        ImageView v = (ImageView) findViewById(id);
	        v.setEnabled(true);
	    }

	    /**
	     * Makes the activity the click listener; onClick then identifies the layout by comparing
	     * it with findViewById results.
	     */
	    private void setupLayoutButton(int id, boolean clickable) {
	        RelativeLayout v = (RelativeLayout) findViewById(id);
	        v.setOnClickListener(this);
	        v.setTag(new Boolean(false));
	        if (!clickable) v.setVisibility(View.GONE);
	    }

	    /**
	     * The mode index is the offset from BtnCloneMode1, so the five ids must be consecutive in
	     * R. For example, BtnCloneMode3 gives index 2. The current flip mode is sent with it,
	     * because SetCloneStampType takes both values.
	     */
	    private void selectCloneMode(int id) {
	        int cloneMode = id - R.id.BtnCloneMode1;
	        hidePanel(301);
	        cloneModeId = id;
	        setToolIcon(R.id.imgCloneMode, id);
	        TouchRetouchLib.SetCloneStampType(cloneMode, flipModeId - R.id.BtnFlipMode1);
	        Utils.log("PhotoRetouch", "clone mode i = " + cloneMode + " selected");
	    }

	    /**
	     * Mirror of selectCloneMode: the flip index is the offset from BtnFlipMode1 and is sent
	     * together with the stored clone mode.
	     */
	    private void selectFlipMode(int id) {
	        Utils.log("PhotoRetouch", "Flip " + id + " selected");
	        int flipMode = id - R.id.BtnFlipMode1;
	        hidePanel(300);
	        flipModeId = id;
	        setToolIcon(R.id.imgCloneFlip, id);
	        TouchRetouchLib.SetCloneStampType(cloneModeId - R.id.BtnCloneMode1, flipMode);
	        Utils.log("PhotoRetouch", "flip mode i = " + flipMode + " selected");
	    }

	    /**
	     * Both hold view ids, not indices; initControls sets them to the first clone mode and flip
	     * mode, and restoreLastTool turns them into indices.
	     */
	    private int cloneModeId;
	    private int flipModeId;

	    /**
	     * False for ids with no panel, since getPanelView returns null for them.
	     */
	    private boolean isPanelVisible(int panel) {
	        View p = getPanelView(panel);
	        return p != null && p.getVisibility() == View.VISIBLE;
	    }

	    private void showPanel(int panel) {
	        View p = getPanelView(panel);
	        if (p != null) {
	            p.setVisibility(View.VISIBLE);
	        }
	    }

	    private void hidePanel(int panel) {
	        View p = getPanelView(panel);
	        if (p != null) {
	            p.setVisibility(View.GONE);
	        }
	    }

	    /**
	     * Panel numbers 300, 301 and 302 map to the flip-mode panel, the clone-mode panel and the
	     * added panel. Other numbers give null, and showPanel and hidePanel then do nothing.
	     */
	    private View getPanelView(int panel) {
	        switch (panel) {
	            case 300:
	                return findViewById(R.id.flipModePanel);
	            case 301:
	                return findViewById(R.id.cloneModePanel);
	            case 302:
	                return findViewById(R.id.addedPanel);
	        }
	        return null;
	    }

	    /**
	     * Replaces the icon with the drawable for the chosen mode and tints it with the accent
	     * colour.
	     */
	    private void setToolIcon(int id, int resource) {
	        ImageView v = (ImageView) findViewById(id);
	        setToolBackground(v, getToolDrawable(resource));
	    }

	    private void setToolBackground(ImageView imageView, int resource) {
	        imageView.setBackgroundResource(resource);
	        tintView(imageView, getResources().getColor(R.color.colorAccent));
	    }

	    /**
	     * Returns 0 for ids not listed here.
	     */
	    private int getToolDrawable(int source) {
	        switch (source) {
	            case R.id.BtnLasso:
	                return R.drawable.lasso;
	            case R.id.BtnBrush:
	            case R.id.BtnQuickBrush:
	                return R.drawable.brush;
	            case R.id.BtnErase:
	                return R.drawable.erase;
	            case R.id.BtnMove:
	                return R.drawable.hand;
	            case R.id.BtnClone:
	                return R.drawable.clone_stamp_ex;
	            case R.id.BtnCloneMode1:
	                return R.drawable.button_clone_mask0;
	            case R.id.BtnCloneMode2:
	                return R.drawable.button_clone_mask1;
	            case R.id.BtnCloneMode3:
	                return R.drawable.button_clone_mask2;
	            case R.id.BtnCloneMode4:
	                return R.drawable.button_clone_mask3;
	            case R.id.BtnCloneMode5:
	                return R.drawable.button_clone_mask4;
	            case R.id.BtnFlipMode1:
	                return R.drawable.button_flip_mode0;
	            case R.id.BtnFlipMode2:
	                return R.drawable.button_flip_mode1;
	            case R.id.BtnFlipMode3:
	                return R.drawable.button_flip_mode2;
	            case R.id.BtnFlipMode4:
	                return R.drawable.button_flip_mode3;
	        }
	        return 0;
	    }

	    /**
	     * Labels a side length by the highest threshold it reaches. For example, 1500 gives
	     * quality_medium and 5120 gives quality_highest; anything below 640 gives null.
	     */
	    private String getQualityLabel(int maxSide) {
	        if (maxSide >= QUALITY_HIGHEST) {
	            return getString(R.string.quality_highest);
	        }
	        if (maxSide >= QUALITY_HIGH) {
	            return getString(R.string.quality_high);
	        }
	        if (maxSide >= QUALITY_MEDIUM) {
	            return getString(R.string.quality_medium);
	        }
	        if (maxSide >= QUALITY_LOW) {
	            return getString(R.string.quality_low);
	        }
	        return null;
	    }

	    /**
	     * Dialog ids for showDialog and onCreateDialog. SAVE_SEND_INTENT is a request code, not a
	     * dialog id. The values must stay distinct from each other and from MSG_PROBLEM.
	     */
	    private static final int PICK_SOURCE_DIALOG = 502;
	    private static final int MSG_SAVE_ERROR = 504;
	    private static final int DIALOG_WARN_FILE_EXIST_RETRY = 505;
	    private static final int SAVE_OPTIONS_DIALOG = 506;
	    private static final int MSG_UNSAVED_CHANGES = 602;
	    private static final int MSG_EXIT_UNSAVED_CHANGES = 603;
	    private static final int SAVE_SEND_INTENT = 604;
	    private static final int MSG_NOT_FULL_VERSION_SHARE = 605;
	    private static final int MSG_RESOLUTION_DIALOG = 501;
	    /**
	     * Set by the renderer after the first image is in the engine. UiUpdater queries zoom, undo
	     * and redo state and panel state only when it is true.
	     */
	    protected boolean glReady = false;

	    /**
	     * Level n samples the image down by 2 to the power n. For other formats inSampleSize is
	     * multiplied and the file decoded again; for JPEG the factor becomes maxResScale for the
	     * native split. For example, level 2 on a 4000x3000 JPEG loads 1000x750.
	     */
	    private void setZoomLevel(int zoomLevel) {
	        switch (zoomLevel) {

	            case 0:
	                showProgress();
	                if (imageType == IMAGE_OTHER) {
	                    enqueueBitmap(currentBitmap);
	                } else if (imageType == IMAGE_JPEG) {
	                    maxResScale = 1;
	                    enqueueSavedPath(imagePath);
	                }
	                break;

	            case 1:
	                showProgress();
	                if (imageType == IMAGE_OTHER) {
	                    decodeOptions.inSampleSize *= 2;
	                    currentBitmap.recycle();
	                    currentBitmap = decodeBitmapSafe(imagePath, decodeOptions);
	                    enqueueBitmap(currentBitmap);
	                } else if (imageType == IMAGE_JPEG) {
	                    maxResScale = 2;
	                    enqueueSavedPath(imagePath);
	                }
	                break;

	            case 2:
	                showProgress();
	                if (imageType == IMAGE_OTHER) {
	                    decodeOptions.inSampleSize *= 4;
	                    currentBitmap.recycle();
	                    currentBitmap = decodeBitmapSafe(imagePath, decodeOptions);
	                    enqueueBitmap(currentBitmap);
	                } else if (imageType == IMAGE_JPEG) {
	                    maxResScale = 4;
	                    enqueueSavedPath(imagePath);
	                }
	                break;

	            case 3:
	                showProgress();
	                if (imageType == IMAGE_OTHER) {
	                    decodeOptions.inSampleSize *= 8;
	                    currentBitmap.recycle();
	                    currentBitmap = decodeBitmapSafe(imagePath, decodeOptions);
	                    enqueueBitmap(currentBitmap);
	                } else if (imageType == IMAGE_JPEG) {
	                    maxResScale = 8;
	                    enqueueSavedPath(imagePath);
	                }
	                break;
	        }
	    }

	    /**
	     * Holds a button id such as R.id.BtnBrush; -1 until initControls sets it to BtnMove.
	     */
	    private int lastSelectedTool = -1;

	    /**
	     * Returns null when ExifInterface cannot open or parse the file; the exception is only
	     * logged.
	     */
	    private ExifInterface readExif(String path) {
	        try {
	            return new ExifInterface(path);
	        } catch (Exception e) {
	            Utils.log("PhotoRetouch", "exif exception");
	            return null;
	        }
	    }

	    /**
	     * Used by the plus and minus buttons shown on devices without multitouch; the new zoom is
	     * shown briefly after each step.
	     */
	    private void zoomPicture(boolean zoomIn) {
	        TouchRetouchLib.ZoomPicture(zoomIn);
	        showZoomPanel();
	        drawZoomValue(TouchRetouchLib.GetZoom());
	        hideZoomPanelLater();
	    }

	    /**
	     * Closes every panel and opens the save-or-share screen; fromButton does not change the
	     * path taken.
	     */
	    private void saveImage(boolean fromButton) {
	        hidePanel(302);
	        hidePanel(301);
	        hidePanel(300);
	        startSaveSendActivity();
	    }

	    /**
	     * Engine tool code 3. processImagePath calls this first, so each newly opened image starts
	     * with the move tool.
	     */
	    private void selectMoveTool(boolean fromButton) {
	        SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putString("OBJECT_SELECT", "MOVE");
	        editor.apply();

	        int colorAccent = getResources().getColor(R.color.colorAccent);
	        int white = getResources().getColor(R.color.white);

	        try {
	            tintView((ImageView) findViewById(R.id.imgLasso),white);
	            tintView((ImageView) findViewById(R.id.imgBrush),white);
	            tintView((ImageView) findViewById(R.id.imgClone),white);
	            tintView((ImageView) findViewById(R.id.imgMove),colorAccent);
	            tintView((ImageView) findViewById(R.id.imgEraser),white);
	            tintView((ImageView) findViewById(R.id.imgLoad),white);
	            tintView((ImageView) findViewById(R.id.imgUndo),white);
	            tintView((ImageView) findViewById(R.id.imgRedo),white);
	            tintView((ImageView) findViewById(R.id.imgSave),white);

	            tintView((ImageView) findViewById(R.id.imgCloneBrush),white);
	            tintView((ImageView) findViewById(R.id.imgCloneFlip),white);
	            tintView((ImageView) findViewById(R.id.imgCloneMode),white);

	        } catch (Exception e) {

	        }
	        ((TextView) findViewById(R.id.txtCLoneBrush)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtCloneMode)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtCloneFlip)).setTextColor(getResources().getColor(R.color.white));
	        // This tint sits outside the try block, so an exception from it is not swallowed.
	        tintView((ImageView) findViewById(R.id.imgRemovalSettings),white);
	        ((TextView) findViewById(R.id.txtRemovalSettings)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtLasso)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtBrush)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtQuickBrush)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtClone)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtMove)).setTextColor(getResources().getColor(R.color.colorAccent));
	        ((TextView) findViewById(R.id.txtLoad)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtUndo)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtRedo)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtEraser)).setTextColor(getResources().getColor(R.color.white));
	        ((TextView) findViewById(R.id.txtSave)).setTextColor(getResources().getColor(R.color.white));

	        hidePanel(301);
	        hidePanel(300);
	        hidePanel(302);

	        lastSelectedTool = R.id.BtnMove;
	        TouchRetouchLib.SetEditTool(3, getBrushProgress());
	    }

	    /**
	     * Writes share_t.jpg into the share folder at the full displayed size. The call to
	     * SaveImage runs on whichever thread calls this: the GL thread for ACT_SHARE, the UI
	     * thread for the contest path in onActivityResult.
	     */
	    protected static File createShareFile() {
	        File file = new File(Utils.getShareDir(), "share_t.jpg");
	        if (file != null) {
	            Utils.log("PhotoRetouch", "Saving to folder " + file.getAbsolutePath());
	            int orient = orientationSteps(orientation);
	            TouchRetouchLib.SaveImage(file.getAbsolutePath(), (orient % 2 == 1) ? imageHeight : imageWidth,
	                    (orient % 2 == 1) ? imageWidth : imageHeight);
	        }
	        return file;
	    }

	    /**
	     * Takes a View parameter, the signature used by layout onClick handlers. Clicking
	     * BtnCloneTarget runs selectCloneBrush, which sets clone tool 5. The tools pane then
	     * slides in from one full width to the right, and the mode is recorded as CLONE_STAMP.
	     */
	    public void ObjectClone(View view) {
	        findViewById(R.id.BtnCloneTarget).performClick();
	        findViewById(R.id.BtnGo).setVisibility(View.GONE);
	        findViewById(R.id.mainPane).setVisibility(View.GONE);
	        findViewById(R.id.toolsPane).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnClone).setVisibility(View.GONE);
	        findViewById(R.id.BtnQuickBrush).setVisibility(View.GONE);
	        findViewById(R.id.BtnBrush).setVisibility(View.GONE);
	        findViewById(R.id.BtnLasso).setVisibility(View.GONE);
	        findViewById(R.id.BtnErase).setVisibility(View.GONE);
	        findViewById(R.id.BtnCloneTarget).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnCloneMode).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnCloneFlip).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnSettings).setVisibility(View.VISIBLE);
	        Animation animation = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF, 1.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, -0.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f);
	        animation.setDuration(300);
	        findViewById(R.id.toolsPane).startAnimation(animation);
	        SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putString("PANEL_VISIBLE", "CLONE_STAMP");
	        editor.putString("OBJECT_SELECT", "OBJECT_CLONE_BRUSH");
	        editor.apply();
	    }

	    /**
	     * Clicking BtnBrush runs selectBrushTool first. The remaining lines show the brush, lasso,
	     * eraser and Go buttons and record OBJECT_REMOVAL as the visible panel.
	     */
	    public void ObjectRemoval(View view) {
	        findViewById(R.id.BtnBrush).performClick();
	        findViewById(R.id.BtnGo).setVisibility(View.VISIBLE);
	        findViewById(R.id.mainPane).setVisibility(View.GONE);
	        findViewById(R.id.toolsPane).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnClone).setVisibility(View.GONE);
	        findViewById(R.id.BtnBrush).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnQuickBrush).setVisibility(View.GONE);
	        findViewById(R.id.BtnLasso).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnErase).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnSettings).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnCloneTarget).setVisibility(View.GONE);
	        findViewById(R.id.BtnCloneMode).setVisibility(View.GONE);
	        findViewById(R.id.BtnCloneFlip).setVisibility(View.GONE);
	        Animation animation = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF, 1.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, -0.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f);
	        animation.setDuration(300);
	        findViewById(R.id.toolsPane).startAnimation(animation);
	        SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putString("PANEL_VISIBLE", "OBJECT_REMOVAL");
	        editor.putString("OBJECT_SELECT", "OBJECT_REMOVAL_BRUSH");
	        editor.apply();
	    }

	    /**
	     * Queues a native clear of the pending marks, closes every panel and shows the main pane
	     * again. Clicking BtnMove returns the engine to the move tool, and the main pane slides in
	     * from the left.
	     */
	    public void OnBack(View view) {
	        showProgress();
	        enqueueAction(new ActionCommand(ACT_CLEAR_ALL));
	        hidePanel(301);
	        hidePanel(300);
	        hidePanel(302);
	        findViewById(R.id.mainPane).setVisibility(View.VISIBLE);
	        findViewById(R.id.toolsPane).setVisibility(View.GONE);
	        findViewById(R.id.BtnClone).setVisibility(View.GONE);
	        findViewById(R.id.BtnQuickBrush).setVisibility(View.GONE);
	        findViewById(R.id.BtnBrush).setVisibility(View.GONE);
	        findViewById(R.id.BtnLasso).setVisibility(View.GONE);
	        findViewById(R.id.BtnErase).setVisibility(View.GONE);
	        findViewById(R.id.BtnSettings).setVisibility(View.GONE);
	        findViewById(R.id.BtnGo).setVisibility(View.GONE);
	        findViewById(R.id.BtnMove).performClick();
	        Animation animation = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF, -1.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, -0.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f);
	        animation.setDuration(300);
	        findViewById(R.id.mainPane).startAnimation(animation);
	    }

	    /**
	     * Clicking BtnQuickBrush sets tool 1. Storing OBJECT_QUICK_BRUSH afterwards is what makes
	     * onTouch start removal when the finger lifts.
	     */
	    public void QuickRepair(View view) {
	        findViewById(R.id.BtnQuickBrush).performClick();
	        findViewById(R.id.BtnGo).setVisibility(View.GONE);
	        findViewById(R.id.mainPane).setVisibility(View.GONE);
	        findViewById(R.id.toolsPane).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnClone).setVisibility(View.GONE);
	        findViewById(R.id.BtnQuickBrush).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnBrush).setVisibility(View.GONE);
	        findViewById(R.id.BtnLasso).setVisibility(View.GONE);
	        findViewById(R.id.BtnErase).setVisibility(View.GONE);
	        findViewById(R.id.BtnSettings).setVisibility(View.VISIBLE);
	        findViewById(R.id.BtnCloneTarget).setVisibility(View.GONE);
	        findViewById(R.id.BtnCloneMode).setVisibility(View.GONE);
	        findViewById(R.id.BtnCloneFlip).setVisibility(View.GONE);
	        Animation animation = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF, 1.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, -0.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f);
	        animation.setDuration(300);
	        findViewById(R.id.toolsPane).startAnimation(animation);
	        SharedPreferences preferences = getSharedPreferences("WIPE_OUT", MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putString("PANEL_VISIBLE", "QUICK_REPAIR");
	        editor.putString("OBJECT_SELECT", "OBJECT_QUICK_BRUSH");
	        editor.apply();
	    }

	    // Toggles the settings panel that belongs to the currently selected tool
	    public void Settings(View view) {
	        // Each branch closes the panels that do not belong to the current tool and toggles its
	        // own panel. A panel is closed only if it was opened in the same panelMode. For
	        // example, after the eraser opened the added panel in mode 2, the brush's Settings tap
	        // shows it again in mode 1 instead of closing it. The value MOVE written by
	        // selectMoveTool matches no branch.
	        String selectedObject = getSharedPreferences("WIPE_OUT", MODE_PRIVATE).getString("OBJECT_SELECT", null);
	        if (selectedObject.equals("OBJECT_REMOVAL_BRUSH")) {
	            hidePanel(301);
	            hidePanel(300);
	            if (isPanelVisible(302) && panelMode == 1) {
	                hidePanel(302);
	            } else {
	                hideCloneButtons();
	                showPanel(302);
	                panelMode = 1;
	            }
	        } else if (selectedObject.equals("OBJECT_QUICK_BRUSH")) {
	            hidePanel(301);
	            hidePanel(300);
	            if (isPanelVisible(302) && panelMode == 1) {
	                hidePanel(302);
	            } else {
	                hideCloneButtons();
	                showPanel(302);
	                panelMode = 1;
	            }
	        } else if (selectedObject.equals("OBJECT_CLONE_BRUSH")) {
	            hidePanel(301);
	            hidePanel(300);
	            if (isPanelVisible(302) && panelMode == 1) {
	                hidePanel(302);
	            } else {
	                showPanel(302);
	                panelMode = 1;
	            }
	        } else if (selectedObject.equals("OBJECT_REMOVAL_ERASER")) {
	            hidePanel(301);
	            hidePanel(300);
	            if (isPanelVisible(302) && panelMode == 2) {
	                hidePanel(302);
	            } else {
	                hideCloneButtons();
	                showPanel(302);
	                panelMode = 2;
	            }
	            // The eraser's settings also show the clear-all button, which hideCloneButtons
	            // hides again for the other tools.
	            showClearAllButton();
	        } else if (selectedObject.equals("OBJECT_CLONE_HARDNESS")) {
	            hidePanel(300);
	            hidePanel(302);
	            if (isPanelVisible(301) && panelMode == 1) {
	                hidePanel(301);
	            } else {
	                showPanel(301);
	                panelMode = 1;
	            }
	        } else if (selectedObject.equals("OBJECT_CLONE_MIRRORING")) {
	            if (isPanelVisible(300) && panelMode == 1) {
	                hidePanel(300);
	            } else {
	                showPanel(300);
	                panelMode = 1;
	            }
	            hidePanel(301);
	            hidePanel(302);
	        }
	    }

	    /**
	     * The update timer is stopped before a picked image is opened, so it is restarted here
	     * after an error.
	     */
	    @Override
	    public void onError(String message) {
	        Toast.makeText(this, getString(R.string.text_error), Toast.LENGTH_LONG).show();
	        startUpdateTimer();
	    }

	    /**
	     * Loads the image, then restarts the timer that onActivityResult stopped.
	     */
	    @Override
	    public void onImageOpened(String path, String orientation, int code) {
	        processImagePath(path, orientation);
	        startUpdateTimer();
	    }

	    /**
	     * Draws on a 2400x2400 ARGB_4444 bitmap and puts it in the preview view. The circle's
	     * radius is the value passed in times 5.6, centred at (1200, 1200); for example, 100 gives
	     * a radius of 560.
	     */
	    public void drawBrushPreview(int progress) {
	        ImageView imageView = (ImageView) findViewById(R.id.brushSizeImageView);
	        Canvas imageCanvas = new Canvas();

	        int width = 10 * 240;
	        int height = 10 * 240;

	        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	        imageCanvas.setBitmap(image);

	        Paint paint = new Paint();
	        paint.setColor(getResources().getColor(R.color.colorPrimary));
	        paint.setStyle(Paint.Style.FILL);

	        RectF rectangle = new RectF(Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE + 2400, -Integer.MAX_VALUE + 2400);
	        imageCanvas.drawRoundRect(rectangle, 50, 50, paint);

	        paint.setColor(getResources().getColor(R.color.colorAccent));
	        paint.setStyle(Paint.Style.FILL);
	        float modProgress = (float) ((progress) * 5.6);
	        imageCanvas.drawCircle(width / 2, height / 2, modProgress, paint);

	        imageView.setImageBitmap(image);
	    }

	    /**
	     * Reset in initControls so that the first stepFrame does not receive a very large elapsed
	     * time.
	     */
	    private static long lastFrameTime = 0;

	    /**
	     * Called from onCreate right after setContentView. It wires the buttons, sets up the GL
	     * view, initialises the native engine with the screen size, and creates the cross-thread
	     * queues. onCreate calls handleIncomingIntent only afterwards, so the queues exist before
	     * anything is added to them.
	     */
	    protected void initControls() {
	        lowMemOptions = new Options();
	        lowMemOptions.inPreferredConfig = Config.ARGB_4444;

	        lastFrameTime = System.currentTimeMillis();

	        setupLayoutButton(R.id.BtnOpenPicture, true);
	        setupLayoutButton(R.id.BtnUndo, true);
	        setupLayoutButton(R.id.BtnRedo, true);
	        setupLayoutButton(R.id.BtnLasso, true);
	        setupLayoutButton(R.id.BtnBrush, true);
	        setupLayoutButton(R.id.BtnQuickBrush, true);
	        setupLayoutButton(R.id.BtnMove, true);
	        setupLayoutButton(R.id.BtnErase, true);
	        setupLayoutButton(R.id.BtnGo, true);
	        setupLayoutButton(R.id.BtnClone, true);
	        setupLayoutButton(R.id.BtnSave, true);
	        setupImageButton(R.id.BtnClearAll, false);

	        setupLayoutButton(R.id.BtnCloneTarget, false);
	        setupLayoutButton(R.id.BtnCloneMode, false);
	        setupLayoutButton(R.id.BtnCloneFlip, false);

	        // The cloneModel and flipModel layouts are the entries inside the mode panels; onClick
	        // maps them to selectCloneMode and selectFlipMode.
	        setupLayoutButton(R.id.cloneModel1, true);
	        setupLayoutButton(R.id.cloneModel2, true);
	        setupLayoutButton(R.id.cloneModel3, true);
	        setupLayoutButton(R.id.cloneModel4, true);
	        setupLayoutButton(R.id.cloneModel5, true);
	        setupLayoutButton(R.id.flipModel1, true);
	        setupLayoutButton(R.id.flipModel2, true);
	        setupLayoutButton(R.id.flipModel3, true);
	        setupLayoutButton(R.id.flipModel4, true);

	        setupImageButton(R.id.BtnZoomPlus, true);
	        setupImageButton(R.id.BtnZoomMinus, true);

	        hidePanel(302);
	        hidePanel(300);
	        hidePanel(301);

	        // Defaults match the first entries of each panel, so restoreLastTool can compute valid
	        // indices before the user picks any mode.
	        cloneModeId = R.id.BtnCloneMode1;
	        flipModeId = R.id.BtnFlipMode1;
	        lastSelectedTool = R.id.BtnMove;
	        SeekBar seekBar = ((SeekBar) findViewById(R.id.seekBar));
	        seekBar.setOnSeekBarChangeListener(this);
	        drawBrushPreview(seekBar.getProgress());

	        glSurfaceView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
	        // A translucent surface format lets the GL view's alpha show the views behind it; the
	        // config chooser below asks for exactly 8 bits of alpha.
	        glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	        glSurfaceView.setEGLContextFactory(new EglContextFactory());
	        // Requires exactly 8 bits each for red, green, blue and alpha, with depth and stencil
	        // of zero or more.
	        glSurfaceView.setEGLConfigChooser(new EglConfigChooser(8, 8, 8, 8, 0, 0));
	        glSurfaceView.setRenderer(new GlRenderer(this));
	        // Continuous rendering is what drains the queues: onDrawFrame runs on every frame
	        // whether or not anything has changed.
	        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	        glSurfaceView.setOnTouchListener(this);

	        DisplayMetrics displayMetrics = new DisplayMetrics();
	        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	        // For rotations of 90 and 270 the metrics are swapped, so the engine receives the size
	        // in natural orientation. For example, 1920x1080 at ROTATION_90 gives width 1080 and
	        // height 1920.
	        int screenOrientation = this.getWindowManager().getDefaultDisplay().getOrientation();
	        Utils.log("PhotoRetouch", "metrics.widthPixels = " + displayMetrics.widthPixels + "metrics.heightPixels = " + displayMetrics.heightPixels);
	        switch (screenOrientation) {
	            case Surface.ROTATION_0:
	            case Surface.ROTATION_180:

	                screenWidth = displayMetrics.widthPixels;
	                screenHeight = displayMetrics.heightPixels;
	                break;
	            case Surface.ROTATION_90:
	            case Surface.ROTATION_270:
	                screenWidth = displayMetrics.heightPixels;
	                screenHeight = displayMetrics.widthPixels;
	                break;
	        }
	        // A result of 0 skips the block. Result 1 stores the version name with a "c" appended
	        // (or "nullc" when the lookup fails), sends a request that includes the device's
	        // Android ID, and sets licenseState. Result 2 sets licenseState and, when online, runs
	        // the installed-package scan.
	        int isDemo = TouchRetouchLib.init(screenWidth, screenHeight, screenOrientation, Build.VERSION.SDK_INT);
	        if (isDemo != 0) {

	            switch (isDemo) {
	                case 1:
	                    SharedPreferences sharedPreferences = getSharedPreferences("NewsPrefs", Context.MODE_PRIVATE);
	                    SharedPreferences.Editor editor = sharedPreferences.edit();
	                    String prefix;
	                    try {
	                        prefix = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	                    } catch (PackageManager.NameNotFoundException e) {

	                        e.printStackTrace();
	                        prefix = null;
	                    }

	                    editor.putString("appVersion", prefix + "c");
	                    editor.commit();
	                    Utils.log("PhotoRetouch", "app is cracked!");

	                    try {
	                        String android_id = Settings.Secure.getString(getContentResolver(),
	                                Settings.Secure.ANDROID_ID);
	                        NetUtils.sendRequest("http://www.check.example/check.php?value1=" + android_id);
	                    } catch (Exception e) {
	                        Utils.log("PhotoRetouch", "can't!");
	                    }
	                    licenseState = 1;
	                    break;
	                case 2:
	                    licenseState = 1;
	                    if (NetUtils.isOnline()) {
	                        findTouchRetouchApk();
	                    }
	                    break;
	            }

	        }

	        // The undo directory and the queues are set up after the native init.
	        initUndoPath();
	        uiUpdaterQueuesInit();
	        Utils.log("PhotoRetouch", "lined lists initialized");

	        // Without multitouch there is no pinch, so the zoom button panel is shown from the
	        // start.
	        multitouchSupported = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	        if (!multitouchSupported) {
	            findViewById(R.id.zoomPanel).setVisibility(View.VISIBLE);
	        }
	        Utils.log("PhotoRetouch", "checked multitouch");
	        // ExternalImageOpener reports back through onImageOpened and onError on this activity.
	        imagePicker = new ExternalImageOpener();
	        imagePicker.setListener(this);
	        Utils.log("PhotoRetouch", "init controls finished");
	    }
	    
	    /**
	     * LinkedList is not synchronized, so each queue is touched only through the synchronized
	     * enqueue and poll methods of this activity.
	     */
	    private void uiUpdaterQueuesInit() {
	        touchEventQueue = new LinkedList<TouchEvent>();
	        bitmapQueue = new LinkedList<Bitmap>();
	        savedPathQueue = new LinkedList<String>();
	        pendingActions = new LinkedList<ActionCommand>();
	        saveDoneQueue = new LinkedList<Integer>();
	        dialogRequestQueue = new LinkedList<Integer>();
	    }

	    private boolean zoomPanelShown = false;

	    /**
	     * Makes the zoom value visible; hideZoomPanelLater schedules the fade.
	     */
	    public void showZoomPanel() {
	        findViewById(R.id.ZoomSizeLayout).setVisibility(View.VISIBLE);
	        zoomPanelShown = true;
	    }

	    public void hideZoomPanelLater() {
	        zoomPanelShown = false;
	        Handler handler = new Handler();
	        handler.postDelayed(new ZoomPanelHider(), 300);
	    }

	    /**
	     * Fades the zoom value out over 300 ms, if it is still visible when the delayed task runs.
	     */
	    class ZoomPanelHider implements Runnable {
	        @Override
	        public void run() {
	            View zoomPanel = findViewById(R.id.ZoomSizeLayout);
	            if (zoomPanel.getVisibility() == View.VISIBLE) {
	                Animation animation = AnimationUtils.loadAnimation(TouchRetouchActivity.this, R.anim.fade);
	                animation.setDuration(300);
	                zoomPanel.startAnimation(animation);
	                zoomPanel.setVisibility(View.INVISIBLE);
	            }
	        }
	    }

	    /**
	     * A camera launch supplies path and orientation as extras and is processed at once. Any
	     * other launch hands the data Uri, or the EXTRA_STREAM Uri when there is no data string,
	     * to ExternalImageOpener, whose callback restarts the timer.
	     */
	    protected void handleIncomingIntent() {

	    	if (getIntent().getIntExtra("picsource", 0) == PICK_FROM_CAMERA) {

	            String picturePath =
	                    getIntent().getStringExtra("picpath");
	            String orientation =
	                    getIntent().getStringExtra("picorient");
	            Utils.log("PhotoRetouch", "processing image from camera");
	            processImagePath(picturePath, orientation);
	            startUpdateTimer();
	        } else {

	            String uriString = getIntent().getDataString();
	            if (uriString == null) {

	                imagePicker.openUri((Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM));
	            }
	            else {
	            	
	            	imagePicker.openUri(Uri.parse(uriString));
	            }

	        }

	    }

	    /**
	     * seekBarHidden is reset to false on every start, so the slider is visible after onStart.
	     */
	    @Override
	    protected void onStart() {
	        super.onStart();

	        Utils.log("touchretouch1", "Before check that is needed device");
	        seekBarHidden = false;

	        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
	        if (seekBarHidden) {

	            seekBar.setVisibility(View.GONE);
	        } else {
	            seekBar.setVisibility(View.VISIBLE);
	        }

	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	    }

	    /**
	     * Called from the GL thread in saveImageToFile; pollSaveDone is called from UiUpdater on
	     * the UI thread.
	     */
	    public synchronized void enqueueSaveDone(Integer result) {
	        saveDoneQueue.add(result);
	    }

	    public synchronized Integer pollSaveDone() {
	        return saveDoneQueue.poll();
	    }

	    /**
	     * Called from the GL thread when the native removal step returns false.
	     */
	    public synchronized void enqueueDialogRequest(Integer request) {
	        dialogRequestQueue.add(request);
	    }

	    public synchronized Integer pollDialogRequest() {
	        return dialogRequestQueue.poll();
	    }

	    /**
	     * A successful pick stops the timer before opening the image; onImageOpened restarts it. A
	     * cancelled pick only calls clearBusy. The return from the contest screen (request 111)
	     * falls into default, which is what clears the progress started in case 2.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        switch (requestCode) {
	            case PICK_FROM_FILE:
	                if (resultCode == RESULT_OK) {
	                    stopUpdateTimer();
	                    imagePicker.openUri(data.getData());
	                } else {
	                    clearBusy();
	                }
	                break;
	            case PICK_FROM_CAMERA_2:
	                if (resultCode == RESULT_OK) {
	                    stopUpdateTimer();
	                    imagePicker.openResult(data);
	                } else {
	                    clearBusy();
	                }
	                break;
	            case SAVE_SEND_INTENT:
	                if (resultCode == RESULT_OK) {
	                    // Item 0 saves, item 1 queues a share and loads an interstitial, item 2
	                    // writes the share file and opens the contest screen with the original and
	                    // edited paths and the quarter-turn count.
	                    switch (DialogSaveSendActivity.selectedItem) {
	                        case 0:
	                            saveToGallery();
	                            SaveTracker.onSaved(this);
	                            break;
	                        case 1:
	                            showProgress();
	                            enqueueAction(new ActionCommand(ACT_SHARE));
	                            SaveTracker.onSaved(this);
	                            interstitialAd.loadAd(adRequest);

	                            interstitialAd.setAdListener(new AdCompleteListener());
	                            break;
	                        case 2: {
	                            showProgress();

	                            File file = createShareFile();
	                            if (file != null) {
	                                int orient = orientationSteps(orientation);
	                                Utils.log("PhotoRetouch", "orient for contest = " + orient);
	                                Intent intent = new Intent();
	                                intent.setClass(this, ViewContestActivity.class);
	                                intent.putExtra("StartPicturePath", imagePath);
	                                intent.putExtra("FinishPicturePath", file.getAbsolutePath());
	                                intent.putExtra("StartPicOrient", orient);
	                                startActivityForResult(intent, 111);
	                            }
	                            break;
	                        }
	                    }
	                }
	                break;

	            default:
	                clearBusy();
	                break;
	        }

	    }

	    /**
	     * While processing is set, back only shows a toast. With unsaved changes it asks first;
	     * otherwise it stops the timer and finishes with RESULT_CANCELED.
	     */
	    @Override
	    public void onBackPressed() {
	        if (processing) {
	            Toast.makeText(this, getString(R.string.text_processing_image), Toast.LENGTH_LONG).show();
	        } else if (TouchRetouchLib.NeedToSave()) {
	            showDialog(MSG_EXIT_UNSAVED_CHANGES);
	        } else {
	            Utils.log("PhotoRetouch", "stopping timer");
	            stopUpdateTimer();
	            imageSessionActive = false;
	            setResult(Activity.RESULT_CANCELED);
	            finish();
	        }
	    }

	    /**
	     * Looks up each id again and compares by identity; the first match decides the action, and
	     * views that match none are ignored.
	     */
	    @Override
	    public void onClick(View view) {
	        if (view == findViewById(R.id.BtnOpenPicture)) {
	            openPicture();
	        } else if (view == findViewById(R.id.BtnUndo)) {
	            undo();
	        } else if (view == findViewById(R.id.BtnRedo)) {
	            redo();
	        } else if (view == findViewById(R.id.BtnLasso)) {
	            selectLasso();
	        } else if (view == findViewById(R.id.BtnBrush)) {
	            selectBrushTool();
	        } else if (view == findViewById(R.id.BtnQuickBrush)) {
	            selectQuickBrush();
	        } else if (view == findViewById(R.id.BtnMove)) {
	            selectMoveTool(true);
	        } else if (view == findViewById(R.id.BtnErase)) {
	            selectEraser();
	        } else if (view == findViewById(R.id.BtnGo)) {
	            runObjectRemoval();
	        } else if (view == findViewById(R.id.BtnClone)) {
	            selectCloneTool();
	        } else if (view == findViewById(R.id.BtnSave)) {
	            saveImage(true);
	        } else if (view == findViewById(R.id.BtnClearAll)) {
	            clearAll();
	        } else if (view == findViewById(R.id.BtnCloneTarget)) {
	            selectCloneBrush();
	        } else if (view == findViewById(R.id.BtnCloneMode)) {
	            selectCloneHardness();
	        } else if (view == findViewById(R.id.BtnCloneFlip)) {
	            selectCloneMirroring();
	        } else if (view == findViewById(R.id.cloneModel1)) {
	            selectCloneMode(R.id.BtnCloneMode1);
	        } else if (view == findViewById(R.id.cloneModel2)) {
	            selectCloneMode(R.id.BtnCloneMode2);
	        } else if (view == findViewById(R.id.cloneModel3)) {
	            selectCloneMode(R.id.BtnCloneMode3);
	        } else if (view == findViewById(R.id.cloneModel4)) {
	            selectCloneMode(R.id.BtnCloneMode4);
	        } else if (view == findViewById(R.id.cloneModel5)) {
	            selectCloneMode(R.id.BtnCloneMode5);
	        } else if (view == findViewById(R.id.flipModel1)) {
	            selectFlipMode(R.id.BtnFlipMode1);
	        } else if (view == findViewById(R.id.flipModel2)) {
	            selectFlipMode(R.id.BtnFlipMode2);
	        } else if (view == findViewById(R.id.flipModel3)) {
	            selectFlipMode(R.id.BtnFlipMode3);
	        } else if (view == findViewById(R.id.flipModel4)) {
	            selectFlipMode(R.id.BtnFlipMode4);
	        } else if (view == findViewById(R.id.BtnZoomPlus)) {
	            zoomPicture(true);
	        } else if (view == findViewById(R.id.BtnZoomMinus)) {
	            zoomPicture(false);
	        }
	    }

	    /**
	     * The content view must be set before initControls looks up views. pixelBuffer holds 512 x
	     * 512 ints, one tile, and splitBitmap reuses it for every tile.
	     */
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        Utils.log("PhotoRetouch", "onCreate");
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.view_main);
	        initControls();
	        pixelBuffer = IntBuffer.allocate(GlRenderer.N1 * GlRenderer.N1);

	        Utils.log("PhotoRetouch", "extra uri = " + getIntent().getDataString());

	        handleIncomingIntent();

	        adView=(AdView)this.findViewById(R.id.adView);
	        interstitialAd=new InterstitialAd(this);
	        
	        // The interstitial ad unit id comes from a string resource; the banner is loaded at
	        // once and shown only after it has loaded.
	        interstitialAd.setAdUnitId(this.getString(R.string.wipe_remove_interstitial));
	         adRequest=new AdRequest.Builder().build();

	         adView.loadAd(new AdRequest.Builder().build());
	        
	        adView.setAdListener(new AdVisibilityListener());

	    }
	    
	    /**
	     * Keeps the banner visible only while an ad is loaded or open; failure, closing or leaving
	     * the app hides it.
	     */
	    class AdVisibilityListener extends AdListener{
	    	
	    	 @Override
	            public void onAdLoaded() {
	                adView.setVisibility(View.VISIBLE);
	            }
	            @Override
	            public void onAdFailedToLoad(int errorCode) {
	                //Hide adView
	                adView.setVisibility(View.GONE);
	            }
	            @Override
	            public void onAdClosed() {
	                //Hide adView
	                adView.setVisibility(View.GONE);
	            }

	            @Override
	            public void onAdLeftApplication() {
	                //Hide adView
	                adView.setVisibility(View.GONE);
	            }

	            @Override
	            public void onAdOpened() {
	                //Show adView
	                adView.setVisibility(View.VISIBLE);
	            }
	    	
	    }

	    /**
	     * The Activity caches each created dialog by id, so each builder here runs only on the
	     * first showDialog for that id. An unknown id gives null.
	     */
	    @Override
	    protected Dialog onCreateDialog(int id) {
	        Dialog result;
	        switch (id) {
	            case PICK_SOURCE_DIALOG:
	                result = createOpenSourceDialog();
	                break;
	            case MSG_UNSAVED_CHANGES:
	                result = createUnsavedChangesDialog();
	                break;
	            case MSG_EXIT_UNSAVED_CHANGES:
	                result = createExitDialog();
	                break;
	            case MSG_RESOLUTION_DIALOG:
	                result = createResolutionDialog();
	                break;
	            case SAVE_OPTIONS_DIALOG:
	                result = createSaveOptionsDialog();
	                break;
	            case MSG_SAVE_ERROR:
	                result = createSaveErrorDialog();
	                break;
	            case MSG_NOT_FULL_VERSION_SHARE:
	                result = createNotFullVersionDialog();
	                break;
	            case DIALOG_WARN_FILE_EXIST_RETRY:
	                result = createFileExistsDialog();
	                break;
	            case MSG_PROBLEM:
	                result = createProblemDialog();
	                break;
	            default:
	                result = null;
	        }
	        return result;
	    }

	    /**
	     * Codes for ActionCommand; processActions maps each to one native call or to the save and
	     * share helpers.
	     */
	    public static final int ACT_GO = 3;
	    public static final int ACT_UNDO = 2;
	    public static final int ACT_REDO = 1;
	    public static final int ACT_SAVE = 5;
	    public static final int ACT_CLEAR_ALL = 4;
	    public static final int ACT_SHARE = 6;

	    class ActionCommand {
	        int command = 0;

	        ActionCommand(int command) {
	            this.command = command;
	        }
	    }

	    /**
	     * Pixel coordinates are truncated to int in onTouch; action keeps the full getAction()
	     * code, including the pointer index bits.
	     */
	    class TouchEvent {
	        public int pointerId;
	        public int action;
	        int x;
	        int y;

	        TouchEvent(int pointerId, int action, int x, int y) {
	            this.pointerId = pointerId;
	            this.action = action;
	            this.x = x;
	            this.y = y;
	        }
	    }

	    /**
	     * Decoded bitmaps waiting for upload; uploadPendingBitmap uploads and recycles each one.
	     */
	    private Queue<Bitmap> bitmapQueue;

	    public synchronized void enqueueBitmap(Bitmap bitmap) {
	        this.bitmapQueue.add(bitmap);
	    }

	    public synchronized Bitmap pollBitmap() {
	        return bitmapQueue.poll();
	    }

	    public synchronized void enqueueAction(ActionCommand action) {
	        this.pendingActions.add(action);
	    }

	    public synchronized void enqueueTouch(TouchEvent event) {
	        this.touchEventQueue.add(event);
	    }

	    public synchronized ActionCommand pollAction() {
	        return pendingActions.poll();
	    }

	    public synchronized TouchEvent pollTouch() {
	        return touchEventQueue.poll();
	    }

	    public synchronized void enqueueSavedPath(String path) {
	        this.savedPathQueue.add(path);
	    }

	    public synchronized String pollSavedPath() {
	        return savedPathQueue.poll();
	    }

	    /**
	     * Converts degrees to quarter turns, such as 270 to 3. An odd result means width and
	     * height are swapped.
	     */
	    public static int orientationSteps(int orientation) {
	        return orientation / 90;
	    }

	    /**
	     * Shared scratch buffer of one tile, allocated in onCreate and used only on the GL thread
	     * by splitBitmap.
	     */
	    public static IntBuffer pixelBuffer;
	    /**
	     * Set by the quit menu item and read by the exit dialog's No button to choose the result
	     * code.
	     */
	    protected boolean exitAfterSave = false;

	    /**
	     * Runs on the GL thread. On each frame it drains the activity's queues, and it reads and
	     * writes the static image fields that the activity also uses.
	     */
	    static class GlRenderer implements GLSurfaceView.Renderer {
	        private int offsetX;
	        private int offsetY;
	        /**
	         * Tile side in pixels. Tiles are placed every N1 - 1 = 511 pixels, so neighbouring
	         * tiles share one row or column.
	         */
	        public final static int N1 = 512;

	        // Rotates a square tile of the given side length by a quarter turn in place
	        private void rotateBuffer(IntBuffer data, int width) {
	            // Moves four pixels at a time in a cycle: pos1 takes pos4, pos4 takes pos3, pos3
	            // takes pos2, pos2 takes the old pos1, so (x, y) goes to (width-1-y, x), a
	            // clockwise turn with y pointing down. For width 4, j=0 and i=1, the pixel at
	            // index 1 moves to 7. For odd widths the middle row and column are left partly in
	            // place.
	            int height = width;

	            for (int j = 0; j < height / 2; j++)
	                for (int i = 0; i < width / 2; i++) {

	                    int pos1 = j * width + i;
	                    int pos2 = i * width + (width - 1 - j);
	                    int pos3 = (width - 1 - j) * width + (width - 1 - i);
	                    int pos4 = (width - 1 - i) * width + j;
	                    int c = data.array()[pos1];
	                    data.array()[pos1] = data.array()[pos4];
	                    data.array()[pos4] = data.array()[pos3];
	                    data.array()[pos3] = data.array()[pos2];
	                    data.array()[pos2] = c;
	                }
	        }
	        private TouchRetouchActivity activity;
	        GlRenderer(TouchRetouchActivity activity) {
	            this.activity = activity;
	        }

	        /**
	         * Before the native split, the shared size is divided by maxResScale, rounding up; for
	         * example 4000x3000 at scale 2 becomes 2000x1500. Then the busy flag is cleared and
	         * glReady is set so UiUpdater starts querying the engine.
	         */
	        private void splitPendingImage(GL10 gl) {
	            String path =
	                    activity.pollSavedPath();
	            if (path != null) {
	                Utils.log("PhotoRetouch", "orient = " + orientation);
	                Utils.log("PhotoRetouch", "scale = " + maxResScale);
	                imageWidth = ceilDiv(imageWidth, maxResScale);
	                imageHeight = ceilDiv(imageHeight, maxResScale);
	                int orient = orientationSteps(orientation);
	                Utils.log("PhotoRetouch", "GetOrientation");
	                TouchRetouchLib.splitImage3(path, maxResScale, orient);
	                activity.clearBusy();
	                activity.glReady = true;
	            }
	        }

	        /**
	         * Uploads at most one bitmap per frame, recycles it, then clears the busy flag.
	         */
	        private void uploadPendingBitmap(GL10 gl) {
	            Bitmap bitmap =
	                    activity.pollBitmap();
	            if (bitmap != null) {
	                splitBitmap(gl, bitmap, N1);
	                bitmap.recycle();
	                activity.clearBusy();
	                activity.glReady = true;
	            }
	        }

	        /**
	         * Builds five brush-mask textures and one source marker texture and hands them to the
	         * engine. buf is sized from the first mask and reused, so each later resource must
	         * have no more pixels than that one. clear() only resets the buffer position; it does
	         * not zero the contents.
	         */
	        private void loadCloneTextures(GL10 gl) {
	            Options options = new Options();
	            options.inPreferredConfig = Config.ARGB_8888;

	            int[] textures = new int[5];
	            Bitmap imageBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.clonebrushmask00, options);
	            IntBuffer buf = IntBuffer.allocate(imageBitmap.getWidth() * imageBitmap.getHeight());
	            imageBitmap.getPixels(buf.array(), 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
	            textures[0] = createTexture(gl, buf, imageBitmap.getWidth(), imageBitmap.getHeight());
	            imageBitmap.recycle();

	            buf.clear();
	            imageBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.clonebrushmask01, options);
	            imageBitmap.getPixels(buf.array(), 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
	            textures[1] = createTexture(gl, buf, imageBitmap.getWidth(), imageBitmap.getHeight());
	            imageBitmap.recycle();

	            buf.clear();
	            imageBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.clonebrushmask02, options);
	            imageBitmap.getPixels(buf.array(), 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
	            textures[2] = createTexture(gl, buf, imageBitmap.getWidth(), imageBitmap.getHeight());
	            imageBitmap.recycle();

	            buf.clear();
	            imageBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.clonebrushmask03, options);
	            imageBitmap.getPixels(buf.array(), 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
	            textures[3] = createTexture(gl, buf, imageBitmap.getWidth(), imageBitmap.getHeight());
	            imageBitmap.recycle();

	            buf.clear();
	            imageBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.clonebrushmask04, options);
	            imageBitmap.getPixels(buf.array(), 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
	            textures[4] = createTexture(gl, buf, imageBitmap.getWidth(), imageBitmap.getHeight());
	            imageBitmap.recycle();

	            buf.clear();
	            imageBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.clonesource, options);
	            imageBitmap.getPixels(buf.array(), 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
	            int sourceTex = createTexture(gl, buf, imageBitmap.getWidth(), imageBitmap.getHeight());
	            imageBitmap.recycle();

	            TouchRetouchLib.setCloneTextures(textures, sourceTex);
	        }

	        /**
	         * Passes the time since the previous frame in seconds; for example, a 16 ms gap sends
	         * 0.016.
	         */
	        private void stepFrame() {
	            long curTime = System.currentTimeMillis();
	            long elapsedTime = curTime - lastFrameTime;
	            lastFrameTime = curTime;
	            TouchRetouchLib.step((float) (elapsedTime / 1000.0));
	        }

	        /**
	         * Drains every queued command in one frame, in the order queued. Each case ends with
	         * clearBusy, so the flag is released even when the native call reports failure.
	         */
	        private void processActions() {
	            ActionCommand pendingAction = activity.pollAction();
	            while (pendingAction != null) {
	                switch (pendingAction.command) {
	                    case ACT_REDO:
	                        TouchRetouchLib.OnRedoSelected();
	                        activity.clearBusy();
	                        break;
	                    case ACT_UNDO:
	                        TouchRetouchLib.OnUndoSelected();
	                        activity.clearBusy();
	                        break;
	                    case ACT_GO:
	                        // A false result from the removal step becomes a dialog request;
	                        // UiUpdater shows it on the UI thread.
	                        if (!TouchRetouchLib.OnGoSelected()) {
	                            activity.enqueueDialogRequest(new Integer(1));
	                        }
	                        activity.clearBusy();
	                        break;
	                    case ACT_CLEAR_ALL:
	                        TouchRetouchLib.OnClearAllSelected();
	                        activity.clearBusy();
	                        break;
	                    case ACT_SAVE:
	                        saveImageToFile();

	                        activity.clearBusy();
	                        break;
	                    case ACT_SHARE:
	                        shareImage();

	                        activity.clearBusy();
	                        break;
	                }
	                pendingAction = activity.pollAction();
	            }
	        }

	        // Forwards queued touches to the native side, thinning out runs of move events
	        private void dispatchTouches() {

	            // An event is sent if it is the first of the batch, every 15th, not a move, the
	            // last in the queue, or followed by a non-move. For example, 20 queued moves send
	            // numbers 1, 15 and 20. Moves from two fingers are interleaved, so both count
	            // towards the same run.
	            TouchEvent pendingEvent = activity.pollTouch();
	            int i = 0;
	            while (pendingEvent != null) {
	                i++;
	                TouchEvent nextEvent = activity.pollTouch();
	                if ((i < 2) || (i % 15 == 0) || (pendingEvent.action != MotionEvent.ACTION_MOVE) || (nextEvent == null) || (nextEvent.action != MotionEvent.ACTION_MOVE)) {
	                    TouchRetouchLib.nativeTouch(pendingEvent.x, pendingEvent.y, pendingEvent.action, pendingEvent.pointerId);
	                }
	                pendingEvent = nextEvent;
	            }
	        }

	        /**
	         * Creates a texture from the pixels and returns its id. The second MIN_FILTER call
	         * replaces the first, so LINEAR_MIPMAP_LINEAR is the filter that takes effect.
	         */
	        int createTexture(GL10 gl, IntBuffer data, int width, int height) {
	            int[] textures = new int[1];
	            gl.glGenTextures(1, textures, 0);
	            int textureId = textures[0];
	            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
	            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

	            // ARGB pixels from Android bitmaps are reordered to RGBA for GL
	            for (int i = 0; i < data.array().length; i++) {

	                int pixel = data.get(i);
	                // Swaps the red and blue bytes: 0xAARRGGBB becomes 0xAABBGGRR, so 0xFF112233
	                // turns into 0xFF332211, and on a little-endian device the bytes read low to
	                // high are R, G, B, A. The loop covers the whole backing array, not just width
	                // x height, and changes the buffer in place.
	                int new_val = (pixel >>> 24 & 0xFF) << 24 | (pixel & 0xFF) << 16 | (pixel >>> 8 & 0xFF) << 8 | (pixel >>> 16 & 0xFF);
	                data.put(i, new_val);

	            }

	            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, data);

	            return textureId;
	        }

	        /**
	         * Runs on the GL thread for ACT_SHARE. FLAG_ACTIVITY_NEW_TASK is set on the chooser
	         * intent. ImageSaved marks the edits as saved, so NeedToSave no longer asks.
	         */
	        void shareImage() {
	            File file = createShareFile();
	            Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            sendIntent.setType("image/jpeg");
	            Uri uri = Uri.fromFile(file);
	            Utils.log("PhotoRetouch", "Uri = " + uri.toString());
	            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
	            activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.text_email_send_using)));
	            TouchRetouchLib.ImageSaved();
	            activity.clearBusy();
	        }

	        // Cuts the bitmap into overlapping square tiles and uploads each one as a texture
	        void splitBitmap(GL10 gl, Bitmap rawImage, int tileSize) {
	            // The column count is the number of 511-pixel steps needed to cover the side. For
	            // a 1200-wide image, 1200 % 511 = 178, so 1200 / 511 + 1 = 3 columns, starting at
	            // 0, 511 and 1022, with the last one 178 pixels wide.
	            int imageWidth = rawImage.getWidth();
	            int imageHeight = rawImage.getHeight();
	            TouchRetouchActivity.imageWidth = imageWidth;
	            TouchRetouchActivity.imageHeight = imageHeight;

	            int dirSizeI, dirSizeJ;
	            int horzSize2, vertSize2;

	            TouchRetouchActivity.tileCols = imageWidth % (tileSize - 1) > 0 ? imageWidth / (tileSize - 1) + 1 : imageWidth / (tileSize - 1);
	            TouchRetouchActivity.tileRows = imageHeight % (tileSize - 1) > 0 ? imageHeight / (tileSize - 1) + 1 : imageHeight / (tileSize - 1);

	            int[] usedTextures = new int[tileCols * tileRows];

	            // getPixels is called with stride N1, so each tile row lands at row x 512 in the
	            // shared buffer, whatever the tile's actual width.
	            IntBuffer data = pixelBuffer;

	            // Only exactly 90 degrees takes the rotating path; every other orientation uses
	            // the plain grid below.
	            if (orientation == 90) {

	                Utils.log("PhotoRetouch", "Orientation is vertical!!!");

	                dirSizeI = tileSize - 1;

	                horzSize2 = imageWidth;
	                vertSize2 = imageHeight;
	                int textCount = 0;
	                // offset_y is the height of the partial tile row at the top of the image. For
	                // h = 1200, tileRows is 3 and 512 - (1533 - 1200 + 1) = 178. Row 0 reads rows
	                // 0 to 177 into the bottom of the tile (start = 334 x 512); row j > 0 starts
	                // at (j-1) x 511 + 177, so 177 and 688.
	                int offset_x = tileSize - ((tileCols * dirSizeI) - imageWidth + 1);
	                int offset_y = tileSize - ((tileRows * (tileSize - 1)) - imageHeight + 1);
	                Utils.log("PhotoRetouch", "offset_x = " + offset_x + ", offset_y = " + offset_y);
	                // Columns go left to right and rows bottom to top, and each tile is rotated
	                // clockwise. Texture ids are stored in that order, and the native call then
	                // gets height and width, and rows and columns, in swapped positions.
	                for (int i = 0; i < tileCols; i++)
	                    for (int j = tileRows - 1; j >= 0; j--) {
	                        int start_x = i * dirSizeI;

	                        int start_y;
	                        if (j == 0) start_y = 0;
	                        else start_y = (j - 1) * (tileSize - 1) + offset_y - 1;

	                        int start = 0;
	                        if (j == 0) start = (tileSize - offset_y) * tileSize;

	                        // A tile is full width unless it reaches the right edge; the last one
	                        // keeps only the columns left, such as 178 for a width of 1200.
	                        int draw_picture_size_x = ((i + 1) * (tileSize - 1) >= horzSize2 ? (tileSize - ((i + 1) * (tileSize - 1) - horzSize2 + 1)) : tileSize);
	                        int draw_picture_size_y = (j == 0 ? (offset_y) : tileSize);

	                        data.clear();
	                        Utils.log("PhotoRetouch", "j = " + j + ", i = " + i + "width = " + imageWidth + "height = " + imageHeight);
	                        Utils.log("PhotoRetouch", "start_x = " + start_x + " start_y = " + start_y + " draw_picture_size_x = " + draw_picture_size_x + " draw_picture_size_y = " + draw_picture_size_y);
	                        rawImage.getPixels(data.array(), 0, N1, start_x, start_y, draw_picture_size_x, draw_picture_size_y);

	                        data.clear();
	                        Utils.log("PhotoRetouch", "start_x = " + start_x + " start_y = " + start_y + " draw_picture_size_x = " + draw_picture_size_x + " draw_picture_size_y = " + draw_picture_size_y);
	                        rawImage.getPixels(data.array(), start, N1, start_x, start_y, draw_picture_size_x, draw_picture_size_y);

	                        rotateBuffer(data, tileSize);
	                        int textureId = createTexture(gl, data, tileSize, tileSize);
	                        usedTextures[textCount] = textureId;
	                        textCount++;

	                    }
	                TouchRetouchLib.splitImage2(usedTextures, vertSize2, horzSize2, tileRows, tileCols, tileSize);
	            } else {

	                dirSizeI = tileSize - 1;
	                dirSizeJ = tileSize - 1;

	                horzSize2 = imageWidth;
	                vertSize2 = imageHeight;

	                // Row-major order: the texture for column i, row j goes to index i + tileCols
	                // x j, which is the layout splitImage2 receives here, with width first.
	                for (int j = 0; j < tileRows; j++)
	                    for (int i = 0; i < tileCols; i++) {
	                        offsetX = dirSizeI * i;
	                        offsetY = dirSizeJ * j;

	                        // Same edge trimming on both axes. For a height of 1000, row 1 spans
	                        // 511 to 999 and gets 512 - (1022 - 1000 + 1) = 489 rows.
	                        int draw_picture_size_x = ((i + 1) * dirSizeI >= horzSize2 ? tileSize - ((i + 1) * dirSizeI - horzSize2 + 1) : tileSize);
	                        int draw_picture_size_y = ((j + 1) * dirSizeJ >= vertSize2 ? tileSize - ((j + 1) * dirSizeJ - vertSize2 + 1) : tileSize);

	                        data.clear();
	                        Utils.log("PhotoRetouch", "start_x = " + offsetX + " start_y = " + offsetY + " draw_picture_size_x = " + draw_picture_size_x + " draw_picture_size_y = " + draw_picture_size_y);
	                        rawImage.getPixels(data.array(), 0, N1, offsetX, offsetY, draw_picture_size_x, draw_picture_size_y);

	                        int textureId = createTexture(gl, data, tileSize, tileSize);
	                        usedTextures[i + tileCols * j] = textureId;

	                    }

	                TouchRetouchLib.splitImage2(usedTextures, imageWidth, imageHeight, tileCols, tileRows, tileSize);
	            }

	        }

	        /**
	         * Runs on the GL thread for ACT_SAVE. It writes under imageFileName in the save folder
	         * at the loaded size, swapped for odd quarter turns, starts a media scan, and queues a
	         * save-done entry for the toast.
	         */
	        void saveImageToFile() {
	            File file = new File(Utils.getSaveDir(), activity.imageFileName);

	            Utils.log("PhotoRetouch", "Saving to folder " + file.getAbsolutePath());

	            int orient = orientationSteps(orientation);
	            int trueWidth = (orient % 2 == 1) ? imageHeight : imageWidth;
	            int trueHeight = (orient % 2 == 1) ? imageWidth : imageHeight;

	            Utils.log("PhotoRetouch", "save image func");
	            TouchRetouchLib.SaveImage(file.getAbsolutePath(), trueWidth, trueHeight);

	            Utils.log("PhotoRetouch", "before save func");

	            new MediaScanner(activity, file);

	            activity.enqueueSaveDone(new Integer(1));
	            TouchRetouchLib.ImageSaved();

	            activity.clearBusy();
	        }

	        /**
	         * Reads the six shader sources from raw resources and passes them to the engine;
	         * onSurfaceCreated calls this before initResources.
	         */
	        void loadShaders() {
	            String DoubleTexFrag = Utils.readRawText(R.raw.double_tex_frag, activity);
	            String DoubleTexVert = Utils.readRawText(R.raw.double_tex_vert, activity);
	            String NoTexFrag = Utils.readRawText(R.raw.no_tex_frag, activity);
	            String NoTexVert = Utils.readRawText(R.raw.no_tex_vert, activity);
	            String SingleTexFrag = Utils.readRawText(R.raw.single_tex_frag, activity);
	            String SingleTexVert = Utils.readRawText(R.raw.single_tex_vert, activity);
	            TouchRetouchLib.loadResourcesDoubleTexFrag(DoubleTexFrag);
	            TouchRetouchLib.loadResourcesDoubleTexVert(DoubleTexVert);
	            TouchRetouchLib.loadResourcesNoTexFrag(NoTexFrag);
	            TouchRetouchLib.loadResourcesNoTexVert(NoTexVert);
	            TouchRetouchLib.loadResourcesSingleTexFrag(SingleTexFrag);
	            TouchRetouchLib.loadResourcesSingleTexVert(SingleTexVert);
	        }

	        /**
	         * Pending image loads come before commands and touches, so queued commands act on the
	         * image loaded in the same frame. The animation step runs last. glClearColor only sets
	         * the clear colour; no clear is issued here.
	         */
	        @Override
	        public void onDrawFrame(GL10 gl) {
	            gl.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);
	            uploadPendingBitmap(gl);
	            splitPendingImage(gl);
	            processActions();
	            dispatchTouches();
	            stepFrame();
	        }

	        /**
	         * Sends the layout size in natural orientation, swapping for 90 and 270 as
	         * initControls does, followed by the top and bottom panel heights as margins.
	         */
	        @Override
	        public void onSurfaceChanged(GL10 gl, int width, int height) {
	            Utils.log("PhotoRetouch", "Surface changed");
	            TouchRetouchLib.surfaceChanged(activity.getWindowManager().getDefaultDisplay().getOrientation());
	            Utils.log("PhotoRetouch", "orientation = " + activity.getWindowManager().getDefaultDisplay().getOrientation());

	            View topPanel = activity.findViewById(R.id.topPanel);
	            View bottomPanel = activity.findViewById(R.id.bottomPanel);
	            View mainScreenLayout = activity.findViewById(R.id.mainScreenLayout);
	            switch (activity.getWindowManager().getDefaultDisplay().getOrientation()) {
	                case Surface.ROTATION_0:
	                case Surface.ROTATION_180:
	                    TouchRetouchLib.SetScreenSize(mainScreenLayout.getWidth(), mainScreenLayout.getHeight());
	                    break;
	                case Surface.ROTATION_90:
	                case Surface.ROTATION_270:
	                    TouchRetouchLib.SetScreenSize(mainScreenLayout.getHeight(), mainScreenLayout.getWidth());
	                    break;
	            }

	            TouchRetouchLib.SetMargins(topPanel.getHeight(), bottomPanel.getHeight());
	        }

	        /**
	         * Runs each time the GL context is created. Shaders, margins and native resources come
	         * first, then the clone textures, the hint preferences and the last selected tool, so
	         * the engine gets back the tool state after a new context.
	         */
	        @Override
	        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	            Utils.log("PhotoRetouch", "Surface created");
	            loadShaders();
	            TouchRetouchLib.SetMargins(activity.findViewById(R.id.topPanel).getHeight(), activity.findViewById(R.id.bottomPanel).getHeight());
	            TouchRetouchLib.initResources(activity.getWindowManager().getDefaultDisplay().getOrientation());
	            loadCloneTextures(gl);

	            activity.applyPreferences();
	            activity.restoreLastTool();
	        }

	        /**
	         * Connects as soon as it is constructed, asks for a scan of the saved file once
	         * connected, and disconnects when that scan completes.
	         */
	        class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	            private File target;
	            private MediaScannerConnection conn;

	            MediaScanner(Context context, File target) {
	                this.target = target;
	                this.conn = new MediaScannerConnection(context, this);
	                this.conn.connect();
	            }

	            @Override
	            public void onMediaScannerConnected() {
	                this.conn.scanFile(this.target.getAbsolutePath(), null);
	            }

	            @Override
	            public void onScanCompleted(String path, Uri uri) {
	                this.conn.disconnect();
	            }
	        }

	    }

	    /**
	     * Sends the remembered tool to the engine again after the surface is recreated. The clone
	     * tool also restores its stamp and flip indices. The move tool, and the initial value -1,
	     * send nothing.
	     */
	    protected void restoreLastTool() {
	        Utils.log("PhotoRetouch", "SetLastEditedTool");
	        Utils.log("PhotoRetouch", "lastSelectedTool = " + this.lastSelectedTool);
	        switch (this.lastSelectedTool) {
	            case R.id.BtnBrush:
	                TouchRetouchLib.SetEditTool(1, this.getBrushProgress());
	                break;
	            case R.id.BtnQuickBrush:
	                TouchRetouchLib.SetEditTool(1, this.getBrushProgress());
	                break;
	            case R.id.BtnLasso:
	                TouchRetouchLib.SetEditTool(0, this.getBrushProgress());
	                break;
	            case R.id.BtnErase:
	                TouchRetouchLib.SetEditTool(2, this.getBrushProgress());
	                break;
	            case R.id.BtnClone:
	                TouchRetouchLib.SetEditTool(5, this.getBrushProgress());
	                TouchRetouchLib.SetCloneStampType(this.cloneModeId - R.id.BtnCloneMode1, this.flipModeId - R.id.BtnFlipMode1);
	                break;
	        }
	    }

	    @Override
	    protected void onRestart() {
	        super.onRestart();
	    }

	    public void showSaveSuccess() {
	        Toast.makeText(this, getString(R.string.text_save_file_successfully), Toast.LENGTH_LONG).show();
	    }

	    /**
	     * Pauses GL rendering, so queued work waits until onResume. The update timer keeps
	     * running.
	     */
	    @Override
	    protected void onPause() {
	        super.onPause();
	        glSurfaceView.onPause();

	        if (adView != null) adView.pause();
	    }

	    /**
	     * The size is progress + 2, capped at 208 once size x 1.2 goes over 250. For example,
	     * progress 210 gives 212, and 212 x 1.2 = 254.4, so 208 is sent; progress 206 gives 208
	     * and stays.
	     */
	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        int brushSize = progress + 2;
	        if (brushSize * 1.2 > 250.0) {
	            brushSize = 208;
	        }
	        drawBrushPreview(brushSize);
	        TouchRetouchLib.SetBrushSize(brushSize);
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();

	        glSurfaceView.onResume();

	        if (adView != null) adView.resume();

	    }

	    /**
	     * The size preview appears while dragging, except for the clone and move tools.
	     */
	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	        if (lastSelectedTool != R.id.BtnClone && lastSelectedTool != R.id.BtnMove) {
	            findViewById(R.id.BrushSizeLayout).setVisibility(View.VISIBLE);
	        }
	    }

	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	        // Going through INVISIBLE lets showBrushSizePanel show the preview again and schedule
	        // its fade after 300 ms.
	        if (lastSelectedTool != R.id.BtnClone && lastSelectedTool != R.id.BtnMove) {
	            findViewById(R.id.BrushSizeLayout).setVisibility(View.INVISIBLE);
	            showBrushSizePanel();
	        }
	    }

	    /**
	     * Runs on the UI thread every 200 ms and returns at once while processing is set. Once the
	     * renderer has cleared the flag, it re-enables the buttons, keeps undo, redo and zoom in
	     * step with the engine, and turns queued save results and dialog requests into toasts and
	     * dialogs.
	     */
	    class UiUpdater implements Runnable {
	        /**
	         * Starts at 0; a non-zero panel state from the engine leads to animatePanels(true).
	         */
	        private int lastPanelState;

	        @Override
	        public void run() {

	            if (processing) return;

	            if (glReady) {
	                float newZoom = TouchRetouchLib.GetZoom();
	                if (currentZoom != newZoom) {
	                    currentZoom = newZoom;
	                    drawZoomValue(newZoom);
	                }
	            }

	            if (!processing) {
	                if (buttonsPending) {
	                    enableButtons();
	                    findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
	                    buttonsPending = false;
	                }

	                if (glReady) {
	                    setUndoRedoEnabled(TouchRetouchLib.getUndoState() != 0, TouchRetouchLib.getRedoState() != 0);
	                }

	                // Reading the preference each tick means a changed setting takes effect
	                // without restarting the screen.
	                boolean hideToolbars = PreferenceManager.getDefaultSharedPreferences(TouchRetouchActivity.this).getBoolean("pref_check_hide_toolbars", true);
	                if (glReady && hideToolbars) {
	                    int currentPanelState = TouchRetouchLib.getPanelsVisible();
	                    // Animates only when the native state changes, so a steady state does not
	                    // restart the animation every 200 ms.
	                    if (currentPanelState != lastPanelState) {
	                        animatePanels(currentPanelState != 0);
	                    }
	                    lastPanelState = currentPanelState;
	                }

	                // One toast per finished save, even if several saves completed within one
	                // tick.
	                Integer saveDone = pollSaveDone();
	                while (saveDone != null) {
	                    showSaveSuccess();
	                    saveDone = pollSaveDone();
	                }

	                Integer dialogRequest = pollDialogRequest();
	                while (dialogRequest != null) {
	                    showDialog(TouchRetouchActivity.MSG_NOT_FULL_VERSION_SHARE);
	                    dialogRequest = pollDialogRequest();
	                }
	            }

	        }

	    }

	    /**
	     * With hide false, only the zoom buttons return, on devices without multitouch. With hide
	     * true, the mode panels become invisible, the added panel slides down by its own height
	     * only when the clone tool is active, and the zoom buttons slide off to the right.
	     */
	    public void animatePanels(boolean hide) {
	        View zoomPanel = findViewById(R.id.zoomPanel);
	        View myBottomPanel = findViewById(R.id.addedPanel);
	        View myFlipMode = findViewById(R.id.flipModePanel);
	        View cloneModePanel = findViewById(R.id.cloneModePanel);
	        if (!hide) {
	            // Shown again: the zoom buttons come back where initControls showed them.
	            if (!multitouchSupported) {
	                zoomPanel.setVisibility(View.VISIBLE);
	            }
	            return;
	        }
	        myFlipMode.setVisibility(View.INVISIBLE);
	        cloneModePanel.setVisibility(View.INVISIBLE);
	        TranslateAnimation myAnimation = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, 1.0f);

	        myAnimation.setDuration(300);
	        if (lastSelectedTool == R.id.BtnClone) {
	            cloneAnimPending = true;
	            myBottomPanel.startAnimation(myAnimation);
	        }

	        if (!multitouchSupported) {
	            panelAnimation = new TranslateAnimation(
	                    Animation.RELATIVE_TO_SELF, 0.0f,
	                    Animation.RELATIVE_TO_SELF, 1.0f,
	                    Animation.RELATIVE_TO_SELF, 0.0f,
	                    Animation.RELATIVE_TO_SELF, 0.0f);

	            panelAnimation.setDuration(300);
	            zoomPanel.startAnimation(panelAnimation);
	            zoomPanel.setVisibility(View.INVISIBLE);
	        }
	    }

	    /**
	     * koef 12 gives a 1440x960 bitmap with a dark rounded box from (120, 120) to (1320, 648).
	     * The text is 336 px, placed at x 336 for three digits or more and at x 420 for fewer. For
	     * example, 1.5 gives "150%" and 0.75 gives "75%".
	     */
	    public void drawZoomValue(float zoomFactor) {
	        ImageView imageView = (ImageView) findViewById(R.id.zoomSizeImageView);
	        Canvas imageCanvas = new Canvas();
	        float koef = 12;
	        Utils.log("PhotoRetouch", "we really call drawZoomValue here!!!");
	        Utils.log("PhotoRetouch", "koef = " + koef);

	        Bitmap image = Bitmap.createBitmap((int) (80 * koef * 1.5), (int) (80 * koef), Bitmap.Config.ARGB_4444);
	        imageCanvas.setBitmap(image);

	        Paint paint = new Paint();

	        paint.setColor(0x8F000000);
	        paint.setStyle(Paint.Style.FILL);

	        RectF rectangle = new RectF(10 * koef, 10 * koef, 80 * koef * 1.5f - 10 * koef, 80 * koef * 0.8f - 10 * koef);
	        imageCanvas.drawRoundRect(rectangle, 20 * koef, 20 * koef, paint);

	        paint.setStyle(Paint.Style.FILL);
	        paint.setColor(Color.WHITE);
	        paint.setTextSize(28 * koef);
	        paint.setAntiAlias(true);
	        paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

	        int currentZoom = (int) (zoomFactor * 100);

	        if (currentZoom >= 100) {
	            imageCanvas.drawText(currentZoom + "%", 28 * koef, 40 * koef, paint);
	        } else {
	            imageCanvas.drawText(currentZoom + "%", 35 * koef, 40 * koef, paint);
	        }

	        imageView.setImageBitmap(image);

	    }

	    public void setUndoRedoEnabled(boolean undoEnabled, boolean redoEnabled) {
	        ((RelativeLayout) findViewById(R.id.BtnUndo)).setEnabled(undoEnabled);
	        ((RelativeLayout) findViewById(R.id.BtnRedo)).setEnabled(redoEnabled);
	    }

	    /**
	     * Called from the GL thread after each queued task; UiUpdater sees the change on its next
	     * tick.
	     */
	    public void clearBusy() {
	        processing = false;
	    }

	    /**
	     * Runs UpdateTask immediately and then every 200 ms; the flag keeps a second call from
	     * adding another schedule.
	     */
	    public void startUpdateTimer() {
	        if (!updateTimerRunning) {
	            if (updateTimer == null) updateTimer = new Timer();
	            updateTimer.schedule(new UpdateTask(), 0, 200);
	            updateTimerRunning = true;
	        }

	    }

	    /**
	     * Cancels and purges the timer and drops it, so the next start makes a new Timer.
	     */
	    public void stopUpdateTimer() {
	        if (updateTimerRunning) {
	            if (updateTimer != null) {
	                updateTimer.cancel();
	                updateTimer.purge();
	                updateTimer = null;
	                updateTimerRunning = false;
	            }
	        }
	    }

	    /**
	     * Only logs; the surface size and rotation are handled in the renderer's onSurfaceChanged.
	     */
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        Utils.log("PhotoRetouch", "OnConfig changed!!!");
	    }

	    /**
	     * The timer is stopped before native resources are released, so no UiUpdater tick queries
	     * the engine after destroyResources.
	     */
	    @Override
	    protected void onDestroy() {
	    	  // Destroy the AdView.
	        if (adView != null) {
	          adView.destroy();
	        }
	    	Utils.log("touchetouch", "OnDestroy");
	        // The update timer and native resources are released before the activity itself is
	        // destroyed.
	        stopUpdateTimer();
	        TouchRetouchLib.destroyResources();
	        Utils.log("PhotoRetouch", "super.onDestroy()");
	        super.onDestroy();
	    }

	    /**
	     * Composes a plain-text mail to a fixed address, with apkPath from the package scan as its
	     * body.
	     */
	    protected void sendEmailToDeveloper() {

	        final String[] developerEmailList =new String[] {"support@mail.example"};

	        Intent email = new Intent(Intent.ACTION_SEND);
	        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        email.setType("text/plain");
	        email.putExtra(Intent.EXTRA_EMAIL, developerEmailList);
	        email.putExtra(Intent.EXTRA_SUBJECT, "can't found apk!");
	        email.putExtra(Intent.EXTRA_TEXT, "Path to apk is " + apkPath);
	        startActivity(Intent.createChooser(email, this.getString(R.string.text_email_send_using)));
	    }

	    /**
	     * Quitting with unsaved changes sets exitAfterSave, so choosing No in the exit dialog
	     * finishes with RESULT_FIRST_USER; without changes it finishes with that result at once.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean result = true;
	        switch (item.getItemId()) {

	            case R.id.menu_quit:
	                if (TouchRetouchLib.NeedToSave()) {
	                    exitAfterSave = true;
	                    showDialog(MSG_EXIT_UNSAVED_CHANGES);
	                } else {
	                    setResult(Activity.RESULT_FIRST_USER);
	                    finish();
	                }
	                break;

	            default:
	                result = super.onOptionsItemSelected(item);
	        }
	        return result;
	    }

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.first_menu, menu);
	        return true;
	    }

	    /**
	     * Messages from ExternalImageOpener are ignored.
	     */
	    @Override
	    public void onMessage(String message) {

	    }

	    /**
	     * Calls eglChooseConfig twice: first to count the configs matching configSpec, then to
	     * fetch them. It throws when there are none. Among them, selectConfig returns the first
	     * with exactly the requested RGBA sizes and at least the requested depth and stencil, or
	     * null when none fits.
	     */
	    static class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

	        int redSize;
	        int greenSize;
	        int blueSize;
	        int alphaSize;
	        int depthSize;
	        int stencilSize;


	        EglConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
	            redSize = r;
	            greenSize = g;
	            blueSize = b;
	            alphaSize = a;
	            depthSize = depth;
	            stencilSize = stencil;
	        }

	        /**
	         * 4 is EGL_OPENGL_ES2_BIT and 0x3040 is EGL_RENDERABLE_TYPE in EGL, so only configs
	         * usable with OpenGL ES 2.0 are listed.
	         */
	        private static int EGL_OPENGL_ES2_BIT = 4;
	        private static final int EGL_RENDERABLE_TYPE = 0x3040;

	        /*
          This EGL config specification is used to specify 4+ bits per color component. More
          may or may not be specified by these numbers, because they are the 'minimum' allowed.
         */
	        private static int[] configSpec = new int[]{
	                EGL10.EGL_RED_SIZE, 4,
	                EGL10.EGL_GREEN_SIZE, 4,
	                EGL10.EGL_BLUE_SIZE, 4,
	                EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
	                EGL10.EGL_NONE
	        };

	        /**
	         * Scratch array for a single attribute query, reused across all the calls in
	         * selectConfig.
	         */
	        private int[] attribBuffer = new int[1];

	        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int flag, int defaultValue) {
	            if (egl.eglGetConfigAttrib(display, config, flag, attribBuffer)) {
	                return attribBuffer[0];
	            }
	            return defaultValue;
	        }

	        EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {

	            for (EGLConfig config : configs) {
	                int d = getConfigAttrib(egl, display, config,
	                        EGL10.EGL_DEPTH_SIZE, 0);
	                int s = getConfigAttrib(egl, display, config,
	                        EGL10.EGL_STENCIL_SIZE, 0);
	                if ((d >= depthSize) && (s >= stencilSize)) {
	                    int r = getConfigAttrib(egl, display, config,
	                            EGL10.EGL_RED_SIZE, 0);
	                    int g = getConfigAttrib(egl, display, config,
	                            EGL10.EGL_GREEN_SIZE, 0);
	                    int b = getConfigAttrib(egl, display, config,
	                            EGL10.EGL_BLUE_SIZE, 0);
	                    int a = getConfigAttrib(egl, display, config,
	                            EGL10.EGL_ALPHA_SIZE, 0);

	                    if ((r == redSize) && (g == greenSize)
	                            && (b == blueSize) && (a == alphaSize)) {
	                        return config;
	                    }
	                }
	            }
	            return null;
	        }

	        @Override
	        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
	            int[] num_config = new int[1];

	            egl.eglChooseConfig(display, configSpec, null, 0,
	                    num_config);

	            int numConfigs = num_config[0];

	            if (numConfigs <= 0) {
	                throw new IllegalArgumentException(
	                        "No configs match configSpec");
	            }

	            EGLConfig[] configs = new EGLConfig[numConfigs];
	            egl.eglChooseConfig(display, configSpec, configs, numConfigs,
	                    num_config);

	            return selectConfig(egl, display, configs);
	        }
	    }

	    /**
	     * Calls eglGetError until it reports EGL_SUCCESS. Each call returns and clears the pending
	     * error, so any earlier error is discarded before and after context creation.
	     */
	    private static void checkEglError(String prompt, EGL10 egl) {
	        while (egl.eglGetError() != EGL10.EGL_SUCCESS) {
	        }
	    }

	    static class EglContextFactory implements GLSurfaceView.EGLContextFactory {
	        /**
	         * 0x3098 is EGL_CONTEXT_CLIENT_VERSION; paired with 2 in the attribute list, it asks
	         * for an OpenGL ES 2.0 context.
	         */
	        private static int contextClientVersion = 0x3098;

	        private EglContextFactory() {
	        }
	        
	        @Override
	        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
	            Utils.log(logTag, "creating OpenGL ES 2.0 context");
	            checkEglError("Before eglCreateContext", egl);
	            int[] attrib_list = {contextClientVersion, 2, EGL10.EGL_NONE};
	            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
	            checkEglError("After eglCreateContext", egl);
	            return context;
	        }

	        @Override
	        public void destroyContext(EGL10 egl, EGLDisplay display,
	                                   EGLContext context) {
	            egl.eglDestroyContext(display, context);
	        }
	    }

	    /**
	     * The finger count seen in the previous event; onTouch changes the zoom panel only when it
	     * differs.
	     */
	    private int lastPointerCount = 0;
	    /**
	     * Static, so the mode that last opened a panel outlives this activity instance within the
	     * process. Settings and selectCloneTool compare it before closing a panel.
	     */
	    private static int panelMode = 0;
	    /**
	     * Last zoom shown; UiUpdater redraws the zoom value only when the engine reports a
	     * different one.
	     */
	    public static float currentZoom = 0;
	    /**
	     * Set to 1 by initControls when the native init returns 1 or 2.
	     */
	    public static int licenseState = 0;


}
