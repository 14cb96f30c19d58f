package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;

import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.method.BitmapScaler;

import util.AppFileStorage;
import util.BitmapLoader;

/**
 * A home screen button. Its type (such as "stamp") picks its design image and its destination
 * ("move_stamp"), to which RootActivityImpl.moveByButton moves; the type "none" or no type makes a
 * picture that moves nowhere.
 */
public class NavButton extends ImageView {
    /**
     * Where the button's design image stands: NAVIGATION_TOP is design/top_btn_TYPE.png.
     */
    public enum Category {
        NAVIGATION_TOP("top_btn_");

        final String prefix;

        Category(String prefix) {
            this.prefix = prefix;
        }
    }

    public enum MoveType {
        MOVE_NONE,
        MOVE_DESTINATION
    }

    public MoveType moveType = MoveType.MOVE_NONE;
    /**
     * The destination, for RootActivityImpl.onMove.
     */
    public String action;
    private Bitmap image;

    public NavButton(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * Shows the type's design image, grown like the other design images, and sets its destination.
     */
    public void setImage(String type, Category category) {
        releaseImages();
        String path = AppFileStorage.getInstance(getContext()).getImageDir() + category.prefix + type + ".png";
        Bitmap bitmap = BitmapLoader.load(new File(path).getAbsolutePath());
        if (bitmap != null) {
            image = BitmapScaler.scaleBitmap(bitmap, ((RootActivityImpl) getContext()).getScale());
            setImageBitmap(image);
        }
        boolean none = type.isEmpty() || type.equals("none");
        moveType = none ? MoveType.MOVE_NONE : MoveType.MOVE_DESTINATION;
        action = none ? null : "move_" + type;
    }

    /**
     * Lets go of the button's image.
     */
    public void releaseImages() {
        setImageDrawable(null);
        if (image != null) {
            image.recycle();
            image = null;
        }
    }
}
