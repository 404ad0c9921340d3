/*
 * Unit tests of SimpleE2E on one Robolectric context, where every user's key pair lives in the
 * same store. A box sealed for a user opens once, and a second opening sets the replay flag. A
 * changed ciphertext field or a forged counter is refused and does not move the counter. Server
 * keys are pinned, marked missing or held pending depending on first_run_done, and local
 * encryption opens only with the same password.
 */
package com.example.chatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class SimpleE2ETest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Makes the user's key and pins it as if the server had answered with it.
     */
    private String pinNewKey(String user) throws Exception {
        SimpleE2E.KeyManager.ensureStaticKey(ctx, user);
        String pub = SimpleE2E.KeyManager.getMyPublicB64(ctx, user);
        SimpleE2E.onServerPubKey(ctx, user, pub);
        return pub;
    }

    @Test
    public void messagesOpenOnlyUnchangedAndOnce() throws Exception {
        pinNewKey("ann");
        pinNewKey("ben");
        SimpleE2E.Box box = SimpleE2E.encryptFor(ctx, "ann", "ben", "ciao");
        // An out flag that decryptFrom sets when it sees a counter it has already accepted.
        boolean[] replay = new boolean[1];
        assertEquals("ciao", SimpleE2E.decryptFrom(ctx, "ben", "ann", box.ephemeralPubB64, box.payload, replay));
        assertFalse(replay[0]);

        // The same box again still returns but sets the replay flag.
        SimpleE2E.decryptFrom(ctx, "ben", "ann", box.ephemeralPubB64, box.payload, replay);
        assertTrue("same counter again", replay[0]);

        // The payload is split on '|'. Field 2's first character becomes 'B' if it was 'A' and 'A'
        // otherwise, so the field always changes and authentication must fail.
        String[] parts = box.payload.split("\\|");
        char c = parts[2].charAt(0);
        parts[2] = (c == 'A' ? 'B' : 'A') + parts[2].substring(1);
        String changed = String.join("|", parts);
        assertThrows(SecurityException.class,
                () -> SimpleE2E.decryptFrom(ctx, "ben", "ann", box.ephemeralPubB64, changed, new boolean[1]));

        // an unsigned higher counter does not count: the next genuine message still opens
        SimpleE2E.Box next = SimpleE2E.encryptFor(ctx, "ann", "ben", "ancora");
        String[] forged = next.payload.split("\\|");
        // Field 3 decodes to JSON additional data holding the counter. The second box from ann to
        // ben has ctr 2, which is rewritten to 99 and encoded again.
        String aad = new String(Base64.decode(forged[3], Base64.NO_WRAP), StandardCharsets.UTF_8);
        forged[3] = Base64.encodeToString(aad.replace("\"ctr\":2", "\"ctr\":99").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertThrows(SecurityException.class, () -> SimpleE2E.decryptFrom(ctx, "ben", "ann",
                next.ephemeralPubB64, String.join("|", forged), new boolean[1]));
        replay[0] = false;
        // The refused forgery must not have raised the stored counter, so ctr 2 still opens and is
        // not seen as a replay.
        assertEquals("ancora", SimpleE2E.decryptFrom(ctx, "ben", "ann", next.ephemeralPubB64, next.payload, replay));
        assertFalse(replay[0]);
    }

    @Test
    public void serverKeysArePinnedMarkedMissingOrKeptPending() throws Exception {
        // NOT_FOUND from the server marks the user as having no key.
        SimpleE2E.onServerPubKey(ctx, "cleo", "NOT_FOUND");
        assertTrue(SimpleE2E.isUserKeyMissing(ctx, "cleo"));
        String first = pinNewKey("cleo");
        assertFalse(SimpleE2E.isUserKeyMissing(ctx, "cleo"));

        // first_run_done false: the new key is taken at once
        SimpleE2E.KeyManager.regenerateKey(ctx, "cleo");
        String second = SimpleE2E.KeyManager.getMyPublicB64(ctx, "cleo");
        SimpleE2E.onServerPubKey(ctx, "cleo", second);
        assertEquals(second, SimpleE2E.getPeerPublicKeyB64(ctx, "cleo"));
        assertFalse(first.equals(second));

        // first_run_done true: the change waits for the user's confirmation
        ctx.getSharedPreferences("app_meta", Context.MODE_PRIVATE).edit().putBoolean("first_run_done", true).commit();
        SimpleE2E.onServerPubKey(ctx, "cleo", first);
        assertEquals(second, SimpleE2E.getPeerPublicKeyB64(ctx, "cleo"));
        // The offered key is held as pending while the pinned one stays the same.
        assertTrue(SimpleE2E.hasPendingKeyChange("cleo"));
        assertEquals(first, SimpleE2E.getPendingKey("cleo"));
        // The pending change is held without a context, so it is cleared for later tests.
        SimpleE2E.clearPendingKey("cleo");
    }

    @Test
    public void localEncryptionNeedsTheSamePassword() throws Exception {
        String stored = SimpleE2E.localEncrypt("pass", "segreto");
        // The stored form must not hold the plaintext.
        assertFalse(stored.contains("segreto"));
        assertEquals("segreto", SimpleE2E.localDecrypt("pass", stored));
        // A wrong password fails the authentication tag check instead of giving wrong text.
        assertThrows(AEADBadTagException.class, () -> SimpleE2E.localDecrypt("other", stored));
    }
}
