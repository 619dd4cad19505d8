/*
 * Draws the window background into a bitmap to check that the activity paints a top band and a
 * bottom band behind the system bars. At start the bands show the default colour; after the
 * FondBarres plugin's poser call they show the colours it was given. A malformed value leaves the
 * colours unchanged, and after a night-mode change that does not recreate the activity the same
 * colours are painted again.
 */
package com.jalbeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing produce real pixels, which assertBandes then reads
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FondBarresTest {

    /** Dessine le fond de la fenêtre et lit sa bande haute et sa bande basse. */
    private static void assertBandes(String haut, String bas, MainActivity activite) {
        Drawable fond = activite.getWindow().getDecorView().getBackground();
        Bitmap image = Bitmap.createBitmap(10, 100, Bitmap.Config.ARGB_8888);
        fond.setBounds(0, 0, 10, 100);
        fond.draw(new Canvas(image));
        // Rows 10 and 90 of a 100-pixel-high canvas sample the top and bottom bands. parseColor
        // yields opaque colours, so the drawable must paint fully opaque pixels for these to
        // match.
        assertEquals(Color.parseColor(haut), image.getPixel(5, 10));
        assertEquals(Color.parseColor(bas), image.getPixel(5, 90));
    }

    private static WindowInsetsControllerCompat barres(MainActivity activite) {
        Window window = activite.getWindow();
        return WindowCompat.getInsetsController(window, window.getDecorView());
    }

    @Test
    public void peintLesDeuxBandesEtLesRepeintApresUnChangement() throws Exception {
        ActivityController<MainActivity> appli = Appli.demarrer(null);
        MainActivity activite = appli.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertBandes("#143F2E", "#143F2E", activite);
        // At start, the status-bar icons are not in light appearance.
        assertFalse(barres(activite).isAppearanceLightStatusBars());

        // This is set before poser so the test can check that the call leaves the status-bar flag
        // as it was. The navigation-bar flag, by contrast, must follow the light bottom colour
        // #F4F1E8.
        barres(activite).setAppearanceLightStatusBars(true);
        JSONObject reponse = Appli.appeler(activite, "FondBarres", "poser",
                "{\"haut\":\"#101820\",\"bas\":\"#F4F1E8\"}");
        assertTrue(reponse.getBoolean("success"));
        assertBandes("#101820", "#F4F1E8", activite);
        assertTrue(barres(activite).isAppearanceLightNavigationBars());
        assertTrue(barres(activite).isAppearanceLightStatusBars());

        reponse = Appli.appeler(activite, "FondBarres", "poser", "{\"haut\":\"vert\",\"bas\":\"#000000\"}");
        assertFalse(reponse.getBoolean("success"));
        // A value not in #RRGGBB form fails the call with this exact message, and the bands keep
        // the last valid colours.
        assertEquals("Couleur attendue : #RRGGBB", reponse.getJSONObject("error").getString("message"));
        assertBandes("#101820", "#F4F1E8", activite);

        // Overwriting the background with red means only a repaint by the activity can bring back
        // the bands checked below.
        activite.getWindow().setBackgroundDrawable(new ColorDrawable(Color.RED));
        Configuration nuit = new Configuration(activite.getResources().getConfiguration());
        nuit.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        appli.configurationChange(nuit);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity must handle the night-mode change itself rather than be recreated, and it
        // must repaint with the last colours poser set.
        assertSame(activite, appli.get());
        assertBandes("#101820", "#F4F1E8", activite);
    }
}
