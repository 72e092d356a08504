/*
 * Builds the app's setup screens in code on top of the main_screen layout. setupLayout sets that
 * layout as the activity content and caches its main_layout container in mainLayout. The show and
 * add methods then append titles, paragraphs, icons, radio groups, checkboxes and buttons to that
 * container. Every method that calls setupLayout first throws away whatever screen was shown
 * before. The layout's own main_button is moved to the end each time a main button is shown, with
 * the support text, once added, kept below it. In the layout-param helpers, -1 and -2 as width or
 * height mean MATCH_PARENT and WRAP_CONTENT, while a negative margin or weight leaves the default.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.log2.LogWorker;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.utils.Utils;
import theme.ThemeColors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DynamicScreen {
    /**
     * Null until setupLayout finds main_layout; replaced with the new container on every later
     * setupLayout call.
     */
    public ViewGroup mainLayout = null;
    private Activity activity;
    /**
     * Set by addSupportText once a support view exists; showMainButton then re-appends that view
     * so it stays below the main button.
     */
    private boolean supportTextShown;

    /**
     * Ten dp in pixels, read from the application's display metrics when the class loads, so
     * CyviFenApplication.instance must already exist; at density 2.0 this is 20 px. Margins use it
     * as a unit in multiples of 2, 3 and 4.
     */
    private static final int spacingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, CyviFenApplication.instance.getResources().getDisplayMetrics());

    public DynamicScreen(Activity activity) {
        setActivity(activity);
        setupLayout();
    }

    private static LinearLayout.LayoutParams newLayoutParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * The weight is applied only when it is zero or more, so -1 keeps the LinearLayout default
     * weight of 0.
     */
    private static LinearLayout.LayoutParams createWeightedParams(int width, int height, float weight) {
        LinearLayout.LayoutParams params = newLayoutParams(width, height);
        if (weight >= 0.0f) {
            params.weight = weight;
        }
        return params;
    }

    /**
     * Height is always WRAP_CONTENT; each margin given as a negative number keeps its default of
     * 0.
     */
    private static LinearLayout.LayoutParams createMarginParams(int width, float weight, int top, int bottom, int left, int right) {
        LinearLayout.LayoutParams params = createWeightedParams(width, -2, weight);
        if (top >= 0) {
            params.topMargin = top;
        }
        if (bottom >= 0) {
            params.bottomMargin = bottom;
        }
        if (left >= 0) {
            params.leftMargin = left;
        }
        if (right >= 0) {
            params.rightMargin = right;
        }
        return params;
    }

    /**
     * Full-width params with no weight.
     */
    private static LinearLayout.LayoutParams createFullWidthParams(int bottom, int left, int right) {
        // top margin default = -1
        return createMarginParams(-1, -1.0f, -1, bottom, left, right);
    }

    /**
     * Splits the screen width evenly: with 1080 px and count 2, each column is 540 px wide with
     * weight 1, a top margin of three spacing units and side margins of two.
     */
    private LinearLayout.LayoutParams createColumnParams(int count) {
        int width = activity.getResources().getDisplayMetrics().widthPixels / count;
        return createMarginParams(width, 1.0f, spacingDp * 3, -1, spacingDp * 2, spacingDp * 2);
    }

    private LinearLayout.LayoutParams createMatchWidthParams() {
        return newLayoutParams(-1, -2);
    }

    /**
     * Lays views out horizontally in argument order, or in reverse when reverse is true, so
     * (cancel, continue) becomes (continue, cancel).
     */
    private LinearLayout createRow(boolean reverse, View... views) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);

        View[] items = views;
        if (reverse) {
            // Arrays.asList is backed by the varargs array, so Collections.reverse flips that
            // array in place and toArray refills the same array.
            List<View> list = Arrays.asList(views);
            Collections.reverse(list);
            items = list.toArray(views);
        }

        for (View item : items) {
            row.addView(item);
        }

        return row;
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * A CharSequence is shown as is and an Integer is treated as a string resource id; any other
     * type leaves the text unchanged, and a null value throws NullPointerException at getClass.
     */
    private static void setTextValue(TextView view, Object value) {
        if (value instanceof CharSequence) {
            view.setText((CharSequence) value);
        } else if (value.getClass().equals(Integer.class)) {
            view.setText(((Integer) value).intValue());
        }
    }

    /**
     * bkgColor is a color resource id: only a positive id swaps the my_button drawable for a plain
     * color, so -1 keeps the drawable. The listener is attached only when non-null.
     */
    private static Button createButton(Context context, Object label, LinearLayout.LayoutParams params, int bkgColor, View.OnClickListener listener) {
        Button button = new Button(context);
        setTextValue(button, label);
        button.setBackgroundResource(R.drawable.my_button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        button.setTextColor(Color.parseColor("#000000"));
        if (bkgColor > 0) {
            button.setBackgroundColor(context.getResources().getColor(bkgColor));
        }
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        return button;
    }

    /**
     * Built with the application context rather than the activity, and the font is loaded from
     * assets on each call. Padding in pixels is a fifth of the text size, e.g. 20 gives 4 px on
     * every side. The view is attached to mainLayout only when addToLayout is true.
     */
    private TextView createTextView(Object text, LinearLayout.LayoutParams params, int textSize, int textColor, boolean addToLayout) {
        TextView view = new TextView(CyviFenApplication.instance);
        setTextValue(view, text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        view.setLayoutParams(params);
        view.setTextColor(textColor);
        view.setTypeface(Typeface.createFromAsset(CyviFenApplication.instance.getAssets(), "fonts/assistant_regular.ttf"));
        // Integer division, so a text size under 5 gives zero padding.
        int padding = textSize / 5;
        view.setPadding(padding, padding, padding, padding);
        if (addToLayout) {
            addToLayout(view);
        }
        return view;
    }

    /**
     * The text is always attached to mainLayout, and the id lets setTextById find it later.
     */
    private void addTextWithId(Object text, LinearLayout.LayoutParams params, int textSize, String color, int id) {
        createColoredText(text, params, textSize, color).setId(id);
    }

    /**
     * Forces right-to-left direction on the container whatever the locale; setupLayout then picks
     * the gravity from DeviceInfo.isRtl.
     */
    private void setupLayoutDirectionPlaceholder() {
        mainLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * An icon taller than 210 px is scaled to a height of 192 px, keeping its aspect ratio. For
     * example, 256×256 gives a factor of 0.75 and 192×192. If the drawable is not a
     * BitmapDrawable, the cast fails and the error is logged. The unscaled icon is then used. The
     * image is inserted at index 0, above all other content.
     */
    private void addIcon(Drawable icon) {
        if (icon.getIntrinsicHeight() > 210) {
            try {
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                double factor = 192.0 / icon.getIntrinsicHeight();
                icon = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, (int) (icon.getIntrinsicWidth() * factor), (int) (factor * icon.getIntrinsicHeight()), true));
            } catch (Throwable t) {
                LogWorker.logImportant("DynamicScreens", "addIcoToLayout - resize got error: " + t);
            }
        }

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageDrawable(icon);
        imageView.setPadding(20, 20, 20, 20);
        addToLayoutAt(imageView, 0);
    }

    private static SpannableString withLeadingMargin(CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new LeadingMarginSpan.Standard(5, 25), 0, text.length(), 0);
        return spannable;
    }

    /**
     * Returns null when no children are given. A single child is added directly. Several children
     * go into a vertical wrapper that skips null entries, which is how a feature list that failed
     * to build is dropped. The scrollbar stays visible, on the side given by direction (1 left, 2
     * right). Weight 1 lets the container take leftover space in a LinearLayout parent, with 10 px
     * as its base height.
     */
    private ScrollView createScrollContainer(int direction, View... children) {
        if (children.length <= 0) {
            return null;
        }
        ScrollView scrollView = new ScrollView(activity);
        if (children.length == 1) {
            scrollView.addView(children[0]);
        } else {
            LinearLayout wrapper = new LinearLayout(activity);
            wrapper.setOrientation(LinearLayout.VERTICAL);

            View[] items = children;
            int length = items.length;
            for (int i = 0; i < length; i++) {
                View item = items[i];
                if (item != null) {
                    wrapper.addView(item);
                }
            }
            scrollView.addView(wrapper);
        }

        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        scrollView.setVerticalScrollbarPosition(direction);
        scrollView.setLayoutParams(createWeightedParams(-2, 10, 1.0f));
        return scrollView;
    }

    /**
     * The id must name a TextView in the current content view. The view is hidden around the text
     * change and then shown again.
     */
    public void setTextById(Object text, int id) {
        TextView view = (TextView) getActivity().findViewById(id);
        view.setVisibility(View.INVISIBLE);
        setTextValue(view, text);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Any exception from addView, such as a child that already has a parent, is only logged at
     * debug level.
     */
    public void addToLayout(View child) {
        try {
            mainLayout.addView(child);
        } catch (Exception ex) {
            LogWorker.debug("DynamicScreens", "AddToLayout " + ex);
        }
    }

    public void addToLayoutAt(View child, int index) {
        try {
            mainLayout.addView(child, index);
        } catch (Exception ex) {
            LogWorker.debug("DynamicScreens", "AddToLayout with index" + ex);
        }
    }

    /**
     * Adds a button with the default drawable and no listener.
     */
    public Button addButton(Context context, Object label, LinearLayout.LayoutParams params) {
        Button button = createButton(context, label, params, -1, null);
        addToLayout(button);
        return button;
    }

    public void showTitles(Object firstTitle, Object secondTitle, Object buttonLabel) {
        showTitlesAndButton(firstTitle, secondTitle, buttonLabel, null);
    }

    /**
     * Starts a fresh screen and adds only the parts whose value Utils.isEmptyValue does not treat
     * as empty. Titles get ids so setTextById can update them.
     */
    public void showTitlesAndButton(Object firstTitle, Object secondTitle, Object buttonLabel, View.OnClickListener listener) {
        setupLayout();

        LinearLayout.LayoutParams params = createWeightedParams(-2, 0, 1.0f);
        if (!Utils.isEmptyValue(firstTitle)) {
            addTextWithId(firstTitle, params, 25, ThemeColors.getTextColor(), R.id.dynamic_screen_title_text);
        }

        if (!Utils.isEmptyValue(secondTitle)) {
            // Both titles share one params object, so this weight and height also apply to the
            // first title when present.
            params.weight = 2.0f;
            params.height = -2;
            addTextWithId(secondTitle, params, 20, "#919191", R.id.dynamic_screen_sub_title_text);
        }

        if (!Utils.isEmptyValue(buttonLabel)) {
            showMainButton(buttonLabel, listener);
        }
    }

    public TextView createColoredText(Object text, LinearLayout.LayoutParams params, int textSize, String color) {
        return createTextView(text, params, textSize, Color.parseColor(color), true);
    }

    /**
     * The three gray paragraphs share one params object with height 0 and weight 1, so they split
     * the free height evenly. The continue button gets no new listener and keeps whatever
     * main_button already had.
     */
    public void showPreVpnScreen() {
        showTitles(R.string.sc_install_pre_vpn_text1, 0, 0);

        LinearLayout.LayoutParams params = createWeightedParams(-2, 0, 1.0f);
        createColoredText(R.string.sc_install_pre_vpn_text2, params, 20, "#919191");
        createColoredText(R.string.sc_install_pre_vpn_text3, params, 20, "#919191");
        createColoredText(R.string.sc_install_pre_vpn_text4, params, 15, "#919191");
        showContinueButton(R.string.button_continue);
    }

    /**
     * Failures are ignored without logging.
     */
    public void removeFromLayout(View child) {
        try {
            mainLayout.removeView(child);
        } catch (Exception ex) {
        }
    }

    public void showContinueButton(Object label) {
        showMainButton(label, null);
    }

    /**
     * Reuses main_button from main_screen, removing and re-adding it so it moves below content
     * added since. The existing listener is replaced only when a new one is given.
     */
    public void showMainButton(Object label, View.OnClickListener listener) {
        Button button = (Button) getActivity().findViewById(R.id.main_button);
        removeFromLayout(button);
        setTextValue(button, label);
        button.setVisibility(View.VISIBLE);
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        addToLayout(button);

        if (supportTextShown) {
            TextView supportText = (TextView) getActivity().findViewById(R.id.dynamic_screen_support_text);
            removeFromLayout(supportText);
            addToLayout(supportText);
        }
    }

    /**
     * setContentView replaces the activity's whole view tree, so views from an earlier screen are
     * gone. mainLayout is assigned before the null check, so a missing main_layout leaves it null.
     * Errors are only logged.
     */
    public void setupLayout() {
        try {
            getActivity().setContentView(R.layout.main_screen);
            if ((mainLayout = (ViewGroup) getActivity().findViewById(R.id.main_layout)) == null) {
                throw new Exception("DynamicScreens-SetLayout: Main is null");
            }

            setupLayoutDirectionPlaceholder();
            if (mainLayout instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) mainLayout;
                if (DeviceInfo.isRtl()) {
                    linearLayout.setGravity(Gravity.RIGHT);
                } else {
                    linearLayout.setGravity(Gravity.LEFT);
                }
            }
        } catch (Exception ex) {
            LogWorker.logNormal("DynamicScreens", "SetLayout got error: " + Log.getStackTraceString(ex));
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The radio group is inflated against mainLayout to get its layout params, but not attached,
     * then added explicitly before the continue button. The initial choice follows
     * HaganatHasara.isScreenModeOdd.
     */
    public void showUninstallProtection() {
        try {
            showTitles(R.string.sc_install_pre_pass_text1, 0, 0);

            int layoutRes = DeviceInfo.isRtl() ? R.layout.radio_group_rtl : R.layout.radio_group_ltr;
            RadioGroup radioGroup = (RadioGroup) getActivity().getLayoutInflater().inflate(layoutRes, mainLayout, false);

            if (HaganatHasara.isScreenModeOdd()) {
                radioGroup.check(R.id.agree);
            } else {
                radioGroup.check(R.id.dont_agree);
            }

            mainLayout.addView(radioGroup);
            showContinueButton(R.string.button_continue);
        } catch (Throwable t) {
            LogWorker.logException2("DynamicScreens", "SetUninstallProtectionScreen", t, 0);
        }
    }

    /**
     * Does nothing when the path is empty or no icon is found for it.
     */
    public void addIconFromPath(String path) {
        if (Utils.isNullOrEmpty(path)) {
            return;
        }

        Drawable icon = Utils.getAppIcon(path);
        if (icon == null) {
            return;
        }

        addIcon(icon);
    }

    /**
     * Only a view returned by Utils.addDisclaimerView gets the support-text id and turns on
     * supportTextShown.
     */
    public void addSupportText(boolean showBox, String text) {
        View view = Utils.addDisclaimerView(activity, mainLayout, showBox, text);
        if (view == null) {
            return;
        }
        view.setId(R.id.dynamic_screen_support_text);
        supportTextShown = true;
    }

    /**
     * Builds a fresh screen: a title, then the prefix text, the HTML feature list and the suffix
     * text in one scroll container, then a row with cancel and continue buttons. A failure
     * building the texts is logged, and the buttons are still added.
     */
    public void showAutoInstallationScreen(View.OnClickListener continueAction, View.OnClickListener cancelAction) {
        setupLayout();
        View.OnClickListener cancelListener = cancelAction;
        View.OnClickListener continueListener = continueAction;

        View explanationContainer;
        boolean rtl = DeviceInfo.isRtl();

        try {
            TextView prefixText;
            TextView featureList;
            int normalParagrafColor;
            // Paragraph color is dark gray for this one package name and the normal_paragraf_text
            // resource otherwise.
            if (CyviFenApplication.getMyPackageName().equals("com.etrog.vpn")) {
                normalParagrafColor = Color.DKGRAY;
            } else {
                normalParagrafColor = activity.getResources().getColor(R.color.normal_paragraf_text);
            }

            CharSequence titleText = Utils.getFormattedString(R.string.auto_installation_explain_title, new Object[]{CyviFenApplication.Branding.getAppName()});
            addTextWithId(titleText, createFullWidthParams(spacingDp * 4, -1, -1), 25, ThemeColors.getTextColor(), R.id.dynamic_screen_title_text);

            CharSequence prefixTextValue = Utils.getFormattedString(R.string.auto_installation_explain_text_prefix, new Object[]{CyviFenApplication.Branding.getAppName()});
            prefixText = createTextView(prefixTextValue, createFullWidthParams(spacingDp * 2, -1, -1), 20, normalParagrafColor, false);

            CharSequence suffixTextValue = Utils.getFormattedString(R.string.auto_installation_explain_text_suffix, new Object[]{CyviFenApplication.Branding.getAppName()});
            TextView suffixText = createTextView(suffixTextValue, createMatchWidthParams(), 20, normalParagrafColor, false);

            try {
                CharSequence settingsText = Utils.getFormattedString(R.string.auto_installation_explain_text_settings_list, new Object[]{CyviFenApplication.Branding.getAppName()});
                // Parses the settings string as HTML and applies the hanging indent.
                CharSequence formatted = withLeadingMargin(Html.fromHtml(settingsText.toString()));
                // The three-unit margin goes on the left in left-to-right layouts and on the right
                // in right-to-left layouts; the other side stays 0.
                featureList = createTextView(formatted, createFullWidthParams(-1, rtl ? -1 : spacingDp * 3, rtl ? spacingDp * 3 : -1), 15, normalParagrafColor, false);
            } catch (Throwable ex) {
                LogWorker.debug("DynamicScreens", "afterAccessibilityScreen - feature list - Error: " + Log.getStackTraceString(ex));
                // A null list is skipped by createScrollContainer, so the other two paragraphs
                // still show.
                featureList = null;
            }

            // Scrollbar position 1 (left) for right-to-left layouts, 2 (right) otherwise.
            explanationContainer = createScrollContainer(rtl ? 1 : 2, prefixText, featureList, suffixText);
            addToLayout(explanationContainer);
        } catch (Throwable t) {
            LogWorker.logImportant("DynamicScreens", "afterAccessibilityScreen - Error: " + t);
        }

        // Both buttons share one params object, so each is half the screen width with the same
        // margins.
        LinearLayout.LayoutParams columnParams = createColumnParams(2);
        Button cancelButton = createButton(activity, R.string.auto_installation_explain_cancel, columnParams, R.color.button_bkg_cancel_automation, cancelListener);
        Button continueButton = createButton(activity, R.string.auto_installation_explain_continue, columnParams, R.color.button_bkg_confirm_automation, continueListener);
        // In right-to-left layouts, the buttons are added as continue, then cancel.
        addToLayout(createRow(rtl, cancelButton, continueButton));
    }

    public CheckBox addCheckBox(Object label) {
        int layout;
        if (DeviceInfo.isRtl()) {
            layout = R.layout.chckbox_rtl_layout;
        } else {
            layout = R.layout.chckbox_ltr_layout;
        }
        // Inflated with no parent, so layout_* attributes on the layout's root are not applied.
        CheckBox checkBox = (CheckBox) getActivity().getLayoutInflater().inflate(layout, null);
        setTextValue(checkBox, label);
        addToLayout(checkBox);
        return checkBox;
    }

    /**
     * Starts a fresh screen before adding the inflated layout with the given params; any error is
     * dropped silently.
     */
    void addLayoutResource(int layoutId, LinearLayout.LayoutParams params) {
        try {
            setupLayout();
            View inflated = LayoutInflater.from(getActivity()).inflate(layoutId, null);
            mainLayout.addView(inflated, params);
        } catch (Throwable t) {
        }
    }
}
