package jp.gartador.kagayaapp.common.fragment;

import android.os.Bundle;

/**
 * What a screen fragment asks of its host. RootActivityImpl implements it.
 */
public interface FragmentListener {
    /**
     * Every request, event or update that a screen sends.
     */
    void onAction(String fragmentName, String action, Object data);

    /**
     * Every "move_…" destination.
     */
    void onMove(String fragmentName, String action, Bundle args);
}
