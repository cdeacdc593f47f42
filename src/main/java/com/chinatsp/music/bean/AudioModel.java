/*
 * Holds the values of one track and carries them across a binder as a Parcelable. writeToParcel
 * and CREATOR must agree field for field, so adding a field means changing both in the same place
 * in the order.
 */
package com.chinatsp.music.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of the music service's list, as getMusicList() carries it over the binder.
 */
public class AudioModel implements Parcelable {

    private long mId;
    private String mTitle;
    private String mArtist;
    private String mPath;
    private String mType;
    private long mDuration;

    public AudioModel(long id, String title, String artist, String path, String type, long duration) {
        mId = id;
        mTitle = title;
        mArtist = artist;
        mPath = path;
        mType = type;
        mDuration = duration;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getPath() {
        return mPath;
    }

    public String getType() {
        return mType;
    }

    public long getDuration() {
        return mDuration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mTitle);
        dest.writeString(mArtist);
        dest.writeString(mPath);
        dest.writeString(mType);
        dest.writeLong(mDuration);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are needed.
        return 0;
    }

    public static final Creator<AudioModel> CREATOR = new Creator<AudioModel>() {
        @Override
        public AudioModel createFromParcel(Parcel in) {
            return new AudioModel(in.readLong(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readLong());
        }

        @Override
        public AudioModel[] newArray(int size) {
            return new AudioModel[size];
        }
    };
}
