/*
 * Wraps Android's AlertDialog.Builder so callers can set title, message, cancelability and up to
 * two buttons in a chain, then build or show the dialog. create() turns a DialogClickCallback into
 * one click listener shared by both buttons plus a cancel listener, so each outcome reports
 * exactly one true flag. newBuilder() takes a raw click listener instead and adds no cancel
 * listener. Buttons are bound to the stored listener when they are added, so the listener must
 * exist before any button is set.
 */
package com.sina.weibo.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds alert dialogs with a message and up to two buttons.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Told which way a dialog closed.
     */
    public interface DialogClickCallback {

        /**
         * @param isTopClick the confirm (positive) button was pressed
         * @param isBottomClick the cancel (negative) button was pressed
         * @param isCancelClick the dialog was cancelled
         */
        void onDialogClick(boolean isTopClick, boolean isBottomClick, boolean isCancelClick);
    }

    /**
     * Fluent builder over {@link AlertDialog.Builder}; every button reports to one listener.
     */
    public static class DialogBuilder {

        /**
         * Collects every setting; each build() makes a new dialog from whatever it holds at that
         * moment.
         */
        private final AlertDialog.Builder builder;
        /**
         * Shared by both buttons, which are told apart only by the which argument the platform
         * passes.
         */
        private final DialogInterface.OnClickListener listener;

        private DialogBuilder(Context context, DialogInterface.OnClickListener listener) {
            this.builder = new AlertDialog.Builder(context);
            this.listener = listener;
        }

        public static DialogBuilder create(Context context, DialogClickCallback callback) {
            // Confirm reports (true, false, false) and the cancel button reports (false, true,
            // false), because which is BUTTON_POSITIVE or BUTTON_NEGATIVE for the only buttons
            // this class adds.
            DialogBuilder dialogBuilder = new DialogBuilder(context, (dialog, which) -> callback.onDialogClick(
                    which == DialogInterface.BUTTON_POSITIVE, which == DialogInterface.BUTTON_NEGATIVE, false));
            // Back press or an outside touch on a cancelable dialog reports (false, false, true);
            // builders from newBuilder have no cancel listener, so their listener never hears of a
            // cancel.
            dialogBuilder.builder.setOnCancelListener(dialog -> callback.onDialogClick(false, false, true));
            return dialogBuilder;
        }

        public static DialogBuilder newBuilder(Context context, DialogInterface.OnClickListener listener) {
            return new DialogBuilder(context, listener);
        }

        public DialogBuilder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public DialogBuilder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public DialogBuilder setPositiveButton(String text) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public DialogBuilder setNegativeButton(String text) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public DialogBuilder setConfirmText(String text) {
            return setPositiveButton(text);
        }

        public DialogBuilder setCancelText(String text) {
            return setNegativeButton(text);
        }

        /**
         * Every call creates a separate dialog from the same settings, so calling it twice gives
         * two dialogs.
         */
        public Dialog build() {
            return builder.create();
        }

        public Dialog create() {
            return build();
        }

        /**
         * Returns the shown dialog so the caller can dismiss it later.
         */
        public Dialog show() {
            Dialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
