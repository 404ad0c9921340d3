/*
 * Shows and edits the signed-in user's profile: a status line and an avatar kept in the "profile"
 * preferences, plus a QR code of the user's nickname. Scanning another user's QR code validates
 * the text, sends CHECK_USER and LIST lines, and adds the nick to the "contacts_list" set in the
 * "contacts" preferences. Key regeneration reads that same set to warn each contact, then calls
 * SimpleE2E.KeyManager.regenerateKey, publishes the result with PUBKEY_SET, and sends one
 * PUBKEY_ROTATE line per contact. Picking an avatar stores its URI, shrinks the image to fit 128
 * pixels, and uploads it as a length-prefixed binary block. Network work runs on MainActivity's
 * executor or on a new thread, writes while holding the shared text writer's lock, and posts its
 * toasts back with runOnUiThread.
 */
package com.example.chatclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class ProfileActivity extends AppCompatActivity {

    private ImageView avatarImage;
    private EditText statusInput;
    private Button saveBtn;
    private Button regenerateKeyBtn;


    private ImageView qrImageView;
    private Button scanQrButton;

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the result
     * API requires. A null getContents() means the scan ended without a result, so nothing
     * happens; otherwise the scanned text is shown and handed to checkAndSaveContact.
     */
    private final ActivityResultLauncher<ScanOptions> qrScannerLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                if (result.getContents() != null) {
                    String contenuto = result.getContents();
                    Toast.makeText(this, "Scansionato: " + contenuto, Toast.LENGTH_SHORT).show();
                    checkAndSaveContact(contenuto);
                }
            });

    /**
     * The stored set is copied into a new HashSet before adding, because a set returned by
     * getStringSet must not be modified in place. Adding a nick that is already present leaves the
     * set unchanged, so duplicates are never stored.
     */
    private void saveContact(String contactNick) {
        SharedPreferences prefs = getSharedPreferences("contacts", MODE_PRIVATE);
        Set<String> set = new HashSet<>(prefs.getStringSet("contacts_list", new HashSet<>()));
        set.add(contactNick);
        prefs.edit().putStringSet("contacts_list", set).apply();
    }


    private void checkAndSaveContact(String nick) {
        // Same rule as a registered username, so the nick stays one field on one protocol line.
        if (!nick.matches(RegisterActivity.USERNAME_PATTERN)) {
            Toast.makeText(this, "Codice QR non valido", Toast.LENGTH_SHORT).show();
            return;
        }
        // Runs off the UI thread because it writes to the socket. Both lines are written while
        // holding the writer's monitor, so they go out back to back with no other thread's line
        // between them.
        MainActivity.executorService.submit(() -> {
            try {
                BufferedWriter out = MainActivity.getOutStream();
                if (out == null) {
                    runOnUiThread(() -> Toast.makeText(this, "Connessione non disponibile", Toast.LENGTH_LONG).show());
                    return;
                }
                synchronized (out) {
                    out.write("CHECK_USER:" + nick + "\n");
                    out.flush();

                    out.write("LIST" + "\n");
                    out.flush();

                    // The contact is stored as soon as both requests are flushed. No reply is read
                    // here, so the server's answer to CHECK_USER has no effect on whether the nick
                    // is saved. recreate() then rebuilds the activity on the UI thread.
                    saveContact(nick);
                    runOnUiThread(this::recreate);

                    runOnUiThread(() -> Toast.makeText(ProfileActivity.this, nick, Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                runOnUiThread(() -> Toast.makeText(ProfileActivity.this, "Errore verifica utente", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * The whole rotation runs as one executor task, started from the confirmation dialog. The
     * steps run in this order: warnings are queued while the old key still exists, the key is
     * regenerated after a one-second pause, and only then is the new public key published and each
     * contact sent a PUBKEY_ROTATE line.
     */
    private void regenerateMyKey() {
        MainActivity.executorService.submit(() -> {
            try {
                String myNick = MainActivity.getNickname();
                BufferedWriter out = MainActivity.getOutStream();
                if (out == null) {
                    runOnUiThread(() -> Toast.makeText(this, "Connessione non disponibile", Toast.LENGTH_LONG).show());
                    return;
                }


                SharedPreferences prefs = getSharedPreferences("contacts", MODE_PRIVATE);
                // Read once and reused for both the warning messages and the rotate lines, so the
                // same contacts receive both. The set is only iterated and never changed.
                Set<String> savedContacts = prefs.getStringSet("contacts_list", new HashSet<>());

                // Queued as its own task on the same executor instead of being run inline. Each
                // contact gets a plain text message built from myNick.
                MainActivity.executorService.submit(() -> {
                    for (String contact : savedContacts) {
                        MainActivity.sendMessageTo(contact, "[Sicurezza] " + myNick + " " + "ha rigenerato la propria chiave protezione ECC, avvia una nuova sessione di chat sicura ora..");
                    }
                });


                // Holds this task for one second after the warnings are queued and before
                // regenerateKey runs. An interruption lands in the outer catch, which aborts the
                // rotation and shows the error toast.
                Thread.sleep(1000); // Attendi 1 secondo


                SimpleE2E.KeyManager.regenerateKey(this, myNick);


                // If no public key comes back, PUBKEY_SET is skipped, but the rotate lines below
                // are still sent.
                String newPubB64 = SimpleE2E.KeyManager.getMyPublicB64(this, myNick);
                if (newPubB64 != null) {
                    synchronized (out) {
                        out.write("PUBKEY_SET:" + newPubB64 + "\n");
                        out.flush();
                    }
                }


                if (savedContacts != null && !savedContacts.isEmpty()) {
                    for (String contact : savedContacts) {
                        // Each rotate line has its own try, so a failure for one contact is logged
                        // and the loop moves on to the next.
                        try {
                            synchronized (out) {
                                out.write("PUBKEY_ROTATE:" + contact + "\n");
                                out.flush();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                runOnUiThread(() -> Toast.makeText(this, "Chiave ECC rigenerata e contatti avvisati", Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "Errore nella rigenerazione chiave", Toast.LENGTH_LONG).show());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        avatarImage = findViewById(R.id.profileImage);
        statusInput = findViewById(R.id.statusInput);
        saveBtn = findViewById(R.id.saveStatusButton);


        regenerateKeyBtn = findViewById(R.id.regenerateKeyButton);
        // This confirmation dialog is the only caller of regenerateMyKey in this class.
        regenerateKeyBtn.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("Rigenera chiave")
                    .setMessage("Vuoi rigenerare la tua chiave ECC?\n⚠️ Attenzione: i tuoi contatti dovranno accettare la nuova chiave.")
                    .setPositiveButton("Rigenera", (dialog, which) -> regenerateMyKey())
                    .setNegativeButton("Annulla", null)
                    .show();
        });

        qrImageView = findViewById(R.id.qrImageView);
        // The QR code holds only the nickname, which is the text checkAndSaveContact expects when
        // another device scans it. If encoding fails, generateQRCode returns null and the image
        // view stays empty.
        String utente = MainActivity.getNickname();
        Bitmap qrBitmap = generateQRCode(utente);
        qrImageView.setImageBitmap(qrBitmap);

        scanQrButton = findViewById(R.id.scanQrButton);
        scanQrButton.setOnClickListener(v -> startQrScanner());
        // Another screen can open this activity with the "start_qr_scan" extra to go straight to
        // the scanner.
        if (getIntent().getBooleanExtra("start_qr_scan", false)) {
            startQrScanner();
        }

        SharedPreferences prefs = getSharedPreferences("profile", MODE_PRIVATE);
        String savedStatus = prefs.getString("status", "");
        statusInput.setText(savedStatus);
        String savedUri = prefs.getString("avatarPath", null);
        // The avatar path is a URI string saved by the picker code below. An empty or missing
        // value, or any exception while loading it, falls back to default_avatar.
        if (savedUri != null && !savedUri.isEmpty()) {
            try {
                Uri uri = Uri.parse(savedUri);
                if (uri != null) {
                    avatarImage.setImageURI(uri);
                } else {
                    avatarImage.setImageResource(R.drawable.default_avatar);
                }
            } catch (Exception e) {
                e.printStackTrace();
                avatarImage.setImageResource(R.drawable.default_avatar);
            }
        } else {
            avatarImage.setImageResource(R.drawable.default_avatar);
        }

        // When an image is picked, its URI is shown and saved at once on the UI thread. Decoding,
        // resizing and upload then run on a new thread.
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        android.net.Uri pickedUri = result.getData().getData();
                        avatarImage.setImageURI(pickedUri);
                        SharedPreferences.Editor ed = getSharedPreferences("profile", MODE_PRIVATE).edit();
                        ed.putString("avatarPath", pickedUri.toString());
                        ed.apply();

                        new Thread(() -> {
                            try {
                                // The image is decoded at full size, then reduced by resizeAvatar
                                // before either copy is written.
                                InputStream in = getContentResolver().openInputStream(pickedUri);
                                Bitmap bmp = BitmapFactory.decodeStream(in);
                                in.close();
                                Bitmap resized = resizeAvatar(bmp);
                                // A PNG copy named after the nickname is kept in app storage. If
                                // writing it fails, the error is only logged and the upload below
                                // still runs.
                                try (FileOutputStream fos = new FileOutputStream(new File(getFilesDir(),
                                        "avatar_" + MainActivity.getNickname() + ".png"))) {
                                    resized.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                                // The network copy is a JPEG at quality 80, separate from the
                                // local PNG file.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                resized.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                                byte[] data = baos.toByteArray();

                                // The header's last field is the JPEG byte count, so the bytes
                                // after the newline can be read as one block of that length. For
                                // example, a 5000-byte image sends "AVATAR:<nick>:5000" followed
                                // by exactly 5000 bytes. Header and payload go to rawOut, not to
                                // the text writer.
                                String header = "AVATAR:" + MainActivity.getNickname() + ":" + data.length + "\n";
                                // Under the text stream's lock, so no line lands inside the payload.
                                synchronized (MainActivity.getOutStream()) {
                                    ConnectionManager.rawOut.write(header.getBytes(StandardCharsets.UTF_8));
                                    ConnectionManager.rawOut.write(data);
                                    ConnectionManager.rawOut.flush();
                                }

                                runOnUiThread(() -> Toast.makeText(ProfileActivity.this, "Avatar inviato", Toast.LENGTH_SHORT).show());
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(() -> Toast.makeText(ProfileActivity.this, "Errore invio avatar", Toast.LENGTH_SHORT).show());
                            }
                        }).start();
                    }
                });

        avatarImage.setOnClickListener(v -> apriGalleria());

        // Only the status is saved here, since the avatar URI is saved when it is picked. finish()
        // closes the screen after the save is queued with apply().
        saveBtn.setOnClickListener(v -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("status", statusInput.getText().toString());
            editor.apply();
            Toast.makeText(this, "Profilo salvato", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            avatarImage.setImageURI(uri);

            SharedPreferences.Editor ed = getSharedPreferences("profile", MODE_PRIVATE).edit();
            ed.putString("avatarPath", uri.toString());
            ed.apply();

            new Thread(() -> {
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();

                    Bitmap resized = resizeAvatar(bmp);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    resized.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] avatarBytes = baos.toByteArray();

                    String header = "AVATAR:" + MainActivity.getNickname() + ":" + avatarBytes.length + "\n";
                    // This is the same lock object that checkAndSaveContact and regenerateMyKey
                    // hold for their text writes.
                    synchronized (MainActivity.getOutStream()) {
                        ConnectionManager.rawOut.write(header.getBytes(StandardCharsets.UTF_8));
                        ConnectionManager.rawOut.write(avatarBytes);
                        ConnectionManager.rawOut.flush();
                    }

                    runOnUiThread(() -> Toast.makeText(ProfileActivity.this, "Avatar inviato", Toast.LENGTH_SHORT).show());
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(ProfileActivity.this, "Errore invio avatar", Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }

    /**
     * Opens a portrait-locked scanner with a prompt and a beep; the scan result arrives in
     * qrScannerLauncher's callback.
     */
    private void startQrScanner() {
        ScanOptions options = new ScanOptions();
        options.setPrompt("Inquadra il codice QR");
        options.setBeepEnabled(true);
        options.setOrientationLocked(true);
        qrScannerLauncher.launch(options);
    }

    /**
     * Scales the image so its longer side is 128 pixels while keeping the aspect ratio. A 400x200
     * image has ratio 2.0 and becomes 128x64, and a 200x400 image has ratio 0.5 and becomes
     * 64x128. A square image takes the else branch and becomes 128x128. The casts truncate, so
     * 300x200 (ratio 1.5) gets height 85.
     */
    private Bitmap resizeAvatar(Bitmap bitmap) {
        int targetSize = 128;
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        int width = targetSize;
        int height = targetSize;

        if (ratio > 1) {
            height = (int) (targetSize / ratio);
        } else {
            width = (int) (targetSize * ratio);
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Assigned in onCreate; apriGalleria relies on it being set first.
     */
    private ActivityResultLauncher<Intent> imagePickerLauncher;

    /**
     * Opens the picker for external images through imagePickerLauncher; the result goes to the
     * callback registered in onCreate.
     */
    private void apriGalleria() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        imagePickerLauncher.launch(intent);
    }

    /**
     * Encodes the text into a 300x300 matrix and copies it pixel by pixel into an RGB_565 bitmap,
     * black for set modules and white otherwise. Returns null when ZXing cannot encode the text.
     */
    private Bitmap generateQRCode(String text) {
        com.google.zxing.qrcode.QRCodeWriter writer = new com.google.zxing.qrcode.QRCodeWriter();
        try {
            com.google.zxing.common.BitMatrix matrix = writer.encode(text,
                    com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
            // These bounds repeat the 300 passed to encode and must stay equal to it, because
            // matrix.get is read at every x and y.
            int width = 300;
            int height = 300;
            Bitmap bmp = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, matrix.get(x, y) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
                }
            }
            return bmp;
        } catch (com.google.zxing.WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
