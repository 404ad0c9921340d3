package com.example.chatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.ChatServer;

/** Starts the server replacement on 127.0.0.1:12345 once and points the app at it. */
abstract class ServerTestBase {
    /**
     * Static and created on first use, so every test class and every test share one server and its
     * recorded maps and log.
     */
    static ChatServer server;
    private static final AtomicInteger counter = new AtomicInteger();
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void pointAppAtServer() throws IOException {
        // The lock keeps two setups from both creating a server, which would fail to bind the same
        // port.
        synchronized (ServerTestBase.class) {
            if (server == null) {
                server = new ChatServer(RegisterActivity.SERVER_PORT);
                new Thread(server).start();
            }
        }
        // commit writes at once, so the address is in place before the test builds any activity.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server_ip", "127.0.0.1").commit();
    }

    @After
    public void closeConnection() throws IOException {
        // ConnectionManager holds one static socket, and closing and clearing it keeps one test's
        // login from carrying into the next.
        if (ConnectionManager.socket != null) ConnectionManager.socket.close();
        ConnectionManager.socket = null;
    }

    static String unique(String name) {
        // The counter keeps names apart within a run and the time suffix adds variation; for
        // example, the first call with "bob" gives "bob1_" followed by up to five digits.
        return name + counter.incrementAndGet() + "_" + System.nanoTime() % 100000;
    }

    static String register(String user, String password) throws IOException {
        // Registration goes over a separate short-lived socket, not through the app, and fails the
        // test unless the reply is REG_OK.
        try (Socket s = new Socket("127.0.0.1", RegisterActivity.SERVER_PORT)) {
            s.getOutputStream().write(("REGISTER:" + user + ":" + CryptoUtils.md5(password) + "\n").getBytes(StandardCharsets.UTF_8));
            assertEquals("REG_OK", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
        }
        return user;
    }

    /** Logs in through LoginActivity and returns the MainActivity that it opens. */
    MainActivity loginAs(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameInput)).setText(user);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        Intent[] next = new Intent[1];
        // Polls until LoginActivity has started something, then asserts that it is MainActivity.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Robolectric does not launch started activities itself, so MainActivity is built from the
        // captured intent.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    MainActivity loginNew(String name) throws IOException {
        return loginAs(register(unique(name), "pw"), "pw");
    }

    /** A new user logged in, with that user and the peer pinned as after an earlier exchange. */
    MainActivity loginNewBeside(Peer peer) throws IOException {
        MainActivity main = loginNew("alice");
        pin(MainActivity.getNickname());
        pin(peer.name);
        return main;
    }

    /** Pins the key that this device holds for the user, as after an earlier PUBKEY answer. */
    void pin(String user) {
        // Every user's keys live in this one context, so the user's own public key here is the key
        // that user published; passing it as the server's answer pins it.
        SimpleE2E.onServerPubKey(ctx, user, SimpleE2E.KeyManager.getMyPublicB64(ctx, user));
    }

    static void waitFor(BooleanSupplier condition) {
        // Ten-second limit. Between checks the main looper is drained so posted UI work runs, and
        // the 20 ms sleep gives socket threads time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more drain after success, so work posted just as the condition came true finishes
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another user, logged in on a raw connection, with its key kept on this device. */
    class Peer implements AutoCloseable {
        final String name;
        private final Socket socket;
        private final OutputStream out;
        /**
         * Filled by the reader thread and drained by expect.
         */
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        Peer(String prefix) throws Exception {
            name = register(unique(prefix), "pw");
            // Makes the peer's key pair in this context, so tests can encrypt and decrypt as this
            // peer.
            SimpleE2E.KeyManager.ensureStaticKey(ctx, name);
            socket = new Socket("127.0.0.1", RegisterActivity.SERVER_PORT);
            out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            send("LOGIN:" + name + ":" + CryptoUtils.md5("pw"));
            // LOGIN_OK is read here before the reader thread starts, so the queue only gets later
            // lines.
            assertEquals("LOGIN_OK", in.readLine());
            // Published so the app can fetch it with PUBKEY_GET.
            send("PUBKEY_SET:" + SimpleE2E.KeyManager.getMyPublicB64(ctx, name));
            new Thread(() -> {
                try {
                    // Ends when the socket is closed, and the IOException that close causes is
                    // ignored.
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (IOException ignored) {
                }
            }).start();
        }

        void send(String line) throws IOException {
            sendRaw((line + "\n").getBytes(StandardCharsets.UTF_8));
        }

        void sendRaw(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        /** The next line that starts with the prefix, split like the app splits it. */
        String[] expect(String prefix) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < deadline) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                // Lines that do not match are dropped, so a line for a later expect is lost if it
                // comes first.
                if (line != null && line.startsWith(prefix)) return line.split(":", 5);
                // The main looper keeps running while waiting, so the app can go on sending.
                shadowOf(Looper.getMainLooper()).idle();
            }
            fail("no line " + prefix + " for " + name);
            return null;
        }

        /** Opens an encrypted text that the peer received from the user. */
        String decrypt(String from, String eph, String payload) throws Exception {
            // The replay flag is not passed back to the caller.
            return SimpleE2E.decryptFrom(ctx, name, from, eph, payload, new boolean[1]);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
