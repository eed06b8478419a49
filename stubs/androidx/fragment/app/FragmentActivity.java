// Stand-in for androidx.fragment.app.FragmentActivity: a platform Activity whose fragments go through getFragmentManager().
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragment hosts can't be rebuilt without their owners, so the activity builds its screens afresh.
        if (savedInstanceState != null) savedInstanceState.remove("android:fragments");
        super.onCreate(savedInstanceState);
    }

    /**
     * A new wrapper on every call, whereas androidx returns the same manager each time.
     */
    public FragmentManager getSupportFragmentManager() { return new FragmentManager(getFragmentManager()); }
}
