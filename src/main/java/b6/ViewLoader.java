package b6;

/**
 * Loads the views of a screen; release() lets go of what it loaded. The settings screen keeps
 * one field of it and releases it when it goes.
 */
public class ViewLoader {
    public void release() {
    }
}
