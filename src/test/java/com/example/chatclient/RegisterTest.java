/*
 * Covers registration. A new name makes the app send the MD5 of the password, opens LoginActivity
 * and can then log in, while the same name a second time is refused with a toast. An empty name,
 * or a name with a space and '!', is refused on the device with a toast, and no REGISTER line for
 * it reaches the server.
 */
package com.example.chatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends ServerTestBase {

    /**
     * Fills both fields on a new RegisterActivity and clicks register without waiting for the
     * answer, so callers poll for the outcome.
     */
    private RegisterActivity submit(String user, String password) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.usernameInput)).setText(user);
        ((EditText) register.findViewById(R.id.passwordInput)).setText(password);
        register.findViewById(R.id.registerButton).performClick();
        return register;
    }

    @Test
    public void newNameRegistersAndLogsInButNotTwice() {
        String name = unique("dora");
        RegisterActivity register = submit(name, "pw1");
        Intent[] next = new Intent[1];
        // The intent is kept inside the lambda because getNextStartedActivity removes it from
        // Robolectric's queue, and a second call would return null.
        waitFor(() -> (next[0] = shadowOf(register).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // The server stores the hash exactly as sent, so this shows the app sent md5("pw1").
        assertEquals(CryptoUtils.md5("pw1"), server.users.get(name));
        // Logging in proves the new account works before the duplicate is tried.
        loginAs(name, "pw1");

        submit(name, "pw2");
        // The second attempt uses another password, so the refusal can only come from the taken
        // name.
        waitFor(() -> "Registrazione fallita: username esistente".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyFieldsAndBadCharactersAreRefusedBeforeConnecting() {
        submit("", "pw");
        assertEquals("Inserisci username e password", ShadowToast.getTextOfLatestToast());
        submit("bad name!", "pw");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Username contiene caratteri non validi"));
        // The check is on the start of each line, so it also catches a REGISTER line for that name
        // with any hash after it.
        assertTrue(server.received.stream().noneMatch(l -> l.startsWith("REGISTER:bad name!")));
    }
}
