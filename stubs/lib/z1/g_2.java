// Stand-in for the image-loading library (shrunk, under its obfuscated name), which can't be had:
// the chain that TopFragment calls. into (l) shows the placeholder first, then the decoded file.
package z1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class g_2 {
    private String path;
    private Drawable placeholder;

    /**
     * with(context): starts a request.
     */
    public static g_2 t(Context context) {
        return new g_2();
    }

    /**
     * load(path): the image file.
     */
    public g_2 r(String path) {
        this.path = path;
        return this;
    }

    /**
     * skipMemoryCache(skip): this stand-in keeps no cache.
     */
    public g_2 s(boolean skip) {
        return this;
    }

    /**
     * dontAnimate(): this stand-in never animates.
     */
    public g_2 B() {
        return this;
    }

    /**
     * placeholder(drawable).
     */
    public g_2 C(Drawable placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /**
     * into(view).
     */
    public void l(ImageView view) {
        view.setImageDrawable(placeholder);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
