package theme;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * Text colours of the app's screens, as "#rrggbb" strings for Color.parseColor.
 */
public abstract class ThemeColors {
    private static final String DEFAULT_TEXT_COLOR = "#333333";
    private static String textColor;

    /**
     * The body text colour (resource normal_paragraf_text), read once.
     */
    public static String getTextColor() {
        if (textColor == null) {
            try {
                int color = CyviFenApplication.instance.getResources().getColor(R.color.normal_paragraf_text, null);
                textColor = String.format("#%06X", color & 0xFFFFFF);
            } catch (Throwable t) {
                return DEFAULT_TEXT_COLOR;
            }
        }
        return textColor;
    }
}
