/*
 * Holds the app-wide chat state and the reading side of the single server connection. A thread
 * started from onCreate reads lines from ConnectionManager.in and hands each one to handleLine,
 * which dispatches by tag. USERS refills the user list, and PUBKEY and PUBKEY_ROTATE deal with
 * peer keys. MSG, AUDIO and GROUP_KEY3 are decrypted once the sender's key is known; otherwise
 * they wait in pendingInbound until flushPendingInbound replays them. addMessage stores messages
 * in the static chats map and shows them on an open ChatActivity. Writes run on executorService
 * and lock the shared writer.
 */
package com.example.chatclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public class MainActivity extends AppCompatActivity {

    // Schermata principale attiva: contesto dei metodi statici usati dalle altre schermate
    public static MainActivity instance;
    // Thread per le scritture sul socket (vietate sul main thread)
    public static final ExecutorService executorService = Executors.newCachedThreadPool();
    // Utente loggato, impostato da LoginActivity
    static String nickname;

    // Messaggi di ogni chat (testi e vocali), mostrati da ChatActivity
    private static final Map<String, List<Message>> chats = new ConcurrentHashMap<>();
    // Righe di utenti la cui chiave non è ancora pinnata: riprese da flushPendingInbound
    private static final Map<String, List<String>> pendingInbound = new ConcurrentHashMap<>();

    /**
     * Same order as the adapter's names, so a list position indexes both.
     */
    private final List<User> userEntries = new ArrayList<>();
    private ArrayAdapter<String> usersAdapter;

    /**
     * Holds either a text or an audio file. ChatActivity picks the bubble type by whether audio is
     * null.
     */
    static final class Message {
        final boolean mine;
        final String text;
        final File audio;

        Message(boolean mine, String text, File audio) {
            this.mine = mine;
            this.text = text;
            this.audio = audio;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Static methods and the reader thread use this as their Context; a recreated activity
        // replaces it.
        instance = this;

        ListView userList = findViewById(R.id.userList);
        usersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        userList.setAdapter(usersAdapter);
        // The position works for userEntries because the USERS handler fills it and the adapter in
        // the same order.
        userList.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, ChatActivity.class)
                        .putExtra("user", userEntries.get(position).getUsername())));

        // Un solo lettore per connessione, anche se l'activity viene ricreata
        if (savedInstanceState == null) new Thread(MainActivity::readLoop).start();
        // The server answers with a USERS line, which handleLine turns into the list.
        send("LIST");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_profile) startActivity(new Intent(this, ProfileActivity.class));
        else if (id == R.id.menu_settings) startActivity(new Intent(this, SettingsActivity.class));
        else if (id == R.id.menu_create_group) startActivity(new Intent(this, CreateGroupActivity.class));
        else return super.onOptionsItemSelected(item);
        return true;
    }

    // Legge le righe del server sul proprio thread e le passa a handleLine
    private static void readLoop() {
        // The reader is taken once. The loop ends when readLine returns null because the server
        // closed, or on an IOException.
        BufferedReader in = ConnectionManager.in;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    // Goes through instance for each line, so a recreated MainActivity gets the
                    // later lines. An exception from one line is printed and does not stop the
                    // loop.
                    instance.handleLine(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleLine(String line) throws Exception {
        // Splits into at most 5 parts. "MSG:bob:E:P" gives [MSG, bob, E, P], and
        // "GROUP_KEY3:g:bob:E:P" gives [GROUP_KEY3, g, bob, E, P], so there the sender is p[2].
        String[] p = line.split(":", 5);
        switch (p[0]) {
            case "USERS": // USERS:<u1,u2,...>
                List<User> users = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (String u : p[1].split(",")) {
                    // Empty names are skipped: "USERS:" yields one empty string, and so does a
                    // doubled comma.
                    if (u.isEmpty()) continue;
                    users.add(new User(u));
                    names.add(getDisplayNameFor(this, u));
                }
                // Both lists are replaced together on the UI thread so positions keep matching.
                runOnUiThread(() -> {
                    userEntries.clear();
                    userEntries.addAll(users);
                    usersAdapter.clear();
                    usersAdapter.addAll(names);
                });
                break;
            case "PUBKEY": // PUBKEY:<user>:<pubB64 o NOT_FOUND>
                SimpleE2E.onServerPubKey(this, p[1], p[2]);
                break;
            case "PUBKEY_ROTATE": // PUBKEY_ROTATE:<from>: il contatto ha una nuova chiave
                // The peer has a new key, so it is fetched again.
                send("PUBKEY_GET:" + p[1]);
                break;
            case "MSG":        // MSG:<from>:<eph>:<payload>
            case "AUDIO":      // AUDIO:<from>:<file>:<Base64>
            case "GROUP_KEY3": // GROUP_KEY3:<group>:<from>:<eph>:<payload>
                boolean group = p[0].equals("GROUP_KEY3");
                String from = group ? p[2] : p[1];
                // Without a pinned key for the sender, the whole raw line is queued and the key
                // requested. Each queued line sends its own PUBKEY_GET.
                if (SimpleE2E.getPeerPublicKeyB64(this, from) == null) {
                    pendingInbound.computeIfAbsent(from, k -> new CopyOnWriteArrayList<>()).add(line);
                    send("PUBKEY_GET:" + from);
                } else if (p[0].equals("AUDIO")) {
                    receiveAudio(from, p[2], p[3]);
                } else {
                    // One-element array used as an out-parameter: decryptFrom sets it when the
                    // message counter was already seen.
                    boolean[] replay = new boolean[1];
                    String plain = SimpleE2E.decryptFrom(this, nickname, from,
                            p[group ? 3 : 2], p[group ? 4 : 3], replay);
                    if (replay[0]) break; // contatore già visto: scartato
                    // For GROUP_KEY3 the plaintext is the group key; it is stored under the group
                    // name and not shown as a message.
                    if (group) setGroupKeyB64(p[1], plain);
                    else addMessage(from, new Message(false, plain, null));
                }
                break;
            default: // righe non gestite (USER_OK, ...)
        }
    }

    // Vocale scritto da AudioHelper.sendTo: 0xE1 0x0C, IV di 12 byte, poi AES-GCM
    private void receiveAudio(String from, String fileName, String b64) throws Exception {
        byte[] data = Base64.decode(b64, Base64.NO_WRAP);
        // 30 bytes is the minimum: a 2-byte header, a 12-byte IV and a 16-byte GCM tag, so an
        // empty voice still passes. Anything shorter or with another header is dropped silently.
        if (data.length < 30 || data[0] != (byte) 0xE1 || data[1] != (byte) 0x0C) return;
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, AudioHelper.CryptoE2E.deriveAudioChatKey(this, nickname, from),
                new GCMParameterSpec(128, data, 2, 12));
        // Ciphertext and tag start at offset 14. A tag mismatch throws, and the reader loop prints
        // it.
        byte[] audio = c.doFinal(data, 14, data.length - 14);
        File dir = new File(getFilesDir(), "voice");
        if (!dir.exists()) dir.mkdirs();
        // Only the last path segment of the sent name is kept: "a/b/v.m4a" becomes voice/v.m4a. A
        // name that repeats overwrites the earlier file.
        File file = new File(dir, new File(fileName).getName());
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(audio);
        }
        addMessage(from, new Message(false, null, file));
    }

    static List<Message> chat(String peer) {
        // computeIfAbsent is atomic on the ConcurrentHashMap, so all callers for one peer share
        // the same CopyOnWriteArrayList.
        return chats.computeIfAbsent(peer, k -> new CopyOnWriteArrayList<>());
    }

    // Aggiunge alla chat e la mostra se è aperta
    static void addMessage(String peer, Message m) {
        chat(peer).add(m);
        // Read once into a local so it cannot turn null between the check and the post.
        ChatActivity open = ChatActivity.current;
        if (open != null && peer.equals(open.peer)) open.runOnUiThread(() -> open.show(m));
    }

    private static void send(String line) {
        // Queued on the executor. The writer is fetched when the task runs and is locked so
        // concurrent lines stay whole.
        executorService.submit(() -> {
            try {
                BufferedWriter out = getOutStream();
                synchronized (out) {
                    out.write(line + "\n");
                    out.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public List<User> getUserEntries() {
        // A copy, so callers on other threads never iterate the list the UI thread clears and
        // refills.
        return new ArrayList<>(userEntries);
    }

    public static String getNickname() {
        return nickname;
    }

    // Nessun alias impostato: si mostra lo username
    public static String getDisplayNameFor(Context context, String username) {
        // No alias is stored, so this is always the username itself.
        return username;
    }

    public static BufferedWriter getOutStream() {
        return ConnectionManager.out;
    }

    public static void setGroupKeyB64(String group, String keyB64) {
        // Stored under the group name; apply() writes to disk asynchronously.
        instance.getSharedPreferences("group_keys", MODE_PRIVATE).edit().putString(group, keyB64).apply();
    }

    // Cifra per l'utente (chiedendo prima la sua chiave se manca) e invia MSG
    public static void sendMessageTo(String user, String text) {
        try {
            // Polls every 100 ms for up to 3000 ms, about 30 checks. It sleeps, so callers run it
            // off the main thread.
            if (SimpleE2E.getPeerPublicKeyB64(instance, user) == null) {
                send("PUBKEY_GET:" + user);
                long deadline = System.currentTimeMillis() + 3000;
                while (SimpleE2E.getPeerPublicKeyB64(instance, user) == null && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100);
                }
            }
            SimpleE2E.Box box = SimpleE2E.encryptFor(instance, nickname, user, text);
            // Also reached when the key never arrived within the wait.
            if (box == null) return; // chiave non disponibile
            BufferedWriter out = getOutStream();
            synchronized (out) {
                out.write("MSG:" + user + ":" + box.ephemeralPubB64 + ":" + box.payload + "\n");
                out.flush();
            }
            // The own copy is stored only after the write succeeded; an exception skips it.
            addMessage(user, new Message(true, text, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void flushPendingInbound(String peer) {
        // remove() hands the lines to one caller only. Replaying through handleLine queues a line
        // again if the key is still missing.
        List<String> kept = pendingInbound.remove(peer);
        if (kept == null || instance == null) return;
        for (String line : kept) {
            try {
                instance.handleLine(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Sovrascrive il file in tre passaggi (zeri, uni, byte casuali), poi lo cancella
    public static void secureDeleteFileDOD3Passages(File file) throws IOException {
        // A null or missing file is a no-op.
        if (file == null || !file.exists()) return;
        long length = file.length();
        byte[] buf = new byte[8192];
        SecureRandom random = new SecureRandom();
        // "rws" makes each write reach the storage device, content and metadata, before returning.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rws")) {
            for (int pass = 0; pass < 3; pass++) {
                raf.seek(0);
                for (long done = 0; done < length; done += buf.length) {
                    // Pass 0 writes zeros and pass 1 writes 0xFF. Pass 2 draws fresh random bytes
                    // for every chunk.
                    if (pass == 2) random.nextBytes(buf);
                    else Arrays.fill(buf, (byte) (pass == 0 ? 0x00 : 0xFF));
                    // The last chunk is cut to what remains: 20000 bytes are written as 8192, 8192
                    // and 3616.
                    raf.write(buf, 0, (int) Math.min(buf.length, length - done));
                }
            }
        }
        // A failed delete is reported as an IOException after all three passes are done.
        if (!file.delete()) throw new IOException("Cancellazione fallita: " + file);
    }
}
