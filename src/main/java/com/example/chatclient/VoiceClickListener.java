/*
 * Click handler for a voice message's play button that stores the bubble's player, views, icons
 * and callbacks and passes them, with the clicked view, to ChatActivity.onVoiceClick, which holds
 * all the playback logic.
 */
package com.example.chatclient;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public final class VoiceClickListener implements View.OnClickListener {
    public final ChatActivity activity;
    public final ImageButton button;
    public final MediaPlayer player;
    public final LinearLayout bubble;
    public final SeekBar seekBar;
    public final TextView time;
    public final Drawable pauseIcon;
    public final Runnable progress;
    public final Runnable stopOthers;
    public final Drawable playIcon;
    public final Runnable pauseThis;

    public VoiceClickListener(ChatActivity activity, ImageButton button, MediaPlayer player, LinearLayout bubble, SeekBar seekBar, TextView time, Drawable pauseIcon, Runnable progress, Runnable stopOthers, Drawable playIcon, Runnable pauseThis) {
        this.activity = activity;
        this.button = button;
        this.player = player;
        this.bubble = bubble;
        this.seekBar = seekBar;
        this.time = time;
        this.pauseIcon = pauseIcon;
        this.progress = progress;
        this.stopOthers = stopOthers;
        this.playIcon = playIcon;
        this.pauseThis = pauseThis;
    }

    @Override
    public final void onClick(View view) {
        // The arguments follow onVoiceClick's parameter order. Swapping two values of the same
        // type, such as the two icons or the three Runnables, would still compile but change the
        // behaviour.
        ChatActivity.onVoiceClick(this.activity, this.button, this.player, this.bubble, this.seekBar, this.time, this.pauseIcon, this.progress, this.stopOthers, this.playIcon, this.pauseThis, view);
    }
}
