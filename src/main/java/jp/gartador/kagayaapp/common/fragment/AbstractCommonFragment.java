package jp.gartador.kagayaapp.common.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of every screen fragment. The host activity becomes the fragment's listener on attach.
 */
public abstract class AbstractCommonFragment extends Fragment {
    public String fragmentName;
    public FragmentListener fragmentListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            fragmentListener = (FragmentListener) context;
        }
    }

    /**
     * The header buttons that the screen shows, by type; -1 leaves the screen's own buttons.
     */
    public int leftButtonType = -1, rightButtonType = -1;
}
