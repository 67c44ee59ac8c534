/*
 * Builds the app's views in code, using a color palette chosen from the "theme" preference:
 * "dark", "warm", or light for anything else. The constructor runs theme() once, so it must be
 * called again after the preference changes or the colors stay stale. Most helpers create a view,
 * attach it to the given parent with full-width wrap-content params and margins in dp,
 * and return it for further tweaks.
 */
package cn.melrovan.xxst;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    final MainActivity activity;
    /**
     * Colors as ARGB ints, all assigned by theme().
     */
    int bg, surface, text, muted, brand, soft, border;

    Ui(MainActivity activity) {
        this.activity = activity;
        theme();
    }

    /**
     * Warm and light share the same text color, and only dark changes it.
     */
    void theme() {
        String mode = activity.prefs.getString("theme", "light");
        boolean dark = mode.equals("dark"), warm = mode.equals("warm");
        bg = color(dark ? "#141B27" : warm ? "#F5EFDF" : "#F4F6FA");
        surface = color(dark ? "#202B3B" : warm ? "#FFFAEC" : "#FFFFFF");
        text = color(dark ? "#F0F3FA" : "#19283F");
        muted = color(dark ? "#BBC6D8" : warm ? "#655B48" : "#59667B");
        brand = color(dark ? "#A7C7FF" : warm ? "#75532A" : "#245BC4");
        soft = color(dark ? "#293C57" : warm ? "#EAE0C8" : "#E6EEFC");
        border = color(dark ? "#435269" : warm ? "#D2C8B3" : "#D7DFEB");
    }

    static int color(String value) { return Color.parseColor(value); }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding. At density 2.75, 16
     * gives 44 and 0.5 gives 1.
     */
    int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * setTextSize(float) takes sp, so sizes passed here scale with the user's font setting. The
     * 1.7 multiplier adds extra line spacing.
     */
    TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.7f);
        view.setFontFeatureSettings("kern");
        return view;
    }

    TextView title(String value) {
        TextView view = text(value, 24, text);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    TextView label(LinearLayout parent, String value) {
        TextView view = text(value, 18, text);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(22), 0, dp(10));
        parent.addView(view, params);
        return view;
    }

    TextView note(LinearLayout parent, String value) {
        TextView view = text(value, 14, muted);
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(5), 0, dp(10));
        parent.addView(view, params);
        return view;
    }

    /**
     * Gives the button a soft rounded background with a ripple, runs the action on click and adds
     * the press-scale animation. The ripple tint is a fixed value and does not follow the theme.
     */
    Button button(LinearLayout parent, String value, Runnable action) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(value);
        button.setTextSize(15);
        button.setTextColor(brand);
        button.setMinHeight(dp(50));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x22245BC4), shape(soft, 16), null));
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(6));
        parent.addView(button, params);
        button.setOnClickListener(v -> action.run());
        press(button);
        return button;
    }

    /**
     * Builds on button(), so the view is already attached and animated, then overrides the text
     * color and background. The dark check reads the preference directly, with default "" meaning
     * not dark. If theme() is not re-run, this can disagree with the cached fields.
     */
    Button primary(LinearLayout parent, String value, Runnable action) {
        Button button = button(parent, value, action);
        button.setTextColor(activity.prefs.getString("theme", "")
            .equals("dark") ? color("#15243D") : Color.WHITE);
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF), shape(brand, 16), null));
        return button;
    }

    // Shrinks the view slightly while pressed and springs back on release.
    void press(View view) {
        // StateListAnimator plays the first state set that matches. The empty set matches
        // everything, so it must be added last. A pressed but disabled view falls through to the
        // release animation.
        StateListAnimator animations = new StateListAnimator();
        ObjectAnimator pressed = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.97f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.97f));
        pressed.setDuration(90);
        ObjectAnimator released = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f));
        released.setDuration(220);
        released.setInterpolator(new OvershootInterpolator(0.7f));
        animations.addState(new int[] {
            android.R.attr.state_pressed, android.R.attr.state_enabled
        }, pressed);
        animations.addState(new int[0], released);
        view.setStateListAnimator(animations);
    }

    /**
     * A small caption is added above the field and tied to it through a generated id and
     * setLabelFor, so accessibility services announce it. Multiline switches off single-line mode
     * and raises the minimum height from 52 to 110 dp.
     */
    EditText input(LinearLayout parent, String hint, boolean multiline) {
        TextView labelView = text(hint, 13, muted);
        parent.addView(labelView);
        EditText input = new EditText(activity);
        input.setTextColor(text);
        input.setHintTextColor(muted);
        input.setHint(hint);
        input.setTextSize(16);
        input.setSingleLine(!multiline);
        input.setMinHeight(dp(multiline ? 110 : 52));
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable background = shape(surface, 12);
        background.setStroke(dp(1), border);
        input.setBackground(background);
        input.setId(View.generateViewId());
        labelView.setLabelFor(input.getId());
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(5), 0, dp(16));
        parent.addView(input, params);
        return input;
    }

    /**
     * Added with default layout params. The 48 dp minimum height keeps the touch target usable.
     */
    CheckBox check(LinearLayout parent, String value) {
        CheckBox box = new CheckBox(activity);
        box.setText(value);
        box.setTextSize(14);
        box.setTextColor(text);
        box.setButtonTintList(ColorStateList.valueOf(brand));
        box.setMinHeight(dp(48));
        parent.addView(box);
        return box;
    }

    /**
     * Adds a title/subtitle row followed by a thin divider, and skips a null or empty subtitle.
     * Only with an action does the row get a ripple, focus and the press animation. Otherwise it
     * cannot be clicked.
     */
    void cell(LinearLayout parent, String title, String subtitle, Runnable action) {
        LinearLayout cell = column();
        cell.setPadding(dp(4), dp(14), dp(4), dp(14));
        TextView titleView = text(title, 16, text);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        cell.addView(titleView);
        if (subtitle != null && !subtitle.isEmpty()) cell.addView(text(subtitle, 13, muted));
        if (action != null) {
            cell.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22245BC4), shape(Color.TRANSPARENT, 12), null));
            cell.setOnClickListener(v -> action.run());
            cell.setFocusable(true);
            press(cell);
        }
        parent.addView(cell, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        View divider = new View(activity);
        divider.setBackgroundColor(border);
        // With 0.5 dp, rounding still gives at least 1 pixel at density 1 (0.5 rounds to 1).
        parent.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(0.5f)));
        // The entrance animation only runs when system animations are enabled. The delay is read
        // after the cell and its divider were added: the third cell sees 6 children, giving 72 ms,
        // and from 13 children on it is capped at 150 ms.
        if (ValueAnimator.areAnimatorsEnabled()) {
            cell.setAlpha(0);
            cell.setTranslationY(dp(6));
            cell.animate().alpha(1).translationY(0)
                .setStartDelay(Math.min(parent.getChildCount() * 12, 150))
                .setDuration(240).start();
        }
    }

    /**
     * Returns a padded, rounded surface card that callers fill with their own rows.
     */
    LinearLayout panel(LinearLayout parent) {
        LinearLayout panel = column();
        panel.setPadding(dp(18), dp(18), dp(18), dp(18));
        panel.setBackground(shape(surface, 20));
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(12), 0, dp(12));
        parent.addView(panel, params);
        return panel;
    }
}
