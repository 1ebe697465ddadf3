/*
 * Formats second counts as clock strings and fills a shared error or status view for a given view
 * type. modifyErrorMessageView first hides both footer buttons and clears their listeners, then
 * picks title, summary and icon resource ids for the type and may show one button wired to the
 * caller's listener. Last it applies the texts and icon, clearing any whose id stayed zero.
 * Summary choices depend on DeviceCategory having been initialized and on
 * LibraryUtil.isCurrentDeviceTablet.
 */
package com.sonyericsson.dlna.common;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.library.LibraryUtil;

public class DisplayUtil {
    /**
     * These codes select the content in modifyErrorMessageView. Any value not handled there,
     * including the unknown code, falls to the default case and leaves the title, summary and icon
     * cleared.
     */
    public static final int VIEW_TYPE_WIFI_STATUS_VIEW = 1;
    public static final int VIEW_TYPE_SERVER_LIST_ITEM_VIEW = 2;
    public static final int VIEW_TYPE_NO_SERVER_VIEW = 3;
    public static final int VIEW_TYPE_REFRESHING_VIEW = 4;

    public static final int VIEW_TYPE_DEFAULT_VIEW = 5;
    public static final int VIEW_TYPE_FORBIDDEN_VIEW = 6;
    public static final int VIEW_TYPE_TIMEOUT_VIEW = 7;
    public static final int VIEW_TYPE_NO_ITEM_FOUND_VIEW = 8;
    public static final int VIEW_TYPE_ITEM_LOADING_VIEW = 9;

    public static final int VIEW_TYPE_UNKNOWN_VIEW = -1;

    private static final String TABLET = "Sony Tablet";

    /**
     * Formats the time.
     * @param timeSec The time in seconds.
     * @return The time in the format hh:mm:ss or mm:ss.
     */
    public static String formatDuration(int timeSec) {
        // Negative values are treated as zero
        int totalSec = (timeSec <= 0) ? 0 : timeSec;
        // 100 hours or more are treated as zero
        totalSec = (totalSec < 100 * 60 * 60) ? totalSec : 0;
        // Example: 3945 s gives hour 1, min 65 % 60 = 5 and sec 45, formatted as 01:05:45. The
        // largest accepted input, 359999, gives 99:59:59, while 360000 was already reset to 0 and
        // prints 00:00.
        final int hour = totalSec /3600;
        // Evaluated left to right as (totalSec / 60) % 60, giving the minutes within the hour.
        final int min = totalSec /60 %60;
        final int sec = totalSec %60;

        String durationString;

        // If over 1 hour? -->
        if (hour > 0) {
            // Time format --> 01:05:45
            durationString = String.format("%02d:%02d:%02d", hour, min, sec);
        } else {
            // Time format --> 05:45
            durationString = String.format("%02d:%02d", min, sec);
        }
        return durationString;
    }

