/*
 * Chains two requests: a system content picker for any image type, then the editor on the picked
 * Uri. Any other outcome finishes this screen, including the editor's own return.
 */
package com.galsanex.apps.photo.retouch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher's start: asks for a picture and hands it to the editor.
 */
public class StartActivity extends Activity {

    private static final int PICK_PICTURE = 1;
    private static final int EDIT_PICTURE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, so a restored screen does not open a second picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null) {
            Intent edit = new Intent(this, TouchRetouchActivity.class);
            edit.setData(data.getData());
            // Passes read access for the picked Uri on to the editor.
            edit.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(edit, EDIT_PICTURE);
        } else {
            finish();
        }
    }
}
