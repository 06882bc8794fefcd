/*
 * Activity that hosts the settings screen. On first creation it builds a SettingsFragment through
 * the fragment manager's factory, hands it the extras of the launching intent, and adds it to the
 * preferences_activity container. Any activity result finishes the task.
 */
package ca.jalsalix.android.weatherwidget;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.t;

public class SettingsActivity extends androidx.appcompat.app.c {

    public SettingsActivity() {
        super(R.layout.preferences_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation, so the fragment manager's restored fragment isn't joined by a
        // second copy.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            t ft = h().a();

            if (ft.d == null) {
                throw new IllegalStateException("Creating a Fragment requires that this FragmentTransaction was built with FragmentManager.beginTransaction()");
            }
            if (ft.e_3 == null) {
                throw new IllegalStateException("The FragmentManager must be attached to itshost to create a Fragment");
            }
            androidx.fragment.app.d fragment = ft.d.c(ft.e_3, SettingsFragment.class.getName());
            if (extras != null)
                fragment.f(extras);

            ft.a(R.id.preferences_activity, fragment).b();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ends the task for every result, whatever its request or result code.
        finishAndRemoveTask();
    }
}
