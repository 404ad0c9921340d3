/*
 * Completion listener for a voice message's player that stores the bubble's views, icon, progress
 * callback and duration, and passes them with the finished player to
 * ChatActivity.onVoiceCompletion.
 */
package com.example.chatclient;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public final class VoiceCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ChatActivity activity;
    public final MediaPlayer player;
    public final SeekBar seekBar;
    public final TextView time;
    /**
     * The duration is fixed when the listener is built and passed on unchanged at completion.
     */
    public final int duration;
    public final ImageButton button;
    public final Drawable playIcon;
    public final Runnable progress;

    public VoiceCompletionListener(ChatActivity activity, MediaPlayer player, SeekBar seekBar, TextView time, int duration, ImageButton button, Drawable playIcon, Runnable progress) {
        this.activity = activity;
        this.player = player;
        this.seekBar = seekBar;
        this.time = time;
        this.duration = duration;
        this.button = button;
        this.playIcon = playIcon;
        this.progress = progress;
    }

    @Override
    public final void onCompletion(MediaPlayer finished) {
        // Passes the player stored at construction along with the one the callback reports, and
        // onVoiceCompletion receives both.
        ChatActivity.onVoiceCompletion(this.activity, this.player, this.seekBar, this.time, this.duration, this.button, this.playIcon, this.progress, finished);
    }
}
