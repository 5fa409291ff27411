// Stand-in for androidx.fragment.app.DialogFragment (androidx.fragment): shows the dialog of
// onCreateDialog once added, and tells onCancel when it is cancelled.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment {
    private Dialog dialog;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    public void onCancel(DialogInterface dialog) {
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    @Override
    void attach(FragmentActivity activity, int containerId) {
        super.attach(activity, containerId);
        dialog = onCreateDialog(null);
        dialog.setOnCancelListener(this::onCancel);
        dialog.setOnDismissListener(d -> activity.getSupportFragmentManager().remove(this));
        // Shown at commit time; the library shows it later, once the fragment is started.
        dialog.show();
    }

    @Override
    void detach() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
        super.detach();
    }
}
