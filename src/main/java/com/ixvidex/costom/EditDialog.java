/*
 * A dialog with a text field, built through a Builder that collects a title, two button captions
 * and two listeners before create() assembles it. create() inflates the edit-message layout into a
 * styled, non-cancelable EditDialog, replaces default captions with any that were set, and wires
 * each button that has a listener. Both wired buttons first hide the keyboard through the app
 * instance; save then passes the field's current text to LeftClick, cancel calls its
 * OnClickListener with BUTTON_NEGATIVE. Neither handler dismisses the dialog itself; the listener
 * receives it to do so.
 */
package com.ixvidex.costom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

public class EditDialog extends Dialog {

    public EditDialog(Context context) {
        super(context);
    }

    public EditDialog(Context context, int theme) {
        super(context, theme);
    }

    protected EditDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Callback for the save button, given the dialog and the text typed at the moment of the tap.
     */
    public interface LeftClick {
        public void Click(android.content.DialogInterface dialog, String message);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        private View contentView;
        /**
         * Set only by create(), so it holds the field of the most recently created dialog and is
         * null before the first create().
         */
        EditText et_message;
        private LeftClick positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, LeftClick listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, LeftClick listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Returns the live text of the last created dialog's field, or an empty string when
         * create() has not run yet.
         */
        public String sMessage() {
            if (et_message != null)
                return et_message.getText().toString();
            return "";
        }

        public EditDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dialog is final so the click handlers below can capture it and hand it to the
            // listeners.
            final EditDialog dialog = new EditDialog(context, R.style.SpecalPopuDialog);

            View layout = inflater.inflate(R.layout.layout_edit_message, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            et_message = (EditText) layout.findViewById(R.id.et_message);
            // Captions that were set replace the layout's default title and button texts.
            if (title != null) ((TextView) layout.findViewById(R.id.tv_title)).setText(title);
            if (positiveButtonText != null) ((Button) layout.findViewById(R.id.btn_save)).setText(positiveButtonText);
            if (negativeButtonText != null) ((Button) layout.findViewById(R.id.btn_cancel)).setText(negativeButtonText);
            // With cancelling disabled, back and outside taps do not close the dialog, leaving the
            // button listeners as the way out.
            dialog.setCancelable(false);
            // Without a listener the save button gets no handler, so tapping it does nothing.
            if (positiveButtonClickListener != null) {
                layout.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MeChatApp.mInstance.HideKeyboard(et_message);
                        // The text is read at tap time, so it reflects what the user typed, not
                        // the field's content when create() ran.
                        positiveButtonClickListener.Click(dialog, et_message.getText().toString());
                    }
                });
            }
            if (negativeButtonClickListener != null) {
                layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MeChatApp.mInstance.HideKeyboard(et_message);
                        // BUTTON_NEGATIVE is passed as the `which` argument, the value a
                        // DialogInterface.OnClickListener receives for a negative button.
                        negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }

            dialog.setContentView(layout);

            return dialog;
        }

    }

}
