package com.sonyericsson.dlna.library.devicemanager;

/**
 * DeviceManager情報を取得する Intentをまとめたクラスです。
 */
public class DlnaDeviceManagerIntent {

    /**
     * DIDLをMIMEタイプ指定で取得する場合のアクション
     */
    public static final String EXTRA_MIME_TYPE = "EXTRA_MIME_TYPE";

    /**
     * DIDLを指定のカテゴリー(画像)で取得する場合のアクション
     */
    public static final short EXTRA_CATEGORY_IMAGE = 1;

    /**
     * DIDLを指定のカテゴリー(音楽)で取得する場合のアクション
     */
    public static final short EXTRA_CATEGORY_AUDIO = 2;

    /**
     * DIDLを指定のカテゴリー(動画)で取得する場合のアクション
     */
    public static final short EXTRA_CATEGORY_VIDEO = 4;

    /**
     * DIDLを指定のカテゴリ指定で取得する場合のアクション
     */
    public static final String EXTRA_CATEGORY = "MEDIA_TYPE";
}
