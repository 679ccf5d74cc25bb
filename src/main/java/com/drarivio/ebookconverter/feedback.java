/*
 * Decides when to invite the user to rate or write about the app, using counters kept in a private
 * preferences file and counters kept only for this instance. The constructor counts this start,
 * saves it, and sets show when three things hold: the start count is a multiple of three, more
 * than ten successful conversions are stored, and the invitation was never closed. isShow adds
 * conditions for the current run: no failed conversion, at least two successful ones, and a file
 * view mark set through setView_file. DialogFeedback builds the dialog and clears show; choosing
 * rate or decline stores the closed flag.
 */
package com.drarivio.ebookconverter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

///////////
// Class invite feedback
///////////
public class feedback {

    /**
     * All values under these keys are stored as decimal strings and read back with
     * Integer.parseInt.
     */
    private final String APP_PREFERENCES = "settings"; // config file
    private final String APP_PREFERENCES_START_COUNT = "Start";
    private final String APP_PREFERENCES_CONVERT_GOOD_COUNT = "Good";
    private final String APP_PREFERENCES_FEEDBACK = "feedback"; // current status feedback, open or close

    private String app_id; // app id for rating link

    SharedPreferences mSettings;

    int count = 0; // Count start app
    int good_converter = 0; // count good convert process
    Context context;


    int feedback_open = 0; // feedback dialog open or not


    private boolean show = false;

    private int curr_error_convert = 0;
    private int curr_success_convert = 0;
    private int view_file = 0; // the file will view or not

    feedback(String id_app, Context c) {
        app_id = id_app;
        context = c;

        mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // Each key is read only when present, so on a first start the counters stay at 0.
        if (mSettings.contains(APP_PREFERENCES_START_COUNT)) {
            count = Integer.parseInt(mSettings.getString(APP_PREFERENCES_START_COUNT, "0"));
        }
        if (mSettings.contains(APP_PREFERENCES_CONVERT_GOOD_COUNT)) {
            good_converter = Integer.parseInt(mSettings.getString(APP_PREFERENCES_CONVERT_GOOD_COUNT, "0"));
        }
        if (mSettings.contains(APP_PREFERENCES_FEEDBACK)) {
            feedback_open = Integer.parseInt(mSettings.getString(APP_PREFERENCES_FEEDBACK, "0"));
        }
        count++;
        SharedPreferences.Editor editor = mSettings.edit();
        // update value
        editor.putString(APP_PREFERENCES_START_COUNT, Integer.toString(count));
        editor.apply();

        // Example: a stored start count of 5 becomes 6 here, and 6 % 3 == 0, so with 11 good
        // conversions and the flag at 0, show becomes true. The 7th and 8th starts give false.
        if (((count % 3) == 0) && (good_converter > 10) && (feedback_open == 0)) {
            show = true;
        } else {
            show = false;
        }
    }

    // open Application in Google Play
    public void RatingApp() {
        // Opening the application page for ratings
        SharedPreferences.Editor editor = mSettings.edit();
        // Writing "1" before leaving the app marks the invitation closed, which keeps show false
        // on every later start.
        editor.putString(APP_PREFERENCES_FEEDBACK, "1");
        editor.apply();
        Intent intent_dialog = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_id));
        // NEW_TASK is needed because context may be an application context rather than an
        // Activity.
        intent_dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent_dialog);
    }

    // Email for Send Feedback
    public void WriteUs(String app_name) {

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, app_name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting only when some app resolves the intent avoids ActivityNotFoundException on
        // devices with no email app.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    // dialog feedback
    public AlertDialog DialogFeedback(final Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        String description_feedback = activity.getString(R.string.feedback);

        alert.setMessage(description_feedback);

        String rating_feedback = activity.getString(R.string.no);
        String ok_feedback = activity.getString(R.string.ok);
        String send_msg_feedback = activity.getString(R.string.write_us);


        alert.setPositiveButton(ok_feedback, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Opening the application page for ratings
                RatingApp();
            }
        });

        alert.setNeutralButton(rating_feedback, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Rating No
                // close notice
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString(APP_PREFERENCES_FEEDBACK, "1");
                editor.apply();
            }
        });

        // This button does not store the closed flag, so the invitation can return on a later
        // qualifying start.
        alert.setNegativeButton(send_msg_feedback, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Write Us
                WriteUs(activity.getString(R.string.app_name));
            }
        });
        // Clearing show limits the dialog to once per instance, because isShow finally returns
        // show.
        show = false;
        return alert.create();
    }

    // Increment counter good converter
    public void IncGoodConverter() {
        // The lifetime count is saved for the constructor's threshold, while curr_success_convert
        // counts only this run for isShow.
        good_converter++;
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_CONVERT_GOOD_COUNT, Integer.toString(good_converter));
        editor.apply();
        curr_success_convert++;
    }

    // Increment counter bad converter
    public void IncErrorConverter() {
        // Errors are counted only in memory; a single one makes isShow return false for the rest
        // of this instance.
        curr_error_convert++;
    }

    // feedback can show or not in this circumstance
    public boolean isShow() {

        if ((curr_error_convert <= 0) && (curr_success_convert >= 2)
                && (view_file != 0)) {
            // no errors in convert process, minimum 2 succes convert file
            // view file
            return show;
        } else {
            return false;
        }
    }

    // view file
    public void setView_file(int view_file_in) {
        view_file = view_file_in;
    }


}
