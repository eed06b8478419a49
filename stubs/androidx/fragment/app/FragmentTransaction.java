// Stand-in for androidx.fragment.app.FragmentTransaction: wraps a platform FragmentTransaction.
package androidx.fragment.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction t;

    FragmentTransaction(android.app.FragmentTransaction t) { this.t = t; }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) { t.add(containerViewId, fragment.host, tag); return this; }
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) { t.replace(containerViewId, fragment.host, tag); return this; }
    public FragmentTransaction remove(Fragment fragment) { t.remove(fragment.host); return this; }
    public int commit() { return t.commit(); }
}
