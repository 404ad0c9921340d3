package com.example.chatclient;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Click listener that passes its eleven captured values and the clicked view on to a static method
 * on ChatActivity.
 */
public final class VoiceClickListener implements View.OnClickListener {
    public final ChatActivity f$0;
    public final ImageButton f$1;
    public final MediaPlayer f$2;
    public final LinearLayout f$3;
    public final SeekBar f$4;
    public final TextView f$5;
    public final Drawable f$6;
    public final Runnable f$7;
    public final Runnable f$8;
    public final Drawable f$9;
    public final Runnable f$10;

    public VoiceClickListener(ChatActivity chatActivity, ImageButton imageButton, MediaPlayer mediaPlayer, LinearLayout linearLayout, SeekBar seekBar, TextView textView, Drawable drawable, Runnable runnable, Runnable runnable2, Drawable drawable2, Runnable runnable3) {
        this.f$0 = chatActivity;
        this.f$1 = imageButton;
        this.f$2 = mediaPlayer;
        this.f$3 = linearLayout;
        this.f$4 = seekBar;
        this.f$5 = textView;
        this.f$6 = drawable;
        this.f$7 = runnable;
        this.f$8 = runnable2;
        this.f$9 = drawable2;
        this.f$10 = runnable3;
    }

    @Override
    public final void onClick(View view) {
        // Argument order follows the field order, with the clicked view last.
        ChatActivity.onVoiceClick(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
