/*
 * Records microphone audio to an m4a file in the app's private "voice" folder, then encrypts it
 * and streams it to one peer over the chat connection. start() opens a fresh recording, stopping
 * any earlier one, and stop() ends it. sendTo() stops the recording, checks the file size and the
 * peer's key, and sends a text header, the AES-GCM payload on the raw stream and a closing line,
 * then deletes the file. currentFile ties these calls together: start() sets it and each deletion
 * clears it. The nested key derivation turns an ECDH secret into an AES key, using the two names
 * in a fixed order.
 */
package com.example.chatclient;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AudioHelper {
    private final Context ctx;
    private MediaRecorder recorder;
    /**
     * Holds the file from the last start(); it is null before any recording and after each delete,
     * and sendTo then refuses with an IOException.
     */
    private File currentFile;

    public AudioHelper(Context ctx) { this.ctx = ctx; }

    /**
     * Returns null both before the first recording and once a send or a short-audio rejection has
     * deleted the file.
     */
    public String getCurrentPath() { return currentFile != null ? currentFile.getAbsolutePath() : null; }

    public void start() {
        // Ends any recording still running so a second start() never leaves two recorders open.
        // This also costs the 150 ms pause in stop().
        stop();
        try {
            File dir = new File(ctx.getFilesDir(), "voice");
            if (!dir.exists()) dir.mkdirs();
            // Names each file after the current time in milliseconds, so separate recordings get
            // separate files.
            currentFile = new File(dir, "rec_" + System.currentTimeMillis() + ".m4a");

            // MediaRecorder needs its setters in this order: source, then output format, then
            // encoder and its parameters, and the output file before prepare().
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(currentFile.getAbsolutePath());

            // limite 2 minuti + stop soft tramite callback
            recorder.setMaxDuration(2 * 60 * 1000); // 120000 ms
            // When the 120 s cap is hit, the recorder is stopped and released here, but
            // currentFile still points at the written file, so sendTo() can send the capped clip.
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // stop soft
                    try {
                        mr.stop();
                    } catch (Exception ignored) {
                    }
                    try {
                        mr.release();
                    } catch (Exception ignored) {
                    }
                    // Avvisa utente sul main thread
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(ctx, "Limite 2 minuti raggiunto", Toast.LENGTH_SHORT).show());
                    // Feedback aptico (300 ms)
                    try {
                        // Failures in the vibration are only printed, so the stop and the toast
                        // above still take effect.
                        Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vib != null) {
                            // VibrationEffect exists only from API 26 (O); older devices use the
                            // plain millisecond overload.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vib.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vib.vibrate(300);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // prepare() must succeed before start(), and either one throwing lands in the catch
            // below.
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // A failed start only shows a toast. currentFile stays set to a name that may hold no
            // data, so sendTo() depends on its exists() and size checks.
            Toast.makeText(ctx, "Errore registrazione: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void stop() {
        if (recorder != null) {
            // MediaRecorder.stop() throws if little or no data was recorded. That exception is
            // swallowed so release() and the null reset still run.
            try { recorder.stop(); } catch (Exception ignore) {}
            try { recorder.release(); } catch (Exception ignore) {}
            recorder = null;
        }
        // Pauses the calling thread for 150 ms on every call, even when no recorder was active.
        try { Thread.sleep(150); } catch (InterruptedException ignore) {}
    }

    /**
     * Returns false when the clip is too short or the peer key is not usable, returns true after
     * the whole payload and closing line are written, and throws IOException when there is no file
     * or the stream fails.
     */
    public boolean sendTo(String peerUsername, BufferedWriter out, OutputStream rawOut) throws IOException {
        if (currentFile == null || !currentFile.exists()) throw new IOException("Nessun file audio");
        stop();
        long rawSize = currentFile.length();
        // A clip under 2048 bytes is deleted and not sent. In contrast, the key checks below
        // return false but keep the file, so the user can retry the same recording.
        if (rawSize < 2048) {
            Toast.makeText(ctx, "Audio troppo corto (" + rawSize + " B). Tieni premuto pi\u00f9 a lungo.", Toast.LENGTH_SHORT).show();
            secureDeleteCurrent();
            return false;
        }
        try {
            // Sending is blocked while the peer's key change awaits confirmation or no key is
            // stored for them.
            if (SimpleE2E.hasPendingKeyChange(peerUsername) || SimpleE2E.isUserKeyMissing(ctx, peerUsername)) {
                Toast.makeText(ctx, "Invio bloccato: chiave di " + peerUsername + " non disponibile/da confermare.", Toast.LENGTH_LONG).show();
                return false;
            }
            // ensure pubkey
            String peerPubB64 = SimpleE2E.getPeerPublicKeyB64(ctx, peerUsername);
            if (peerPubB64 == null) {
                // Writes under the same lock as the audio block so this request line cannot land
                // inside another stream. The method still returns false, and the caller must retry
                // after the key arrives.
                synchronized (out) { out.write("PUBKEY_GET:"+peerUsername+"\n"); out.flush(); }
                Toast.makeText(ctx, "Richiesta chiave per " + peerUsername + "... riprova dopo.", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) { Toast.makeText(ctx, "Impossibile inviare ora (chiave). Riprova.", Toast.LENGTH_SHORT).show(); return false; }
        FileInputStream in = null;
        try {
            String senderUser = MainActivity.getNickname();
            // Both ends derive the same AES key from ECDH between this user's private key and the
            // peer's pinned public key.
            SecretKeySpec k = CryptoE2E.deriveAudioChatKey(ctx, senderUser, peerUsername);
            // Each message gets a fresh random 12-byte IV and a 128-bit GCM tag.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, k, spec);
            // Declared size = 2 marker bytes + 12-byte IV + ciphertext of the same length as the
            // file + 16-byte tag. For example, a 10000-byte file gives 10030.
            long encSize = 14 + rawSize + 16;
            String msg = "AUDIO_SEND:" + peerUsername + ":" + currentFile.getName() + ":" + encSize + "\n";
            // The lock is held from the header to FINE_AUDIO, so no other line lands inside the
            // raw payload.
            synchronized (out) {
                out.write(msg); out.flush();
                // The payload starts with two fixed bytes, followed by the IV and then the
                // ciphertext.
                rawOut.write(0xE1); rawOut.write(0x0C); rawOut.write(iv);
                in = new FileInputStream(currentFile);
                byte[] buf = new byte[8192]; int read;
                while ((read = in.read(buf)) != -1) {
                    // The file is encrypted in 8 KB chunks. update() can return null or an empty
                    // array, so only non-empty output is written, and the tag comes from
                    // doFinal().
                    byte[] enc = c.update(buf, 0, read);
                    if (enc != null && enc.length > 0) rawOut.write(enc);
                }
                byte[] tail = c.doFinal();
                if (tail != null && tail.length > 0) rawOut.write(tail);
                // out is flushed before the raw bytes and rawOut before FINE_AUDIO, so buffered
                // text and binary keep their order when both streams feed the same connection.
                rawOut.flush();
                out.write("FINE_AUDIO\n"); out.flush();
            }
            return true;
        } catch (Exception e) {
            // Any crypto or I/O error becomes an IOException, with the cause kept.
            throw new IOException("audio send fail: " + e.getMessage(), e);
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            // The recording is deleted whether the send succeeded or failed, so a failed send
            // cannot be retried with the same clip.
            secureDeleteCurrent();
        }
    }

    /**
     * Deletes with MainActivity's helper and falls back to a plain delete() if that throws. It
     * clears currentFile in both cases.
     */
    private void secureDeleteCurrent() {
        if (currentFile == null) return;
        try { MainActivity.secureDeleteFileDOD3Passages(currentFile); }
        catch (Throwable t) { try { if (currentFile.exists()) currentFile.delete(); } catch (Throwable ignore) {} }
        currentFile = null;
    }

    // ===== CryptoE2E minimal for audio chat (V2-like) =====
    static final class CryptoE2E {
        /**
         * Throws IllegalStateException when this user's private key or the peer's pinned public
         * key is missing. The peer key is decoded as an X.509 EC key.
         */
        public static SecretKeySpec deriveAudioChatKey(android.content.Context ctx,
                                                       String me,
                                                       String peer) throws Exception {
            java.security.PrivateKey myPriv = SimpleE2E.KeyManager.getMyPrivate(ctx, me);
            if (myPriv == null) throw new IllegalStateException("Chiave privata mancante per " + me);
            String peerB64 = SimpleE2E.getPeerPublicKeyB64(ctx, peer);
            if (peerB64 == null) throw new IllegalStateException("Chiave pubblica non pinnata per " + peer);
            byte[] peerRaw = android.util.Base64.decode(peerB64, android.util.Base64.NO_WRAP);
            java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
            java.security.PublicKey peerPub = kf.generatePublic(new java.security.spec.X509EncodedKeySpec(peerRaw));
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(myPriv);
            ka.doPhase(peerPub, true);
            byte[] shared = ka.generateSecret();
            byte[] salt = "e2e:v2:audio:salt".getBytes(StandardCharsets.UTF_8);
            // The names are ordered case-insensitively so both sides build the same info string.
            // For me "bob" and peer "Alice", the pair is "Alice|bob" on either device.
            String pair = (me.compareToIgnoreCase(peer) <= 0) ? (me + "|" + peer) : (peer + "|" + me);
            byte[] info = ("e2e:v2:audio:" + pair).getBytes(StandardCharsets.UTF_8);
            // HKDF with HMAC-SHA256 (extract+expand minimal)
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(shared);
            ByteArrayOutputStream okm = new ByteArrayOutputStream();
            byte[] t = new byte[0];
            int okmLen = 32;
            int pos = 0; byte counter = 1;
            // The expand loop chains the previous block, the info and a counter from 1. With
            // SHA-256's 32-byte output and okmLen 32, it runs exactly once.
            while (pos < okmLen) {
                mac.init(new SecretKeySpec(prk, "HmacSHA256"));
                mac.update(t);
                mac.update(info);
                mac.update(counter);
                t = mac.doFinal();
                int cp = Math.min(t.length, okmLen - pos);
                okm.write(t, 0, cp);
                pos += cp; counter++;
            }
            // The 32 output bytes form an AES-256 key.
            return new SecretKeySpec(okm.toByteArray(), "AES");
        }
    }
}
