/*
 * Builds a one-button alert through an overridable builder step and shows it with its class's
 * simple name as the fragment tag. Setters are chained before show, and a subclass adds buttons by
 * extending builder.
 */
package gt.ingros.fatalien.services;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * A message with an OK button. OK closes the dialog and calls the listener when one is set.
 */
public class MessageDialog extends DialogFragment {

    /**
     * Protected so a subclass such as ConfirmDialog can set the text and the OK handler from its
     * own setters.
     */
    protected String mMessage;
    protected String mOkText;
    protected View.OnClickListener mOnOk;

    public MessageDialog setMessage(String message) {
        mMessage = message;
        return this;
    }

    public MessageDialog setOptions(String message, View.OnClickListener onOk) {
        mMessage = message;
        mOnOk = onOk;
        return this;
    }

    public void show(FragmentManager manager) {
        show(manager, getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields are read only here, when the fragment creates its dialog.
        return builder().create();
    }

    protected AlertDialog.Builder builder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(mMessage);
        // A null mOkText falls back to the platform's OK label.
        if (mOkText != null) {
            builder.setPositiveButton(mOkText, listener(mOnOk));
        } else {
            builder.setPositiveButton(android.R.string.ok, listener(mOnOk));
        }
        return builder;
    }

    /**
     * Hands a button's click on to the caller's View listener, with the button as its view.
     */
    protected DialogInterface.OnClickListener listener(final View.OnClickListener onClick) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onClick != null) {
                    // The cast holds because builder creates an AlertDialog; which is the clicked
                    // button's id, such as BUTTON_POSITIVE, so getButton returns that button.
                    onClick.onClick(((AlertDialog) dialog).getButton(which));
                }
            }
        };
    }
}
