/*
 * Keeps one process-wide theme (identifier, background color and logo file path) in a singleton
 * that loads lazily from a private SharedPreferences file and writes back to it on every change.
 * The static update method either resets to defaults or queues a PullThemeTask to fetch a
 * different theme. The static configure method stores a fetched theme, choosing the lightest
 * supplied color as background. After configure, and after a reset that cleared a custom theme
 * when notification is asked for, an ACTION_THEME_CHANGED broadcast goes out. The configure* view
 * helpers apply the stored values, and every entry point calls delayInit first so stored values
 * are loaded before they are read.
 */
package za.co.raldevex.android.forms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.Vector;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.net.PullThemeTask;

public class Theme {
    /**
     * Broadcast sent by notifyListeners; the intent also carries CATEGORY_THEME, so a receiver's
     * intent filter must list that category as well, or the broadcast will not match it.
     */
    public static final String ACTION_THEME_CHANGED =
        "za.co.raldevex.android.forms.ACTION_THEME_CHANGED";
    public static final String CATEGORY_THEME =
        "za.co.raldevex.android.forms.CATEGORY_THEME";

    /**
     * Preference file name and keys, shared by loadPreferences and commitPreferences, so renaming
     * one loses the stored theme.
     */
    private static final String PREFERENCES_FILE = "FormsTheme";
    private static final String IDENTIFIER_KEY = "Identifier";
    private static final String BACKGROUND_COLOR_KEY = "BackgroundColor";
    private static final String LOGO_PATH_KEY = "LogoPath";

    /**
     * A null or blank identifier resets and notifies; an identifier equal to the stored one,
     * ignoring case and surrounding spaces, does nothing; anything else queues a fetch. When no
     * identifier is stored yet, equalsIgnoreCase(null) is false, so a task is always queued.
     */
    public static void update(Context context, String identifier) {
        if (identifier != null) {
            identifier = identifier.trim();
        }

        if (TextUtils.isEmpty(identifier)) {
            reset(context, true);
        } else if (!identifier.equalsIgnoreCase(instance.delayInit(context).
                                                identifier)) {
            FormsApplication.queueServerTask(new PullThemeTask(identifier));
        }
    }

    /**
     * Listeners hear only about resets that actually cleared a custom identifier, since the
     * instance reset returns true only then.
     */
    public static void reset(Context context, boolean notifyListeners) {
        if (instance.delayInit(context).reset(context) && notifyListeners) {
            notifyListeners(context);
        }
    }

    /**
     * Throws FormException for a blank identifier or for a null entry in colors. The icon file is
     * deleted rather than kept; the logo is kept by its absolute path.
     */
    public static void configure(Context context, String identifier,
                                 Vector<Integer> colors, File logo, File icon)
            throws FormException{
        if (identifier != null) {
            identifier = identifier.trim();
        }
        if (TextUtils.isEmpty(identifier)) {
            throw new FormException("Theme.configure requires a non-empty " +
                                    "identifier");
        }

        // Computed before anything is deleted or stored, so a null color throws while the old
        // theme is still intact.
        int backgroundColor = lightestColor(context, colors);

        // A failed delete is only logged and does not stop configuration.
        if (icon != null && !icon.delete()) {
            FormsLog.logErrorLocally("Theme", "configure",
                                     "failed to delete icon image file");
        }

        instance.delayInit(context).configure(
            context, identifier, backgroundColor, logo == null ? null : logo.getAbsolutePath());
        // Listeners are notified after every successful configure, even when the identifier is
        // unchanged.
        notifyListeners(context);
    }


    private static void notifyListeners(Context context) {
        Intent intent = new Intent(ACTION_THEME_CHANGED);
        intent.addCategory(CATEGORY_THEME);
        context.sendBroadcast(intent);
    }

    private static int defaultBackgroundColor(Context context) {
        return context.getResources().getColor(R.color.activity_background);
    }

    /**
     * Null or empty input falls back to the resource default. Example: for 0xFF000080 (intensity
     * 128×114 = 14592) and 0xFF808080 (128×1000 = 128000), the grey wins.
     */
    private static int lightestColor(Context context, Vector<Integer> colors)
            throws FormException {
        if (colors == null || colors.size() == 0) {
            return defaultBackgroundColor(context);
        } else {
            // Starts at the first color and replaces only on strictly greater intensity, so ties
            // keep the earlier color.
            Integer lightestColor = null;
            for (Integer color : colors) {
                if (color == null) {
                    // One null entry fails the whole call instead of being skipped.
                    throw new FormException("Theme.lightColor has a null " +
                                            "color");
                } else if (lightestColor == null ||
                           colorIntensity(color) >
                           colorIntensity(lightestColor)) {
                    lightestColor = color;
                }
            }
            return lightestColor;
        }
    }

    // Weighted brightness of a color, scaled by 1000
    private static int colorIntensity(int color) {
        // Range is 0 for black to 255000 for white; pure green gives 255×587 = 149685, well inside
        // an int.
        return (Color.red(color) * 299) +
            (Color.green(color) * 587) +
            (Color.blue(color) * 114);
    }

    /**
     * A null view is ignored.
     */
    static void configureBackground(Context context, View view) {
        if (view != null) {
            view.setBackgroundColor(instance.delayInit(context).
                                    backgroundColor);
        }
    }

    /**
     * The list's selection highlight is drawn in the theme background color.
     */
    static void configureList(Context context, ListView listview) {
        if (listview != null) {
            listview.setSelector(new ColorDrawable(instance.
                                                   delayInit(context).
                                                   backgroundColor));
        }
    }

