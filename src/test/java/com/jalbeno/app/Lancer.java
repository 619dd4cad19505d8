/*
 * Asserts nothing. It starts the app the same way the other tests do, then prints the URL the
 * bridge loaded and the names of its registered plugins.
 */
package com.jalbeno.app;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** L'hôte de l'app ici : lance MainActivity comme Android, puis dit ce que son pont a chargé. */
@RunWith(RobolectricTestRunner.class)
public class Lancer {

    @Test
    public void lancer() {
        Bridge pont = Appli.demarrer(null).get().getBridge();
        // Reads the bridge's private plugins map by reflection, so renaming that field makes this
        // test fail.
        Map<String, ?> plugins = ReflectionHelpers.getField(pont, "plugins");
        System.out.println("URL chargée : " + shadowOf(pont.getWebView()).getLastLoadedUrl());
        System.out.println("Plugins : " + plugins.keySet());
    }
}
