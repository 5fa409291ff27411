// Stand-in for androidx.fragment.app.FragmentActivity (androidx.fragment): a ComponentActivity
// with a FragmentManager.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

public class FragmentActivity extends ComponentActivity {
    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onDestroy() {
        fragmentManager.destroyAll();
        super.onDestroy();
    }
}
