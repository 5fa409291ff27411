// Stand-in for androidx.appcompat.app.AlertDialog (androidx.appcompat): the framework dialog.
package androidx.appcompat.app;

import android.content.Context;

/**
 * The library's class extends AppCompatDialog, not the framework AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
