/*
 * Drives group creation through the UI against the test server. It logs in a new user beside two
 * peers, and only bob's key is pinned. It then checks the two validation toasts, ticks both peers
 * and submits. Each peer must receive a GROUP_KEY3 line whose encrypted payload decrypts to the
 * group key stored in the group_keys preferences, and the server must record exactly bob and carol
 * as members.
 */
package com.example.chatclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest extends ServerTestBase {

    @Test
    public void groupKeyReachesPinnedAndUnpinnedMembers() throws Exception {
        try (Peer bob = new Peer("bob"); Peer carol = new Peer("carol")) {
            MainActivity main = loginNewBeside(bob); // carol's key comes only through PUBKEY_GET
            String alice = MainActivity.getNickname();
            // The server keeps users from earlier tests, so the list may hold more than the two
            // peers and the count is only a lower bound.
            waitFor(() -> main.getUserEntries().size() >= 2);

            shadowOf(main).clickMenuItem(R.id.menu_create_group);
            CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            EditText name = create.findViewById(R.id.groupNameInput);
            // The first click has no name and the second has a name but no ticked member, so each
            // must stop at its own toast.
            create.findViewById(R.id.createGroupButton).performClick();
            assertEquals("Inserisci un nome per il gruppo", ShadowToast.getTextOfLatestToast());
            name.setText("amici");
            create.findViewById(R.id.createGroupButton).performClick();
            assertEquals("Seleziona almeno un membro", ShadowToast.getTextOfLatestToast());

            ListView users = create.findViewById(R.id.usersListView);
            List<User> entries = main.getUserEntries();
            // Rows are ticked by their position in MainActivity's entries, which relies on the
            // create screen listing users in that same order.
            for (int i = 0; i < entries.size(); i++) {
                String u = entries.get(i).getUsername();
                if (u.equals(bob.name) || u.equals(carol.name)) users.setItemChecked(i, true);
            }
            create.findViewById(R.id.createGroupButton).performClick();

            String kept = null;
            for (Peer member : Arrays.asList(bob, carol)) {
                // The line names the group and then the sender, so matching on alice proves the
                // key came from the creator and not from another peer.
                String[] line = member.expect("GROUP_KEY3:amici:" + alice + ":");
                kept = create.getSharedPreferences("group_keys", Context.MODE_PRIVATE).getString("amici", null);
                // expect splits into at most five fields (command, group, sender, ephemeral key,
                // payload), so indexes 3 and 4 are the ephemeral key and the encrypted group key.
                assertEquals(kept, member.decrypt(alice, line[3], line[4]));
            }
            // Compared as sets, so the order in which the app lists members in CREATE_GROUP does
            // not matter.
            assertEquals(new HashSet<>(Arrays.asList(bob.name, carol.name)), new HashSet<>(server.groups.get("amici")));
        }
    }
}
