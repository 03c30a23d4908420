/*
 * Holds the activity that the installed-apps calls need and turns an app icon drawable into a
 * Bitmap. A BitmapDrawable's own bitmap is returned as is. Every other drawable is drawn onto a
 * new ARGB_8888 bitmap of its intrinsic size.
 */
package plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** The installed-apps part: the activity it is attached to, and the drawing of app icons. */
public class AppService {
    // Null until an activity attaches it.
    public Activity activity;

    public Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable whose bitmap is null falls through and is drawn like any other
        // drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable without an intrinsic size, such as a plain colour, is drawn at 96 pixels.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 96;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 96;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bounds must be set before drawing, because a drawable paints only inside its bounds
        // and these start empty.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
