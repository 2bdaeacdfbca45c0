package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import unnamed.AdEventListener;
import unnamed.AdParams;

/**
 * Stand-in for the ad service's banner view, which can't be had here. No ad service answers:
 * a request loads nothing, and the banner stays as laid out.
 */
public class AdView extends View {

    private AdEventListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Asks for a banner. */
    public void a(AdParams params) {
    }

    /** Resumes. */
    public void a() {
    }

    /** Pauses. */
    public void b() {
    }

    /** Destroys. */
    public void c() {
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }
}
