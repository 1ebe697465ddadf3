/*
 * A RelativeLayout gallery item showing a thumbnail image inside a background frame, sized for a
 * normal or a highlighted state, with a video icon for some item types. Every constructor loads
 * pixel sizes from dimension resources into static fields that all instances share.
 * ThumbnailDecoder reads THUMBNAIL_WIDTH to scale bitmaps, and these fields hold -1 until the
 * first ThumbnailView is constructed. updateView expects children with the ids thumbnail,
 * video_icon and thumbnail_background to exist. Selection appearance follows focus, not calls to
 * setSelected.
 */
package com.sonyericsson.dlna.pushplayer.gallery.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sonyericsson.dlna.R;

/**
 * サムネイルを表示するViewクラス.
 */
public class ThumbnailView extends RelativeLayout {

    /**
     * サムネイルのアイコンの幅の変数.
     */
    static int THUMBNAIL_WIDTH = -1;

    /**
     * ギャラリーの通常時の横幅マージンの変数.
     */
    static int GALLERY_ITEM_NORMAL_MARGIN = -1;

    /**
     * ギャラリーの通常時の横幅の変数.
     */
    static int GALLERY_ITEM_NORMAL_WIDTH = -1;

    /**
     * ギャラリーの通常時の高さの変数.
     */
    static int GALLERY_ITEM_NORMAL_HEIGHT = -1;

    /**
     * ハイライト状態のサムネイル幅の定数.
     */
    static int HIGHLIGHT_WIDTH = -1;

    /**
     * ギャラリーのハイライト時の横幅マージンの変数.
     */
    static int GALLERY_ITEM_HIGHLIGHT_MARGIN = -1;

    /**
      * ギャラリーのハイライト時の横幅の変数.
      */
    static int GALLERY_ITEM_HIGHLIGHT_WIDTH = -1;

    /**
     * ギャラリーのハイライト時の高さの変数.
     */
    static int GALLERY_ITEM_HIGHLIGHT_HEIGHT = -1;


    /**
     * コンストラクタ.
     *
     * @param context
     *            コンテキスト
     */
    public ThumbnailView(final Context context) {
        // Each construction rewrites the shared static sizes; with the same resources the values
        // do not change.
        super(context);
        setViewSize(context);
    }

