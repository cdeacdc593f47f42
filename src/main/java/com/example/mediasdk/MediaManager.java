/*
 * Wraps a remote media-control service behind one process-wide instance that callers use instead
 * of the raw binder interface. bind() starts and binds the service, and the ServiceConnection
 * stores the returned interface, links a death handler that retries binding on a timer, registers
 * a single remote change callback and notifies connect listeners. Each control or query method
 * first passes through isBind(), then forwards the call and turns a RemoteException into false,
 * null or 0. Remote change events fan out to the local MediaChangeListener list. bind() must be
 * called before any other call, and unBind() releases the binding, clears the context and drops
 * the media listeners.
 */
package com.example.mediasdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.chinatsp.music.IMediaChangeListener;
import com.chinatsp.music.MediaControlInterface;
import com.chinatsp.music.bean.AudioModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaManager {

    private static final String TAG = MediaManager.class.getSimpleName();

    /**
     * Holder idiom: the nested class is initialized on the first getInstance() call, so the
     * instance is created lazily and JVM class initialization guarantees it is created once.
     */
    private static final class SingleHolder {
        private static final MediaManager instance = new MediaManager();
    }

    public static MediaManager getInstance() {
        return SingleHolder.instance;
    }

    private MediaManager() {
    }

    /**
     * Binding completes asynchronously, so mMediaInterface stays null until onServiceConnected
     * runs; calls made before then start and bind again. The method is synchronized because the
     * retry timer thread also calls it.
     */
    public void bind(Context context) {
        synchronized (this) {
            Log.d(TAG, "bind: ");
            // Keeping the application context means the instance does not hold an Activity; it is
            // refreshed on every call, even when already connected.
            mContext = context.getApplicationContext();
            if (mMediaInterface == null) {
                Intent intent = new Intent();
                ComponentName componentName = new ComponentName("com.chinatsp.music", "com.chinatsp.music.service.InterfaceService");
                intent.setComponent(componentName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8 onward a plain startService from the background can be
                    // refused, so the foreground variant is used there.
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                mContext.bindService(intent, mServiceClient, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Callbacks of this connection are delivered on the main thread.
     */
    private ServiceConnection mServiceClient = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface returns a proxy for a remote binder, or the local object when the
            // service runs in the same process.
            mMediaInterface = MediaControlInterface.Stub.asInterface(iBinder);
            try {
                // The death recipient runs on a binder thread when the service process dies; it
                // clears the interface so that isBind() and isServiceConnected() report the loss.
                iBinder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        Log.d(TAG, "binderDied: ");
                        // The interface is null if unBind() already ran, and in that case no retry
                        // timer is started.
                        if (mMediaInterface == null) {
                            return;
                        }
                        // Unlinking here lets the recipient be released, since a new one is linked
                        // on every reconnection.
                        mMediaInterface.asBinder().unlinkToDeath(this, 0);
                        mMediaInterface = null;
                        // Retry binding periodically until the service is back
                        Timer timer = new Timer();
                        // Runs on the Timer thread. Binding completes asynchronously, so the check
                        // below usually sees null on the tick that called bind() and stops the
                        // timer on a later tick. unBind() clears mContext, which stops it too.
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Reads the field once so that unBind() clearing it between the
                                // check and the bind call cannot cause a NullPointerException.
                                Context context = mContext;
                                if (context != null) {
                                    bind(context);
                                }
                                if (mMediaInterface != null || context == null) {
                                    cancel();
                                    timer.cancel();
                                }
                            }
                        };
                        // First attempt after 5000 ms, then every 10000 ms until mMediaInterface
                        // is set again or unBind() was called.
                        timer.schedule(timerTask, 5000, 10000);
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "onServiceConnected: mMediaInterface: " + mMediaInterface);
            // Registers the remote callback again only if mIMediaChangeListener is null, as it is
            // after onServiceDisconnected and unBind().
            initMediaListener();
            // The list is a CopyOnWriteArrayList, so this loop walks a snapshot even if listeners
            // add or remove themselves in the callback.
            for (ServiceConnectListener listener : mServiceConnectListeners) {
                if (listener != null) {
                    listener.onServiceConnected(true);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // mMediaInterface is left unchanged here; the death recipient is what clears it.
            Log.d(TAG, "onServiceDisconnected: ");
            // Fires each change callback once locally so clients refresh their state after the
            // service goes away; none is registered after unBind() or a failed registration.
            if (mIMediaChangeListener != null) {
                try {
                    mIMediaChangeListener.onInfoChange();
                    mIMediaChangeListener.onStatusChange();
                    mIMediaChangeListener.onMediaListChange();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Clearing this field lets the next onServiceConnected register a fresh remote
            // callback through initMediaListener().
            mIMediaChangeListener = null;
            // Every connect listener is dropped, so a client must call addServiceConnectListener
            // again to hear about the next connection; iterating over a copy keeps the removals
            // independent of the loop.
            for (ServiceConnectListener listener : new ArrayList<>(mServiceConnectListeners)) {
                if (listener != null) {
                    mServiceConnectListeners.remove(listener);
                }
            }

        }
    };


    /**
     * Does nothing if a callback is already registered or no interface exists yet. It is called
     * from onServiceConnected and addMediaChangeListener, so listeners added before the connection
     * start receiving events once the connection registers the callback.
     */
    private void initMediaListener() {
        Log.d(TAG, "initMediaListener: ");
        if (mIMediaChangeListener == null) {
            if (mMediaInterface == null) {
                return;
            }
            // Each method catches exceptions per listener, so one failing client neither skips the
            // rest nor sends an exception back across the binder.
            IMediaChangeListener.Stub iMediaChangeListener = new IMediaChangeListener.Stub() {

                @Override
                public void onStatusChange() throws RemoteException {
                    Log.d(TAG, "onStatusChange: ");
                    for (MediaChangeListener listener : mListeners) {
                        if (listener != null) {
                            try {
                                listener.onStatusChange();
                            } catch (Exception e) {
                                Log.e(TAG, "onStatusChange: ", e);
                            }
                        }
                    }
                }

                @Override
                public void onInfoChange() throws RemoteException {
                    Log.d(TAG, "onInfoChange: ");
                    for (MediaChangeListener listener : mListeners) {
                        if (listener != null) {
                            try {
                                listener.onInfoChange();
                            } catch (Exception e) {
                                Log.e(TAG, "onInfoChange: ", e);
                            }
                        }
                    }
                }

                @Override
                public void onMediaListChange() throws RemoteException {
                    Log.d(TAG, "onMediaListChange: ");
                    for (MediaChangeListener listener : mListeners) {
                        if (listener != null) {
                            try {
                                listener.onMediaListChange();
                            } catch (Exception e) {
                                Log.e(TAG, "onMediaListChange: ", e);
                            }
                        }
                    }
                }

                // A RemoteException from the base dispatch is logged and reported as an unhandled
                // transaction by returning false instead of being thrown.
                @Override
                public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                    try {
                        return super.onTransact(code, data, reply, flags);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onTransact: ", e);
                    }
                    return false;
                }
            };
            try {
                mMediaInterface.addMediaChangeListener(iMediaChangeListener);
                Log.d(TAG, "initMediaListener: addMediaChangeListener");
                // The field is assigned only after registration succeeds, so a failed attempt
                // leaves it null and the next call tries again.
                mIMediaChangeListener = iMediaChangeListener;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    public void unBind() {
        Log.d(TAG, "unBind: ");
        if (mMediaInterface != null) {
            try {
                // If no callback was ever registered, null is passed here.
                mMediaInterface.removeMediaChangeListener(mIMediaChangeListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mMediaInterface = null;

        }
        // The binding stays registered after the service died or before it connected.
        if (mContext != null) {
            // Skipped when mContext is already null, so a second unBind() does not unbind again.
            mContext.unbindService(mServiceClient);
        }
        mIMediaChangeListener = null;
        mContext = null;
        // Only media listeners are cleared here; connect listeners stay registered.
        mListeners.clear();
    }


    private MediaControlInterface mMediaInterface;
    private Context mContext;


    /**
     * With no interface but a stored context, this starts a rebind and returns false, so the
     * current call fails and a later one may succeed. Without a context (never bound, or after
     * unBind()) it throws UnsupportedOperationException.
     */
    private boolean isBind() {
        if (mMediaInterface == null) {
            if (mContext == null) {
                throw new UnsupportedOperationException("未绑定服务，先调用bind()方法，不用后调用unBind()方法");
            }
            bind(mContext);
            return false;
        }
        return true;
    }

    /**
     * Reflects only whether the interface is set; it is cleared by the death recipient and by
     * unBind().
     */
    public boolean isServiceConnected(){
        return mMediaInterface != null;
    }

    /**
     * This and the forwarding methods below share one pattern: return the service's result, or a
     * default when unbound or when the remote call throws.
     */
    public boolean playOrPause() {
        Log.d(TAG, "playOrPause: ");
        if (isBind()) {
            try {
                return mMediaInterface.playOrPause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean play() {
        Log.d(TAG, "play: ");
        if (isBind()) {
            try {
                return mMediaInterface.play();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean pause() {
        Log.d(TAG, "pause: ");
        if (isBind()) {
            try {
                return mMediaInterface.pause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean stop() {
        Log.d(TAG, "stop: ");
        if (isBind()) {
            try {
                return mMediaInterface.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean next() {
        Log.d(TAG, "next: ");
        if (isBind()) {
            try {
                return mMediaInterface.next();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean pre() {
        Log.d(TAG, "pre: ");
        if (isBind()) {
            try {
                return mMediaInterface.pre();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Values defined for setLoopMode's mode argument.
     */
    public static final int ModePlayAll = 1;
    public static final int ModePlayOne = 2;
    public static final int ModePlayRandom = 3;

    /**
     * mode is passed through without checking, so validating it is left to the service.
     */
    public boolean setLoopMode(int mode) {
        Log.d(TAG, "setLoopMode: mode: " + mode);
        if (isBind()) {
            try {
                return mMediaInterface.setLoopMode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * false means either not playing, not bound or a failed call; the caller cannot tell which.
     */
    public boolean isPlaying() {
        Log.d(TAG, "isPlaying: ");
        if (isBind()) {
            try {
                return mMediaInterface.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean playById(long id) {
        Log.d(TAG, "playById: ");
        if (isBind()) {
            try {
                return mMediaInterface.playById(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean seekTo(long position) {
        Log.d(TAG, "seekTo: " + position);
        if (isBind()) {
            try {
                return mMediaInterface.seekTo(position);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public String getPlayPath() {
        Log.d(TAG, "getPlayPath: ");
        if (isBind()) {
            try {
                return mMediaInterface.getPlayPath();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getMediaTitle() {
        Log.d(TAG, "getMediaTitle: ");
        if (isBind()) {
            try {
                return mMediaInterface.getMediaTitle();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getMediaArtist() {
        Log.d(TAG, "getMediaArtist: ");
        if (isBind()) {
            try {
                return mMediaInterface.getMediaArtist();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The Bitmap is returned through the binder; width and height are forwarded unchanged for the
     * service to use.
     */
    public Bitmap getMediaAlbum(int width, int height) {
        Log.d(TAG, "getMediaAlbum: width: " + width + " height: " + height);
        if (isBind()) {
            try {
                return mMediaInterface.getMediaAlbum(width, height);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns 0 both when unbound and when the call fails, the same as a zero-length item.
     */
    public long getDuration() {
        Log.d(TAG, "getDuration: ");
        if (isBind()) {
            try {
                return mMediaInterface.getDuration();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public long getPosition() {
        Log.d(TAG, "getPosition: ");
        if (isBind()) {
            try {
                return mMediaInterface.getPosition();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public String getMediaType() {
        Log.d(TAG, "getMediaType: ");
        if (isBind()) {
            try {
                return mMediaInterface.getMediaType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static final int OPERATE_PLAY_MUSIC_BY_ID = 0X2711;//播放列表中指定id
    public static final int OPERATE_OPEN_USB_MUSIC = 0X2712;//打开U盘音乐
    public static final int OPERATE_OPEN_HDD_MUSIC = 0X2713;//打开硬盘音乐
    public static final int OPERATE_EXIT_MUSIC = 0X2714;//退出音乐

    // The optional payload is sent as a JSON string under "JsonObject"
    public String opCustom(OperateBean operateBean) {
        // Example: OperateBean(0X2711, {"a":1}) is sent as
        // {"OperateCode":10001,"JsonObject":"{\"a\":1}"}. operateBean must be non-null once bound,
        // since it is dereferenced without a check.
        Log.d(TAG, "opCustom: operateBean: " + operateBean);
        if (isBind()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("OperateCode", operateBean.getOperateCode());
                // A null payload leaves the "JsonObject" key out entirely.
                JSONObject value = operateBean.getJsonObject();
                if (value != null) {
                    jsonObject.put("JsonObject", value.toString());
                }
                // The service's reply string is returned as is; null means unbound or a failure in
                // building or sending the request.
                return mMediaInterface.opCustom(jsonObject.toString());
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * null signals unbound or failure, which is different from an empty list the service returns.
     */
    public List<AudioModel> getMusicList() {
        Log.d(TAG, "getMusicList: ");
        if (isBind()) {
            try {
                return mMediaInterface.getMusicList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Copy-on-write because binder threads iterate this list while clients add and remove entries.
     */
    private List<MediaChangeListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Non-null only while a remote registration has succeeded and has not been cleared by a
     * disconnect or unBind().
     */
    private IMediaChangeListener.Stub mIMediaChangeListener;

    /**
     * Attempts the remote registration first; a listener already in the list (by equals) is not
     * added twice.
     */
    public void addMediaChangeListener(MediaChangeListener listener) {
        initMediaListener();
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeMediaChangeListener(MediaChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Notified only on connection and emptied on disconnect.
     */
    private List<ServiceConnectListener> mServiceConnectListeners = new CopyOnWriteArrayList<>();

    public void addServiceConnectListener(ServiceConnectListener listener) {
        if (!mServiceConnectListeners.contains(listener)) {
            mServiceConnectListeners.add(listener);
        }
    }

    public void removeServiceConnectListener(ServiceConnectListener listener) {
        mServiceConnectListeners.remove(listener);
    }

    public interface ServiceConnectListener {
        /**
         * The shown code only ever passes true.
         */
        public void onServiceConnected(boolean connect);
    }

    /**
     * Called on binder threads for remote events, and on the main thread for the local replay in
     * onServiceDisconnected.
     */
    public interface MediaChangeListener {
        public void onStatusChange();

        public void onInfoChange();

        public void onMediaListChange();
    }
}
