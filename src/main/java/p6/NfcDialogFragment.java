package p6;

import android.app.AlertDialog;
import android.app.Dialog;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.gartador.kagayaapp.R;

/**
 * Asks the member to hold the phone over the shop's NFC tag, and reads the stamp code written on
 * it (an NDEF text record) through Android's NfcAdapter in reader mode.
 */
public class NfcDialogFragment extends DialogFragment {
    public interface NfcDialogListener {
        /**
         * The text of the tag that was read.
         */
        void onQrCodeRead(String qrCodeStr);

        /**
         * The device has NFC, but it is switched off.
         */
        void onNfcDisabled();

        /**
         * The device has no NFC.
         */
        void onNfcNotSupported();
    }

    NfcDialogListener listener;

    public static NfcDialogFragment newInstance(NfcDialogListener listener) {
        NfcDialogFragment fragment = new NfcDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Shows the dialog as "NFCDialog" in the given transaction, and commits it.
     */
    public void showDialog(FragmentTransaction transaction) {
        show(transaction, "NFCDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nfc_dialog_title)
                .setMessage(R.string.nfc_dialog_message)
                .setNegativeButton(R.string.dialog_button_close, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter == null) {
            listener.onNfcNotSupported();
        } else if (!adapter.isEnabled()) {
            listener.onNfcDisabled();
        } else {
            adapter.enableReaderMode(getActivity(), this::onTagDiscovered,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                            | NfcAdapter.FLAG_READER_NFC_V, null);
        }
    }

    @Override
    public void onPause() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter != null && adapter.isEnabled()) {
            adapter.disableReaderMode(getActivity());
        }
        super.onPause();
    }

    /**
     * A tag without a text record is passed over, and the dialog waits for the next one.
     */
    void onTagDiscovered(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        NdefMessage message = ndef == null ? null : ndef.getCachedNdefMessage();
        if (message == null || getActivity() == null) {
            return;
        }
        NdefRecord record = message.getRecords()[0];
        byte[] payload = record.getPayload();
        if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            return;
        }
        // A text record: a status byte (UTF-16 flag, language code length), the language, the text.
        int start = 1 + (payload[0] & 0x3f);
        String text = new String(payload, start, payload.length - start,
                (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
        getActivity().runOnUiThread(() -> {
            listener.onQrCodeRead(text);
            dismissAllowingStateLoss();
        });
    }
}
