package com.sonyericsson.dlna.server;

parcelable ClientInfoHolder;
