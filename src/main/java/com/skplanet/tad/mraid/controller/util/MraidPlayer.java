package com.skplanet.tad.mraid.controller.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import com.skplanet.tad.mraid.controller.MraidController;

/**
 * Plays one video by URL as its PlayerProperties say, and tells its listener when the video is
 * prepared, has ended or has failed.
 */
public class MraidPlayer extends VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private MraidController.PlayerProperties properties;
    private String url;
    private MraidPlayerListener listener;

    public MraidPlayer(Context context) {
        super(context);
    }

    public void setPlayData(MraidController.PlayerProperties properties, String url) {
        this.properties = properties;
        this.url = url;
    }

    public void setListener(MraidPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * setPlayData must run first, since properties and url are read without a null check. Calling
     * start before preparation is allowed: VideoView begins playing once it is prepared.
     */
    public void playVideo() {
        if (properties.showControl) {
            setMediaController(new MediaController(getContext()));
        }
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
        setVideoURI(Uri.parse(url));
        if (properties.autoPlay) {
            start();
        }
    }

    public void releasePlayer() {
        stopPlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Looping and mute are applied here because the MediaPlayer is only available once
        // prepared.
        mp.setLooping(properties.loop);
        if (properties.muted) {
            mp.setVolume(0f, 0f);
        }
        // setListener must be called before playback. Each callback uses the listener without a
        // null check.
        listener.onPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        listener.onComplete();
    }

    /** The error is handled here, so the framework shows no dialog of its own. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        listener.onError();
        return true;
    }
}
