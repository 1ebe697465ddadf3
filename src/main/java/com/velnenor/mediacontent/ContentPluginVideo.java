/*
 * Adds video-specific column names to the generic item contract, extending ContentPlugin and its
 * Items class so that their Uri helpers and base columns remain available here.
 */
package com.velnenor.mediacontent;

/**
 * Supplies contracts used for communication with video related content plugins.
 * @see {@link ContentPluginVideo.Items}
 */
public class ContentPluginVideo extends ContentPlugin {

    /**
     * Private, so this class exists only as a holder for its nested static contracts.
     */
    private ContentPluginVideo() {
    }

    /**
     * Video item format helper.
     */
    public static class Items extends ContentPlugin.Items {

        /**
         * Extending ContentPlugin.Items means ContentPluginVideo.Items.getUri resolves to the
         * inherited static Uri builders.
         */
        private Items() {
        }

        /**
         * The columns used to query or describe video items.
         */
        public static class Columns implements ContentPlugin.Items.Columns {

            /**
             * Implementing ContentPlugin.Items.Columns makes _ID, TITLE, DATA, MIME and CLASS
             * reachable through this class alongside the video columns.
             */
            private Columns() {
            }

            /**
             * The duration for the item, (if it is a media).
             */
            public static final String DURATION = "duration";

            /**
             * The resolution for the video item.
             */
            public static final String RESOLUTION = "resolution";

            /**
             * The image URI to the thumbnail.
             */
            public static final String THUMBNAIL = "thumbnail";
        }
    }

}