    /**
     * The logo is shown only for a custom theme whose file decodes; every other case, including
     * any exception, falls through to hiding the view with GONE, so no space is reserved.
     */
    static void configureLogo(Context context, ImageView logoView) {
        if (logoView != null) {
            try {
                if (instance.delayInit(context).isCustom()) {
                    Bitmap logo = instance.loadLogo(context);
                    if (logo != null) {
                        logoView.setImageBitmap(scaleLogo(logo, context));
                        logoView.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            } catch (Exception e) {
                FormsLog.logError(logoView.getContext(), "Theme",
                                  "configureLogo", e);
            }

            logoView.setVisibility(View.GONE);
        }
    }

    /**
     * Fits the logo within 4/5 of the shorter screen side in width and 1/6 of the longer side in
     * height, dividing both sides by the larger ratio so aspect is kept; smaller logos are never
     * enlarged. Example: on a 480×800 screen the limits are 384×133, and a 600×100 logo gets scale
     * max(1.5625, 0.75) = 1.5625, giving 384×64.
     */
    private static Bitmap scaleLogo(Bitmap logo, Context context) {
        if (logo == null) {
            return null;
        } else {
            WindowManager wm = (WindowManager)context.
                getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();

            int maxWidth = (Math.min(screenWidth, screenHeight) * 4) / 5;
            int maxHeight = Math.max(screenWidth, screenHeight) / 6;

            if (logo.getWidth() > maxWidth || logo.getHeight() > maxHeight) {
                float scaleX = ((float)logo.getWidth()) / maxWidth;
                float scaleY = ((float)logo.getHeight()) / maxHeight;
                float scale = Math.max(scaleX, scaleY);

                int newWidth = (int)(((float)(logo.getWidth())) / scale);
                int newHeight = (int)(((float)(logo.getHeight())) / scale);

                logo = Bitmap.createScaledBitmap(logo, newWidth, newHeight,
                                                 true);
            }

            return logo;
        }
    }

    /**
     * Created eagerly but empty; nothing is read from storage until delayInit runs.
     */
    private static Theme instance = new Theme();

    /**
     * Null until the first delayInit, which is how delayInit knows whether stored values are
     * loaded.
     */
    private SharedPreferences preferences;

    /**
     * Null or empty means the default theme, as isCustom tests.
     */
    private String identifier;
    private int backgroundColor;

    /**
     * Persisted path of the logo file; the decoded bitmap below is only an in-memory cache that
     * clearLogo drops.
     */
    private String logoPath;
    private Bitmap logo;

    private Theme() {
    }

    private boolean isCustom() {
        return !TextUtils.isEmpty(identifier);
    }

    /**
     * Synchronized, so concurrent first calls load preferences only once; returning this lets
     * callers chain the field access.
     */
    private synchronized Theme delayInit(Context context) {
        if (preferences == null) {
            loadPreferences(context);
        }

        return this;
    }

    /**
     * Always rewrites the stored values to defaults, but reports a change only if a custom
     * identifier was set before.
     */
    private synchronized boolean reset(Context context) {
        boolean changed = !TextUtils.isEmpty(identifier);

        identifier = null;
        backgroundColor = defaultBackgroundColor(context);

        clearLogo();

        commitPreferences();

        return changed;
    }

    /**
     * Deletes the logo file itself, not just the reference; the path is cleared even when deletion
     * fails.
     */
    private synchronized void clearLogo() {
        logo = null;

        if (!TextUtils.isEmpty(logoPath) && !(new File(logoPath).delete())) {
            FormsLog.logErrorLocally("Theme", "clearLogo",
                                     "Failed to delete logo image file");
        }
        logoPath = null;
    }

    /**
     * clearLogo runs before the new path is assigned so the previous logo file is deleted and the
     * stale cached bitmap is dropped.
     */
    private synchronized void configure(
        Context context, String identifier, int backgroundColor,
        String logoPath) {
        this.identifier = identifier;
        this.backgroundColor = backgroundColor;

        clearLogo();
        this.logoPath = logoPath;

        commitPreferences();
    }

    /**
     * Returns the cached bitmap when present; otherwise decodes from logoPath.
     * BitmapFactory.decodeFile returns null for an undecodable file, which leaves the cache empty
     * so a later call tries again.
     */
    private synchronized Bitmap loadLogo(Context context) {
        if (delayInit(context).logo != null) {
            return logo;
        } else if (TextUtils.isEmpty(logoPath)) {
            return null;
        } else {
            try {
                logo = BitmapFactory.decodeFile(logoPath);
            } catch (Exception e) {
                FormsLog.logError(context, "Theme", "loadLogo", e);
            }

            return logo;
        }
    }

    /**
     * Missing keys give a null identifier and the resource background color, which is the same
     * state reset produces.
     */
    private synchronized void loadPreferences(Context context) {
        preferences = context.getSharedPreferences(
            PREFERENCES_FILE, Context.MODE_PRIVATE);

        identifier = preferences.getString(IDENTIFIER_KEY, null);
        backgroundColor = preferences.getInt(
            BACKGROUND_COLOR_KEY, defaultBackgroundColor(context));
        logoPath = preferences.getString(LOGO_PATH_KEY, null);
    }

    /**
     * commit writes synchronously; a null string value removes its key, so a cleared identifier or
     * path reads back as null.
     */
    private synchronized boolean commitPreferences() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(IDENTIFIER_KEY, identifier);
        editor.putInt(BACKGROUND_COLOR_KEY, backgroundColor);
        editor.putString(LOGO_PATH_KEY, logoPath);

        return editor.commit();
    }
}
