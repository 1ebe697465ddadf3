package com.velnenor.mediacontent;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Base class containing static information for other plugins to use.
 * @see {@link ContentPlugin.Devices} {@link ContentPlugin.Items}
 */
public class ContentPlugin {

    /**
     * Protected rather than private so that subclasses such as ContentPluginVideo can extend this
     * class, while classes outside the package that are not subclasses cannot create instances.
     */
    protected ContentPlugin() {
    }

    /**
     * Interface that defines base columns.
     */
    public interface BaseColumns {
        /**
         * Defines unique id of object for plugin.
         */
        String _ID = "_id";

        /**
         * Defines title of object.
         */
        String TITLE = "title";

        /**
         * Defines data uri of object.
         */
        String DATA = "_data";
    }

    /**
     * Static information regarding Devices matcher
     */
    public static final class Devices {

        /**
         * The relative path for Devices Uri.
         */
        private static final String PATH = "devices";

        /**
         * Matcher pattern that returns all Devices with as much
         * details as possible.
         */
        public static final String MATCHER = "devices";

        /**
         * Private constructor to avoid creation.
         */
        private Devices() {
        }

        /**
         * Uri to the devices for this plugin.
         * @param pluginAuthority the {@link ContentProvider} that answers to the call
         * @return Uri to the devices main page
         */
        public static final Uri getUri(final String pluginAuthority) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                    .authority(pluginAuthority)
                                    .appendEncodedPath(PATH)
                                    .build();
        }

        /**
         * Column interface for the cursor devices data containing information about all devices.
         */
        public static final class Columns {

            /**
             * Device Identification column.
             */
            public static final String DEVICE_ID = "device_id";

            /**
             * Device Name column.
             */
            public static final String DEVICE_NAME = "name";

            /**
             * Device Icon Resource Uri.
             */
            public static final String DEVICE_ICON_URI = "uri_icon";

            /**
             * Private constructor to avoid instantiation.
             */
            private Columns() {
            }
        }
    }

    /**
     * Static information regarding Meta matcher
     */
    public static class Meta {

        /**
         * Matcher pattern that returns meta data.
         */
        public static final String MATCHER = "meta";

        /**
         * Uri path for meta data.
         */
        private static final String PATH = "meta";

        /**
         * Private constructor to avoid creation.
         */
        private Meta() {
        }

        /**
         * Uri for meta data for plugin.
         * @param uri the {@link ContentProvider} that answers to the call
         * @return Uri to meta information
         */
        public static final Uri getUri(final String uri) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                    .authority(uri).appendPath(PATH)
                                    .build();
        }

        /**
         * Uri for specific device meta data.
         * @param uri of the {@link ContentProvider} that answers to the call
         * @param deviceId the device to query
         * @return the Uri pointing to device meta data
         */
        public static final Uri getUri(final String uri, final String deviceId) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                    .authority(uri).appendPath(deviceId)
                                    .appendPath(PATH)
                                    .build();
        }

        /**
         * Column interface for the cursor data containing information about this plugin.
         */
        public static class Columns {
            /**
             * Resource Id of the Name {@link String}.
             */
            public static final String PLUGIN_NAME_RESOURCE_URI = "uri_name";

            /**
             * Resource Id for the normal size icon.
             */
            public static final String PLUGIN_ICON_URI = "uri_icon";

            /**
             * Resource Id for the small size icon.
             */
            public static final String PLUGIN_ICON__SMALL_URI = "uri_icon_small";

            /**
             * Private constructor to avoid creation.
             */
            private Columns() {
            }
        }
    }

    /**
     * Static information regarding Capabilities matcher
     */
    public static class Capabilities {

        /**
         * Matcher pattern that returns capabilities details.
         */
        public static final String MATCHER = "capabilities";

        /**
         * Uri path for capabilities.
         */
        private static final String PATH = "capabilities";

        /**
         * Private constructor to avoid creation.
         */
        private Capabilities() {
        }

        /**
         * Uri for capabilities data.
         * @param uri the {@link ContentProvider} that answers to the call
         * @return Uri to capabilities information
         */
        public static final Uri getUri(final String uri) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                    .authority(uri).appendPath(PATH)
                                    .build();
        }

        /**
         * Uri for specific device capabilities data.
         * @param uri of the {@link ContentProvider} that answers to the call
         * @param deviceId the device to query
         * @return the Uri pointing to device capabilities data
         */
        public static final Uri getUri(final String uri, final String deviceId) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                    .authority(uri).appendPath(deviceId)
                                    .appendPath(PATH)
                                    .build();
        }

        /**
         * Column interface for the cursor data containing information about this plugin.
         */
        public static class Columns {
            /**
             * Capability.
             */
            public static final String CAPABILITY = "capability";

            /**
             * If the capability is available or not.
             */
            public static final String VALUE = "value";

            /**
             * Private constructor to avoid creation.
             */
            private Columns() {
            }
        }
    }

    /**
     * Static information regarding Items.
     */
    public static class Items {
        /**
         * The item path.
         */
        private static final String PATH = "items";

        /**
         * Protected, unlike the private constructors of the sibling classes, so that
         * ContentPluginVideo.Items can extend this class and inherit its getUri helpers.
         */
        protected Items() {
        }

        /**
         * Uri to the items for this plugin.
         * @param uri the {@link ContentProvider} that answers to the call
         * @param type the content type of the items
         * @param id the id for this plugin root object
         * @return Uri to the items main page
         */
        public static final Uri getUri(final String uri,
                                       final String type,
                                       final String id) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                    .authority(uri)
                                    .appendEncodedPath(type)
                                    .appendEncodedPath(id)
                                    .appendEncodedPath(PATH)
                                    .build();
        }

        /**
         * Uri to the items for this plugin.
         * @param uri the {@link ContentProvider} that answers to the call
         * @param type the content type of the items
         * @param id the id for this plugin root object
         * @param parent The parent container id.
         * @return Uri to the items main page
         */
        public static final Uri getUri(final String uri,
                                       final String type,
                                       final String id,
                                       final String parent) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                    .authority(uri)
                                    .appendEncodedPath(type)
                                    .appendEncodedPath(id)
                                    .appendEncodedPath(PATH)
                                    .appendEncodedPath(parent)
                                    .build();
        }
        /**
         * Class interface for the cursor containing description of any given item.
         */
        public static class Class {
            /**
             * The generic class (album, film collection etc...).
             */
            public static final String CONTAINER = "container";
            /**
             * A media class (image).
             */
            public static final String ITEM_IMAGE = "item_image";
            /**
             * A media class (audio).
             */
            public static final String ITEM_AUDIO = "item_audio";
            /**
             * A media class (video).
             */
            public static final String ITEM_VIDEO = "item_video";

            /**
             * Private constructor to avoid creation.
             */
            private Class() {
            }
        }

        /**
         * Column interface for the cursor items data.
         */
        public interface Columns extends BaseColumns {

            /**
             * The mimetype of the item.
             */
            String MIME = "mimetype";

            /**
             * The class of this item.
             */
            String CLASS = "class";
        }
    }

}
