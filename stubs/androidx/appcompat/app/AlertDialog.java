// Stand-in for androidx.appcompat.app.AlertDialog: the platform AlertDialog, its Builder setting the parts on it directly.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) { super(context); }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) { dialog = new AlertDialog(context); }

        public Builder setTitle(CharSequence title) { dialog.setTitle(title); return this; }
        public Builder setTitle(int titleId) { return setTitle(dialog.getContext().getText(titleId)); }
        public Builder setMessage(CharSequence message) { dialog.setMessage(message); return this; }
        public Builder setMessage(int messageId) { return setMessage(dialog.getContext().getText(messageId)); }
        public Builder setIcon(int iconId) { dialog.setIcon(iconId); return this; }
        public Builder setCancelable(boolean cancelable) { dialog.setCancelable(cancelable); return this; }
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) { return setButton(BUTTON_POSITIVE, textId, listener); }
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) { return setButton(BUTTON_NEGATIVE, textId, listener); }

        private Builder setButton(int which, int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(which, dialog.getContext().getText(textId), listener);
            return this;
        }

        /**
         * Gives the dialog made in the constructor, the same object on every call, whereas
         * androidx builds a new dialog on each create().
         */
        public AlertDialog create() { return dialog; }

        public AlertDialog show() {
            dialog.show();
            return dialog;
        }
    }
}
