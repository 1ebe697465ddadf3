package com.sonyericsson.dlna.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds the alert dialogs the screens show. The dialogs are returned not yet shown.
 */
public class DialogUtil {

    /**
     * Sets up an alert dialog with an OK button that runs the given action.
     * @param context context
     * @param titleResId title string resource, 0 for no title
     * @param message message
     * @param onOk run when OK is pressed; may be null
     * @param cancelable whether Back cancels the dialog
     * @param withCancelButton whether a Cancel button is shown too
     * @return the dialog
     */
    public static Dialog setupAlertDialog(Context context, int titleResId, String message,
            Runnable onOk, boolean cancelable, boolean withCancelButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        return setupAlertDialog(builder, message, onOk, cancelable, withCancelButton);
    }

    /**
     * Sets up the dialog that offers the home page of a nasne device.
     * @param context context
     * @param title title
     * @param message message
     * @param onOk run when OK is pressed; may be null
     * @param cancelable whether Back cancels the dialog
     * @param withCancelButton whether a Cancel button is shown too
     * @return the dialog
     */
    public static Dialog setupNasneHomeDialog(Context context, String title, String message,
            Runnable onOk, boolean cancelable, boolean withCancelButton) {
        return setupAlertDialog(new AlertDialog.Builder(context).setTitle(title), message, onOk,
                cancelable, withCancelButton);
    }

    private static Dialog setupAlertDialog(AlertDialog.Builder builder, String message,
            final Runnable onOk, boolean cancelable, boolean withCancelButton) {
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        if (withCancelButton) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }

    /**
     * Builds an information dialog with an icon, a content view and an OK button.
     * @param context context
     * @param title title
     * @param iconResId icon drawable resource
     * @param content the view shown in the dialog
     * @return the dialog
     */
    public static AlertDialog buildupInfoDialogWithOkButton(Context context, String title,
            int iconResId, View content) {
        return new AlertDialog.Builder(context).setTitle(title).setIcon(iconResId)
                .setView(content).setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * Builds an information dialog with a message and an OK button.
     * @param context context
     * @param titleResId title string resource
     * @param messageResId message string resource
     * @return the dialog
     */
    public static AlertDialog buildupInfoDialogWithOkButton(Context context, int titleResId,
            int messageResId) {
        return new AlertDialog.Builder(context).setTitle(titleResId).setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * Sets up an error dialog whose OK finishes the activity with the given result.
     * @param activity the activity to finish
     * @param titleResId title string resource
     * @param messageResId message string resource
     * @param cancelable whether Back cancels the dialog
     * @param resultCode result set before finishing
     * @return the dialog
     */
    public static Dialog setupFinishingErrorAlertDialog(final Activity activity, int titleResId,
            int messageResId, boolean cancelable, final int resultCode) {
        return setupErrorAlertDialog(activity, titleResId, messageResId, new Runnable() {
            @Override
            public void run() {
                activity.setResult(resultCode);
                activity.finish();
            }
        }, cancelable);
    }

    /**
     * Sets up an error dialog with an OK button that runs the given action.
     * @param activity activity
     * @param titleResId title string resource
     * @param messageResId message string resource
     * @param onOk run when OK is pressed; may be null
     * @return the dialog
     */
    public static Dialog setupErrorAlertDialog(Activity activity, int titleResId, int messageResId,
            Runnable onOk) {
        return setupErrorAlertDialog(activity, titleResId, messageResId, onOk, true);
    }

    private static Dialog setupErrorAlertDialog(Activity activity, int titleResId,
            int messageResId, Runnable onOk, boolean cancelable) {
        return setupAlertDialog(activity, titleResId, activity.getString(messageResId), onOk,
                cancelable, false);
    }
}
