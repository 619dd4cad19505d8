package com.jalbeno.app;

import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Expose à la page la dernière capture partagée par l'OS.
 *
 * Stockage (dossier privé de l'appli — filesDir) :
 *   partage/capture.jpg   image récupérée, redimensionnée (côté natif)
 *   partage/capture.json  {"le": horodatage ms}
 */
@CapacitorPlugin(name = "PartageCapture")
public class PartageCapturePlugin extends Plugin {

    /** Dossier privé de la capture partagée. */
    static File dossier(Context ctx) {
        // MainActivity writes here too, so both sides must use this same folder.
        return new File(ctx.getFilesDir(), "partage");
    }

    @PluginMethod
    public void etat(PluginCall appel) {
        File dossier = dossier(getContext());
        File image = new File(dossier, "capture.jpg");

        JSObject retour = new JSObject();
        retour.put("present", image.isFile());
        if (image.isFile()) {
            // Fallback date used when capture.json is missing, unreadable or lacks "le".
            long le = image.lastModified();
            try {
                File meta = new File(dossier, "capture.json");
                String json = new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8);
                le = new JSONObject(json).optLong("le", le);
            } catch (Exception ignore) {
                // métadonnée absente : on garde la date de modification du fichier
            }
            retour.put("le", le);
        }
        appel.resolve(retour);
    }

    @PluginMethod
    public void lire(PluginCall appel) {
        File image = new File(dossier(getContext()), "capture.jpg");
        JSObject retour = new JSObject();
        try {
            // Any read failure, including a missing file, resolves with present false instead of
            // rejecting.
            byte[] octets = Files.readAllBytes(image.toPath());
            retour.put("present", true);
            retour.put("type", "image/jpeg");
            retour.put("data", Base64.encodeToString(octets, Base64.NO_WRAP));
        } catch (Exception e) {
            retour.put("present", false);
        }
        appel.resolve(retour);
    }

    /** Efface la capture, sa métadonnée et le dossier. */
    @PluginMethod
    public void effacer(PluginCall appel) {
        File dossier = dossier(getContext());
        File[] files = dossier.listFiles();
        // listFiles is null when the folder doesn't exist. This also removes a leftover
        // capture.tmp. The folder can only be deleted once it is empty, and the call resolves
        // whatever the delete results.
        if (files != null) for (File f : files) f.delete();
        dossier.delete();
        appel.resolve();
    }
}
