package com.draratro.huey.dlna;

parcelable StateVar;
