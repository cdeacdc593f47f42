/*
 * Stand-in for the music service app (package com.chinatsp.music), which can't be had here. It
 * plays no sound, but keeps the list, the current track, the playing state, the position and the
 * loop mode for real, and answers every MediaControlInterface call from them.
 */
package com.chinatsp.music.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.chinatsp.music.IMediaChangeListener;
import com.chinatsp.music.MediaControlInterface;
import com.chinatsp.music.bean.AudioModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class InterfaceService extends Service {

    private static final String TAG = InterfaceService.class.getSimpleName();
    private static final int STATUS = 0, INFO = 1, LIST = 2;

    private final RemoteCallbackList<IMediaChangeListener> mCallbacks = new RemoteCallbackList<>();
    private final List<AudioModel> mList = new ArrayList<>();
    private final Random mRandom = new Random();
    private AudioModel mCurrent;
    private boolean mPlaying;
    private long mPosition;
    private int mLoopMode = 1;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: ");
        return new Controller();
    }

    public class Controller extends MediaControlInterface.Stub {

        @Override
        public boolean playOrPause() {
            Log.d(TAG, "playOrPause: ");
            return setPlaying(!mPlaying);
        }

        @Override
        public boolean play() {
            Log.d(TAG, "play: ");
            return setPlaying(true);
        }

        @Override
        public boolean pause() {
            Log.d(TAG, "pause: ");
            return setPlaying(false);
        }

        @Override
        public boolean stop() {
            Log.d(TAG, "stop: ");
            mPosition = 0;
            return setPlaying(false);
        }

        @Override
        public boolean next() {
            Log.d(TAG, "next: ");
            return move(1);
        }

        @Override
        public boolean pre() {
            Log.d(TAG, "pre: ");
            return move(-1);
        }

        @Override
        public boolean setLoopMode(int mode) {
            Log.d(TAG, "setLoopMode: mode: " + mode);
            if (mode < 1 || mode > 3) {
                return false;
            }
            mLoopMode = mode;
            return true;
        }

        @Override
        public boolean isPlaying() {
            Log.d(TAG, "isPlaying: ");
            return mPlaying;
        }

        @Override
        public boolean playById(long id) {
            Log.d(TAG, "playById: " + id);
            for (AudioModel model : mList) {
                if (model.getId() == id) {
                    mCurrent = model;
                    mPosition = 0;
                    broadcast(INFO);
                    return setPlaying(true);
                }
            }
            return false;
        }

        @Override
        public boolean seekTo(long position) {
            Log.d(TAG, "seekTo: " + position);
            if (mCurrent == null || position < 0 || position > mCurrent.getDuration()) {
                return false;
            }
            mPosition = position;
            broadcast(INFO);
            return true;
        }

        @Override
        public String getPlayPath() {
            Log.d(TAG, "getPlayPath: ");
            return mCurrent == null ? null : mCurrent.getPath();
        }

        @Override
        public String getMediaTitle() {
            Log.d(TAG, "getMediaTitle: ");
            return mCurrent == null ? null : mCurrent.getTitle();
        }

        @Override
        public String getMediaArtist() {
            Log.d(TAG, "getMediaArtist: ");
            return mCurrent == null ? null : mCurrent.getArtist();
        }

        @Override
        public Bitmap getMediaAlbum(int width, int height) {
            Log.d(TAG, "getMediaAlbum: width: " + width + " height: " + height);
            if (mCurrent == null) {
                return null;
            }
            String path = mCurrent.getPath();
            String base = path.substring(0, path.length() - mCurrent.getType().length());
            for (String cover : new String[]{base + "png", base + "jpg"}) {
                Bitmap bitmap = new File(cover).exists() ? BitmapFactory.decodeFile(cover) : null;
                if (bitmap != null) {
                    return Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
            }
            return null;
        }

        @Override
        public long getDuration() {
            Log.d(TAG, "getDuration: ");
            return mCurrent == null ? 0 : mCurrent.getDuration();
        }

        @Override
        public long getPosition() {
            Log.d(TAG, "getPosition: ");
            return mPosition;
        }

        @Override
        public String getMediaType() {
            Log.d(TAG, "getMediaType: ");
            return mCurrent == null ? null : mCurrent.getType();
        }

        @Override
        public String opCustom(String json) {
            Log.d(TAG, "opCustom: " + json);
            boolean result = false;
            try {
                JSONObject request = new JSONObject(json);
                switch (request.getInt("OperateCode")) {
                    case 0x2711:
                        result = playById(new JSONObject(request.getString("JsonObject")).getLong("id"));
                        break;
                    case 0x2712:
                        result = load("usb");
                        break;
                    case 0x2713:
                        result = load("hdd");
                        break;
                    case 0x2714:
                        mList.clear();
                        mCurrent = null;
                        mPosition = 0;
                        setPlaying(false);
                        broadcast(LIST);
                        result = true;
                        break;
                    default:
                        break;
                }
            } catch (JSONException | IOException e) {
                Log.e(TAG, "opCustom: ", e);
            }
            return "{\"result\":" + result + "}";
        }

        @Override
        public List<AudioModel> getMusicList() {
            Log.d(TAG, "getMusicList: ");
            return new ArrayList<>(mList);
        }

        @Override
        public void addMediaChangeListener(IMediaChangeListener listener) {
            Log.d(TAG, "addMediaChangeListener: ");
            mCallbacks.register(listener);
        }

        @Override
        public void removeMediaChangeListener(IMediaChangeListener listener) {
            Log.d(TAG, "removeMediaChangeListener: ");
            if (listener != null) {
                mCallbacks.unregister(listener);
            }
        }
    }

    private boolean setPlaying(boolean playing) {
        mPlaying = playing && mCurrent != null;
        broadcast(STATUS);
        return mCurrent != null;
    }

    private boolean move(int step) {
        if (mCurrent == null) {
            return false;
        }
        int size = mList.size();
        int index = mList.indexOf(mCurrent);
        if (mLoopMode == 3) {
            index = mRandom.nextInt(size);
        } else if (mLoopMode == 1) {
            index = (index + step + size) % size;
        }
        mCurrent = mList.get(index);
        mPosition = 0;
        broadcast(INFO);
        return true;
    }

    private boolean load(String folder) throws IOException {
        File[] files = new File(getFilesDir(), folder).listFiles();
        if (files == null) {
            return false;
        }
        Arrays.sort(files);
        mList.clear();
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String type = name.substring(dot + 1);
            if (type.equals("png") || type.equals("jpg")) {
                continue;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getPath());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            mList.add(new AudioModel(mList.size() + 1, title != null ? title : (dot < 0 ? name : name.substring(0, dot)),
                    artist, file.getPath(), type, duration != null ? Long.parseLong(duration) : 0));
        }
        mCurrent = mList.isEmpty() ? null : mList.get(0);
        mPosition = 0;
        mPlaying = false;
        broadcast(LIST);
        return true;
    }

    private void broadcast(int change) {
        int count = mCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                IMediaChangeListener listener = mCallbacks.getBroadcastItem(i);
                if (change == STATUS) {
                    listener.onStatusChange();
                } else if (change == INFO) {
                    listener.onInfoChange();
                } else {
                    listener.onMediaListChange();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "broadcast: ", e);
            }
        }
        mCallbacks.finishBroadcast();
    }
}
