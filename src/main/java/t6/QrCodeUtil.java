package t6;

import android.content.Context;

import jp.gartador.kagayaapp.R;

/**
 * Reads the stamp codes of QR codes and NFC tags: "STAMP,<QR code id>" (the qr_stamp_prefix
 * string resource, then the id).
 */
public class QrCodeUtil {
    /**
     * The QR code id of a stamp code, or "" when the code is not a stamp code.
     */
    public static String parseQrCodeId(Context context, String code) {
        String prefix = context.getString(R.string.qr_stamp_prefix);
        return code != null && code.startsWith(prefix) ? code.substring(prefix.length()) : "";
    }
}
