/*
 * Logs in over a new socket and, on success, keeps that socket as the app's one connection. The
 * login handler requires both fields to be non-empty and hashes the trimmed password with
 * CryptoUtils.md5. On a new thread it sends LOGIN:<user>:<hash>, and only the reply LOGIN_OK goes
 * further. The socket and its streams then go into ConnectionManager's static fields and the
 * nickname is set. The personal key is created if needed and published with PUBKEY_SET, and
 * MainActivity replaces this screen.
 */
package com.example.chatclient;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class LoginActivity extends AppCompatActivity {

    // Campi UI
    private EditText usernameInput;
    private EditText passwordInput;
    private Button   loginButton;
    private Button   registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameInput  = findViewById(R.id.usernameInput);
        passwordInput  = findViewById(R.id.passwordInput);
        loginButton    = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);

        registerButton.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));

        loginButton.setOnClickListener(v -> {
            final String username = usernameInput.getText().toString().trim();
            // The password is trimmed too, so leading or trailing spaces never reach the hash.
            final String password = passwordInput.getText().toString().trim();

            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Inserisci username e password", Toast.LENGTH_SHORT).show();
                return;
            }

            final String passwordHash = CryptoUtils.md5(password);
            // A server address saved in settings wins over RegisterActivity.SERVER_IP. The port is
            // always RegisterActivity.SERVER_PORT.
            final String serverIp = getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("server_ip", RegisterActivity.SERVER_IP);

            // Socket I/O is not allowed on the main thread, so every UI change from here goes back
            // through runOnUiThread.
            new Thread(() -> {
                try {
                    Socket socket = new Socket(serverIp, RegisterActivity.SERVER_PORT);
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    bw.write("LOGIN:" + username + ":" + passwordHash + "\n");
                    bw.flush();

                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // A null reply, when the server closes without answering, also takes the
                    // failure path.
                    String response = br.readLine();
                    if (!"LOGIN_OK".equals(response)) {
                        socket.close();
                        runOnUiThread(() -> Toast.makeText(this, "Login fallito: credenziali errate", Toast.LENGTH_SHORT).show());
                        return;
                    }

                    // La connessione resta aperta e condivisa da tutte le schermate
                    ConnectionManager.socket = socket;
                    ConnectionManager.out = bw;
                    ConnectionManager.in = br;
                    // rawOut is the socket stream that bw also wraps; it is used for byte-level
                    // writes next to the line writer.
                    ConnectionManager.rawOut = socket.getOutputStream();
                    MainActivity.nickname = username;

                    // Chiave EC personale, pubblicata sul server
                    SimpleE2E.KeyManager.ensureStaticKey(this, username);
                    // Locks the writer, as every other writer of this connection does, so lines
                    // from different threads never interleave.
                    synchronized (bw) {
                        bw.write("PUBKEY_SET:" + SimpleE2E.KeyManager.getMyPublicB64(this, username) + "\n");
                        bw.flush();
                    }

                    runOnUiThread(() -> {
                        startActivity(new Intent(this, MainActivity.class));
                        // finish() removes the login screen from the back stack.
                        finish();
                    });
                } catch (Exception e) {
                    // Connection, reply and key errors all end here with the same message.
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(this, "Errore di connessione al server", Toast.LENGTH_SHORT).show());
                }
            }).start();
        });
    }
}
