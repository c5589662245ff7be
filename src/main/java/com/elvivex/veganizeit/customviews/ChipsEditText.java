package com.elvivex.veganizeit.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Text field for tags separated by commas, e.g. "soup, quick,".
 */
public class ChipsEditText extends AppCompatEditText {

    public ChipsEditText(Context context) {
        super(context);
    }

    public ChipsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The tags typed, trimmed, in the order typed. Empty pieces between commas are left out.
     */
    public Collection<String> getValues() {
        Collection<String> values = new ArrayList<>();
        for (String piece : getText().toString().split(",")) {
            String tag = piece.trim();
            if (!tag.isEmpty()) {
                values.add(tag);
            }
        }
        return values;
    }
}
