package gt.ingros.fatalien.services;

import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * A message with OK and Cancel buttons; each closes the dialog and calls its listener when one is
 * set. Without setOptions the buttons read the platform's OK and Cancel.
 */
public class ConfirmDialog extends MessageDialog {

    private String mCancelText;
    private View.OnClickListener mOnCancel;

    @Override
    public ConfirmDialog setMessage(String message) {
        super.setMessage(message);
        return this;
    }

    public ConfirmDialog setOptions(String message, String okText, String cancelText) {
        mMessage = message;
        mOkText = okText;
        mCancelText = cancelText;
        return this;
    }

    public ConfirmDialog setOnOkListener(View.OnClickListener onOk) {
        mOnOk = onOk;
        return this;
    }

    public ConfirmDialog setOnCancelListener(View.OnClickListener onCancel) {
        mOnCancel = onCancel;
        return this;
    }

    @Override
    protected AlertDialog.Builder builder() {
        AlertDialog.Builder builder = super.builder();
        if (mCancelText != null) {
            builder.setNegativeButton(mCancelText, listener(mOnCancel));
        } else {
            builder.setNegativeButton(android.R.string.cancel, listener(mOnCancel));
        }
        return builder;
    }
}
