// Stand-in for the minified androidx class androidx.appcompat.app.c (AppCompatActivity): an
// Activity that shows the layout given to its constructor and hosts fragments.
package androidx.appcompat.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public class c extends Activity {
    private final int contentLayoutId;
    private final FragmentManager fragmentManager = new FragmentManager(this);

    public c(int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentLayoutId);
    }

    /** The activity's fragment manager. */
    public FragmentManager h() {
        return fragmentManager;
    }

    @Override
    protected void onPause() {
        fragmentManager.dispatchPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Fragments get only their view teardown g() here, while androidx's manager also destroys
        // them after onDestroyView.
        fragmentManager.dispatchDestroyView();
        super.onDestroy();
    }
}
