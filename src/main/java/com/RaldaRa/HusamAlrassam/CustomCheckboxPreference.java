/*
 * Checkbox preference whose title may wrap onto several lines instead of being held to one.
 */
package com.RaldaRa.HusamAlrassam;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * Each constructor passes straight to the matching CheckBoxPreference one, so XML inflation
     * and styles work as for the base class.
     */
    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(
            final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr,
            final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs after the superclass has bound the row, so the title view already exists; layouts
     * without android.R.id.title are left as they are. Final, so subclasses cannot skip this step.
     */
    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final TextView titleTextView = (TextView)holder.findViewById(android.R.id.title);
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
