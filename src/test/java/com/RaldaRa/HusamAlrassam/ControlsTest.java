/*
 * Checks two UI pieces under Robolectric: the span count ColumnGridLayoutManager settles on after
 * layout, and whether a bound CustomCheckboxPreference title may wrap. Each test builds its view
 * through a static helper, which StartApp also calls, so the helpers take the activity as a
 * parameter instead of reading the field.
 */
package com.RaldaRa.HusamAlrassam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * A fresh activity for each test instance, created, started and resumed by setup(), so content
     * views can be set on it and laid out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Lays out a 1000 pixel wide RecyclerView with a two-column ColumnGridLayoutManager. */
    static int spanCountWhenLaidOut(final Activity activity, final Context context) {
        // The view and manager are built from the given context, which lets a caller hand in a
        // context with altered resources, as the adaptive-columns test does.
        final RecyclerView view = new RecyclerView(context);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        view.setLayoutManager(manager);
        // A fixed 1000 by 500 pixel size makes the span count depend on a known width; two columns
        // are asked for, yet the adaptive case expects three.
        activity.setContentView(view, new ViewGroup.LayoutParams(1000, 500));
        // Idling the main looper runs the pending layout pass before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void adaptiveColumnsSuitTheWidthAndOffTheyStay() {
        assertEquals(3, spanCountWhenLaidOut(activity, activity));
        // Detaches and re-adds the same RecyclerView with its manager, forcing a second layout at
        // the same width; the count must still be 3 afterwards.
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final RecyclerView view = (RecyclerView) content.getChildAt(0);
        content.removeView(view);
        content.addView(view, new ViewGroup.LayoutParams(1000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());

        final Resources resources = activity.getResources();
        // A Resources over the same assets, metrics and configuration that reports false for
        // use_adaptive_columns and defers every other boolean, so only that one setting changes.
        final Resources noAdaptiveColumns = new Resources(resources.getAssets(),
                resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public boolean getBoolean(final int id) {
                return id != R.bool.use_adaptive_columns && super.getBoolean(id);
            }
        };
        // With the setting off, the manager keeps the two columns it was given even at 1000
        // pixels.
        assertEquals(2, spanCountWhenLaidOut(activity, new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return noAdaptiveColumns;
            }
        }));
    }

    /** Binds a CustomCheckboxPreference in a preference list and gives its title view. */
    static TextView boundCheckboxTitle(final Activity activity, final String title) {
        final TypedValue preferenceTheme = new TypedValue();
        // Resolves the activity theme's preferenceTheme attribute and wraps the context in it, so
        // the preference and its row are inflated with the preference styles.
        activity.getTheme().resolveAttribute(R.attr.preferenceTheme, preferenceTheme, true);
        final Context context = new ContextThemeWrapper(activity, preferenceTheme.resourceId);
        final PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle(title);
        screen.addPreference(preference);
        // The adapter flattens the screen; with a single preference, position 0 is the checkbox
        // row.
        final PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        final RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        final PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));

        // Binding puts the preference's title into the row, so the title view is only read after
        // this call.
        adapter.onBindViewHolder(holder, 0);
        return (TextView) holder.findViewById(android.R.id.title);
    }

    @Test
    public void checkboxPreferenceTitleIsNotSingleLine() {
        // A long title is used so wrapping matters; the check is that single-line mode is off on
        // the bound view.
        assertFalse(boundCheckboxTitle(activity, "Download over mobile data when the cache is empty").isSingleLine());
    }
}
