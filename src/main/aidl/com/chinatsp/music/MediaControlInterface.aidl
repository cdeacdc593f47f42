package com.chinatsp.music;

import android.graphics.Bitmap;
import com.chinatsp.music.IMediaChangeListener;
import com.chinatsp.music.bean.AudioModel;

interface MediaControlInterface {
    boolean playOrPause();
    boolean play();
    boolean pause();
    boolean stop();
    boolean next();
    boolean pre();
    boolean setLoopMode(int mode);
    boolean isPlaying();
    boolean playById(long id);
    boolean seekTo(long position);
    String getPlayPath();
    String getMediaTitle();
    String getMediaArtist();
    Bitmap getMediaAlbum(int width, int height);
    long getDuration();
    long getPosition();
    String getMediaType();
    String opCustom(String json);
    List<AudioModel> getMusicList();
    void addMediaChangeListener(IMediaChangeListener listener);
    void removeMediaChangeListener(IMediaChangeListener listener);
}
