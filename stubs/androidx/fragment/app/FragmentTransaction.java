// Stand-in for androidx.fragment.app.FragmentTransaction (androidx.fragment): add / replace,
// carried out on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /** A fragment without a view (e.g. a DialogFragment). */
    public FragmentTransaction add(Fragment fragment, String tag) {
        ops.add(() -> manager.attach(fragment, 0, tag));
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        ops.add(() -> {
            for (Fragment f : new ArrayList<>(manager.fragments)) {
                if (f.containerId == containerViewId) manager.remove(f);
            }
            manager.attach(fragment, containerViewId, null);
        });
        return this;
    }

    public int commit() {
        // Runs at once, as commitNow would; the library's commit runs the operations later on the
        // main thread.
        for (Runnable op : ops) op.run();
        ops.clear();
        return 0;
    }
}
