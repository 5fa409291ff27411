package com.obrotro.ui.base;

/**
 * Base of the screens that show dialog fragments (date pickers). TCActivity is already a
 * FragmentActivity, so its androidx fragment manager serves them.
 */
public class TCFragmentActivity extends TCActivity {
}
