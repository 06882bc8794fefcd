// Stand-in for the minified androidx class androidx.fragment.app.c (DialogFragment).
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

public class c extends d {
    /** The dialog while it exists. */
    public Dialog b;
    /** True while the fragment is shown as a dialog. */
    public boolean C;

    /** Creates the dialog. */
    public Dialog a(Bundle savedInstanceState) {
        return new Dialog(m());
    }

    /** Shows the dialog, hosted by the given fragment manager's activity. */
    public void a(FragmentManager fragmentManager, String tag) {
        // The tag is ignored and the dialog shows at once, whereas androidx's show() commits a
        // transaction and shows the dialog only when the fragment starts.
        fragmentManager.attach(this);
        b = a((Bundle) null);
        C = true;
        b.setOnDismissListener(dialog -> a(false, false));
        b.show();
    }

    /** Dismisses the dialog and removes the fragment from its manager. */
    public void a(boolean allowStateLoss, boolean fromOnDismiss) {
        if (manager != null)
            manager.detach(this);
        g();
    }

    /** Tears the dialog down. */
    @Override
    public void g() {
        Dialog dialog = b;
        b = null;
        C = false;
        if (dialog != null)
            dialog.dismiss();
    }
}
