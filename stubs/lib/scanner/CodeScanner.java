// Stand-in for the camera code-scanner library, which needs a camera: it hands back the code that
// it is given, as the real scanner hands back the code in front of the camera.
package scanner;

public class CodeScanner {
    public interface OnCodeListener {
        void onCode(String code);
    }

    private OnCodeListener listener;
    private boolean paused;

    public void setOnCodeListener(OnCodeListener listener) {
        this.listener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * A code seen by the camera: handed to the listener unless the scanner is paused.
     */
    public void deliver(String code) {
        if (!paused && listener != null) {
            listener.onCode(code);
        }
    }
}
