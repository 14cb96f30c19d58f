package b6;

import java.io.Serializable;

/**
 * The header title that a web page shows in place of the app's: its text, size (sp), colour and weight.
 */
public class NavigationTitleData implements Serializable {
    public String titleText;
    public float textSize;
    public int textColor;
    public boolean isBold;
}
