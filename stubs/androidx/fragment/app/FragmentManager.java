// Stand-in for androidx.fragment.app.FragmentManager: wraps the activity's platform FragmentManager.
package androidx.fragment.app;

/**
 * Unlike this one, AndroidX's manager keeps fragments itself, not in the platform's.
 */
public class FragmentManager {
    final android.app.FragmentManager fm;

    FragmentManager(android.app.FragmentManager fm) { this.fm = fm; }

    public FragmentTransaction beginTransaction() { return new FragmentTransaction(fm.beginTransaction()); }
    public Fragment findFragmentByTag(String tag) { return Fragment.of(fm.findFragmentByTag(tag)); }
    public boolean executePendingTransactions() { return fm.executePendingTransactions(); }
}
