/*
 * Checks login against the test server. A good login opens MainActivity with the right nickname, a
 * user list that leaves out the user and matches its adapter, the public key published on the
 * server, and a settings menu entry. A wrong password only shows a failure toast. An encrypted MSG
 * from a sender whose key is not pinned yet is opened once the app has fetched that key with
 * PUBKEY_GET.
 */
package com.example.chatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

    @Test
    public void loginReachesMainScreenListingTheOtherUsersAndPublishesTheKey() throws Exception {
        String bob = register(unique("bob"), "pw");
        String alice = register(unique("alice"), "secret");
        MainActivity main = loginAs(alice, "secret");

        assertEquals(alice, MainActivity.getNickname());
        ListView list = main.findViewById(R.id.userList);
        // The other users arrive from the server after login, so this polls until bob appears
        // instead of asserting at once.
        waitFor(() -> main.getUserEntries().stream().anyMatch(u -> u.getUsername().equals(bob)));
        assertTrue(main.getUserEntries().stream().noneMatch(u -> u.getUsername().equals(alice)));
        // The key pair the app made for alice in this context must be the key it sent to the
        // server with PUBKEY_SET.
        assertEquals(SimpleE2E.KeyManager.getMyPublicB64(ctx, alice), server.publicKeys.get(alice));
        assertEquals(main.getUserEntries().size(), list.getAdapter().getCount());
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordStaysOnLogin() throws Exception {
        String alice = register(unique("alice"), "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameInput)).setText(alice);
        ((EditText) login.findViewById(R.id.passwordInput)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();

        waitFor(() -> "Login fallito: credenziali errate".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was started, so the login screen stays in front.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void messageFromUnpinnedSenderIsOpenedOnceItsKeyArrives() throws Exception {
        MainActivity main = loginNew("alice");
        String alice = MainActivity.getNickname();
        try (Peer bob = new Peer("bob")) {
            // Only alice's own key is pinned, and bob's stays unknown to the app, which forces it
            // to look that key up.
            pin(alice);
            // Peer made bob's key pair in the same test context, so the test can encrypt as bob
            // and send the raw line; the server relays it to alice as MSG:bob:eph:payload.
            SimpleE2E.Box box = SimpleE2E.encryptFor(ctx, bob.name, alice, "ciao alice");
            bob.send("MSG:" + alice + ":" + box.ephemeralPubB64 + ":" + box.payload);

            waitFor(() -> !MainActivity.chat(bob.name).isEmpty());
            assertEquals("ciao alice", MainActivity.chat(bob.name).get(0).text);
            // The app must have asked the server for bob's key before it could open the message.
            assertTrue(server.received.contains("PUBKEY_GET:" + bob.name));
            // After that lookup, the key the app holds for bob is the one Peer published.
            assertEquals(SimpleE2E.KeyManager.getMyPublicB64(ctx, bob.name), SimpleE2E.getPeerPublicKeyB64(main, bob.name));
        }
    }
}