    /**
     * コンストラクタ.
     *
     * @param context
     *            コンテキスト
     * @param attrs
     *            属性
     */
    public ThumbnailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setViewSize(context);
    }

    /**
     * コンストラクタ.
     *
     * @param context
     *            コンテキスト
     * @param attrs
     *            属性
     * @param defStyle
     *            スタイル
     */
    public ThumbnailView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setViewSize(context);
    }

    /**
     * Viewのサイズを取得する.
     *
     * @param context
     *            コンテキスト
     */
    private void setViewSize(final Context context) {
        // Width and height of both the normal and the highlighted item come from the same
        // bg_length dimension, so each item is square.
        THUMBNAIL_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_normal_icon_width);
        GALLERY_ITEM_NORMAL_MARGIN = context.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_normal_margin_length);
        GALLERY_ITEM_NORMAL_WIDTH = context.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_normal_icon_bg_length);
        GALLERY_ITEM_NORMAL_HEIGHT = context.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_normal_icon_bg_length);
        HIGHLIGHT_WIDTH =  context.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_highlight_icon_width);
        GALLERY_ITEM_HIGHLIGHT_MARGIN = context.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_highlight_margin_length);
        GALLERY_ITEM_HIGHLIGHT_WIDTH = context.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_highlight_icon_bg_length);
        GALLERY_ITEM_HIGHLIGHT_HEIGHT = context.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_highlight_icon_bg_length);
    }

    /**
     * Viewを更新する.
     *
     * @param src
     *            表示ソースビットマップ
     * @param isHilight
     *            選択状態フラグ
     * @param type
     *            タイプ
     */
    public void updateView(final Drawable src, final boolean isHilight, final int type) {

        // All three children must exist; mainImage's layout params are read right away, and a
        // missing child fails with a NullPointerException.
        ImageView mainImage = (ImageView) findViewById(R.id.thumbnail);
        ImageView videoIcon = (ImageView) findViewById(R.id.video_icon);
        LinearLayout backGround = (LinearLayout) findViewById(R.id.thumbnail_background);

        LayoutParams itemLayoutParam = null;
        LayoutParams backgrountParam = null;
        int resourceId;
        // The image's current params are copied so that only the margins change; each call resets
        // all four margins, so a margin from the previous state never carries over.
        LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(mainImage.getLayoutParams());
        // Highlighted items take the larger highlight size, margin and frame drawable; all others
        // take the normal set.
        if (isHilight) {
            itemLayoutParam = new LayoutParams(GALLERY_ITEM_HIGHLIGHT_WIDTH, GALLERY_ITEM_HIGHLIGHT_HEIGHT);
            backgrountParam = new LayoutParams(GALLERY_ITEM_HIGHLIGHT_WIDTH, GALLERY_ITEM_HIGHLIGHT_HEIGHT);
            imageLayoutParam.setMargins(GALLERY_ITEM_HIGHLIGHT_MARGIN, GALLERY_ITEM_HIGHLIGHT_MARGIN,
                    GALLERY_ITEM_HIGHLIGHT_MARGIN, GALLERY_ITEM_HIGHLIGHT_MARGIN);
            resourceId = R.drawable.push_carousel_thumbnail_highlight_icon;
        } else {
            itemLayoutParam = new LayoutParams(GALLERY_ITEM_NORMAL_WIDTH, GALLERY_ITEM_NORMAL_HEIGHT);
            backgrountParam = new LayoutParams(GALLERY_ITEM_NORMAL_WIDTH, GALLERY_ITEM_NORMAL_HEIGHT);
            imageLayoutParam.setMargins(GALLERY_ITEM_NORMAL_MARGIN, GALLERY_ITEM_NORMAL_MARGIN,
                    GALLERY_ITEM_NORMAL_MARGIN, GALLERY_ITEM_NORMAL_MARGIN);
            resourceId = R.drawable.push_carousel_thumbnail_normal_icon;
        }

        // 表示領域を指定するパラメータ.
        ViewGroup.LayoutParams param = new Gallery.LayoutParams(itemLayoutParam);
        // Gallery.LayoutParams is used because the parent of this item is a Gallery.
        setLayoutParams(param);
        backGround.setLayoutParams(backgrountParam);
        backGround.setBackgroundResource(resourceId);
        mainImage.setLayoutParams(imageLayoutParam);
        mainImage.setImageDrawable(src);
        // 動画系のタイプのみビデオアイコンを表示する.
        int visibility = VISIBLE;
        // Only types 1 and 2 show the icon; INVISIBLE hides it but keeps its layout space, so item
        // size does not depend on type.
        switch (type) {
        case 2:
        case 1:
            break;
        default:
            visibility = INVISIBLE;
            break;
        }
        videoIcon.setVisibility(visibility);
        invalidate();
    }

    /**
     * Clearing the drawables stops these views from referring to bitmaps that ThumbnailDecoder may
     * recycle when their positions are evicted.
     */
    public void dispose() {
        ImageView mainImage = (ImageView) findViewById(R.id.thumbnail);
        ImageView videoIcon = (ImageView) findViewById(R.id.video_icon);
        mainImage.setImageDrawable(null);
        videoIcon.setImageDrawable(null);
    }

    /**
     * Ignoring external selection keeps Gallery's selection changes from altering the item's
     * appearance.
     */
    @Override
    public void setSelected(final boolean selected) {
        // 親のsetSelected を呼び出さない.
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        // Calling super.setSelected directly bypasses the no-op override, so focus is the only
        // thing that sets the selected state.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // フォーカス状態を選択状態として反映する.
        super.setSelected(gainFocus);
    }
}
