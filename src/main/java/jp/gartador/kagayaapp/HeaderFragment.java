package jp.gartador.kagayaapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The header above the content area: a title between a left and a right button.
 */
public class HeaderFragment extends Fragment {
    TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_header, container, false);
        titleView = view.findViewById(R.id.header_title);
        return view;
    }

    public void setHeaderVisible(boolean visible) {
        View header = getActivity().findViewById(R.id.header);
        header.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }
}
