package entity;

import android.graphics.Bitmap;

/**
 * One row of the side menu: a category heading, or an item with its icon.
 */
public class NaviMenuItem {
    public enum Type {
        CATEGORY, ITEM
    }

    private final Type type;
    private final Bitmap icon;
    private final String title;
    private final int backgroundColor;

    public NaviMenuItem(Type type, Bitmap icon, String title, int backgroundColor) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.backgroundColor = backgroundColor;
    }

    public Type getType() {
        return type;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
