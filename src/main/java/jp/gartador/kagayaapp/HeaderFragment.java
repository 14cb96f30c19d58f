package jp.gartador.kagayaapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The header above the content area: a title between a left and a right button. A button's type
 * picks its label from header_button_labels (an empty label hides it); its action type is what a
 * tap asks of the host (see RootActivityImpl's "header_button" action).
 */
public class HeaderFragment extends Fragment {
    TextView titleView, leftButton, rightButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_header, container, false);
        titleView = view.findViewById(R.id.header_title);
        leftButton = view.findViewById(R.id.header_left);
        rightButton = view.findViewById(R.id.header_right);
        return view;
    }

    public void setHeaderVisible(boolean visible) {
        View header = getActivity().findViewById(R.id.header);
        header.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getHeaderHeight() {
        return getActivity().findViewById(R.id.header).getHeight();
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void clearTitle() {
        titleView.setText("");
    }

    public void setLeftButtonType(int type) {
        setButtonType(leftButton, type);
    }

    public void setRightButtonType(int type) {
        setButtonType(rightButton, type);
    }

    public void setLeftButtonAction(int type) {
        setButtonAction(leftButton, type);
    }

    public void setRightButtonAction(int type) {
        setButtonAction(rightButton, type);
    }

    private void setButtonType(TextView button, int type) {
        String[] labels = getResources().getStringArray(R.array.header_button_labels);
        String label = type > 0 && type < labels.length ? labels[type] : "";
        button.setText(label);
        button.setVisibility(label.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    private void setButtonAction(TextView button, int type) {
        RootActivityImpl host = (RootActivityImpl) getActivity();
        button.setOnClickListener(v -> host.onAction("HeaderFragment", "header_button", type));
    }

    /**
     * A title in its own size (sp), colour and weight, as a web page asks.
     */
    public void setTitleText(String title, float size, int color, boolean bold) {
        titleView.setText(title);
        titleView.setTextSize(size);
        titleView.setTextColor(color);
        titleView.setTypeface(null, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }
}
