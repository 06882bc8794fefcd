// Stand-in for the minified androidx class androidx.fragment.app.t (FragmentTransaction).
package androidx.fragment.app;

import java.util.LinkedHashMap;
import java.util.Map;

public class t {
    /** The fragment factory, set by the manager that began this transaction. */
    public FragmentFactory d;
    /** The class loader the factory instantiates fragments with. */
    public ClassLoader e_3;

    private final FragmentManager manager;
    private final Map<d, Integer> added = new LinkedHashMap<>();

    t(FragmentManager manager) {
        this.manager = manager;
    }

    /** Adds a fragment whose view goes into the container with the given id. */
    public t a(int containerId, d fragment) {
        added.put(fragment, containerId);
        return this;
    }

    /** Commits: each added fragment is created and its view placed in its container. */
    public int b() {
        // The adds run at once and 0 is returned, while androidx's commit() runs them later and
        // returns a negative number without a back stack.
        for (Map.Entry<d, Integer> entry : added.entrySet())
            manager.add(entry.getValue(), entry.getKey());
        added.clear();
        return 0;
    }
}
