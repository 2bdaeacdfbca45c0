package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's drawable tinting, which no registry here serves: a
 * mutated drawable, tinted with a SRC_IN colour filter.
 */
public class DrawableTint {

    public static Drawable wrap(Drawable drawable) {
        return drawable.mutate();
    }

    public static void setTint(Drawable drawable, int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static Drawable unwrap(Drawable drawable) {
        return drawable;
    }
}
