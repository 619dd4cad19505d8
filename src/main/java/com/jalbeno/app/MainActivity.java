package com.jalbeno.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // Plus grand côté gardé pour une photo partagée.
    private static final int COTE_MAX = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins natifs de l'app (avant super.onCreate).
        registerPlugin(PartageCapturePlugin.class);
        registerPlugin(EtatPushPlugin.class);
        registerPlugin(FondBarresPlugin.class);
        // Handled before super.onCreate so that a shared image is already on disk when the page
        // first asks for it.
        recevoirPartage(getIntent());
        // Si une URL distante est fournie (`url_distante`), l'app charge le site
        // en ligne ; sinon le pont garde la config locale.
        chargerDepuisLeServeur();
        // chargerDepuisLeServeur assigns config before this call, so the bridge starts with the
        // remote config whenever one was written.
        super.onCreate(savedInstanceState);
    }

    /**
     * Construit une config Capacitor qui charge le site distant, l'écrit sur
     * disque et la donne au pont à la place de celle du `config.json`.
     * Échec silencieux : en cas de problème (URL absente, asset illisible), on ne
     * touche à rien et l'app démarre avec la config locale.
     */
    private void chargerDepuisLeServeur() {
        try {
            // An empty url_distante returns here and leaves config untouched.
            String url = getString(R.string.url_distante);
            if (url == null || url.isEmpty()) return;

            // Repart de la config locale.
            String json;
            try (InputStream in = getAssets().open("capacitor.config.json")) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tampon = new byte[4096];
                for (int n; (n = in.read(tampon)) > 0; ) buf.write(tampon, 0, n);
                json = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            JSONObject racine = new JSONObject(json);

            // Pointe la WebView vers le site en ligne, plus un écran de repli
            // embarqué si le serveur est injoignable.
            JSONObject serveur = racine.optJSONObject("server");
            if (serveur == null) {
                serveur = new JSONObject();
                racine.put("server", serveur);
            }
            serveur.put("url", url);
            serveur.put("errorPath", "hors-ligne.html");
            if (url.startsWith("http://")) serveur.put("cleartext", true);

            // Le splash embarqué se ferme de lui-même après la durée ci-dessous.
            JSONObject plugins = racine.optJSONObject("plugins");
            if (plugins == null) {
                plugins = new JSONObject();
                racine.put("plugins", plugins);
            }
            JSONObject splash = plugins.optJSONObject("SplashScreen");
            if (splash == null) {
                splash = new JSONObject();
                plugins.put("SplashScreen", splash);
            }
            splash.put("launchAutoHide", true);
            splash.put("launchShowDuration", 3000);

            // Écrit la config distante dans le dossier privé, puis la charge.
            File dossier = new File(getFilesDir(), "config-distante");
            // If the folder can't be created, config keeps its previous value and the local
            // configuration is used.
            if (!dossier.isDirectory() && !dossier.mkdirs()) return;
            try (FileOutputStream out =
                    new FileOutputStream(new File(dossier, "capacitor.config.json"))) {
                out.write(racine.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only reached once the file is fully written. Any earlier exception skips this
            // assignment.
            config = CapConfig.loadFromFile(this, dossier.getPath());
        } catch (Exception ignore) {
            // En cas d'échec, on laisse le pont charger la config du `config.json`.
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Done before passing the intent on, so the file is written first.
        recevoirPartage(intent);
        super.onNewIntent(intent);
    }

    /**
     * Intercepte un partage d'image (intent SEND) : la redimensionne et la
     * dépose dans le dossier privé, où le plugin l'expose à la page.
     */
    private void recevoirPartage(Intent intent) {
        // After handling, the intent's action is cleared, so handling the same intent again
        // returns here.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        String type = intent.getType();
        if (type == null || !type.startsWith("image/")) return;

        Uri uri;
        // API 33 adds the typed getParcelableExtra. Older versions only have the untyped one.
        if (Build.VERSION.SDK_INT >= 33) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        } else {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri != null) ranger(uri);
        // Consomme l'intent.
        intent.setAction(null);
    }

    private void ranger(Uri uri) {
        try {
            // 1) Mesure la taille sans décoder l'image.
            BitmapFactory.Options bornes = new BitmapFactory.Options();
            bornes.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bornes);
            }
            // A zero or negative size means the stream is not a decodable image, and nothing is
            // written.
            if (bornes.outWidth <= 0 || bornes.outHeight <= 0) return;

            // 2) Décodage réduit (inSampleSize puissance de 2) pour limiter la RAM.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            int plusGrand = Math.max(bornes.outWidth, bornes.outHeight);
            // Doubles while the halved side stays at or above COTE_MAX. For 9000 px: 2, then 4
            // (2250), then stops before 8 (1125). A side of at least 2000 never decodes below
            // 2000.
            opts.inSampleSize = 1;
            while ((plusGrand / (opts.inSampleSize * 2)) >= COTE_MAX) opts.inSampleSize *= 2;
            Bitmap bmp;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in, null, opts);
            }
            if (bmp == null) return;

            // 3) Ajustement fin au côté max.
            int w = bmp.getWidth(), h = bmp.getHeight();
            int cote = Math.max(w, h);
            if (cote > COTE_MAX) {
                // Continuing the example, 2250x1500 scales by 2000/2250 to 2000x1333.
                float k = COTE_MAX / (float) cote;
                Bitmap redim = Bitmap.createScaledBitmap(bmp,
                        Math.round(w * k), Math.round(h * k), true);
                // createScaledBitmap may return the same bitmap, and recycling it then would free
                // the result.
                if (redim != bmp) bmp.recycle();
                bmp = redim;
            }

            // 3 bis) Redresse la photo selon son orientation EXIF (pixels stockés tournés).
            Matrix sens = new Matrix();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ExifInterface exif = new ExifInterface(in);
                if (exif.isFlipped()) sens.postScale(-1, 1);
                sens.postRotate(exif.getRotationDegrees());
            }
            if (!sens.isIdentity()) {
                Bitmap droit = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                        sens, true);
                bmp.recycle();
                bmp = droit;
            }

            // 4) Écrit en JPEG dans un fichier temporaire, puis le renomme en capture.jpg.
            File dossier = PartageCapturePlugin.dossier(this);
            if (!dossier.isDirectory() && !dossier.mkdirs()) return;
            // Writing capture.tmp and then renaming means capture.jpg is either the previous image
            // or the complete new one.
            File tmp = new File(dossier, "capture.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            bmp.recycle();
            File finale = new File(dossier, "capture.jpg");
            // When the rename fails, capture.json is not rewritten either.
            if (!tmp.renameTo(finale)) return;

            // 5) Métadonnée : horodatage de réception.
            try (FileOutputStream meta = new FileOutputStream(new File(dossier, "capture.json"))) {
                // Written after the image is in place. A failure here keeps the new capture.jpg
                // with whatever capture.json was there before.
                meta.write(("{\"le\":" + System.currentTimeMillis() + "}")
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignore) {
            // Fichier illisible ou disparu : on ignore le partage.
        }
    }
}
