/*
 * Builds and launches the app's full-screen pop-up screens and assembles the view tree of its
 * block pages. showScreen turns a screen id into an activity launch and records which screen was
 * shown and when. canShowScreen compares the current clock against several timestamps kept by
 * other components and refuses a screen while any of them changed in the last six seconds.
 * BlockPageBuilder keeps the requested page type in a static field that every helper reads. Each
 * helper creates a view, attaches it to a ConstraintLayout, and then wires its edges through a
 * ConstraintSet to the parent or to the view above it.
 */
package app.aldavan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.DisclosureManager;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnCenter;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.PopUpFromService;
import com.cyvifen.android.screens.SuggestInstallApp;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

import pl.droidsonroids.gif.GifImageView;

import protect.TimingConfig;

/**
 * Static-only holder; the nested types and methods share its static fields rather than instance
 * state.
 */
public abstract class PopScreenManager {

    /**
     * Set only by showScreen, and only when an intent was built.
     */
    private static int currentScreen = ScreenId.none;
    /**
     * Only ScreenId.suggestInstall maps to an activity here, so for any other id intent stays null
     * and nothing is launched or recorded. Any exception from building or starting the intent is
     * swallowed, and the caller gets no signal of failure.
     */
    public static void showScreen(int id){
        try{
            Intent intent = null;
            if(id == ScreenId.suggestInstall) {
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                intent = new Intent(CyviFenApplication.instance, SuggestInstallApp.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if(intent != null) {
                // The screen id and show time are recorded before the launch, so they keep their
                // new values even if startActivity throws.
                currentScreen = id;
                lastShowTime = SystemClock.elapsedRealtime();
                Utils.startActivity(CyviFenApplication.instance, intent);
                if(NsVpnClient.hasDebugValue()) {
                    // The class name is logged only for debug builds of the client; "-NULL-"
                    // covers an intent without a resolved component.
                    String value = intent.getComponent() != null ? intent.getComponent().getClassName() : "-NULL-";
                    LogWorker.logNormal("AldaVan", "poping screen " + value);
                }
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Stamped at the start of every canShowScreen call and used as "now" by isRecent, so it must
     * be set before any isRecent check runs.
     */
    private static long lastCheckTime;
    private static long lastShowTime;
    /**
     * Each gate exempts the screen that owns that timestamp, so a component is never blocked by
     * its own recent activity. For example, a call with ScreenId.appsDetector ignores
     * AppsDetector.lastUsageSettingsOpenTime but is still refused if NsVpnCenter.serviceStartTime
     * is recent. The final TimingConfig check has no exemption and applies to every screen id.
     */
    public static boolean canShowScreen(int screenId){
        lastCheckTime = SystemClock.elapsedRealtime();

        if (screenId != ScreenId.vpnCenter && isRecent(NsVpnCenter.serviceStartTime))
            return false;

        if (screenId != ScreenId.appsDetector && isRecent(AppsDetector.lastUsageSettingsOpenTime))
            return false;

        if (screenId != ScreenId.popUpService && isRecent(PopUpFromService.lastCheckTime))
            return false;


        if (screenId != ScreenId.vpnCenterAlt && isRecent(NsVpnCenter.lastLoopTime))
            return false;


        return isRecent(TimingConfig.lastPromptTime) ? false : true;
    }

    // true when the given time is less than 6 seconds before the last check
    private static boolean isRecent(long t)
    {
        // Example: lastCheckTime 100000 and t 95000 gives 101000 > 100000, so the time is recent.
        // With t 90000 the sum is 96000 and the check fails. A timestamp still at its default 0
        // counts as recent only during the first six seconds of elapsedRealtime after boot.
        return (t + 6 * 1000) > lastCheckTime;
    }

    /**
     * Plain mutable static ints used as screen ids; vpnCenter and none have no initializer, so
     * both hold 0.
     */
    public static abstract class ScreenId{
        public static int vpnCenter;
        public static int appsDetector = 1;
        public static int popUpService = 2;
        public static int vpnCenterAlt = 3;
        public static int blocker = 4;
        public static int suggestInstall = 5;
        static int none;
    }

    /**
     * Every helper reads pageType, so createPage must assign it before building the top or the
     * content part. Recognized types are "loader", "updateApp", "notConnected" and "disclaimer".
     */
    public static abstract class BlockPageBuilder
    {
        private static String pageType = "";
        /**
         * Root holds a top section built first and a bottom section that wraps the content. Root
         * is added to the wrapper only at the end, so a failure part-way returns an empty wrapper.
         * The result is null only if creating the wrapper itself throws.
         */
        public static LinearLayout createPage(View.OnClickListener listener, String type){
            LinearLayout screenResult = null;
            try {
                screenResult = new LinearLayout(CyviFenApplication.instance);
                //create main linear layout
                LinearLayout rootLayout = addRootLayout();
                // Plain holder that buildContent fills with the ConstraintLayout and returns; it
                // is then added to the bottom section.
                LinearLayout contentLayout = new LinearLayout(CyviFenApplication.instance);
                pageType = type;
                buildTopPage(rootLayout);
                LinearLayout bottomLayout = addBottomLayout(rootLayout);
                bottomLayout.addView(buildContent(contentLayout, listener));

                screenResult.addView(rootLayout);

            }
            catch(Exception e){

            }

            return screenResult;
        }

        private static LinearLayout addRootLayout(){
            LinearLayout rootLayout = new LinearLayout(CyviFenApplication.instance);
            // Uses the single-argument getColor, which looks the color up without a theme.
            rootLayout.setBackgroundColor(CyviFenApplication.instance.getResources().getColor(R.color.background_color_top));
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            return rootLayout;
        }

        /**
         * The image is added first, but its constraints are applied only after topLayout joins the
         * root. If the type has no image, the exception is swallowed and the top section stays
         * without an image.
         */
        private static void buildTopPage(LinearLayout appMainLayout){
            ConstraintLayout topLayout = new ConstraintLayout(CyviFenApplication.instance);
            topLayout.setPadding(20, 20, 20, 20);
            ConstraintSet constraintSet = new ConstraintSet();
            try {
                addLoaderImage(constraintSet, topLayout);
            }
            catch (Exception e){  }
            //set background for top layout
            topLayout.setBackgroundResource(R.drawable.top_page);
            appMainLayout.addView(topLayout);
            constraintSet.applyTo(topLayout);
            // Example: a 1920 px screen gives a 960 px starting height. As the only weighted child
            // of the root, this section also takes any space the bottom section leaves.
            int topLayoutHeight = CyviFenApplication.instance.getResources().getDisplayMetrics().heightPixels;
            topLayoutHeight = topLayoutHeight / 2;
            LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topLayoutHeight);
            topLayoutParams.weight = 3;
            topLayout.setLayoutParams(topLayoutParams);
        }

        /**
         * "loader" pages show only the animated image. Every other type gets a bold title plus
         * type-specific text. Every type except "notConnected" also gets a confirm button, and
         * "disclaimer" adds a second, refuse button wired to onButtonClick. Both "notConnected"
         * and "updateApp" end with two footer labels.
         */
        private static LinearLayout buildContent(LinearLayout layout, View.OnClickListener onClickOk){
            ConstraintLayout contentLayout = new ConstraintLayout(CyviFenApplication.instance);
            contentLayout.setBackgroundResource(R.drawable.loading_layout);
            contentLayout.setPadding(20,20,20,20);
            ConstraintSet constraintSet = new ConstraintSet();


            if (pageType.equals("loader")) {
                try {
                    addLoaderGif(constraintSet, contentLayout);
                } catch (Exception e) {
                }
            }
            else {

                TextView mainText = addMainText(constraintSet, contentLayout);
                ScrollView belowView;
                TextView subText = null;
                TextView subText2 = null;
                TextView subText3 = null;
                // Each step anchors to the view added just before, and lastId tracks that view.
                // For a type other than the three named ones it stays -1.
                int lastId = -1;
                if (pageType.equals("updateApp")) {
                    subText = addSubText(constraintSet, mainText.getId(), contentLayout, 0);
                    lastId = subText.getId();
                } else if (pageType.equals("notConnected")) {
                    subText = addSubText(constraintSet, mainText.getId(), contentLayout, 0);
                    subText2 = addSubText(constraintSet, subText.getId(), contentLayout, 1);
                    subText3 = addSubText(constraintSet, subText2.getId(), contentLayout, 2);
                    lastId = subText3.getId();
                } else if (pageType.equals("disclaimer")) {
                    belowView = addSecondaryText(constraintSet, mainText.getId(), contentLayout);
                    lastId = belowView.getId();
                }
                if (!pageType.equals("notConnected")) {
                    // For "disclaimer", both buttons are anchored below the scrolling body, not
                    // below each other.
                    Button okButton = addButtonView(constraintSet, lastId, contentLayout, onClickOk, false);
                    if(pageType.equals("disclaimer")){
                        addButtonView(constraintSet, lastId, contentLayout, (View v) -> onButtonClick(v), true);
                    }
                    lastId = okButton.getId();
                }
                // The footers anchor to the confirm button for "updateApp" and to the third
                // subtext for "notConnected".
                if (pageType.equals("notConnected")||pageType.equals("updateApp")) {
                    addFooterText(constraintSet, lastId, contentLayout, true);
                    addFooterText(constraintSet, lastId, contentLayout, false);
                }
            }

            layout.addView(contentLayout);
            return layout;
        }

        /**
         * A refusable disclosure is marked as not accepted; if it cannot be refused, refusing
         * closes the whole app.
         */
        private static void onButtonClick(View v){
            if (DisclosureManager.getInstance().isCurrentRefusable())
                DisclosureManager.getInstance().setCurrentAccepted(false);
            else
                CyviFenApplication.instance.closeApp();
        }

        /**
         * ConstraintSet side codes used here: 1 left, 2 right, 3 top, 4 bottom, 6 start, 7 end; id
         * 0 is the parent. When the flag is true, the hardware id goes on the left edge. When it
         * is false, the fixed label goes on the right edge. Both labels are placed with a top
         * margin of 200 from the top of the view they anchor to.
         */
        private static void addFooterText(ConstraintSet constraintSet, int topViewId, ConstraintLayout mainLayout,
                                          boolean constraintToRightSide){
            TextView textView = new TextView(CyviFenApplication.instance);
            textView.setText(constraintToRightSide ? DeviceInfo.getHardwareId() : "41.59");
            textView.setTextIsSelectable(true);
            textView.setTextColor(Color.parseColor("#919191"));
            textView.setTextSize(12);
            addViewToLayout(textView, mainLayout);
            int textViewId = textView.getId();
            // Side and target side are the same, so the label sticks to the parent's left or right
            // edge with no margin.
            constraintSet.connect(textViewId, constraintToRightSide ? 1 : 2, 0, constraintToRightSide ? 1 : 2);
            constraintSet.connect(textViewId, 3, topViewId, 3, 200);
            constraintSet.constrainWidth(textViewId, ConstraintSet.WRAP_CONTENT);
            constraintSet.constrainHeight(textViewId, ConstraintSet.WRAP_CONTENT);
            constraintSet.applyTo(mainLayout);
        }

        /**
         * Picks the drawable name from pageType. getIdentifier returns 0 when no drawable has that
         * name, so an unknown type maps to "" and the method throws. The constraints center the
         * image horizontally, with margins of 20 at the top and 50 at the bottom. They are not
         * applied here; the caller applies them.
         */
        private static void addLoaderImage(ConstraintSet constraintSet, ConstraintLayout mainLayout) throws Exception{
            ImageView imageView = new ImageView(CyviFenApplication.instance);
            String imageName = "loader";
            switch(pageType){
                case "loader" : imageName = "loader"; break;
                case "updateApp": imageName = "update_version"; break;
                case "notConnected": imageName="no_internet"; break;
                case "disclaimer": imageName = "disclaimer_img"; break;
                default: imageName = ""; break;
            }
            int id = CyviFenApplication.instance.getResources().getIdentifier(imageName, "drawable",
                    CyviFenApplication.instance.getPackageName());
            if(id > 0 ){
                imageView.setImageResource(id);
                addViewToLayout(imageView, mainLayout);
                constraintSet.constrainHeight(imageView.getId(), ConstraintSet.WRAP_CONTENT);
                constraintSet.constrainWidth(imageView.getId(), ConstraintSet.WRAP_CONTENT);
                constraintSet.connect(imageView.getId(), 1, ConstraintSet.PARENT_ID,1);
                constraintSet.connect(imageView.getId(), 2, ConstraintSet.PARENT_ID,2);
                constraintSet.connect(imageView.getId(), 3, 0,3,20);
                constraintSet.connect(imageView.getId(), 4, 0,4, 50);
            }
            else
                throw new Exception("AldaVan-locateImage: image drawable not exist");
        }

        /**
         * Pins the animation to the parent's top, with a start margin of 40 and no end margin. Its
         * height is half the screen, so a 1920 px screen gives 960 px. A missing "loader_gif"
         * drawable raises an exception, which buildContent swallows.
         */
        private static void addLoaderGif(ConstraintSet constraintSet, ConstraintLayout mainLayout) throws Exception{
            GifImageView gifImageView = new GifImageView(CyviFenApplication.instance);
            int id = CyviFenApplication.instance.getResources().getIdentifier("loader_gif", "drawable",
                    CyviFenApplication.instance.getPackageName());
            if(id > 0 ){
                gifImageView.setBackgroundColor(Color.WHITE);
                gifImageView.setImageResource(id);
                addViewToLayout(gifImageView, mainLayout);
                int gifId = gifImageView.getId();
                constraintSet.connect(gifId, 6, ConstraintSet.PARENT_ID,6,40);
                constraintSet.connect(gifId, 7, ConstraintSet.PARENT_ID,7,0);
                constraintSet.connect(gifId, 3, ConstraintSet.PARENT_ID,3,0);
                int gifHeight = CyviFenApplication.instance.getResources().getDisplayMetrics().heightPixels;
                gifHeight = gifHeight * 50 / 100;
                constraintSet.constrainWidth(gifId,ConstraintSet.WRAP_CONTENT);
                constraintSet.constrainHeight(gifId, gifHeight);
                constraintSet.applyTo(mainLayout);
            }
            else
                throw new Exception("AldaVan-locateLoader: loading drawable not exist");
        }

        /**
         * Only the three text page types set textId. Any other type leaves it at -1, and getString
         * then throws; the exception reaches createPage's catch and yields an empty page. The
         * title is bold across its whole length, centered horizontally, and given a height of one
         * tenth of the screen (1920 px gives 192 px).
         */
        private static TextView addMainText(ConstraintSet constraintSet, ConstraintLayout mainLayout){
            TextView textView = new TextView(CyviFenApplication.instance);
            textView.setId(R.id.block_page_main_text);
            int textId=-1;
            switch(pageType){
                case "updateApp": textId = R.string.update_app_page_title; break;
                case "notConnected" : textId = R.string.not_connected_title; break;
                case "disclaimer" : textId = DisclosureManager.getInstance().getCurrentTitleRes(); break;
            }
            SpannableString boldString = new SpannableString(CyviFenApplication.instance.getResources().getString(textId));
            boldString.setSpan(new StyleSpan(Typeface.BOLD), 0, boldString.length(), 0);
            textView.setText(boldString);
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setTextSize(25);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            addViewToLayout(textView, mainLayout);
            int mainId = textView.getId();
            int height = CyviFenApplication.instance.getResources().getDisplayMetrics().heightPixels;
            height = height / 10;
            constraintSet.constrainHeight(mainId, height);
            constraintSet.constrainWidth(mainId, ConstraintSet.WRAP_CONTENT);
            constraintSet.connect(mainId, 1, ConstraintSet.PARENT_ID,1);
            constraintSet.connect(mainId, 2, ConstraintSet.PARENT_ID, 2);
            constraintSet.connect(mainId, 3, ConstraintSet.PARENT_ID, 3,20);
            constraintSet.applyTo(mainLayout);
            return textView;
        }

        /**
         * The body scrolls inside a box of three tenths of the screen height (1920 px gives 576
         * px), placed with a top margin of 100 from the top of the title.
         */
        private static ScrollView addSecondaryText(ConstraintSet constraintSet, int topViewId,
                                                   ConstraintLayout mainLayout){
            TextView textView = new TextView(CyviFenApplication.instance);
            String text = pageType.equals("disclaimer") ?
                    DisclosureManager.getInstance().getCurrentBody() :
                    Utils.getDefaultResourceString("privacyDisclaimer");
            // Uses a fixed resource id, so ConstraintSet entries and lookups can find this view by
            // that id.
            textView.setId(R.id.block_page_secondary_text);
            textView.setText(text);
            textView.setTextColor(Color.BLACK);
            ScrollView scrollView = wrapInScrollView(textView);
            addViewToLayout(scrollView, mainLayout);
            int scrollViewId = scrollView.getId();
            int height = CyviFenApplication.instance.getResources().getDisplayMetrics().heightPixels;
            height = (height * 3) / 10;
            constraintSet.constrainHeight(scrollViewId, height);
            constraintSet.constrainWidth(scrollViewId, ConstraintSet.WRAP_CONTENT);
            constraintSet.connect(scrollViewId, 1, ConstraintSet.PARENT_ID, 1);
            constraintSet.connect(scrollViewId, 2, ConstraintSet.PARENT_ID, 2);
            constraintSet.connect(scrollViewId, 3, topViewId, 3, 100);
            constraintSet.applyTo(mainLayout);
            return scrollView;
        }

        /**
         * The LinearLayout params only give the view initial params; the size set later through
         * the ConstraintSet decides its final size. The scrollbar is always visible and never
         * fades.
         */
        private static ScrollView wrapInScrollView(View v){
            ScrollView scrollView = new ScrollView(CyviFenApplication.instance);
            scrollView.addView(v);
            scrollView.setVerticalScrollBarEnabled(true);
            scrollView.setScrollbarFadingEnabled(false);
            scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 5, 1));
            return scrollView;
        }

        /**
         * subNumber 0, 1 or 2 picks the fixed resource id, and any value above 1 uses the third
         * id. Each line sits 120 below the top of the previous view. The third line is also tied
         * to the parent bottom with a margin of 200, which keeps space free for the footers. Text
         * is centered except on "notConnected" pages.
         */
        private static TextView addSubText(ConstraintSet constraintSet, int topId, ConstraintLayout mainLayout, int subNumber){
            String textString = getSubtext(subNumber);
            TextView textView = new TextView(CyviFenApplication.instance);
            int textViewId;
            if(subNumber == 0){
                textViewId = R.id.block_page_secondary_text;
            }
            else if(subNumber == 1){
                textViewId = R.id.block_page_secondary_text_2;
            }
            else {
                textViewId = R.id.block_page_secondary_text_3;
            }

            textView.setId(textViewId);
            textView.setText(textString);
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setTextSize(15);
            if(!pageType.equals("notConnected"))
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            addViewToLayout(textView, mainLayout);
            int id = textView.getId();
            constraintSet.constrainHeight(id, ConstraintSet.WRAP_CONTENT);
            constraintSet.constrainWidth(id, ConstraintSet.WRAP_CONTENT);
            constraintSet.connect(id, 1, ConstraintSet.PARENT_ID, 1);
            constraintSet.connect(id, 2, ConstraintSet.PARENT_ID, 2);
            constraintSet.connect(id, 3, topId, 3,120);
            if(subNumber == 2)
                constraintSet.connect(id, 4, ConstraintSet.PARENT_ID, 4, 200);
            constraintSet.applyTo(mainLayout);
            return textView;
        }

        /**
         * On "updateApp" pages the same formatted string is returned for every subNumber, with the
         * app name put into its format placeholder. Types other than "updateApp" and
         * "notConnected" get an empty string.
         */
        private static String getSubtext(int subNumber){
            String textString = "";
            if(pageType.equals("updateApp")){
                textString = CyviFenApplication.instance.getResources().getString(R.string.update_app_page_subtext1);
                textString = String.format(textString, CyviFenApplication.Branding.getAppName());
            }
            else if(pageType.equals("notConnected")){
                if(subNumber == 0){
                    textString = CyviFenApplication.instance.getResources().getString(R.string.not_connected_subtext1);
                }
                else if(subNumber == 1){
                    textString = CyviFenApplication.instance.getResources().getString(R.string.not_connected_subtext2);
                }
                else
                    textString = CyviFenApplication.instance.getResources().getString(R.string.not_connected_subtext3);
            }
            return textString;
        }

        /**
         * Width 0 lets the button stretch between its left and right anchors. Example: on a
         * non-disclaimer page, topId is 0 and height is 100, so the button spans the parent with
         * 100 on each side and sits 200 below the bottom of bellowView. Disclaimer pages use
         * margins of 50 instead.
         */
        private static Button addButtonView(ConstraintSet constraintSet, int bellowView, ConstraintLayout mainLayout,
                                     View.OnClickListener onClick, boolean cancelButton ){
            Button button = createButton(onClick, cancelButton);

            int topId =  pageType.equals("disclaimer") && !cancelButton ? nextViewId() : 0;
            int height = pageType.equals("disclaimer") && !cancelButton ? 50 : 100;
            addViewToLayout(button, mainLayout);
            int buttonId = button.getId();
            button.setPadding(50, 0, 50, 0);
            constraintSet.constrainHeight(buttonId, ConstraintSet.WRAP_CONTENT);
            constraintSet.constrainWidth(buttonId, 0);
            constraintSet.connect(buttonId, 2, topId, 2, cancelButton ? 1 : height);
            constraintSet.connect(buttonId, 1, cancelButton ? -1 : topId, 1, height);

            constraintSet.connect(buttonId, 3, bellowView, 4, pageType.equals("disclaimer") ? 50 : 200);
            constraintSet.applyTo(mainLayout);
            return button;
        }

        /**
         * Views without an id get one from the shared counter, because ConstraintSet addresses
         * views by id; views with a preset resource id keep it. Errors are logged, not thrown, so
         * the caller continues and still adds constraints for that id.
         */
        private static void addViewToLayout(View v, ConstraintLayout contentLayout){
            try {
                if (v.getId() == View.NO_ID)
                    v.setId(nextViewId());
                contentLayout.addView(v);
            }
            catch (Throwable e)
            {
                LogWorker.debug("AldaVan", "On 'addViewToMainLayout' " + e);
            }
        }

        private static Button createButton(View.OnClickListener onClick, boolean cancel){
            Button button = new Button(CyviFenApplication.instance);
            button.setBackgroundResource(R.drawable.my_button);
            // Clearing the transformation method shows the label as written, without the theme's
            // all-caps transform.
            button.setTransformationMethod(null);
            // Every non-cancel button shows the confirm label, on all page types.
            button.setText(cancel ? R.string.disclaimer_refuse_button : R.string.disclaimer_button);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            if(pageType.equals("disclaimer")){
                button.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                button.setTextColor(Color.parseColor("#000000"));
            }
            button.setOnClickListener(onClick);
            return button;
        }

        /**
         * Added to the root after the top section, so it is the second child of the vertical root.
         * It has no weight and wraps its content.
         */
        private static LinearLayout addBottomLayout(LinearLayout mainLayout){
            LinearLayout bottomLayout = new LinearLayout(CyviFenApplication.instance);
            LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bottomLayoutParams.gravity = Gravity.BOTTOM;
            bottomLayout.setBackgroundResource(R.drawable.loading_layout);
            bottomLayout.setOrientation(LinearLayout.VERTICAL);
            bottomLayout.setLayoutParams(bottomLayoutParams);
            bottomLayout.setPadding(20,20,20,20);
            mainLayout.addView(bottomLayout);
            return bottomLayout;
        }

        /**
         * Post-increment returns the counter's current value and then advances it. The counter
         * belongs to BlockerPopupService, so views built here and there draw from one sequence.
         */
        static int nextViewId() { return BlockerPopupService.nextViewId++; }
    }

}
