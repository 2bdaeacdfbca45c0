/*
 * Builds a vertical layout of two image views of equal weight, both read from file paths in the
 * Intent. The start picture, turned by StartPicOrient quarter turns, sits above the finished
 * picture, which is not turned. Each file is decoded twice: once for its size only, then at a
 * power-of-two sample size that keeps it no larger than the screen needs.
 */
package com.galsanex.apps.photo.retouch.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows the picture before and after retouching, one above the other.
 */
public class ViewContestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pictureView(getIntent().getStringExtra("StartPicturePath"), getIntent().getIntExtra("StartPicOrient", 0)),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(pictureView(getIntent().getStringExtra("FinishPicturePath"), 0),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    /**
     * Decodes the picture sampled down to the screen and turns it by quarter turns.
     */
    private ImageView pictureView(String path, int quarterTurns) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The longer screen side, so the bound holds in either orientation.
        int screenSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample while a further halving would still leave the longer side at least
        // screenSide. For a 4000 px side on a 1280 px screen: 4000/2 = 2000 ≥ 1280 gives 2, then
        // 4000/4 = 1000 < 1280 stops, so the decode is 2000 px.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= screenSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap picture = BitmapFactory.decodeFile(path, options);
        ImageView view = new ImageView(this);
        // A file that fails to decode leaves an empty view, not a failed screen.
        if (picture != null) {
            Matrix matrix = new Matrix();
            // 90 degrees per quarter turn; with this matrix an odd count swaps the bitmap's width
            // and height.
            matrix.postRotate(90 * quarterTurns);
            view.setImageBitmap(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true));
        }
        return view;
    }
}
