/*
 * Converts between renderer volume ranges and seekbar percentages, and maps numeric error codes to
 * string resource ids for an error dialog's title and message. All methods are static and keep no
 * state. The two volume methods convert in opposite directions. The two error lookups are separate
 * switches, so a code can get its own message but the default title, as 130 does, or share a title
 * while keeping its own message, as 210 and 220 do.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.PlaybackStatusIntents;

/**
 * Utility class for holding handy methods shared among several PushPlayer
 * classes.
 */
public class PushServiceUtil implements PlaybackStatusIntents {

    /**
     * Converts a renderer volume value to a percentage value. Used e.g. for
     * seekbar update.
     *
     * @param value Volume value
     * @param maxVolume Maximum volume value
     * @param minVolume Minimum volume value
     * @return Percentage volume for seekbar
     */
    public static int convertRendererVolume(final int value, final int maxVolume, final int minVolume) {
        int convertedValue = 0;

        // Guards the division: a zero-width range such as min 0 and max 0 yields 0 instead of
        // throwing ArithmeticException.
        if (maxVolume != minVolume) {
            // Integer arithmetic truncates toward zero; for example value 15 with min 0 and max 30
            // gives 1500 / 30 = 50, while value 7 gives 700 / 30 = 23. Nothing clamps the result,
            // so a value outside the range gives a result below 0 or above 100.
            convertedValue = (value - minVolume) * 100 / (maxVolume - minVolume);
        }

        return convertedValue;
    }

    /**
     * Converts percentage volume value to discrete volume steps. Used e.g. for
     * seekbar update.
     *
     * @param value Percentage value
     * @return Renderer volume value
     */
    public static int convertServiceVolume(final int value, final int maxVolume,
            final int minVolume, final int step) {
        // convert seek bar percentage value to volume control API
        final float tmp = (float)value;
        // Float arithmetic avoids early truncation; for example value 33 with max 30, min 0 and
        // step 2 gives 30 * 33 / 100 / 2 = 4.95.
        float round = (float)(maxVolume - minVolume) * tmp / 100.0f / (float)step;
        // Rounds to the nearest step and multiplies back by step: continuing the example, 4.95
        // rounds to 5, 2 * 5 = 10, and adding min 0 gives 10.
        final int convertedValue = step * Math.round(round) + minVolume;

        return convertedValue;
    }

    /**
     * Get error dialog title text resource id based on error code.
     *
     * @param msg Error code
     * @return int Title text resource id
     */
    public static int getErrorTitleId(final int msg) {
        // Any code without its own case, negatives included, keeps this default title.
        int titleId = R.string.pushplayer_gallery_strings_err_default_error_title_txt;
        switch (msg) {
            case 50:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_unsupported_format_title_txt;
                break;
            // These codes share the generic playback failure title, although getErrorMessageId
            // gives 210 and 220 their own messages.
            case 10:
            case 150:
            case 200:
            case 210:
            case 220:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_playback_fail_title_txt;
                break;
            case 70:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_internal_server_disconnected_title_txt;
                break;
            case 80:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_network_error_title_txt;
                break;
            case 90:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_low_memory_title_txt;
                break;
            case 100:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_sdcard_unavailable_title_txt;
                break;
            case 110:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_renderer_disconnected_title_txt;
                break;
            case 140:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_renderer_not_found_title_txt;
                break;
            case 160:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_no_contents_title_txt;
                break;
            case 170:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_new_push_starting_title_txt;
                break;
            case 180:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_loading_timeout_title_txt;
                break;
            case 190:
                titleId = R.string.pushplayer_gallery_strings_err_dialog_renderer_access_denied_title_txt;
                break;
            default:
                break;
        }

        return titleId;
    }

    /**
     * Returns an error message with correct string resource id embedded
     *
     * @param msg Error code
     */
    public static int getErrorMessageId(final int msg) {
        // Unlisted codes keep this default message; unlike getErrorTitleId, code 130 has a
        // specific message here, and 210 and 220 are split out of the playback failure group.
        int messageId = R.string.pushplayer_gallery_strings_err_default_error_msg_media_app_int_txt;
        switch (msg) {
            case 50:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_unsupported_format_media_app_int_txt;
                break;
            case 10:
            case 150:
            case 200:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_playback_fail_msg_txt;
                break;
            case 130:
                messageId = R.string.pushplayer_gallery_strings_err_toast_operation_fail_msg_txt;
                break;
            case 70:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_internal_server_disconnected_msg_txt;
                break;
            case 80:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_network_error_msg_media_app_int_txt;
                break;
            case 90:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_low_memory_msg_txt;
                break;
            case 100:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_sdcard_unavailable_msg_txt;
                break;
            case 110:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_renderer_disconnected_msg_media_app_int_txt;
                break;
            case 140:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_renderer_not_found_msg_txt;
                break;
            case 160:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_no_contents_msg_txt;
                break;
            case 170:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_new_push_starting_msg_txt;
                break;
            case 180:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_loading_timeout_msg_txt;
                break;
            case 190:
                messageId = R.string.pushplayer_gallery_strings_err_dialog_renderer_access_denied_msg_media_app_int_txt;
                break;
            case 210:
                messageId = R.string.dlna_strings_3box_push_failed_not_same_network_txt;
                break;
            case 220:
                messageId = R.string.dlna_strings_3box_push_failed_grant_access_txt;
                break;
            default:
                break;
        }

        return messageId;
    }
}
