package jp.gartador.kagayaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * The menu that a long press on a timeline image opens (show it large, or save it to the
 * device's pictures), and the large view of an image.
 */
public class ImageMenu {
    final Activity activity;

    public ImageMenu(Activity activity) {
        this.activity = activity;
    }

    public void show(Bitmap bitmap) {
        new AlertDialog.Builder(activity).setItems(R.array.timeline_image_menu, (dialog, which) -> {
            if (which == 0) {
                magnify(new BitmapDrawable(activity.getResources(), bitmap));
            } else {
                MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, activity.getString(R.string.ga_timeline), null);
            }
        }).show();
    }

    /**
     * Shows the image over the whole screen; a tap closes it.
     */
    public void magnify(Drawable image) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageDrawable(image);
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
    }
}
