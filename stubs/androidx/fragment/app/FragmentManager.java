// Stand-in for androidx's fragment manager (minified in the real library): creates the fragments
// that its transactions add, places their views and passes the host activity's pause and
// destruction on to them.
package androidx.fragment.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final Activity host;
    private final List<d> fragments = new ArrayList<>();

    public FragmentManager(Activity host) {
        this.host = host;
    }

    /** A new transaction. */
    public t a() {
        t transaction = new t(this);
        transaction.d = new FragmentFactory();
        transaction.e_3 = host.getClassLoader();
        return transaction;
    }

    void attach(d fragment) {
        fragment.host = host;
        fragment.manager = this;
        fragments.add(fragment);
    }

    void detach(d fragment) {
        fragments.remove(fragment);
    }

    void add(int containerId, d fragment) {
        attach(fragment);
        fragment.onCreate(null);
        // Here a missing container fails only through addView, as a NullPointerException, and only
        // when a view was made; androidx throws IllegalArgumentException.
        ViewGroup container = host.findViewById(containerId);
        View view = fragment.onCreateView(host.getLayoutInflater(), container);
        if (view != null) {
            container.addView(view);
            fragment.a(view, null);
        }
    }

    public void dispatchPause() {
        for (d fragment : new ArrayList<>(fragments))
            fragment.f();
    }

    public void dispatchDestroyView() {
        for (d fragment : new ArrayList<>(fragments))
            fragment.g();
    }
}
