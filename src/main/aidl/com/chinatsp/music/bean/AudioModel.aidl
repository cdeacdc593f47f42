package com.chinatsp.music.bean;

parcelable AudioModel;
