// Stand-in for the minified androidx class androidx.preference.g (PreferenceFragmentCompat): a
// fragment that lists the current PreferenceScreen and hands clicks on to its preferences.
package androidx.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class g extends androidx.fragment.app.d {
    /** The preference manager, created before b(String) is called. */
    public j a;
    /** True once preferences are set. */
    public boolean X;
    /** True once the view is ready. */
    public boolean Y;
    /** Message 1 shows the current screen's preferences in the list. */
    public final Handler Z = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                bindPreferences();
        }
    };

    private final List<Preference> shown = new ArrayList<>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Preference getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only being a group makes a row unclickable here; androidx also reads
            // android:enabled, android:selectable and dependencies.
            return !(shown.get(position) instanceof PreferenceGroup);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            Preference preference = shown.get(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
            ((TextView) row.findViewById(android.R.id.text2)).setText(preference.getSummary());
            return row;
        }
    };

    /** Sets the preferences, the nested screen with the given key or the root for null. */
    public abstract void b(String rootKey);

    /** The current screen. */
    public PreferenceScreen U() {
        return a.c;
    }

    /** Called when a listed preference is clicked, after its own click action. */
    public boolean a(Preference preference) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        a = new j();
        a.onChange = this::bindPreferences;
        // This always inflates the root; androidx passes the key stored in the arguments under its
        // root-key argument, so a nested screen opened by key starts there.
        b(null);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        ListView list = new ListView(k());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Preference preference = shown.get(position);
            preference.onClick();
            a(preference);
        });
        return list;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        if (X)
            bindPreferences();
        Y = true;
    }

    private void bindPreferences() {
        shown.clear();
        if (U() != null)
            U().addShown(shown);
        adapter.notifyDataSetChanged();
    }
}
