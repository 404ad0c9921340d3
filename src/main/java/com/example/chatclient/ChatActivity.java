/*
 * Shows one conversation. It first replays the messages MainActivity stores for the peer named in
 * the intent extra "user". After that, MainActivity.addMessage hands over each new message while
 * this screen is the static current. Text goes out through MainActivity.sendMessageTo on the
 * shared executor. Voice is recorded by AudioHelper while the mic button is held and sent from a
 * private HandlerThread on release. All voice bubbles share one pausePlaying slot, so starting one
 * pauses the other. The settings preferences decide FLAG_SECURE and self-destruct: positive
 * seconds per message, -1 for everything at onDestroy, 0 for nothing.
 */
package com.example.chatclient;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatActivity extends AppCompatActivity {

    // Chat aperta ora: riceve i nuovi messaggi da MainActivity.addMessage
    static ChatActivity current;

    /**
     * Username from the intent. addMessage compares it to pick the open chat, and it is the key
     * into MainActivity.chat.
     */
    String peer;
    /**
     * Package-visible; the tests read its current recording path.
     */
    AudioHelper audioHelper;
    private ScrollView chatScroll;
    private LinearLayout chatContainer;
    /**
     * 0 keeps messages. A positive value is the delay in seconds before each shown message is
     * removed. -1 removes all of them when the screen is destroyed.
     */
    private int selfDestructSeconds;
    /**
     * A single thread, so voice sends run one after another off the main thread; it is quit in
     * onDestroy.
     */
    private HandlerThread audioThread;
    /**
     * Every prepared player of this screen, kept so onDestroy can release them.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    // Mette in pausa il vocale in riproduzione, se c'è
    private Runnable pausePlaying;
    /**
     * Given to every voice bubble. Pausing goes through the playing bubble's own pauseThis, so
     * that bubble's icon and progress ticks stop as well.
     */
    private final Runnable stopOthers = () -> {
        if (pausePlaying != null) pausePlaying.run();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        if (settings.getBoolean("anti_screenshot", false)) {
            // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        selfDestructSeconds = settings.getInt("self_destruct_seconds", 0);
        setContentView(R.layout.activity_chat);

        peer = getIntent().getStringExtra("user");
        setTitle(MainActivity.getDisplayNameFor(this, peer));
        chatScroll = findViewById(R.id.chatScroll);
        chatContainer = findViewById(R.id.chatContainer);
        EditText inputMessage = findViewById(R.id.inputMessage);
        Button sendButton = findViewById(R.id.sendMessageButton);
        Button micButton = findViewById(R.id.micButton);

        // Registered before the stored messages are replayed. From now on, a message added by the
        // reader thread is posted here through runOnUiThread.
        current = this;
        // The list is a CopyOnWriteArrayList, so this loop walks a snapshot and the reader thread
        // can keep adding to it meanwhile.
        for (MainActivity.Message m : MainActivity.chat(peer)) show(m);

        sendButton.setOnClickListener(v -> {
            String text = inputMessage.getText().toString().trim();
            // Blank or whitespace-only input sends nothing and leaves the field as it is.
            if (text.isEmpty()) return;
            inputMessage.setText("");
            // sendMessageTo writes to the socket and may sleep up to three seconds waiting for the
            // peer key, so it runs on the executor. The own bubble appears only when it calls
            // addMessage after a successful write.
            MainActivity.executorService.submit(() -> MainActivity.sendMessageTo(peer, text));
        });

        // Tieni premuto per registrare, rilascia per inviare. sendTo scrive sul socket e mostra
        // Toast: gira su un thread con Looper proprio
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
        audioHelper = new AudioHelper(this);
        audioThread = new HandlerThread("audio");
        audioThread.start();
        // Posts run in order on the audio thread, so a second release queues behind a send still
        // in progress.
        Handler audioHandler = new Handler(audioThread.getLooper());
        micButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                audioHelper.start();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Only a true result from sendTo adds the local "sent" bubble. addMessage then
                // posts the display to the UI thread.
                audioHandler.post(() -> {
                    try {
                        if (audioHelper.sendTo(peer, ConnectionManager.out, ConnectionManager.rawOut)) {
                            MainActivity.addMessage(peer, new MainActivity.Message(true, "[Messaggio vocale inviato]", null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Errore invio audio", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Consuming the event keeps the later ACTION_UP coming to this listener.
            return true;
        });
    }

    void show(MainActivity.Message m) {
        // A message with audio gets a voice bubble. A null view means the player could not be
        // prepared, and the message is not shown.
        View view = m.audio == null ? textBubble(m) : voiceBubble(m);
        if (view == null) return;
        chatContainer.addView(view);
        // Posted so the scroll happens after the new child has been laid out.
        chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
        // Only positive delays start a timer; -1 is handled in onDestroy. With 10 seconds, this
        // exact bubble and its stored message, voice file included, go 10000 ms after being shown.
        if (selfDestructSeconds > 0) {
            chatContainer.postDelayed(() -> {
                chatContainer.removeView(view);
                forget(m);
            }, selfDestructSeconds * 1000L);
        }
    }

    private View textBubble(MainActivity.Message m) {
        TextView text = new TextView(this);
        text.setText(m.text);
        // Own messages align to the end, received ones to the start.
        text.setGravity(m.mine ? Gravity.END : Gravity.START);
        return text;
    }

    // Bolla del vocale: play/pausa, avanzamento e tempo, con i due listener di ChatActivity
    private View voiceBubble(MainActivity.Message m) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(m.audio.getAbsolutePath());
            // prepare() is synchronous here. On failure the player is released at once and never
            // added to players.
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
            return null;
        }
        players.add(player);
        int duration = player.getDuration();
        LinearLayout bubble = new LinearLayout(this);
        bubble.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton button = new ImageButton(this);
        SeekBar seekBar = new SeekBar(this);
        TextView time = new TextView(this);
        Drawable playIcon = getDrawable(R.drawable.btn_audio_play);
        Drawable pauseIcon = getDrawable(R.drawable.btn_audio_pause);
        button.setImageDrawable(playIcon);
        // Progress and duration are both in milliseconds, so the bar position equals the playback
        // position.
        seekBar.setMax(duration);
        time.setText(formatTime(duration));
        bubble.addView(button);
        // Zero width with weight 1 makes the seek bar fill the space between the button and the
        // time.
        bubble.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bubble.addView(time);

        // Re-posts itself every 200 ms on the bubble until a pause or the completion removes it.
        // Each tick copies the player position into the bar and the label.
        Runnable progress = new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(player.getCurrentPosition());
                time.setText(formatTime(player.getCurrentPosition()));
                bubble.postDelayed(this, 200);
            }
        };
        // Uses the click path instead of pause(), so icon, ticks and pausePlaying change as for a
        // user tap. It does nothing when this player is not playing.
        Runnable pauseThis = () -> {
            if (player.isPlaying()) button.performClick();
        };
        // The arguments follow onVoiceClick's parameters in order, without the clicked view.
        button.setOnClickListener(new VoiceClickListener(this, button, player, bubble,
                seekBar, time, pauseIcon, progress, stopOthers, playIcon, pauseThis));
        // The arguments follow onVoiceCompletion's parameters in order, without the finished
        // player.
        player.setOnCompletionListener(new VoiceCompletionListener(this, player, seekBar, time,
                duration, button, playIcon, progress));
        return bubble;
    }

    // Click sulla bolla: pausa se suona, altrimenti ferma gli altri vocali e riproduce
    static void onVoiceClick(ChatActivity activity, ImageButton button, MediaPlayer player,
            LinearLayout bubble, SeekBar seekBar, TextView time, Drawable pauseIcon, Runnable progress,
            Runnable stopOthers, Drawable playIcon, Runnable pauseThis, View view) {
        if (player.isPlaying()) {
            player.pause();
            bubble.removeCallbacks(progress);
            button.setImageDrawable(playIcon);
            time.setText(formatTime(player.getCurrentPosition()));
            activity.pausePlaying = null;
        } else {
            // Pauses the other playing bubble first. Its pause branch sets pausePlaying to null,
            // which is why this bubble takes the slot only at the end of this branch.
            stopOthers.run();
            // Resumes from the bar: where the last pause left it, 0 after completion, or wherever
            // the user dragged it.
            player.seekTo(seekBar.getProgress());
            player.start();
            button.setImageDrawable(pauseIcon);
            bubble.post(progress);
            activity.pausePlaying = pauseThis;
        }
    }

    // Fine del vocale: torna all'inizio con l'icona play e la durata
    static void onVoiceCompletion(ChatActivity activity, MediaPlayer player, SeekBar seekBar,
            TextView time, int duration, ImageButton button, Drawable playIcon, Runnable progress,
            MediaPlayer finished) {
        seekBar.removeCallbacks(progress);
        // Both go back to 0 because the next click seeks to the bar's progress.
        player.seekTo(0);
        seekBar.setProgress(0);
        time.setText(formatTime(duration));
        button.setImageDrawable(playIcon);
        // Clears the slot so stopOthers finds nothing to pause.
        activity.pausePlaying = null;
    }

    private static String formatTime(int ms) {
        // Whole minutes, then the remaining whole seconds. 125000 ms gives 2:05 and 59999 ms gives
        // 0:59. Locale.ROOT keeps ASCII digits.
        return String.format(Locale.ROOT, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    // Toglie il messaggio da ciò che l'app tiene, vocale compreso
    private void forget(MainActivity.Message m) {
        // Matched by identity, since Message defines no equals of its own.
        MainActivity.chat(peer).remove(m);
        if (m.audio != null) {
            try {
                // The voice file is overwritten and deleted. A failure is only printed; the
                // message is already out of the list.
                MainActivity.secureDeleteFileDOD3Passages(m.audio);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when it still points here, because a newer chat screen may already have
        // replaced it.
        if (current == this) current = null;
        for (MediaPlayer player : players) player.release();
        // quitSafely lets voice sends already queued finish before the thread ends.
        audioThread.quitSafely();
        // Autodistruzione "alla chiusura della chat"
        if (selfDestructSeconds == -1) {
            // Removing while iterating is allowed: the CopyOnWriteArrayList iterator walks the
            // snapshot taken when the loop starts.
            for (MainActivity.Message m : MainActivity.chat(peer)) forget(m);
        }
    }
}
