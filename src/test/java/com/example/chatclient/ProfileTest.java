/*
 * Exercises the profile screen of a freshly logged-in user. The QR image is read back pixel by
 * pixel and must decode to the nickname. A scan result that is not a plain name is refused, while
 * a bare name is checked on the server, stored as a contact and followed by a LIST. A picked image
 * is resized, stored in app files and uploaded with its byte count. Regenerating the key sends the
 * contact a message and a rotation notice, and publishes the new key.
 */
package com.example.chatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTestBase {

    /**
     * Each call registers and logs in a new user, then builds ProfileActivity from the intent that
     * the profile menu item started.
     */
    private ProfileActivity openProfile() throws Exception {
        MainActivity main = loginNew("alice");
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void qrCodeDecodesToTheNickname() throws Exception {
        ProfileActivity profile = openProfile();
        // The bitmap is taken from the ImageView, so the test checks what is shown on screen.
        Bitmap qr = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.qrImageView)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing needs the ARGB pixels as a luminance source, and HybridBinarizer turns them into
        // black and white before QRCodeReader decodes them.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(MainActivity.getNickname(), new QRCodeReader().decode(image).getText());
    }

    @Test
    public void scannedContactIsCheckedAndSaved() throws Exception {
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.scanQrButton).performClick();
        Intent scan = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The scanner is answered with a vCard text instead of a bare nickname, which the profile
        // must refuse.
        shadowOf(profile).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "BEGIN:VCARD\nFN:Bob\nEND:VCARD"));
        assertEquals("Codice QR non valido", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.scanQrButton).performClick();
        scan = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "bob"));

        // The accepted name toast and the CHECK_USER line come after the result is handled, so
        // both are polled.
        waitFor(() -> "bob".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> server.received.contains("CHECK_USER:bob"));
        Set<String> contacts = profile.getSharedPreferences("contacts", Context.MODE_PRIVATE)
                .getStringSet("contacts_list", Collections.emptySet());
        // Only bob is stored, and the refused vCard left no entry.
        assertEquals(Collections.singleton("bob"), contacts);
        // The line right after the first CHECK_USER:bob in the server log must be LIST, so the app
        // asks for the user list once the contact is checked.
        assertEquals("LIST", server.received.get(server.received.indexOf("CHECK_USER:bob") + 1));
    }

    @Test
    public void pickedAvatarIsSavedResizedAndUploaded() throws Exception {
        ProfileActivity profile = openProfile();
        String alice = MainActivity.getNickname();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 400x200 PNG with a 2:1 ratio, so 128x64 below shows the longer side was scaled to 128
        // (factor 0.32) and the shorter one by the same factor, 200 * 0.32 = 64.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://com.example.gallery/images/1");
        // Robolectric's content resolver hands out these bytes when the app opens the picked URI.
        shadowOf(profile.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png.toByteArray()));
        // Clicking the avatar starts a pick-for-result, which the test answers with the registered
        // URI.
        profile.findViewById(R.id.profileImage).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        waitFor(() -> "Avatar inviato".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> server.avatars.containsKey(alice));
        // The AVATAR line carries a byte count, and that count must equal the number of bytes the
        // server read after the line.
        int size = server.avatars.get(alice).length;
        assertTrue(server.received.contains("AVATAR:" + alice + ":" + size));
        // The resized image is also kept in the app's files as avatar_<nick>.png.
        Bitmap saved = BitmapFactory.decodeFile(new File(profile.getFilesDir(), "avatar_" + alice + ".png").getPath());
        assertEquals(128, saved.getWidth());
        assertEquals(64, saved.getHeight());
    }

    @Test
    public void regeneratedKeyIsPublishedAndContactsAreTold() throws Exception {
        try (Peer bob = new Peer("bob")) {
            ProfileActivity profile = openProfile();
            String alice = MainActivity.getNickname();
            // bob's key is pinned so the app can encrypt to him, and he is saved as the only
            // contact.
            pin(bob.name);
            profile.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit()
                    .putStringSet("contacts_list", Collections.singleton(bob.name)).commit();
            // The key before regeneration, kept to show that it changes.
            String oldKey = SimpleE2E.KeyManager.getMyPublicB64(profile, alice);

            profile.findViewById(R.id.regenerateKeyButton).performClick();
            // Regeneration runs once the dialog's positive button is pressed.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // expect drops lines that do not match, so a PUBKEY_ROTATE arriving before the MSG
            // would be lost and the next expect would fail; the order is thus checked too.
            bob.expect("MSG:" + alice + ":");
            bob.expect("PUBKEY_ROTATE:" + alice);
            waitFor(() -> "Chiave ECC rigenerata e contatti avvisati".equals(ShadowToast.getTextOfLatestToast()));
            String newKey = SimpleE2E.KeyManager.getMyPublicB64(profile, alice);
            assertNotEquals(oldKey, newKey);
            // The new key must also be on the server, through a new PUBKEY_SET.
            assertEquals(newKey, server.publicKeys.get(alice));
        }
    }
}
