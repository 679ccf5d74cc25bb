/*
 * Runs file conversions on the IntentService worker thread, one intent at a time. A start intent
 * turns each file name into a TaskConvert. ConvertFiles moves those tasks into the application's
 * shared result list as Model entries, then uploads each pending entry through ConverterHTTP with
 * a limited number of tries. Progress lives in each Model's converter state (0 queued, 1 running,
 * 2 finished); Notification counts these states into one status notification, and
 * BroadCastUpdaterList tells listeners to refresh. Each finished entry is also logged to Firebase
 * Realtime Database by writeNewPost, and the static app reference must be set through
 * ActionStartConvert before any intent is handled.
 */
package com.drarivio.ebookconverter;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.drarivio.ebookconverter.utils.loggerdb;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertIntentService extends IntentService {
    /**
     * onHandleIntent compares actions with equals, so start and delete intents must carry exactly
     * these strings.
     */
    private static final String ACTION_START_CONVERT  = ".action.START_CONVERT";
    private static final String ACTION_STOP_CONVERT   = ".action.STOP_CONVERT";
    private static final String ACTION_PAUSE_CONVERT  = ".action.PAUSE_CONVERT";
    private static final String ACTION_DELETE_CONVERT = ".action.DELETE_CONVERT";
    /**
     * EXTRA_FILES holds a string list in start intents but a single string in delete intents.
     */
    private static final String EXTRA_FILES =".extra.FILES";
    private static final String EXTRA_FORMATS =".extra.FORMATS";
    /**
     * One fixed id, so each notify call replaces the previous status notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID =1;
    private NotificationManager mNotificationManager;

    private DatabaseReference mDatabase;

    /**
     * Tasks queued by start intents. ConvertFiles turns each one into a Model in the shared result
     * list and then empties it.
     */
    private List<TaskConvert> list_task= new ArrayList<>();
    /**
     * True while ConvertFiles runs; handleActionStartConvert does not call ConvertFiles while it
     * is set.
     */
    private boolean converting = false;

    //app
    private static ConverterApp app;

    public ConvertIntentService() {
        super("ConvertIntentService");
    }

    /**
     * Gets the notification manager and the database root once per service instance; writeNewPost
     * builds every log path under this root.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Must be called with the application context, because it is cast to ConverterApp and stored
     * in the static app that every other method reads; any other Context throws
     * ClassCastException. All files in the list get the same output format.
     */
    public static void ActionStartConvert(Context context,  ArrayList<String> file, String format) {
        app=(ConverterApp)context;
        Intent intent = new Intent(context, ConvertIntentService.class);
        intent.setAction(ACTION_START_CONVERT);
        intent.putStringArrayListExtra(EXTRA_FILES,file);
        intent.putExtra(EXTRA_FORMATS,format);
        context.startService(intent);
    }

    /**
     * Sends one file's full name; the handler matches it with equals against both the queued tasks
     * and the result entries.
     */
    public static void ActionDeleteConvert(Context context, String file) {
        Intent intent = new Intent(context, ConvertIntentService.class);
        intent.setAction(ACTION_DELETE_CONVERT);
        intent.putExtra(EXTRA_FILES,file);
        context.startService(intent);
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, so the task list and
     * result list are never touched by two intents at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START_CONVERT.equals(action)) {

                // Each file gets its own task carrying the single format from the intent; tasks
                // wait in list_task until ConvertFiles drains them.
                List<String> f = intent.getStringArrayListExtra(EXTRA_FILES);
                for(String ff: f)
                {
                    TaskConvert task= new TaskConvert();
                    task.output_format = intent.getStringExtra(EXTRA_FORMATS);
                    task.filename = ff;
                    list_task.add(task);
                }
                handleActionStartConvert();
            }else if (ACTION_DELETE_CONVERT.equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILES);
                handleActionDeleteConvert(file);
            }
        }
    }



    private void handleActionStartConvert() {
        //TODO
        //  1. Проверка на запушенность потока
        //  2. Добавление к тек. списку зад.
        //  3. Запуск само конвертирования в виде приватного метода

        if(converting||ConvertFiles()!=-1){

        }









    }

    /**
     * Drops a file's conversion: its queued task and its result entry. Intents run one at a time,
     * so a conversion already under way has finished when this runs.
     */
    private void handleActionDeleteConvert(String file) {
        // Walks backward so removing index i never shifts an entry that is still to be checked.
        for (int i = list_task.size() - 1; i >= 0; i--) {
            if (list_task.get(i).filename.equals(file))
                list_task.remove(i);
        }
        // Result entries match on getFullName, the same full name the start path gives each new
        // Model.
        for (int i = app.getList_result().size() - 1; i >= 0; i--) {
            if (app.getList_result().get(i).getFullName().equals(file))
                app.getList_result().remove(i);
        }
        // Broadcast so listeners redraw without the removed entries.
        BroadCastUpdaterList();
    }



    /**
     * Drains list_task into the shared result list, then processes pending entries one by one.
     * Returns -1 without uploading when ConverterHTTP.GetIP fails, otherwise 1 once no entry is
     * left in state 0. converting stays true for the whole run and is cleared on both exits.
     */
    public int ConvertFiles()
    {
        converting=true;
        // Destination and script URL are read once per call, so a change made during a run applies
        // to the next call.
        String SdestDir = app.getSdestDir();
        String url = app.getUrl_php();
        for (TaskConvert tt:list_task)
        {
            Model m = new Model(tt.filename);
            m.setOutput_format(tt.output_format);
            // An older entry with the same full name is removed, so re-adding a file replaces it
            // with a fresh Model at the end of the list; the break right after the removal ends
            // the iteration over the changed list.
            for (Model mr:app.getList_result())
            {
                if(mr.getFullName().equals(tt.filename)) {
                    app.getList_result().remove(mr);
                    break;
                }
            }
            app.getList_result().add(m);
        }
        // Emptied after the move, so the same task is never turned into a Model twice.
        list_task.clear();

        BroadCastUpdaterList();
        ConverterHTTP c=new ConverterHTTP(SdestDir,url);
        // GetIP runs before any upload; its result decides between failing the whole list and
        // running the upload loop.
        boolean res_ip = c.GetIP();


        // Every entry in the result list is marked finished and failed, including entries that
        // finished in earlier runs. The error counter and the notification are updated once per
        // entry.
        if(!res_ip){
            converting=false;
            for(Model m:app.getList_result()){
                m.setSuccessConvert(false);
                m.setState_converter(2);
                m.setState_connect(false);
                app.getFb().IncErrorConverter();
                Notification();
            }
            return -1;
        }else{
            if(app.getList_result().size()>0)
                Notification();

            // Each pass takes the first entry still in state 0, handles it, then breaks out and
            // rescans from the start; a pass that finds no state-0 entry leaves s false and ends
            // the loop.
            boolean s=true;
            while(s) {
                s=false;
                for (Model m : app.getList_result()) {
                    if (m.getState_converter() == 0) {
                        s = true;
                        while (true) {
                            // the attempt counter is kept on the model itself
                            if (m.cnt_try++ > 1) {
                                m.setSuccessConvert(false);
                                // The entry is marked offline only when isOnline finds no active
                                // network.
                                if (!app.isOnline())
                                    m.setState_connect(false);
                                break;
                            }

                            // State 1 plus a broadcast lets listeners show this entry as running
                            // during the upload.
                            m.setState_converter(1);
                            BroadCastUpdaterList();
                            String[][] ptr = null;
                            // Only the image converter sends extra options; other converter types
                            // upload with ptr null.
                            if (ConverterApp.getType_converter().equals("image")) {
                                ptr = app.getImg().getSettings(m.getOutput_format());
                                if (app.getImg().isResize()) {
                                    String[][] ptr_resize = app.getImg().Resize();
                                    // Settings rows come first and resize rows follow. For
                                    // example, 3 setting pairs and 2 resize pairs give a 5-row
                                    // array with settings at 0 to 2 and resize at 3 to 4; when
                                    // getSettings returns null, the resize rows are sent alone.
                                    if (ptr == null)
                                        ptr = ptr_resize;
                                    else {
                                        String[][] new_ptr = new String[ptr_resize.length + ptr.length][2];
                                        int cnt = 0;
                                        for (String[] s_ : ptr) {
                                            new_ptr[cnt] = s_;
                                            cnt++;
                                        }
                                        for (String[] s_ : ptr_resize) {
                                            new_ptr[cnt] = s_;
                                            cnt++;
                                        }
                                        ptr = new_ptr;
                                    }
                                }
                            }
                            // The reply is stored as result_fullname whatever it is, before it is
                            // checked.
                            String res = c.uploadFile(m, ptr);
                            m.setState_converter(2);
                            BroadCastUpdaterList();
                            Log.e("a", res);
                            m.setResult_fullname(res);
                            // An empty reply or "error" fails the entry at once, "try" loops back
                            // for another attempt within the limit, and any other text counts as
                            // success.
                            if (res.length() != 0 && !res.equals("error")) {
                                if (!res.equals("try")) {
                                    m.setSuccessConvert(true);
                                    app.getFb().IncGoodConverter();
                                    // On success the file also leaves the pending lists.
                                    // left_files drops by one, the first entry of getList whose
                                    // full name contains this name is removed, and the name itself
                                    // is removed from getListFiles.
                                    app.decLeft_files();
                                    for (Model m_ : app.getList()) {
                                        if (m_.getFullName().contains(m.getFullName())) {
                                            app.getList().remove(m_);
                                            break;
                                        }
                                    }
                                    app.getListFiles().remove(m.getFullName());
                                    break;
                                }
                            } else {
                                m.setSuccessConvert(false);
                                if (!app.isOnline())
                                    m.setState_connect(false);
                                break;
                            }
                        }
                        // The error counter rises once per failed entry, not once per try.
                        if (!m.isSuccessConvert())
                            app.getFb().IncErrorConverter();

                        Notification();


                        // Each handled entry is logged once, after its final outcome is known.
                        writeNewPost(m);
                        // Leaves the for-each so the next pass rescans from the first entry.
                        break;

                    }
                }
            }
        }
        // Final update after the loop, before converting is cleared.
        Notification();
        converting=false;
        return 1;

    }


    /**
     * The outcome key is "error" by default and "not support" when getId_converter equals that
     * text; "success" overrides both whenever isSuccessConvert is true.
     */
    private void writeNewPost(Model m) {
        String result_convert ="error";
        if(m.getId_converter()!=null&&m.getId_converter().equals("not support")) result_convert="not support";
        if(m.isSuccessConvert()) result_convert="success";
        // Dots become underscores because Realtime Database keys may not contain '.'.
        String app_name = app.getApp_id().replace('.','_');
        // push().getKey() creates a new unique child key on the client; the entry is then written
        // under app_name/outcome/key by one updateChildren call.
        String key = mDatabase.child(app_name).child(result_convert).push().getKey();
        loggerdb log = new loggerdb(app.getApp_id(),m.getName(),m.getOutput_format(),result_convert,m.getId_converter(),m.getStep_converter());
        Map<String, Object> bdValues = log.toMap();
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/"+app_name+"/" + result_convert + "/" + key, bdValues);
        mDatabase.updateChildren(childUpdates);

    }

    /**
     * Three broadcasts with no extras, so receivers registered for these action strings must
     * re-read the shared lists themselves.
     */
    private void BroadCastUpdaterList() {


        Intent data = new Intent("fragmentupdater");
        sendBroadcast(data);

        Intent data1 = new Intent("fragmentfiles");
        sendBroadcast(data1);

        Intent data2 = new Intent("update_menu");
        sendBroadcast(data2);

    }


    /**
     * Broadcasts first. On API 16 and later it then rebuilds the single status notification from
     * the result list; below 16 only the broadcast happens.
     */
    public void Notification() {

        BroadCastUpdaterList();


        if (Build.VERSION.SDK_INT >= 16) {
            int run, success, queue, error,all_task;
            run = success= queue = error =0;
            final Notification notification;

            all_task=app.getList_result().size();

            // Counts entries by converter state; a state other than 0, 1 or 2 is left out of every
            // count but is still part of all_task.
            for (Model m : app.getList_result()) {
                switch (m.getState_converter()) {
                    case 0: //queue
                        queue++;
                        break;
                    case 1: //in process
                        run++;
                        break;
                    case 2: // finish
                        if (m.isSuccessConvert())
                            success++;
                        else error++;
                        break;
                }

            }
            String notificationText ;
            // With nothing queued, the text shows the success count if any entry succeeded,
            // otherwise the error count; with entries queued, it shows the queued count. For
            // example, 5 entries with 2 queued show 2 of 5. Running entries (state 1) do not count
            // as queued.
            if (queue == 0) {
                if (success > 0)
                    notificationText = getString(R.string.notifi_success) + success + getString(R.string.notifi_of) + all_task + getString(R.string.notofi_files);
                else
                    notificationText = getString(R.string.notifi_error) + error + getString(R.string.notifi_of) + all_task + getString(R.string.notofi_files);


            }else
                notificationText = getString(R.string.notifi_process) + queue + getString(R.string.notifi_of) + all_task + getString(R.string.notofi_files);


            // Tapping the notification opens MainActivity in a fresh task; FLAG_UPDATE_CURRENT
            // reuses the PendingIntent for request code 0 and updates its extras.
            Intent notifyIntent = new Intent(this, MainActivity.class);
            // Set the Activity to start in a new, empty task
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Create the PendingIntent
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                    this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT
            );

            // With nothing queued, the notification plays a sound and is dismissed when tapped;
            // while entries are queued it shows an indeterminate progress bar and no sound.
            if (queue == 0) {
                notification = new Notification.Builder(getApplicationContext())
                        .setContentTitle(ConverterApp.getApp_name())
                        .setContentText(notificationText)
                        .setTicker(getString(R.string.notifi_ticker))
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(notifyPendingIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .build();
            } else {
                notification = new Notification.Builder(getApplicationContext())
                        .setContentTitle(ConverterApp.getApp_name())
                        .setContentText(notificationText)
                        .setTicker(getString(R.string.notifi_ticker))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setProgress(all_task, all_task - queue, true)
                        .setContentIntent(notifyPendingIntent)
                        .build();
            }


            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);


        }
    }
}
