// Stand-in for the minified androidx class androidx.fragment.app.d (Fragment).
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class d {
    /** The arguments. */
    public Bundle i_2;

    Activity host;
    FragmentManager manager;

    /** Sets the arguments. */
    public void f(Bundle arguments) {
        // This stub makes no check here, but androidx's setArguments throws IllegalStateException
        // once the fragment is added and its state saved.
        i_2 = arguments;
    }

    public Context k() {
        return host;
    }

    public Context m() {
        return host;
    }

    public Activity n() {
        return host;
    }

    public FragmentManager p() {
        return manager;
    }

    /** Called once when the fragment is added, before its view is created. */
    protected void onCreate(Bundle savedInstanceState) {
    }

    /** Creates the fragment's view; null for none. */
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** Called after the fragment's view is created. */
    public void a(View view, Bundle savedInstanceState) {
    }

    /** Called when the host activity pauses. */
    public void f() {
    }

    /** Called when the fragment's view is destroyed. */
    public void g() {
    }
}
