/*
 * End-to-end message encryption built from static helpers. Each user has one P-256 EC key pair in
 * the e2e_keys_v1 preferences, used both to sign and for key agreement. Peer public keys reported
 * by the server are pinned on first sight in e2e_peers_v1, and a later different key is either
 * auto-accepted or parked in pendingKeyChanges for the user to confirm. encryptFor combines a
 * per-message ephemeral ECDH key with the peer's pinned key, derives an AES-256 key by
 * HKDF-SHA256, encrypts with AES-GCM under a JSON AAD carrying a counter, and signs everything
 * with the sender's static key. decryptFrom verifies the signature, checks the counter against
 * e2e_ctr_v1 and reverses the steps. A key pair from ensureStaticKey and a pinned peer key are
 * required before either call; localEncrypt and localDecrypt separately protect stored text under
 * a password.
 */
package com.example.chatclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SimpleE2E {

    /**
     * Private keys are stored as Base64 PKCS#8 and public keys as Base64 X.509, both keyed by the
     * user id.
     */
    private static final String PREF_KEYS = "e2e_keys_v1";     // priv_<id> / pub_<id> (coppia EC usata per ECDSA ed ECDH)
    private static final String PREF_PEERS = "e2e_peers_v1";   // <id> -> pubB64
    private static final String PREF_CTR = "e2e_ctr_v1";      // send_<from>_<to> e recv_<my>_<from>

    /**
     * Only static members are used, so no instance is ever created.
     */
    private SimpleE2E() {
    }

    // Combina due id in ordine stabile
    private static String sort2(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        // Null ids become empty strings. The comparison ignores case, so sort2("bob","Alice") and
        // sort2("Alice","bob") both give "Alice|bob". This lets sender and receiver build the same
        // HKDF info whichever side is "from".
        return (a.compareToIgnoreCase(b) <= 0) ? (a + "|" + b) : (b + "|" + a);
    }

    /**
     * These three accessors treat a null peer as having no pending key. Entries are added by
     * onServerPubKey when a pinned key changes after the first run.
     */
    public static boolean hasPendingKeyChange(String from) {
        return from != null && pendingKeyChanges.containsKey(from);
    }

    public static String getPendingKey(String from) {
        return from == null ? null : pendingKeyChanges.get(from);
    }

    public static void clearPendingKey(String from) {
        if (from != null) pendingKeyChanges.remove(from);
    }

    /**
     * localDecrypt uses this prefix to tell encrypted stored values apart from older plaintext
     * values.
     */
    private static final String LOCAL_VER = "L1"; // prefisso versione

    /**
     * Returns "L1:<iv>:<ct>" in Base64. The ciphertext carries the 16-byte GCM tag, from the
     * 128-bit tag length. A random 12-byte IV per call makes equal plaintexts encrypt differently.
     * Base64 never contains ':', so localDecrypt can split on it safely.
     */
    public static String localEncrypt(String password, String plaintext) throws Exception {
        // deriva chiave AES da password
        SecretKeySpec aesKey = CryptoUtils.deriveAESKey(password);
        // AES-GCM con IV random 12 byte
        byte[] iv = new byte[12];
        new java.security.SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, aesKey, new javax.crypto.spec.GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        return LOCAL_VER + ":" +
                android.util.Base64.encodeToString(iv, android.util.Base64.NO_WRAP) + ":" +
                android.util.Base64.encodeToString(ct, android.util.Base64.NO_WRAP);
    }

    /**
     * Null returns null, and any value without the "L1:" prefix is returned unchanged as
     * plaintext. A wrong password or altered data makes doFinal throw instead of returning
     * garbage. The split limit of 3 keeps the Base64 fields intact.
     */
    public static String localDecrypt(String password, String stored) throws Exception {
        if (stored == null) return null;
        if (!stored.startsWith(LOCAL_VER + ":")) {
            // legacy: testo in chiaro
            return stored;
        }
        String[] parts = stored.split(":", 3);
        if (parts.length != 3) throw new IllegalArgumentException("Formato locale non valido");
        byte[] iv = android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP);
        byte[] ct = android.util.Base64.decode(parts[2], android.util.Base64.NO_WRAP);

        SecretKeySpec aesKey = CryptoUtils.deriveAESKey(password);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, aesKey, new javax.crypto.spec.GCMParameterSpec(128, iv));
        byte[] pt = c.doFinal(ct);
        String out = new String(pt, StandardCharsets.UTF_8);
        // The plaintext and input buffers are zeroed once the result String exists; the String
        // itself cannot be wiped.
        Arrays.fill(pt, (byte) 0);
        Arrays.fill(ct, (byte) 0);
        Arrays.fill(iv, (byte) 0);
        return out;
    }

    /**
     * Holds, per peer, a newly reported public key that differs from the pinned one and awaits
     * user confirmation. It is kept in memory only, so a process restart empties it.
     */
    private static final Map<String, String> pendingKeyChanges = new ConcurrentHashMap<>();

    /* =========================================================
     *    TOFU / pinning peer (pubkey pubblica)
     * ========================================================= */
    public static void onServerPubKey(Context context, String peer, String pubB64) {
        if (peer == null) return;

        // A null key or the "NOT_FOUND" reply, in any case, flags the peer as lacking a key and
        // leaves any existing pin untouched.
        if (pubB64 == null || "NOT_FOUND".equalsIgnoreCase(pubB64.trim())) {
            markUserKeyMissing(context, peer);
            return;
        }
        clearUserKeyMissing(context, peer);
        final String serverPub = pubB64.trim();

        SharedPreferences peers = context.getSharedPreferences(PREF_PEERS, Context.MODE_PRIVATE);
        String pinned = peers.getString(peer, null);

        if (pinned == null) {
            // Primo pin
            peers.edit().putString(peer, serverPub).apply();
            // MainActivity.flushPendingInbound is called once a key is pinned, so inbound items
            // held for this peer can be processed. Re-reporting the same pinned key does nothing.
            MainActivity.flushPendingInbound(peer);
        } else if (!pinned.equals(serverPub)) {
            // La chiave del peer è cambiata
            SharedPreferences appMeta = context.getSharedPreferences("app_meta", Context.MODE_PRIVATE);
            boolean firstRunDone = appMeta.getBoolean("first_run_done", false);

            // Before the app marks its first run done, a changed key is accepted silently. The
            // send and receive counters for this pair are removed so numbering restarts at 1, the
            // pin is replaced, and any pending entry is dropped.
            if (!firstRunDone) {
                // Primo avvio dopo (re)install: auto-accetta la nuova chiave
                String my = MainActivity.getNickname();
                context.getSharedPreferences(PREF_CTR, Context.MODE_PRIVATE).edit()
                        .remove("send_" + my + "_" + peer).remove("recv_" + my + "_" + peer).apply();
                peers.edit().putString(peer, serverPub).apply();
                clearPendingKey(peer);
                MainActivity.flushPendingInbound(peer);

                // Posted to the main looper because this method may run on a background thread,
                // and a Toast must be shown from the UI thread.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context,
                                "Chiave di " + peer + " aggiornata automaticamente (reinstall).",
                                Toast.LENGTH_LONG).show()
                );
            } else {
                // Comportamento classico: segnala e chiedi conferma all’utente
                pendingKeyChanges.put(peer, serverPub);
            }
        }
    }

    /**
     * Users the server reported as having no published key. It is filled and cleared only by
     * onServerPubKey and the two methods below. The set is held in memory only, and the Context
     * arguments are not used.
     */
    private static final Set<String> usersWithMissingKey =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static void markUserKeyMissing(Context context, String userId) {
        if (userId == null) return;
        usersWithMissingKey.add(userId);
    }

    public static void clearUserKeyMissing(Context context, String userId) {
        if (userId == null) return;
        usersWithMissingKey.remove(userId);
    }

    public static boolean isUserKeyMissing(Context context, String userId) {
        if (userId == null) return false;
        return usersWithMissingKey.contains(userId);
    }

    /**
     * Returns the pinned key, not the latest server report, or null when the peer was never
     * pinned.
     */
    public static String getPeerPublicKeyB64(Context context, String peer) {
        if (peer == null) return null;
        return context.getSharedPreferences(PREF_PEERS, Context.MODE_PRIVATE).getString(peer, null);
    }

    /* =========================================================
     *   KDF v2 = HKDF-SHA256 (extract+expand) + binding di sessione
     *   Incorpora: salt costante, info con IDs ordinati.
     * ========================================================= */

    /**
     * HMAC-SHA256
     */
    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * HKDF-Extract(salt, IKM) -> PRK
     */
    private static byte[] hkdfExtract(byte[] salt, byte[] ikm) throws Exception {
        // With a null salt, HKDF uses a hash-length block of zero bytes; kdfV2 always passes its
        // own salt.
        if (salt == null) salt = new byte[32]; // zeros
        return hmac(salt, ikm);
    }

    /**
     * HKDF-Expand(PRK, info, L)
     */
    private static byte[] hkdfExpand(byte[] prk, byte[] info, int length) throws Exception {
        // Each block is T(i) = HMAC(PRK, T(i-1) || info || i), where write(int) emits only the low
        // byte of i. Blocks are concatenated until length bytes are filled. For the 32 bytes kdfV2
        // asks for, one SHA-256 block suffices.
        byte[] okm = new byte[length];
        byte[] t = new byte[0];
        int offset = 0;
        int i = 1;
        while (offset < length) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(t);
            if (info != null) baos.write(info);
            baos.write(i);
            t = hmac(prk, baos.toByteArray());
            int toCopy = Math.min(t.length, length - offset);
            System.arraycopy(t, 0, okm, offset, toCopy);
            offset += toCopy;
            i++;
        }
        return okm;
    }

    /**
     * KDF v2: HKDF-SHA256 con salt costante e info che include:
     * - etichetta di protocollo
     * - id ordinati della sessione
     */
    private static SecretKeySpec kdfV2(byte[] ikm, String from, String to) throws Exception {
        byte[] salt = "e2e:v2:salt".getBytes(StandardCharsets.UTF_8);
        // For example, a message between "bob" and "alice" uses info "e2e:v2:alice|bob" in both
        // directions. The derived key is tied to that pair of ids.
        String label = "e2e:v2:" + sort2(from, to);
        byte[] info = label.getBytes(StandardCharsets.UTF_8);
        byte[] prk = hkdfExtract(salt, ikm);          // Extract
        byte[] okm = hkdfExpand(prk, info, 32);       // Expand -> 256-bit
        return new SecretKeySpec(okm, "AES");
    }

    /* =========================================================
     *          Contatori per sessione
     * ========================================================= */

    private static long nextSendCounter(Context c, String from, String to) {
        // The counter is read, incremented and stored, so the first message from one user to a
        // peer carries 1. Removing the key restarts numbering at 1.
        SharedPreferences sp = c.getSharedPreferences(PREF_CTR, Context.MODE_PRIVATE);
        String k = "send_" + from + "_" + to;
        long n = sp.getLong(k, 0L);
        n++;
        sp.edit().putLong(k, n).apply();
        return n;
    }

    // Memorizza l'ultimo contatore ricevuto; accetta solo contatori crescenti
    private static synchronized boolean acceptReceiveCounter(Context c, String from, String to, long ctr) {
        SharedPreferences sp = c.getSharedPreferences(PREF_CTR, Context.MODE_PRIVATE);
        String k = "recv_" + from + "_" + to;
        long last = sp.getLong(k, 0L);
        if (ctr <= last) return false;
        sp.edit().putLong(k, ctr).apply();
        return true;
    }

    /* =========================================================
     *                       ENCRYPT
     * =========================================================
     * Formato v2:
     *   v2|<IV_B64>|<CT_B64>|<AAD_B64>|<ECDSA_SIG_B64>
     * AAD = JSON minimale con from,to,ts,ctr,alg
     * Firma su: ephPub (header), aad, iv, ct
     */
    public static Box encryptFor(Context c,
                                 String from, String to, String plaintext) throws Exception {
        String peerPubB64 = getPeerPublicKeyB64(c, to);
        // Without a pinned key for the recipient there is nothing to encrypt to, so null is
        // returned instead of throwing.
        if (peerPubB64 == null) return null;

        PublicKey peerStatic = KeyManager.decodeECPublic(peerPubB64);

        // Chiave ad uso singolo (ECDH ephemerale)
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        // A fresh ephemeral pair per message means each message gets its own ECDH secret with the
        // peer's static key.
        KeyPair eph = kpg.generateKeyPair();

        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(eph.getPrivate());
        ka.doPhase(peerStatic, true);
        byte[] shared = ka.generateSecret();

        // KDF v2 (HKDF-SHA256) + binding (id ordinati)
        SecretKeySpec aes = kdfV2(shared, from, to);

        // AAD di binding
        long ctr = nextSendCounter(c, from, to);
        long ts = System.currentTimeMillis();
        String alg = "p256-gcm"; // descrittivo
        String aadJson = "{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"ts\":" + ts + ",\"ctr\":" + ctr + ",\"alg\":\"" + alg + "\"}";
        byte[] aad = aadJson.getBytes(StandardCharsets.UTF_8);

        // AES-GCM
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, aes, new GCMParameterSpec(128, iv));
        // The AAD is authenticated but not encrypted, so decryptFrom can read ctr from it. Any
        // change to it makes GCM decryption fail.
        gcm.updateAAD(aad);
        byte[] ct = gcm.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

        // Firma ECDSA del mittente su: ephPub (nell'header box), AAD, IV, CT
        PrivateKey myPriv = KeyManager.getMyPrivate(c, from); // viene letta dalle e2e_keys_v1
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(myPriv);
        // The ephemeral public key travels outside the wire string, in Box. Signing it ties that
        // header to the payload.
        sig.update(eph.getPublic().getEncoded()); // binding con la parte header (coperto dalla firma)
        sig.update(aad);
        sig.update(iv);
        sig.update(ct);
        byte[] signature = sig.sign();

        // Wire payload v2
        String wire = "v2|" +
                Base64.encodeToString(iv, Base64.NO_WRAP) + "|" +
                Base64.encodeToString(ct, Base64.NO_WRAP) + "|" +
                Base64.encodeToString(aad, Base64.NO_WRAP) + "|" +
                Base64.encodeToString(signature, Base64.NO_WRAP);

        String ephPubB64 = Base64.encodeToString(eph.getPublic().getEncoded(), Base64.NO_WRAP);
        return new Box(ephPubB64, wire);
    }

    /* =========================================================
     *                       DECRYPT
     * =========================================================
     * Supporta v2 (firma + AAD)
     */
    public static String decryptFrom(Context c,
                                     String my,
                                     String from,
                                     String ephPubHeaderB64,
                                     String wire,
                                     boolean[] outReplay) throws Exception {
        // A limit of 5 splits off exactly the version tag and four Base64 fields; anything else,
        // or a tag other than "v2", is rejected.
        String[] p = wire.split("\\|", 5);
        if (p.length != 5 || !"v2".equals(p[0])) throw new IllegalArgumentException("Bad payload");

        byte[] iv = Base64.decode(p[1], Base64.NO_WRAP);
        byte[] ct = Base64.decode(p[2], Base64.NO_WRAP);
        byte[] aad = Base64.decode(p[3], Base64.NO_WRAP);
        byte[] sgn = Base64.decode(p[4], Base64.NO_WRAP);

        String peerPubB64 = getPeerPublicKeyB64(c, from);
        if (peerPubB64 == null) throw new IllegalStateException("Missing pinned pubkey for " + from);
        PublicKey senderPub = KeyManager.decodeECPublic(peerPubB64);

        // Verifica firma (stesso ordine di update del sender)
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initVerify(senderPub);
        PublicKey ephPubDecoded = KeyManager.decodeECPublic(ephPubHeaderB64);
        // The signed data must be fed in the same order as encryptFor used: ephemeral key, AAD,
        // IV, ciphertext.
        sig.update(ephPubDecoded.getEncoded()); // equivale a eph.getPublic().getEncoded()
        sig.update(aad);
        sig.update(iv);
        sig.update(ct);
        if (!sig.verify(sgn)) throw new SecurityException("Bad ECDSA signature");

        // Contatore registrato solo dopo una firma valida
        long receivedCtr = parseCtr(new String(aad, StandardCharsets.UTF_8));
        // A missing or non-increasing counter does not stop decryption; it only sets outReplay[0]
        // to true. This method never sets it to false, so callers must pass a cleared array of at
        // least one element.
        if (receivedCtr < 0 || !acceptReceiveCounter(c, my, from, receivedCtr)) {
            outReplay[0] = true; // contatore mancante o non accettato
        }

        // ECDH: chiave effimera del mittente + chiave privata statica del destinatario
        PrivateKey myPriv = KeyManager.getMyPrivate(c, my);
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(myPriv);
        // The recipient's static private key with the sender's ephemeral public key yields the
        // same secret the sender computed from the reverse pair.
        ka.doPhase(ephPubDecoded, true);
        byte[] shared = ka.generateSecret();

        // Stessa KDF (ordine id invariato)
        SecretKeySpec aes = kdfV2(shared, my, from);

        // AES-GCM
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(128, iv));
        gcm.updateAAD(aad);
        // A wrong key, or an altered IV, AAD or ciphertext, makes doFinal throw rather than return
        // text.
        byte[] pt = gcm.doFinal(ct);
        return new String(pt, StandardCharsets.UTF_8);
    }

    private static long parseCtr(String aadJson) {
        // parsing banale per "ctr": per evitare dipendenze
        if (aadJson == null) return -1;
        int i = aadJson.indexOf("\"ctr\":");
        if (i < 0) return -1;
        // Skips the six characters of "ctr": and then collects the digits that follow. For
        // example, {"ctr":42,...} gives 42. No digits, or a number too large for a long, makes
        // parseLong fail, and -1 is returned.
        i += 6;
        int j = i;
        while (j < aadJson.length() && Character.isDigit(aadJson.charAt(j))) j++;
        try {
            return Long.parseLong(aadJson.substring(i, j));
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Pairs the Base64 ephemeral public key, which decryptFrom needs as ephPubHeaderB64, with the
     * "v2|..." wire payload.
     */
    public static final class Box {
        public final String ephemeralPubB64;
        public final String payload;

        public Box(String e, String p) {
            ephemeralPubB64 = e;
            payload = p;
        }
    }

    /**
     * Gestione delle chiavi (una sola coppia EC per user)
     */
    public static final class KeyManager {

        /**
         * Rigenera la coppia (sovrascrive pub/priv in SharedPreferences) e azzera i contatori
         */
        public static void regenerateKey(Context c, String user) throws Exception {
            // The new pair overwrites any old one. Peers keep their pinned copy of the old public
            // key until the server reports the new one.
            SharedPreferences sp = c.getSharedPreferences(PREF_KEYS, Context.MODE_PRIVATE);
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = g.generateKeyPair();
            String priv = Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP);
            String pub = Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP);
            sp.edit()
                    .putString("priv_" + user, priv)
                    .putString("pub_" + user, pub)
                    .apply();
            SharedPreferences.Editor ctr = c.getSharedPreferences(PREF_CTR, Context.MODE_PRIVATE).edit();
            // Only counters for peers with a pinned key are removed, in both directions for this
            // user, so numbering restarts at 1.
            for (String peer : c.getSharedPreferences(PREF_PEERS, Context.MODE_PRIVATE).getAll().keySet()) {
                ctr.remove("send_" + user + "_" + peer).remove("recv_" + user + "_" + peer);
            }
            ctr.apply();
        }

        public static void ensureStaticKey(Context c, String user) throws Exception {
            SharedPreferences sp = c.getSharedPreferences(PREF_KEYS, Context.MODE_PRIVATE);
            // Does nothing when both halves already exist; otherwise it creates and stores a pair
            // the same way regenerateKey does, without touching counters.
            if (sp.contains("priv_" + user) && sp.contains("pub_" + user)) return;
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = g.generateKeyPair();
            String priv = Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP);
            String pub = Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP);
            sp.edit().putString("priv_" + user, priv)
                    .putString("pub_" + user, pub)
                    .apply();
        }

        public static String getMyPublicB64(Context c, String user) {
            SharedPreferences sp = c.getSharedPreferences(PREF_KEYS, Context.MODE_PRIVATE);
            return sp.getString("pub_" + user, null);
        }

        static PrivateKey getMyPrivate(Context c, String user) throws Exception {
            SharedPreferences sp = c.getSharedPreferences(PREF_KEYS, Context.MODE_PRIVATE);
            String b64 = sp.getString("priv_" + user, null);
            // Returns null when the user has no stored key, which callers pass on to initSign or
            // init and which then throws there.
            if (b64 == null) return null;
            byte[] der = Base64.decode(b64, Base64.NO_WRAP);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
            KeyFactory kf = KeyFactory.getInstance("EC");
            return kf.generatePrivate(spec);
        }

        public static PublicKey decodeECPublic(String b64) throws Exception {
            // Expects Base64 of an X.509 SubjectPublicKeyInfo; malformed input throws from
            // decoding or from generatePublic.
            byte[] der = Base64.decode(b64, Base64.NO_WRAP);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
            KeyFactory kf = KeyFactory.getInstance("EC");
            return kf.generatePublic(spec);
        }
    }
}
