package com.jalbeno.app;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Peint le fond derrière la barre de statut et la barre de navigation aux
 * couleurs de l'application. Mémorise la couleur posée par l'application pour
 * la réappliquer lors d'un changement de configuration.
 */
@CapacitorPlugin(name = "FondBarres")
public class FondBarresPlugin extends Plugin {

    // Vert nuit de la charte — couleur de départ partout.
    private static final int VERT_NUIT = 0xFF143F2E;

    /**
     * Colours last set by poser. Every pass of appliquer reads them, so a configuration change
     * repaints with the same pair.
     */
    private int haut = VERT_NUIT;
    private int bas = VERT_NUIT;

    @Override
    public void load() {
        super.load();
        // Only this first pass forces light status-bar icons. Later passes leave the status-bar
        // appearance as it is.
        appliquer(true);
    }

    @PluginMethod
    public void poser(PluginCall call) {
        try {
            // A missing key takes the default. A null from getString becomes the text "null",
            // which parseColor refuses, so the call is rejected.
            haut = Color.parseColor(String.valueOf(call.getString("haut", "#143F2E")));
            bas = Color.parseColor(String.valueOf(call.getString("bas", "#143F2E")));
        } catch (IllegalArgumentException e) {
            call.reject("Couleur attendue : #RRGGBB");
            return;
        }
        appliquer(false);
        call.resolve();
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        appliquer(false);
    }

    private void appliquer(boolean premierPassage) {
        getBridge().executeOnMainThread(() -> {
            // The runnable runs later on the main thread, and by then the plugin may have no
            // activity.
            if (getActivity() == null) return;
            Window window = getActivity().getWindow();

            // Fond de la fenêtre : deux bandes exactes (haut / bas).
            window.setBackgroundDrawable(new DeuxBandes(haut, bas));

            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());

            // Icônes claires dans la barre de statut au premier passage ;
            // icônes de navigation adaptées à la luminosité du bas.
            if (premierPassage) controller.setAppearanceLightStatusBars(false);
            // A bright bottom colour (luminance above 0.5) gets dark navigation icons.
            controller.setAppearanceLightNavigationBars(
                    ColorUtils.calculateLuminance(bas) > 0.5);
        });
    }

    /** Drawable à deux bandes exactes : moitié haute et moitié basse. */
    private static final class DeuxBandes extends Drawable {
        private final int haut;
        private final int bas;
        private final Paint pinceau = new Paint();

        DeuxBandes(int haut, int bas) {
            this.haut = haut;
            this.bas = bas;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // For bounds 0 to 2401, milieu is 1200, so the odd pixel row goes to the bottom band.
            int milieu = b.top + b.height() / 2;
            pinceau.setColor(haut);
            canvas.drawRect(b.left, b.top, b.right, milieu, pinceau);
            pinceau.setColor(bas);
            canvas.drawRect(b.left, milieu, b.right, b.bottom, pinceau);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        /**
         * The two rectangles together cover the whole bounds, so the drawable reports itself
         * opaque. Alpha and colour filters are ignored.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }
}
