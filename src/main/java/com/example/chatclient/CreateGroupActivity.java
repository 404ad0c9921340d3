/*
 * Lets the user name a new group and tick members from MainActivity's user list, then asks the
 * server to create the group and gives each member the group key. onCreate builds a
 * multiple-choice list whose rows match allUsers by position, so the button handler maps checked
 * positions back to usernames. createGroup then runs on a background executor: it sends
 * CREATE_GROUP, stores a freshly generated group key locally and sends one GROUP_KEY3 line to each
 * other member, first requesting any missing public key. If MainActivity.instance is null, the
 * screen closes at once.
 */
package com.example.chatclient;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CreateGroupActivity extends AppCompatActivity {

    private EditText groupNameInput;
    private Button createGroupButton;
    private ListView usersListView;
    private ArrayAdapter<String> displayAdapter;
    private ExecutorService executorService;
    /**
     * Row i of the list shows user i of this list, and the button handler depends on that order.
     */
    private List<User> allUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        // Initialize executor service
        executorService = Executors.newCachedThreadPool();

        // Initialize UI components
        groupNameInput = findViewById(R.id.groupNameInput);
        createGroupButton = findViewById(R.id.createGroupButton);
        usersListView = findViewById(R.id.usersListView);

        allUsers = new ArrayList<>();
        if (MainActivity.instance != null) {
            allUsers = MainActivity.instance.getUserEntries();
            usersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            List<String> display = new ArrayList<>();
            for (User u : allUsers) {
                // Rows show display names, but only usernames from allUsers are sent to the
                // server.
                String alias = MainActivity.getDisplayNameFor(this, u.getUsername());
                display.add(alias);
            }
            displayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, display);
            usersListView.setAdapter(displayAdapter);

            usersListView.setOnItemClickListener((parent, view, position, id) -> {
                // No-op; state handled via checked positions
            });
        } else {
            Toast.makeText(this, "Errore: MainActivity non disponibile", Toast.LENGTH_LONG).show();
            // The return after finish() skips wiring the button, which would read a list that was
            // never set up.
            finish();
            return;
        }

        // Create group button click listener
        createGroupButton.setOnClickListener(v -> {
            String groupName = groupNameInput.getText().toString().trim();
            if (groupName.isEmpty()) {
                Toast.makeText(this, "Inserisci un nome per il gruppo", Toast.LENGTH_SHORT).show();
                return;
            }
            // ':' separates the fields of the group commands.
            if (groupName.contains(":")) {
                Toast.makeText(this, "Il nome del gruppo non può contenere ':'", Toast.LENGTH_SHORT).show();
                return;
            }
            // Holds the tick state by row position, which the loop below reads against allUsers.
            SparseBooleanArray checked = usersListView.getCheckedItemPositions();
            if (checked == null) {
                Toast.makeText(this, "Errore selezione utenti", Toast.LENGTH_SHORT).show();
                return;
            }
            StringBuilder sb = new StringBuilder();
            int count = 0;
            // For example, users [a, b, c] with rows 0 and 2 ticked build "a,c," here, and the
            // trailing comma is cut below.
            for (int i = 0; i < allUsers.size(); i++) {
                if (checked.get(i)) {
                    sb.append(allUsers.get(i).getUsername()).append(",");
                    count++;
                }
            }
            if (count == 0) {
                Toast.makeText(this, "Seleziona almeno un membro", Toast.LENGTH_SHORT).show();
                return;
            }
            // count > 0 guarantees a trailing comma exists to remove.
            sb.setLength(sb.length() - 1); // remove trailing comma
            String members = sb.toString();
            createGroup(groupName, members);
        });
    }

    private void createGroup(String groupName, String members) {
        executorService.submit(() -> {
            try {
                // With no server stream, only a toast is shown, and no key is generated.
                BufferedWriter out = MainActivity.getOutStream();
                if (out != null) {
                    // Group name and members are joined with ':' and ','; the name holds no ':'.
                    String cmd = "CREATE_GROUP:" + groupName + ":" + members;
                    out.write(cmd + "\n");
                    out.flush();
                    runOnUiThread(() -> Toast.makeText(this, "Richiesta creazione gruppo inviata...attendere..", Toast.LENGTH_SHORT).show());

                    // After requesting creation, generate group key and wrap it for all members
                    try {
                        String me = MainActivity.getNickname();
                        String groupKeyB64 = CryptoUtils.randomGroupKeyB64();
                        // The group key is stored locally before wrapping, since the creator is
                        // skipped in the loop and keeps only this copy.
                        MainActivity.setGroupKeyB64(groupName, groupKeyB64);

                        for (String m : members.split(",")) {
                            String target = m.trim();
                            // Empty entries and the current user get no wrapped key.
                            if (target.isEmpty() || target.equals(me)) continue; // skip self
                            // Ensure we have pubkey
                            String pub = SimpleE2E.getPeerPublicKeyB64(this, target);
                            if (pub == null) {
                                out.write("PUBKEY_GET:" + target + "\n");
                                out.flush();
                                // Wait briefly for pubkey
                                long deadline = System.currentTimeMillis() + 3000;
                                while (pub == null && System.currentTimeMillis() < deadline) {
                                    try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                                    pub = SimpleE2E.getPeerPublicKeyB64(this, target);
                                }
                            }
                            if (pub != null) {
                                // Wrap the group key for this member
                                SimpleE2E.Box pack = SimpleE2E.encryptFor(this, me, target, groupKeyB64);
                                // The line format is GROUP_KEY3:group:member:ephemeralPub:payload,
                                // one line per member.
                                String cmdKey = "GROUP_KEY3:" + groupName + ":" + target + ":" + pack.ephemeralPubB64 + ":" + pack.payload;
                                out.write(cmdKey + "\n");
                                out.flush();
                            }
                        }
                    } catch (Exception e) {
                        // An error here stops the remaining members' keys, but the CREATE_GROUP
                        // request has already been sent.
                        e.printStackTrace();
                        runOnUiThread(() -> Toast.makeText(this, "Errore nell'invio della chiave del gruppo", Toast.LENGTH_LONG).show());
                    }
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "Connessione al server assente", Toast.LENGTH_LONG).show());
                }
            } catch (IOException e) {
                // This catch covers only the IOException from writing CREATE_GROUP, since key
                // errors are caught above.
                runOnUiThread(() -> Toast.makeText(this, "Errore nella creazione del gruppo", Toast.LENGTH_SHORT).show());
            }
        });
    }
}
