/*
 * Opens a date picker set to today. The picked date is shown on the settings screen if one is
 * shown, and it is passed to the host under the key BIRTHDAY either way.
 */
package jp.gartador.kagayaapp.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

import jp.gartador.kagayaapp.RootActivityImpl;

/**
 * The birthday picker of the settings screen. The picked date, as yyyy/MM/dd, is shown on the
 * settings screen shown now and saved through the host (update_birthday).
 */
public class BirthdayPickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static BirthdayPickerDialogFragment newInstance() {
        return new BirthdayPickerDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        return new DatePickerDialog(requireActivity(), this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months count from 0, hence the +1: 5 March 1990 arrives as month 2 and
        // becomes 1990/03/05. Locale.ROOT keeps the digits ASCII whatever the device language.
        String birthday = String.format(Locale.ROOT, "%04d/%02d/%02d", year, month + 1, day);
        RootActivityImpl host = (RootActivityImpl) requireActivity();
        // Null when no settings screen is shown; the save below still goes out.
        SettingFragment setting = host.shownSettingFragment();
        if (setting != null) {
            setting.setBirthdayText(birthday);
        }
        Bundle data = new Bundle();
        data.putString("BIRTHDAY", birthday);
        host.onAction("BirthdayPickerDialogFragment", "update_birthday", data);
    }
}
