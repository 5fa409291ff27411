// Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment): keeps the fragments of
// one FragmentActivity.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final FragmentActivity activity;
    /**
     * Kept only in memory; the library recreates these fragments when the activity is recreated.
     */
    final List<Fragment> fragments = new ArrayList<>();

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void attach(Fragment fragment, int containerId, String tag) {
        fragment.tag = tag;
        fragment.attach(activity, containerId);
        fragments.add(fragment);
    }

    void remove(Fragment fragment) {
        if (fragments.remove(fragment)) fragment.detach();
    }

    void destroyAll() {
        for (Fragment f : new ArrayList<>(fragments)) remove(f);
    }
}
