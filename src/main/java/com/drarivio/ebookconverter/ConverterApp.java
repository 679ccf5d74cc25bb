/*
 * Holds process-wide state for the converter: configuration read from resources into static
 * fields, the file and result lists that the service and fragments share, and settings kept in
 * SharedPreferences. onCreate must run before the static getters return anything but null.
 * setOutput_format and EnableFunction need the image widgets supplied through their setters first.
 * In demo mode (pro_mode 0) it also sets up the ads SDK and an interstitial ad, which stay null in
 * pro mode; the output format, destination folder and left_files count are written to preferences
 * whenever they change.
 */
package com.drarivio.ebookconverter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import com.drarivio.ebookconverter.utils.ImageConverter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class ConverterApp extends Application {
    /**
     * Read from R.integer.pro_mode: 1 means pro and 0 means demo; any other value makes both isPro
     * and isDemo return false.
     */
    private static int pro_mode;
    private static String app_id;
    private static String app_name;
    private static String id_ad_banner;
    private static String id_ad_page;
    private static String type_converter;
    private static String url_php;
    private String output_format;

    /**
     * The current value is kept in closeAd, which starts as NO_ACTION.
     */
    public enum ActionAfterInterstitial {
        NO_ACTION,
        ADD_FILES,
        SELECT_DEST_DIR,
        CONFIG,
        RESIZE,
        ACTION_SYSTEM_PICTURE,
        ACTION_ADD_DIRECTORY
    }


    private FirebaseAnalytics mFirebaseAnalytics;

    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;
    /**
     * Preference file and key names; values saved under a name are only read back through that
     * same name.
     */
    private final static String APP_PREFERENCES = "settings";
    private final static String APP_PREFERENCES_FORMAT = "output_format";
    private final static String APP_PREFERENCES_DESTINATION = "destination";
    private final static String APP_PREFERENCES_LEFT_FILES = "left_files";
    /**
     * Request codes 100 to 107, each a distinct value so results can be told apart.
     */
    public static final int RESULT_NO_ACTION = 100;
    public static final int RESULT_ADD_FILES = 101;
    public static final int RESULT_SELECT_DEST_DIR = 102;
    public static final int RESULT_CONFIG = 103;
    public static final int RESULT_RESIZE = 104;
    public static final int RESULT_ADD_FILES_SYSTEM = 105;
    public static final int RESULT_ADD_FILES_SYSTEM_KITKAT = 106;
    public static final int RESULT_ADD_DIRECTORY = 107;

    /**
     * Static, so it lives as long as the process; only onCreate and setSdestDir assign it.
     */
    private static String SdestDir;

    private int last_position;
    private int intent_view;
    /**
     * Starts at 0 in this class; changes go through incLeft_files and decLeft_files, which also
     * save the new value.
     */
    private int left_files;

    public boolean isPermission() {
        return permission;
    }

    public void setPermission(boolean permission) {
        this.permission = permission;
    }

    /**
     * Stays true until setPermission changes it.
     */
    private boolean permission=true;

    /** RewardedVideo **/
    private boolean reward_enabled=false;
    public InterstitialAd getInterstitial() {
        return interstitial;
    }

    public void setInterstitial(InterstitialAd interstitial) {
        this.interstitial = interstitial;
    }

    private InterstitialAd interstitial =null;

    public static String getApp_name() {
        return app_name;
    }

    /** Others **/
    private feedback fb;
    private ImageConverter img;
    private AdRequest adRequest;
    private ActionAfterInterstitial closeAd=ActionAfterInterstitial.NO_ACTION;
    private Button configureImage;
    private Button resizeButton;
    private CheckBox en_resize;
    private FragmentFiles files;
    private FragmentMain main;
    private FragmentResult result;
    private FragmentWeb web;
    private List<String> listFiles;
    /**
     * list and list_result are separate lists: the service adds conversions to list_result and
     * removes a converted file's entry from list.
     */
    private List<Model> list = new ArrayList<>();
    private List<Model> list_result = new ArrayList<>();
    private List<String> listCutFiles = new ArrayList<>();
    private ArrayAdapter<Model> adapter;
    private ArrayAdapter<String> LF;

    /**
     * listFiles is created here; setListFiles can swap in another list, which getListFiles then
     * returns.
     */
    public ConverterApp() {
        listFiles = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // feedback below takes app_id, so these resource reads must come first.
        pro_mode=getResources().getInteger(R.integer.pro_mode);
        id_ad_banner=getResources().getString(R.string.ad_banner);
        id_ad_page=getResources().getString(R.string.ad_page);
        app_id=getResources().getString(R.string.app_id);
        url_php=getResources().getString(R.string.script);
        type_converter=getResources().getString(R.string.type_converter);
        app_name=getResources().getString(R.string.app_name);


        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The default destination is the Converter folder at the root of external storage.
        SdestDir=Environment.getExternalStorageDirectory()+"/Converter";
        img=new ImageConverter(getBaseContext());
        fb=new feedback(app_id, getBaseContext());

        intent_view=1;
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // PDF is the format when none has been saved.
        if(mSettings.contains(APP_PREFERENCES_FORMAT)){
            output_format=mSettings.getString(APP_PREFERENCES_FORMAT,"PDF");
        } else
            output_format="PDF";

        if(mSettings.contains(APP_PREFERENCES_DESTINATION)){
            SdestDir=mSettings.getString(APP_PREFERENCES_DESTINATION,Environment.getExternalStorageDirectory()+"/Converter");
            // A saved folder outside external storage is replaced. For example, a saved
            // "/data/out" fails the prefix test, so the default Converter folder is used instead.
            if(!SdestDir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
                SdestDir=Environment.getExternalStorageDirectory()+"/Converter";
            }
        }


        // Ad objects are created only in demo mode; in pro mode getAdRequest and getInterstitial
        // return null.
        if(isDemo()) {
            adRequest = new AdRequest.Builder()
                    .build();
            MobileAds.initialize(getApplicationContext(), getString(R.string.ads_app_id));
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(id_ad_page);
        }


    }

    public boolean isPro(){
        if(pro_mode==1) return true;
        else return false;
    }

    public boolean isDemo(){
        if(pro_mode==0) return true;
        else return false;
    }

    public static String getId_ad_banner() {
        return id_ad_banner;
    }

    public static String getId_ad_page() {
        return id_ad_page;
    }

    public static String getApp_id() {
        return app_id;
    }

    public static String getUrl_php() {
        return url_php;
    }

    public static String getType_converter() {
        return type_converter;
    }

    public FirebaseAnalytics getmFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    public String getOutput_format() {
        return output_format;
    }

    public void setOutput_format(String output_format) {
        // apply writes asynchronously, and the field takes the new value right after.
        editor.putString(APP_PREFERENCES_FORMAT,output_format);
        editor.apply();
        this.output_format = output_format;
        // For the image converter, resize controls are re-enabled first. The configure button is
        // then enabled for BMP, JPG, GIF, PDF, PNG, ICO and DDS and disabled for SVG or any other
        // value; ICO also turns resize off. configureImage, en_resize and resizeButton must be set
        // beforehand.
        if(type_converter != null&&type_converter.equals("image")) {
            EnableFunction(true);
            if ("SVG".equals(output_format)) {
                configureImage.setEnabled(false);
            }else if ("BMP".equals(output_format)) {
                configureImage.setEnabled(true);
            }else if ("JPG".equals(output_format)){
                configureImage.setEnabled(true);
            }else if ("GIF".equals(output_format)) {
                configureImage.setEnabled(true);
            }else if ("PDF".equals(output_format)) {
                configureImage.setEnabled(true);
            }else if ("PNG".equals(output_format)) {
                configureImage.setEnabled(true);
            }else if ("ICO".equals(output_format)) {
                EnableFunction(false);
                configureImage.setEnabled(true);
            } else if ("DDS".equals(output_format)){
                configureImage.setEnabled(true);
            } else
                configureImage.setEnabled(false);
        }
    }

    /**
     * Enabling turns on the checkbox; the converter's resize flag and the resize button follow
     * only when it is checked and are otherwise left as they were. Disabling clears all three.
     */
    public void EnableFunction(boolean on) {
        if (on) {
            en_resize.setEnabled(true);
            if (en_resize.isChecked()) {
                getImg().setEn_resize(en_resize.isChecked());
                resizeButton.setEnabled(true);
            }
        }else
        {
            en_resize.setEnabled(false);
            getImg().setEn_resize(false);
            resizeButton.setEnabled(false);
        }
    }


    public String getSdestDir() {
        return SdestDir;
    }

    /**
     * Saved without the external-storage prefix check that onCreate applies, so another path is
     * kept until the next launch replaces it.
     */
    public void setSdestDir(String sdestDir) {
        SdestDir = sdestDir;
        editor.putString(APP_PREFERENCES_DESTINATION,sdestDir);
        editor.apply();
    }

    public FragmentMain getMain() {
        return main;
    }

    /**
     * setApp runs first, so the fragment already holds this app when it is stored; setWeb skips
     * this step.
     */
    public void setMain(FragmentMain main) {
        main.setApp(this);
        this.main=main;
    }




    public FragmentFiles getFiles() {
        return files;
    }

    public void setFiles(FragmentFiles files) {
        files.setApp(this);
        this.files = files;
    }

    public FragmentResult getResult() {
        return result;
    }

    public void setResult(FragmentResult result) {
        result.setApp(this);
        this.result = result;
    }

    public List<String> getListFiles() {
        return listFiles;
    }

    public void setListFiles(List<String> listFiles) {
        this.listFiles = listFiles;
    }

    public List<Model> getList() {
        return list;
    }

    public ArrayAdapter<Model> getAdapter() {
        return adapter;
    }

    public List<String> getListCutFiles() {
        return listCutFiles;
    }

    public ArrayAdapter<String> getLF() {
        return LF;
    }

    public void setAdapter(ArrayAdapter<Model> adapter) {
        this.adapter = adapter;
    }

    public void setLF(ArrayAdapter<String> LF) {
        this.LF = LF;
    }

    public List<Model> getList_result() {
        return list_result;
    }

    public feedback getFb() {
        return fb;
    }

    public void setFb(feedback fb) {
        this.fb = fb;
    }

    public int getIntent_view() {
        return intent_view;
    }

    public void setIntent_view(int intent_view) {
        this.intent_view = intent_view;
    }

    public int getLast_position() {
        return last_position;
    }

    public void setLast_position(int last_position) {
        this.last_position = last_position;
    }

    public ActionAfterInterstitial getCloseAd() {
        return closeAd;
    }

    public void setCloseAd(ActionAfterInterstitial closeAd) {
        this.closeAd = closeAd;
    }

    public ImageConverter getImg() {
        return img;
    }


    /**
     * GONE also frees the layout space the three controls took, unlike INVISIBLE.
     */
    public void ViewImageUI(boolean hide){
        if(hide){
            configureImage.setVisibility(View.GONE);
            resizeButton.setVisibility(View.GONE);
            en_resize.setVisibility(View.GONE);
        }else{
            configureImage.setVisibility(View.VISIBLE);
            resizeButton.setVisibility(View.VISIBLE);
            en_resize.setVisibility(View.VISIBLE);
        }

    }

    public void setConfigureImage(Button configureImage) {
        this.configureImage = configureImage;
    }

    public void setResizeButton(Button resizeButton) {
        this.resizeButton = resizeButton;
    }

    public void setEn_resize(CheckBox en_resize) {
        this.en_resize = en_resize;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    /**
     * A network that is still connecting counts as online; no active network means offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public FragmentWeb getWeb() {
        return web;
    }

    public void setWeb(FragmentWeb web) {
        this.web = web;
    }

    public boolean isReward_enabled() {
        return reward_enabled;
    }

    public int getLeft_files() {
        return left_files;
    }

    /**
     * Each change is saved to preferences at once, so the stored value matches the in-memory
     * count.
     */
    public void decLeft_files() {
        --left_files;
        editor.putInt(APP_PREFERENCES_LEFT_FILES,left_files);
        editor.apply();
    }

    /**
     * count is added as given, so a negative count lowers the total.
     */
    public void incLeft_files(int count) {
        left_files+=count;
        editor.putInt(APP_PREFERENCES_LEFT_FILES,left_files);
        editor.apply();
    }
}
