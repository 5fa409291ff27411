// Stand-in for androidx.appcompat.app.AppCompatActivity (androidx.appcompat): a FragmentActivity
// using the framework theme and action bar.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
