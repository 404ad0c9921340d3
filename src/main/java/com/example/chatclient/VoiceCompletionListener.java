package com.example.chatclient;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Completion listener that forwards the captured activity, player, seek bar, text view, int,
 * button, drawable and runnable, followed by the finishing player, to a static method on
 * ChatActivity.
 */
public final class VoiceCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ChatActivity f$0;
    public final MediaPlayer f$1;
    public final SeekBar f$2;
    public final TextView f$3;
    public final int f$4;
    public final ImageButton f$5;
    public final Drawable f$6;
    public final Runnable f$7;

    public VoiceCompletionListener(ChatActivity chatActivity, MediaPlayer mediaPlayer, SeekBar seekBar, TextView textView, int i, ImageButton imageButton, Drawable drawable, Runnable runnable) {
        this.f$0 = chatActivity;
        this.f$1 = mediaPlayer;
        this.f$2 = seekBar;
        this.f$3 = textView;
        this.f$4 = i;
        this.f$5 = imageButton;
        this.f$6 = drawable;
        this.f$7 = runnable;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Argument order follows the field order, with the finishing player last.
        ChatActivity.onVoiceCompletion(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, mediaPlayer);
    }
}
