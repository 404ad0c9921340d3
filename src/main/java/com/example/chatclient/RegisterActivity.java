/*
 * Registration screen that checks the typed username and password, hashes the password through
 * CryptoUtils.md5, and sends one "REGISTER:<username>:<hash>" line over a new TCP socket on a
 * background thread. It then reads one reply line. REG_OK opens LoginActivity and closes this
 * screen. Any other reply, or an exception, only shows a toast and leaves the form filled for
 * another try.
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

public class RegisterActivity extends AppCompatActivity {

    // Campi UI
    private EditText usernameInput;
    private EditText passwordInput;
    private Button   registerButton;

    // Config server
    static final String SERVER_IP   = "203.0.113.10";
    static final int    SERVER_PORT = 12345;
    /**
     * Matches one or more ASCII letters, digits, '.' or '_'. Because ':' can never match, a
     * username cannot add fields to the colon-separated REGISTER line.
     */
    static final String USERNAME_PATTERN = "[a-zA-Z0-9._]+";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        usernameInput  = findViewById(R.id.usernameInput);
        passwordInput  = findViewById(R.id.passwordInput);
        registerButton = findViewById(R.id.registerButton);

        registerButton.setOnClickListener(v -> {
            // Both values are trimmed, so a field holding only spaces fails the empty check, and
            // spaces around the password are dropped before hashing.
            final String username = usernameInput.getText().toString().trim();
            final String password = passwordInput.getText().toString().trim();

            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Inserisci username e password", Toast.LENGTH_SHORT).show();
                return;
            }

            // 🔒 valida username: solo lettere/numeri/underscore/punto
            // Regex: [a-zA-Z0-9._]+
            if (!username.matches(USERNAME_PATTERN)) {
                Toast.makeText(this,
                        "Username contiene caratteri non validi.\nSolo lettere, numeri, '_' e '.' permessi",
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Hash della password (MD5)
            final String passwordHash = CryptoUtils.md5(password);

            // The socket work runs off the main thread because Android rejects network calls
            // there. Results return to the UI through runOnUiThread.
            new Thread(() -> {
                // The host is the "server_ip" entry of the "settings" preferences, or SERVER_IP
                // when that entry is unset. The port is always SERVER_PORT.
                try (Socket socket = new Socket(getSharedPreferences("settings", MODE_PRIVATE)
                            .getString("server_ip", SERVER_IP), SERVER_PORT)) {
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    bw.write("REGISTER:" + username + ":" + passwordHash + "\n");
                    // Without this flush the line could stay in the BufferedWriter while readLine
                    // below blocks waiting for an answer.
                    bw.flush();

                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // readLine returns null if the server closes without replying. A null reply
                    // fails the REG_OK check and shows the existing-username toast.
                    String response = br.readLine();
                    socket.close();

                    runOnUiThread(() -> {
                        if ("REG_OK".equals(response)) {
                            Toast.makeText(this, "Registrazione completata", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(this, LoginActivity.class));
                            finish();
                        } else {
                            Toast.makeText(this, "Registrazione fallita: username esistente", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(this, "Errore durante la registrazione", Toast.LENGTH_SHORT).show());
                }
            }).start();
        });
    }
}
