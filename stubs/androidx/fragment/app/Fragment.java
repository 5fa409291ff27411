// Stand-in for androidx.fragment.app.Fragment (androidx.fragment): attached to its activity on
// commit; a fragment with a container shows the view of onCreateView in it.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private Bundle arguments;
    private FragmentActivity activity;
    private View view;
    String tag;
    int containerId;

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public final String getTag() {
        return tag;
    }

    public View getView() {
        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onDestroy() {
    }

    void attach(FragmentActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
        onCreate(null);
        if (containerId != 0) {
            ViewGroup container = activity.findViewById(containerId);
            // onCreateView runs right at commit with null saved state, and onViewCreated, onStart
            // and the later callbacks are never called, unlike the library.
            view = onCreateView(activity.getLayoutInflater(), container, null);
            if (view != null) container.addView(view);
        }
    }

    void detach() {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
        onDestroy();
        activity = null;
    }
}
