// Stand-in for androidx.fragment.app.DialogFragment: its platform host (an android.app.DialogFragment) shows the view in a dialog.
package androidx.fragment.app;

public class DialogFragment extends Fragment {
    public void show(FragmentManager manager, String tag) { host.show(manager.fm, tag); }
    public void dismiss() { host.dismiss(); }
}
