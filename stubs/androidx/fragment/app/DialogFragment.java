// Stand-in for androidx.fragment.app.DialogFragment (androidx.fragment): shows the dialog of
// onCreateDialog once added.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {
    private Dialog dialog;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    @Override
    void attach(FragmentActivity activity, int containerId) {
        super.attach(activity, containerId);
        dialog = onCreateDialog(null);
        dialog.setOnDismissListener(d -> activity.getSupportFragmentManager().remove(this));
        dialog.show();
    }

    @Override
    void detach() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
        super.detach();
    }
}
