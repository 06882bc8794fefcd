// Stand-in for androidx.preference.EditTextPreference: a string edited in a dialog.
package androidx.preference;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextPreference extends Preference {
    private final int inputType;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputType = attrs.getAttributeIntValue(ANDROID, "inputType", InputType.TYPE_CLASS_TEXT);
    }

    String getText() {
        return store().getString(p, defaultValue);
    }

    @Override
    CharSequence getSummary() {
        // This always shows the stored text, but androidx shows android:summary unless a summary
        // provider is set.
        return getText();
    }

    @Override
    void onClick() {
        EditText field = new EditText(context);
        field.setInputType(inputType);
        field.setText(getText());
        edit(field, () -> store().edit().putString(p, field.getText().toString()).apply());
    }
}
