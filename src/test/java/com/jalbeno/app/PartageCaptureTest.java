/*
 * Shares images to MainActivity as ACTION_SEND intents and checks the PartageCapture flow. The
 * incoming image is decoded, shrunk if large, turned upright from its EXIF orientation and saved
 * as capture.jpg, alongside a capture.json holding its le value, in the plugin's folder. The page
 * then uses etat, lire and effacer on it. A later share replaces the capture only when it is an
 * image type that actually decodes.
 */
package com.jalbeno.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes PNG and JPEG encoding and decoding produce real pixels and sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartageCaptureTest {

    /**
     * Builds a share of one file, passed as a file Uri in EXTRA_STREAM with the given MIME type.
     */
    private static Intent partage(String type, File fichier) {
        return new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fichier));
    }

    /**
     * Writes a fully transparent PNG of the given size to the app cache; only its dimensions
     * matter.
     */
    private static File png(String nom, int largeur, int hauteur) throws Exception {
        File fichier = new File(RuntimeEnvironment.getApplication().getCacheDir(), nom);
        try (FileOutputStream out = new FileOutputStream(fichier)) {
            Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return fichier;
    }

    /** Lit capture.jpg et vérifie sa taille. */
    private static byte[] capture(MainActivity activite, int largeur, int hauteur) throws Exception {
        byte[] octets = Files.readAllBytes(
                new File(PartageCapturePlugin.dossier(activite), "capture.jpg").toPath());
        // Decoding the bytes back proves the file is a readable image, not merely present.
        Bitmap image = BitmapFactory.decodeByteArray(octets, 0, octets.length);
        assertEquals(largeur, image.getWidth());
        assertEquals(hauteur, image.getHeight());
        return octets;
    }

    @Test
    public void partageAuDemarrageLuPuisEfface() throws Exception {
        Intent intent = partage("image/png", png("grande.png", 3000, 1500));
        // Confirms the manifest routes an image share to MainActivity, so the launch below matches
        // what the system would do.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        MainActivity activite = Appli.demarrer(intent).get();
        File dossier = PartageCapturePlugin.dossier(activite);
        // A 3000x1500 source comes out as 2000x1000: it is scaled so the longer side is 2000,
        // keeping the 2:1 ratio.
        byte[] octets = capture(activite, 2000, 1000);
        long le = new JSONObject(new String(Files.readAllBytes(
                new File(dossier, "capture.json").toPath()), UTF_8)).getLong("le");

        // etat reports that the capture exists and gives the same le as capture.json, without
        // returning the image.
        JSONObject etat = Appli.appeler(activite, "PartageCapture", "etat", "{}").getJSONObject("data");
        assertTrue(etat.getBoolean("present"));
        assertEquals(le, etat.getLong("le"));
        JSONObject lu = Appli.appeler(activite, "PartageCapture", "lire", "{}").getJSONObject("data");
        assertEquals("image/jpeg", lu.getString("type"));
        // lire hands back the exact bytes of capture.jpg, Base64-encoded and labelled as JPEG.
        assertArrayEquals(octets, Base64.decode(lu.getString("data"), Base64.DEFAULT));

        Appli.appeler(activite, "PartageCapture", "effacer", "{}");
        // effacer removes the whole folder, after which etat and lire both answer present false.
        assertFalse(dossier.exists());
        assertFalse(Appli.appeler(activite, "PartageCapture", "etat", "{}")
                .getJSONObject("data").getBoolean("present"));
        assertFalse(Appli.appeler(activite, "PartageCapture", "lire", "{}")
                .getJSONObject("data").getBoolean("present"));
    }

    @Test
    public void unNouveauPartageRemplaceLaCaptureSaufSiCeNEstPasUneImage() throws Exception {
        ActivityController<MainActivity> appli =
                Appli.demarrer(partage("image/png", png("grande.png", 3000, 1500)));
        // A share arriving while the activity runs goes through onNewIntent. An 800x600 image is
        // within the limit, so it is kept at its size rather than enlarged.
        appli.newIntent(partage("image/png", png("petite.png", 800, 600)));
        byte[] octets = capture(appli.get(), 800, 600);

        File texte = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        Files.write(texte.toPath(), "pas une image".getBytes(UTF_8));
        // This share is rejected on its MIME type even though the file is a valid PNG.
        appli.newIntent(partage("text/plain", png("autre.png", 300, 200)));
        // This share is rejected because a text file labelled image/jpeg does not decode.
        appli.newIntent(partage("image/jpeg", texte));
        // Both rejected shares leave the previous capture unchanged byte for byte.
        assertArrayEquals(octets, capture(appli.get(), 800, 600));
    }

    @Test
    public void photoTourneeRedresseeSelonSonOrientation() throws Exception {
        // Stockée couchée (300x200, tiers gauche rouge), étiquetée « tourner de 90° ».
        Bitmap couchee = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        couchee.eraseColor(Color.BLUE);
        for (int x = 0; x < 100; x++) for (int y = 0; y < 200; y++) couchee.setPixel(x, y, Color.RED);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            couchee.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        MainActivity activite = Appli.demarrer(partage("image/jpeg", photo)).get();
        // A 300x200 image tagged rotate-90 must be stored upright as 200x300.
        byte[] octets = capture(activite, 200, 300);
        // Le tiers gauche rouge se retrouve en haut.
        int haut = BitmapFactory.decodeByteArray(octets, 0, octets.length).getPixel(100, 30);
        // Pixel (100, 30) lies in the top third. The loose thresholds on red and blue allow for
        // JPEG compression error.
        assertTrue(Color.red(haut) > 200 && Color.blue(haut) < 60);
    }
}
