package com.veldenia.mpos;

import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces the platform default typefaces app-wide. It runs from onCreate, before any activity
 * inflates views, so every screen picks up the replaced fonts.
 */
public class Application extends android.app.Application {

    /**
     * Overrides the current default typefaces to replace with a custom one.
     *
     * @throws NoSuchFieldException   if Typeface doesn't have a DEFAULT, DEFAULT_BOLD or sDefaults field
     * @throws IllegalAccessException if can't override those fields
     */
    public final void overrideDefaultTypefaces() throws IllegalAccessException, NoSuchFieldException {
        final String fontMedium = "HelveticaNeueCyrMedium.otf";
        final String fontItalic = "HelveticaNeueCyrItalic.otf";
        final String fontBoldItalic = "HelveticaNeueCyrBoldItalic.otf";
        final String fontRoman = "HelveticaNeueCyrRoman.otf";

        // Regular text uses the Roman cut and bold text the Medium one.
        Typeface regular = Typeface.createFromAsset(getAssets(), fontRoman);
        Typeface bold = Typeface.createFromAsset(getAssets(), fontMedium);
        Typeface italic= Typeface.createFromAsset(getAssets(), fontItalic);
        Typeface bolditalic = Typeface.createFromAsset(getAssets(), fontBoldItalic);

        // Writing private static fields by reflection works only while the platform Typeface keeps
        // these names. A missing field throws, and onCreate then keeps the system fonts.
        Field DEFAULT = Typeface.class.getDeclaredField("DEFAULT");
        DEFAULT.setAccessible(true);
        DEFAULT.set(null, regular);

        Field DEFAULT_BOLD = Typeface.class.getDeclaredField("DEFAULT_BOLD");
        DEFAULT_BOLD.setAccessible(true);
        DEFAULT_BOLD.set(null, bold);

        Field sDefaults = Typeface.class.getDeclaredField("sDefaults");
        sDefaults.setAccessible(true);
        // The array order matches the style constants NORMAL=0, BOLD=1, ITALIC=2 and
        // BOLD_ITALIC=3, because lookups by style index into sDefaults.
        sDefaults.set(null, new Typeface[]{regular,bold,italic,bolditalic});
    }


    @Override
    public void onCreate() {
        super.onCreate();

        try {
            overrideDefaultTypefaces();
        }
        catch(Throwable e) {
            // keep the system fonts if they can't be replaced
        }
    }
}
