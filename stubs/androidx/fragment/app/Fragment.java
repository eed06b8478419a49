// Stand-in for androidx.fragment.app.Fragment: a platform fragment (Host) carries it through the platform FragmentManager.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    final Host host = new Host(this);

    /** Public and static, as the platform FragmentManager requires; hands each lifecycle call on to its owner. */
    public static class Host extends android.app.DialogFragment {
        final Fragment owner;

        Host(Fragment owner) { this.owner = owner; }

        /**
         * Only these callbacks reach the owner. This stub has no onStart, onStop, onDestroy or
         * onDetach for a subclass to override, all of which androidx's Fragment calls.
         */
        @Override public void onAttach(Context context) { super.onAttach(context); owner.onAttach(context); }
        @Override public void onCreate(Bundle state) { super.onCreate(state); owner.onCreate(state); }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return owner.onCreateView(inflater, container, state); }
        @Override public void onViewCreated(View view, Bundle state) { super.onViewCreated(view, state); owner.onViewCreated(view, state); }
        @Override public void onResume() { super.onResume(); owner.onResume(); }
        @Override public void onPause() { super.onPause(); owner.onPause(); }
        @Override public void onDestroyView() { super.onDestroyView(); owner.onDestroyView(); }
    }

    static Fragment of(android.app.Fragment f) { return f instanceof Host ? ((Host) f).owner : null; }

    public void onAttach(Context context) {}
    public void onCreate(Bundle savedInstanceState) {}
    /**
     * Always null here; androidx inflates the layout passed to its Fragment(int) constructor,
     * which this stub lacks.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onViewCreated(View view, Bundle savedInstanceState) {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroyView() {}

    public Context getContext() { return host.getContext(); }
    public final FragmentActivity getActivity() { return (FragmentActivity) host.getActivity(); }

    public final Context requireContext() {
        Context c = getContext();
        if (c == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return c;
    }

    public final FragmentActivity requireActivity() {
        FragmentActivity a = getActivity();
        if (a == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return a;
    }

    public void setArguments(Bundle args) { host.setArguments(args); }
    public final Bundle getArguments() { return host.getArguments(); }
    public final String getTag() { return host.getTag(); }
    public View getView() { return host.getView(); }
    public final boolean isAdded() { return host.isAdded(); }
    public final boolean isVisible() { return host.isVisible(); }
    public final boolean isResumed() { return host.isResumed(); }
    public final Resources getResources() { return requireContext().getResources(); }
    public final String getString(int resId) { return getResources().getString(resId); }
    public void setHasOptionsMenu(boolean hasMenu) { host.setHasOptionsMenu(hasMenu); }
    public void startActivity(Intent intent) { host.startActivity(intent); }
}
