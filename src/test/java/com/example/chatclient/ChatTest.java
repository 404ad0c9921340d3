/*
 * Robolectric tests that log alice in next to a second client, bob, through ServerTestBase's
 * helpers, then drive ChatActivity as a user would. They check that texts in both directions are
 * shown and readable, also after bob changes his key. Voice must go out in the AES-GCM layout the
 * receiver parses and must not be split by a text. A received voice bubble must play, pause and
 * reset, and the anti-screenshot and self-destruct settings must take effect. waitFor covers the
 * reader thread's asynchronous delivery; timed steps advance the main looper by hand.
 */
package com.example.chatclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ServerTestBase {

    /** Opens the chat with the peer by tapping it in the main screen's list. */
    private ChatActivity openChat(MainActivity main, String peer) {
        // The USERS reply arrives asynchronously, so the click waits until the peer is listed.
        waitFor(() -> main.getUserEntries().stream().anyMatch(u -> u.getUsername().equals(peer)));
        int position = 0;
        while (!main.getUserEntries().get(position).getUsername().equals(peer)) position++;
        ListView list = main.findViewById(R.id.userList);
        list.performItemClick(null, position, position);
        // Builds the chat from the intent the list click started, which carries the "user" extra.
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String shownText(ChatActivity chat, int index) {
        // Assumes the child at index is a text bubble.
        return ((TextView) ((LinearLayout) chat.findViewById(R.id.chatContainer)).getChildAt(index)).getText().toString();
    }

    private static void press(View button, int action) {
        // Down time, event time and coordinates are all 0; only the action matters to the mic
        // listener.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void record(ChatActivity chat, byte[] sound) throws IOException {
        // Writes the given bytes into the file AudioHelper reports as its current recording, which
        // is what the release then sends.
        try (FileOutputStream out = new FileOutputStream(chat.audioHelper.getCurrentPath())) {
            out.write(sound);
        }
    }

    @Test
    public void receivedTextIsShownAndTypedTextReachesThePeer() throws Exception {
        try (Peer bob = new Peer("bob")) {
            MainActivity main = loginNewBeside(bob);
            String alice = MainActivity.getNickname();
            ChatActivity chat = openChat(main, bob.name);

            // Encrypted in the test as bob for alice with the shared ctx, then sent over bob's
            // connection as his client would.
            SimpleE2E.Box box = SimpleE2E.encryptFor(ctx, bob.name, alice, "ciao alice");
            bob.send("MSG:" + alice + ":" + box.ephemeralPubB64 + ":" + box.payload);
            // Delivery goes through the reader thread, so the bubble is awaited.
            waitFor(() -> ((LinearLayout) chat.findViewById(R.id.chatContainer)).getChildCount() == 1);
            assertEquals("ciao alice", shownText(chat, 0));

            ((EditText) chat.findViewById(R.id.inputMessage)).setText("ciao bob");
            chat.findViewById(R.id.sendMessageButton).performClick();
            // The text must reach bob as MSG from alice, and bob must be able to decrypt it.
            String[] line = bob.expect("MSG:" + alice + ":");
            assertEquals("ciao bob", bob.decrypt(alice, line[2], line[3]));
            waitFor(() -> ((LinearLayout) chat.findViewById(R.id.chatContainer)).getChildCount() == 2);

            // bob's new key restarts his counters, and his next text is still shown
            SimpleE2E.KeyManager.regenerateKey(ctx, bob.name);
            String newKey = SimpleE2E.KeyManager.getMyPublicB64(ctx, bob.name);
            bob.send("PUBKEY_SET:" + newKey);
            bob.send("PUBKEY_ROTATE:" + alice);
            // Waiting until alice has pinned the new key makes sure the re-fetch caused by
            // PUBKEY_ROTATE finished before bob encrypts with it.
            waitFor(() -> newKey.equals(SimpleE2E.getPeerPublicKeyB64(ctx, bob.name)));
            SimpleE2E.Box again = SimpleE2E.encryptFor(ctx, bob.name, alice, "chiave nuova");
            bob.send("MSG:" + alice + ":" + again.ephemeralPubB64 + ":" + again.payload);
            waitFor(() -> ((LinearLayout) chat.findViewById(R.id.chatContainer)).getChildCount() == 3);
            assertEquals("chiave nuova", shownText(chat, 2));
        }
    }

    @Test
    public void recordedVoiceIsSentEncryptedAndTooShortOnesAreDropped() throws Exception {
        try (Peer bob = new Peer("bob")) {
            MainActivity main = loginNewBeside(bob);
            String alice = MainActivity.getNickname();
            ChatActivity chat = openChat(main, bob.name);
            View mic = chat.findViewById(R.id.micButton);

            // A 100-byte recording must be rejected: its file is deleted and a toast starting with
            // "Audio troppo corto" is shown.
            press(mic, MotionEvent.ACTION_DOWN);
            record(chat, new byte[100]);
            File tooShort = new File(chat.audioHelper.getCurrentPath());
            press(mic, MotionEvent.ACTION_UP);
            waitFor(() -> !tooShort.exists());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Audio troppo corto"));

            byte[] sound = new byte[5000];
            new SecureRandom().nextBytes(sound);
            press(mic, MotionEvent.ACTION_DOWN);
            record(chat, sound);
            press(mic, MotionEvent.ACTION_UP);
            String[] line = bob.expect("AUDIO:" + alice + ":");
            // Parses the layout receiveAudio expects: header, IV at bytes 2 to 13, then ciphertext
            // with tag from byte 14, decrypting back to the recorded bytes.
            byte[] data = android.util.Base64.decode(line[3], android.util.Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, AudioHelper.CryptoE2E.deriveAudioChatKey(ctx, bob.name, alice),
                    new GCMParameterSpec(128, data, 2, 12));
            assertArrayEquals(sound, c.doFinal(data, 14, data.length - 14));
            // One child only: the "sent" bubble of the second voice, since the too-short one added
            // nothing.
            waitFor(() -> ((LinearLayout) chat.findViewById(R.id.chatContainer)).getChildCount() == 1);

            // a text sent while the voice streams waits for the end of its bytes
            Thread[] text = new Thread[1];
            // On the first byte of the voice, starts a text send and gives it up to a second.
            // FilterOutputStream routes every array write through write(int), so this sees the
            // first byte of every write.
            ConnectionManager.rawOut = new FilterOutputStream(ConnectionManager.rawOut) {
                @Override
                public void write(int b) throws IOException {
                    if (text[0] == null) {
                        text[0] = new Thread(() -> MainActivity.sendMessageTo(bob.name, "nel mezzo"));
                        text[0].start();
                        try {
                            text[0].join(1000);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    super.write(b);
                }
            };
            press(mic, MotionEvent.ACTION_DOWN);
            record(chat, sound);
            press(mic, MotionEvent.ACTION_UP);
            bob.expect("AUDIO:" + alice + ":");
            // AUDIO before MSG proves the text waited until the voice bytes were done.
            bob.expect("MSG:" + alice + ":");
        }
    }

    @Test
    public void receivedVoicePlaysPausesAndIsResetWhenItEnds() throws Exception {
        try (Peer bob = new Peer("bob")) {
            MainActivity main = loginNewBeside(bob);
            String alice = MainActivity.getNickname();

            // Builds a voice the way receiveAudio parses it: the two header bytes, a random
            // 12-byte IV, then AES-GCM of 3000 zero bytes.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, AudioHelper.CryptoE2E.deriveAudioChatKey(ctx, bob.name, alice),
                    new GCMParameterSpec(128, iv));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(0xE1);
            data.write(0x0C);
            data.write(iv);
            data.write(c.doFinal(new byte[3000]));
            // Bob sends the byte count first, then the raw bytes, then FINE_AUDIO.
            bob.send("AUDIO_SEND:" + alice + ":voice.m4a:" + data.size());
            bob.sendRaw(data.toByteArray());
            bob.send("FINE_AUDIO");
            waitFor(() -> !MainActivity.chat(bob.name).isEmpty());
            File voice = MainActivity.chat(bob.name).get(0).audio;
            // 3000 bytes on disk shows the tag checked and the plaintext was written.
            assertEquals(3000, voice.length());
            // Robolectric's player needs media info for this path: a 2000 ms duration, with 0 as
            // the second value.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

            ChatActivity chat = openChat(main, bob.name);
            LinearLayout bubble = (LinearLayout) ((LinearLayout) chat.findViewById(R.id.chatContainer)).getChildAt(0);
            ImageButton button = (ImageButton) bubble.getChildAt(0);
            // The listener exposes the player and both icons, so the test can check state without
            // reaching into the bubble.
            VoiceClickListener click = (VoiceClickListener) shadowOf(button).getOnClickListener();
            MediaPlayer player = click.player;

            button.performClick();
            assertTrue(player.isPlaying());
            assertSame(click.pauseIcon, button.getDrawable());
            button.performClick();
            assertFalse(player.isPlaying());
            assertSame(click.playIcon, button.getDrawable());

            button.performClick();
            // The first play lasted no looper time, so 1500 ms in, the 200 ms ticks have moved the
            // bar.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertTrue(((SeekBar) bubble.getChildAt(1)).getProgress() > 0);
            // 1000 ms more brings playback to 2500 ms, past the 2000 ms duration, so completion
            // resets the bar to 0 and the icon to play.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertFalse(player.isPlaying());
            assertSame(click.playIcon, button.getDrawable());
            assertEquals(0, ((SeekBar) bubble.getChildAt(1)).getProgress());
        }
    }

    @Test
    public void chatHonoursAntiScreenshotAndSelfDestruct() {
        // A fresh name keeps this chat apart from the static chats map other tests fill.
        String peer = unique("zed");
        // commit() writes synchronously, so the activity built next reads these values.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("anti_screenshot", true).putInt("self_destruct_seconds", 10).commit();
        // Added before the chat opens, so it is shown from the stored history.
        MainActivity.addMessage(peer, new MainActivity.Message(false, "effimero", null));
        Intent intent = new Intent(ctx, ChatActivity.class).putExtra("user", peer);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertTrue((chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals("effimero", shownText(chat, 0));
        // Ten seconds of looper time fire the 10-second timer, which removes both the view and the
        // stored message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, ((LinearLayout) chat.findViewById(R.id.chatContainer)).getChildCount());
        assertTrue(MainActivity.chat(peer).isEmpty());

        // -1: the messages go when the chat is closed
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("self_destruct_seconds", -1).commit();
        MainActivity.addMessage(peer, new MainActivity.Message(false, "alla chiusura", null));
        ActivityController<ChatActivity> reopened = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        assertEquals("alla chiusura", shownText(reopened.get(), 0));
        // Destroying the chat with -1 empties the stored list.
        reopened.pause().stop().destroy();
        assertTrue(MainActivity.chat(peer).isEmpty());
    }
}
