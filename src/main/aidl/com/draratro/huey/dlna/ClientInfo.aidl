package com.draratro.huey.dlna;

parcelable ClientInfo;
