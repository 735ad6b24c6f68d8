/*
 * Stand-in for com.afollestad:material-dialogs, whose served version needs support libraries that
 * are not served here. It hands on to the framework's AlertDialog: title, content, items, two
 * buttons with their colours, and the callbacks.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Here MaterialDialog only wraps a framework AlertDialog, unlike the library, where MaterialDialog
 * is itself a Dialog; the shown dialog is therefore the AlertDialog that tests find.
 */
public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    /**
     * Thrown by show when the dialog's window cannot be added, as when its activity is gone.
     */
    public static class DialogException extends WindowManager.BadTokenException {
        public DialogException(String message) {
            super(message);
        }
    }

    private AlertDialog dialog;

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {

        private final Context context;
        private CharSequence title, content, positiveText, negativeText;
        private int positiveColorRes, negativeColorRes;
        private CharSequence[] items;
        private ListCallback itemsCallback;
        private SingleButtonCallback onPositive, onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getString(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getString(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            itemsCallback = callback;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getString(textRes));
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getString(textRes));
        }

        public Builder negativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColorRes = colorRes;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColorRes = colorRes;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public MaterialDialog show() {
            final MaterialDialog materialDialog = new MaterialDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(content);
            if (items != null) {
                builder.setItems(items, (dialogInterface, which) -> {
                    if (itemsCallback != null) {
                        View itemView = materialDialog.dialog.getListView().getChildAt(which);
                        itemsCallback.onSelection(materialDialog, itemView, which, items[which]);
                    }
                });
            }
            if (positiveText != null) {
                // A button with no callback still closes the dialog, since AlertDialog dismisses
                // on any button click.
                builder.setPositiveButton(positiveText, buttonListener(materialDialog, onPositive, DialogAction.POSITIVE));
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, buttonListener(materialDialog, onNegative, DialogAction.NEGATIVE));
            }
            materialDialog.dialog = builder.create();
            try {
                materialDialog.dialog.show();
            } catch (WindowManager.BadTokenException e) {
                throw new DialogException(e.getMessage());
            }
            // A colour resource of 0 means none was set, so the button keeps the theme's colour; a
            // button that was never added has nothing to colour.
            if (positiveColorRes != 0 && positiveText != null) {
                materialDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, positiveColorRes));
            }
            if (negativeColorRes != 0 && negativeText != null) {
                materialDialog.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, negativeColorRes));
            }
            return materialDialog;
        }

        private DialogInterface.OnClickListener buttonListener(MaterialDialog materialDialog, SingleButtonCallback callback, DialogAction action) {
            return (dialogInterface, which) -> {
                if (callback != null) callback.onClick(materialDialog, action);
            };
        }
    }
}
