/*
 * Starts MainActivity and checks what its bridge ends up with. By default that means the three
 * plugins and the local page. With the mcc999 resource qualifier it means a remote site plus a
 * generated config file. The EtatPush answer must follow the system notification setting.
 */
package com.jalbeno.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarreAvecSesPluginsEtLaPageLocale() {
        MainActivity activite = Appli.demarrer(null).get();
        Bridge pont = activite.getBridge();
        for (String plugin : new String[] {"PartageCapture", "FondBarres", "EtatPush"}) {
            assertNotNull(plugin, pont.getPlugin(plugin));
        }
        assertEquals("https://localhost", shadowOf(pont.getWebView()).getLastLoadedUrl());
        // Without the qualifier, no remote config directory is written.
        assertFalse(new File(activite.getFilesDir(), "config-distante").exists());
    }

    /**
     * mcc999 selects alternative resources, under which the app must load the remote address. The
     * config it writes under files/config-distante must carry that URL, the offline error page,
     * cleartext and a 3000 ms splash.
     */
    @Test
    @Config(qualifiers = "mcc999")
    public void chargeLeSiteDistantAvecSaPageHorsLigne() throws Exception {
        MainActivity activite = Appli.demarrer(null).get();
        assertEquals("http://localhost:8080/",
                shadowOf(activite.getBridge().getWebView()).getLastLoadedUrl());

        File fichier = new File(activite.getFilesDir(), "config-distante/capacitor.config.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(fichier.toPath()), UTF_8));
        JSONObject serveur = config.getJSONObject("server");
        assertEquals("http://localhost:8080/", serveur.getString("url"));
        assertEquals("hors-ligne.html", serveur.getString("errorPath"));
        assertTrue(serveur.getBoolean("cleartext"));
        JSONObject splash = config.getJSONObject("plugins").getJSONObject("SplashScreen");
        assertTrue(splash.getBoolean("launchAutoHide"));
        assertEquals(3000, splash.getInt("launchShowDuration"));
        // open throws if the asset is missing, so this proves the errorPath page is bundled.
        activite.getAssets().open("public/hors-ligne.html").close();
    }

    @Test
    public void etatPushSuitLesNotificationsDuSysteme() throws Exception {
        MainActivity activite = Appli.demarrer(null).get();
        // Robolectric reports notifications as enabled by default, and plugin results come back
        // under data.
        assertTrue(Appli.appeler(activite, "EtatPush", "etat", "{}")
                .getJSONObject("data").getBoolean("actif"));

        // Turning notifications off through the shadow must flip actif on the next call, because
        // each call reads the current setting.
        shadowOf(activite.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(Appli.appeler(activite, "EtatPush", "etat", "{}")
                .getJSONObject("data").getBoolean("actif"));
    }
}
