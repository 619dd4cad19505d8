/*
 * Each etat call reads the current system setting through NotificationManagerCompat and resolves
 * with {actif: boolean}, so a setting changed in the meantime shows on the next call.
 */
package com.jalbeno.app;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Dit à la page si l'app a le droit d'afficher des notifications. */
@CapacitorPlugin(name = "EtatPush")
public class EtatPushPlugin extends Plugin {

    @PluginMethod
    public void etat(PluginCall appel) {
        JSObject retour = new JSObject();
        retour.put("actif", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        appel.resolve(retour);
    }
}
