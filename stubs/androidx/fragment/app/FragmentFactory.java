// Stand-in for androidx's fragment factory (minified in the real library): instantiates a
// fragment class by name through its public no-argument constructor.
package androidx.fragment.app;

public class FragmentFactory {
    public d c(ClassLoader classLoader, String className) {
        try {
            return (d) Class.forName(className, false, classLoader).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // androidx throws Fragment.InstantiationException here instead.
            throw new IllegalStateException("Unable to instantiate fragment " + className, e);
        }
    }
}
