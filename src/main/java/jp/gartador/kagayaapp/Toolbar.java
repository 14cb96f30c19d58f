package jp.gartador.kagayaapp;

/**
 * The states of the four toolbar buttons, which each screen sets when it resumes: 0 is off, other
 * values pick the button's look.
 */
public class Toolbar {
    public final int[] buttonStates = new int[4];

    public void setFirstButtonState(int state) {
        buttonStates[0] = state;
    }

    public void setSecondButtonState(int state) {
        buttonStates[1] = state;
    }

    public void setThirdButtonState(int state) {
        buttonStates[2] = state;
    }

    public void setFourthButtonState(int state) {
        buttonStates[3] = state;
    }
}
