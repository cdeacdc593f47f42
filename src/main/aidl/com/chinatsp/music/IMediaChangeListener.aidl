package com.chinatsp.music;

interface IMediaChangeListener {
    void onStatusChange();
    void onInfoChange();
    void onMediaListChange();
}