    public static void modifyErrorMessageView(
            final int errorViewType,
            final View errorMessageView,
            final View.OnClickListener clickListener){
        // Zero means nothing was chosen, which later clears the text or hides the icon.
        int titleMessageId = 0;
        int summaryMessageId = 0;
        int errorIconId = 0;

        // The default configuration
        final View errorHandleButtons = errorMessageView.findViewById(R.id.error_handle_buttons);
        // The same view is reused for different types, so without this reset a button shown for an
        // earlier type would stay visible with its old listener.
        errorHandleButtons.setVisibility(View.GONE);

        Button btn = (Button)errorHandleButtons.findViewById(R.id.error_handle_btn_long);
        btn.setVisibility(View.GONE);
        btn.setOnClickListener(null);
        btn = (Button)errorHandleButtons.findViewById(R.id.error_handle_btn_short);
        btn.setVisibility(View.GONE);
        btn.setOnClickListener(null);

        // The refreshing type sets only a title, so its summary is cleared and its icon hidden.
        switch (errorViewType) {
            case VIEW_TYPE_REFRESHING_VIEW:
                titleMessageId = R.string.dlna_strings_home_local_network_device_searching_txt;
                break;
            case VIEW_TYPE_WIFI_STATUS_VIEW:{
                errorIconId = R.drawable.dlna_home_error_wifi_icn;
                titleMessageId = R.string.dlna_strings_home_wifi_status_not_connected_txt;

                // If DeviceCategory was never initialized, the category is null and the non-tablet
                // summary is used.
                if(DeviceCategory.getDeviceCategory() == DeviceCategory.Category.TABLET_DUAL
                        || DeviceCategory.getDeviceCategory() == DeviceCategory.Category.TABLET_SINGLE) {
                    summaryMessageId = R.string.dlna_strings_nophone_home_wifi_status_summary_txt;
                } else {
                    summaryMessageId = R.string.dlna_strings_home_wifi_status_summary_txt;
                }

                // set the footer button message
                final int footerBtnStringId =
                        R.string.dlna_strings_home_wifi_status_footer_button_txt;
                if(footerBtnStringId != 0) {
                    // The Wi-Fi type uses the long button, while the forbidden and item-loading
                    // types use the short one. Each type shows at most one button.
                    btn = (Button)errorHandleButtons.findViewById(R.id.error_handle_btn_long);
                    btn.setText(footerBtnStringId);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(clickListener);
                }
                errorHandleButtons.setVisibility(View.VISIBLE);
                break;
            }
            case VIEW_TYPE_NO_SERVER_VIEW:
                titleMessageId =
                    R.string.bdr_pull_device_not_found_txt;
                // Tablet detection here comes from LibraryUtil, not from DeviceCategory as in the
                // other cases.
                if (LibraryUtil.isCurrentDeviceTablet()) {
                    summaryMessageId =  R.string.dlna_strings_tbl_home_no_local_network_device_found_summary_no_wifi_direct_txt;
                } else {
                    summaryMessageId =  R.string.dlna_strings_home_no_local_network_device_found_summary_no_wifi_direct_txt;
                }
                break;
            case VIEW_TYPE_DEFAULT_VIEW:
                titleMessageId = R.string.dlnalib_strings_cds_err_defaut_message1_txt;
                summaryMessageId = R.string.dlnalib_strings_cds_err_defaut_message2_txt;
                break;
            case VIEW_TYPE_FORBIDDEN_VIEW:{
                titleMessageId = R.string.dlnalib_strings_cds_err_forbidden_message1_txt;

                if(DeviceCategory.getDeviceCategory() == DeviceCategory.Category.TABLET_DUAL
                        || DeviceCategory.getDeviceCategory() == DeviceCategory.Category.TABLET_SINGLE) {
                    summaryMessageId = R.string.dlnalib_strings_wm_cds_err_forbidden_message2_txt;
                } else {
                    summaryMessageId = R.string.dlnalib_strings_cds_err_forbidden_message2_txt;
                }

                final int footerBtnStringId = R.string.dlnalib_strings_cds_not_allowed_refresh_server_list_txt;
                if(footerBtnStringId != 0) {
                    btn = (Button)errorHandleButtons.findViewById(R.id.error_handle_btn_short);
                    btn.setText(footerBtnStringId);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(clickListener);
                }
                errorHandleButtons.setVisibility(View.VISIBLE);
                break;
            }
            case VIEW_TYPE_TIMEOUT_VIEW:
                titleMessageId = R.string.dlnalib_strings_cds_err_timeout_message1_txt;
                summaryMessageId = R.string.dlnalib_strings_cds_err_timeout_message2_txt;
                break;
            case VIEW_TYPE_NO_ITEM_FOUND_VIEW:
                titleMessageId = R.string.dlnalib_strings_cds_err_no_items_found_message1_txt;
                summaryMessageId = R.string.dlnalib_strings_cds_err_no_items_found_message2_txt;
                break;
            case VIEW_TYPE_ITEM_LOADING_VIEW:{
                titleMessageId = R.string.dlnalib_strings_cds_err_dialog_item_loading_error_title_txt;
                summaryMessageId = R.string.dlnalib_strings_cds_err_dialog_item_loading_error_message_txt;

                final int footerBtnStringId = R.string.dlnalib_strings_cds_not_allowed_refresh_server_list_txt;
                if(footerBtnStringId != 0) {
                    btn = (Button)errorHandleButtons.findViewById(R.id.error_handle_btn_short);
                    btn.setText(footerBtnStringId);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(clickListener);
                }
                errorHandleButtons.setVisibility(View.VISIBLE);
                break;
            }
            // Leaves all ids at zero, so an unknown type yields a blank title and summary, no icon
            // and no buttons.
            default:
                break;
        }

        // Change title text
        if (titleMessageId != 0) {
            ((TextView)errorMessageView.findViewById(R.id.error_title)).
                    setText(titleMessageId);
        } else {
            ((TextView)errorMessageView.findViewById(R.id.error_title)).
                    setText(null);
        }

        // Change summary text
        if (summaryMessageId != 0) {
            ((TextView)errorMessageView.findViewById(R.id.error_summary)).
                    setText(summaryMessageId);
        } else {
            ((TextView)errorMessageView.findViewById(R.id.error_summary)).
                    setText(null);
        }

        // Change error icon
        final ImageView errorIconImageView =
            (ImageView)errorMessageView.findViewById(R.id.error_icn);

        // Only the Wi-Fi type sets an icon, so every other type hides the image view.
        if (errorIconId != 0) {
            errorIconImageView.setImageResource(errorIconId);
            errorIconImageView.setVisibility(View.VISIBLE);
        } else {
            errorIconImageView.setVisibility(View.GONE);
        }
    }
}
