/*
 * Checks, each time the bound activity starts, whether to fetch Firebase Remote Config and show an
 * update dialog when the remote version code is above a fixed local value. The constructor
 * registers the object as a lifecycle observer. onStart runs the fetch only when three checks
 * pass: the lifecycle state, a stored throttle record, and no dialog already being open. The
 * throttle record is a JSON string in preferences holding the last display time and an interval in
 * days; readUpdateTimes reads it, and showUpdateDialog rewrites it through saveUpdateTime each
 * time the dialog is shown. onDestroy unregisters the observer and drops this object's references
 * to the activity, dialog and config.
 */
package com.briribex.android.signhere.utils;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.briribex.android.signhere.utils.sputils.SpManagers;
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment;
import com.zendesk.sdk.R;

import kotlin.Unit;

public class AppUpdateCheckUtil implements LifecycleObserver {

    /**
     * Remote Config key whose long value fetchRemoteConfig compares against the fixed version
     * code.
     */
    private static final String remoteConfig_google_play_version_code = "an_versioncode";
    /**
     * Preference key under which the JSON throttle record is written.
     */
    private final static String AppUpdateCheckUtil_onSaveUpdateTime = "AppUpdateCheckUtil_onSaveUpdateTime";

    private AppCompatActivity activity;
    /**
     * Set while a dialog shown by this object counts as open; onStart skips fetching while it is
     * non-null, and the dismiss listener resets it.
     */
    private WarnDialogFragment updateDialog;
    private Lifecycle lifecycle;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Registers for lifecycle callbacks at once; the activity is kept until onDestroy clears it.
     */
    public AppUpdateCheckUtil(AppCompatActivity activity) {
        this.activity = activity;
        observeLifecycle(activity);
    }

    /**
     * A cache expiration of 0 makes each call ask the server instead of reusing cached values.
     * Passing the activity to addOnCompleteListener scopes the listener to that activity.
     */
    private void fetchRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        remoteConfig.setConfigSettings( configSettings );
        //遠端版本與本地版本 檢查 。
        remoteConfig.fetch( 0 ).addOnCompleteListener( activity, task -> {
            // A failed fetch does nothing and saves no time, so the next onStart tries again.
            if (task.isSuccessful()) {
                remoteConfig.activateFetched();
                //★firebase console設定的 二進制碼版本  >對照>  版本二進制碼
                if (remoteConfig.getLong( remoteConfig_google_play_version_code ) > 10421060L) {
                    showUpdateDialog();
                }
            }
        } );
    }

    /**
     * If no app handles the market URI, the exception is only logged and the user sees nothing.
     */
    private void openMarketPage() {
        try {
            Intent intent = new Intent( Intent.ACTION_VIEW );
            //市場上 - app的連結。
            intent.setData( Uri.parse( "market://details?id=com.briribex.android.signhere&referrer=utm_source=DottedSign&utm_medium=AndroidApp&utm_campaign=app_update_in_app_messaging" ) );
            activity.startActivity( intent );
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the warning and then records this display, so isUpdateCheckDue holds off later
     * fetches.
     */
    private void showUpdateDialog() {
        updateDialog = WarnDialogFragment.Factory.showWarning(
                /*title*/activity.getString( 2131821765 ),
                activity.getSupportFragmentManager(),
                /*msg*/activity.getString( 2131821761, activity.getString( R.string.app_name ) ),
                /*cancelText*/activity.getString( 2131821764 ),
                /*confirmText*/activity.getString( 2131821763 ),
                isCancel -> {
                    // The store page opens only when the callback receives true; returning Unit
                    // satisfies the Kotlin function type.
                    if (isCancel) {
                        openMarketPage();
                    }
                    return Unit.INSTANCE;
                } );
        // When getDialog returns null, no dismiss listener is attached, and updateDialog stays set
        // until onDestroy.
        if (updateDialog.getDialog() != null) {
            updateDialog.getDialog().setOnDismissListener( (DialogInterface dialog) -> updateDialog = null );
        }
        // Feeds the stored interval back through toIntervalDays. With no record, 0 is read and 2
        // days are saved; after that, a stored 2 maps to 10 days, and 10 stays 10.
        saveUpdateTime( (int) readUpdateTimes()[1] );
    }

    /**
     * 是否需要檢查更新，若最後一次檢查時間小於設定值即不檢查，否則檢查
     * 若尚未儲存過時間則直接檢查
     */
    private boolean isUpdateCheckDue() {
        long[] lastTimeAndIntervalDays = readUpdateTimes();
        // A zero time or a zero interval means there is no usable record, so a check is due.
        if (lastTimeAndIntervalDays[0] == 0L || lastTimeAndIntervalDays[1] == 0L) {
            return true;
        }
        long nowTime = System.currentTimeMillis();
        long lastTime = lastTimeAndIntervalDays[0];
        long between_days = 24 * 60 * 60 * 1000;
        // Compares whole elapsed days by integer division. With an interval of 2, a last display
        // 3.5 days ago gives 3 > 2, so a check is due; 2.9 days ago gives 2 > 2, so it is not.
        return ((nowTime - lastTime) / between_days) > lastTimeAndIntervalDays[1];
    }

    /**
     * Returns {lastDisplayMillis, intervalDays}. It stays {0, 0} when nothing is stored or the
     * string is not valid JSON.
     */
    private long[] readUpdateTimes() {
        String sourceRawString = SpManagers.getInstance().getString2( "signhere.pref", AppUpdateCheckUtil_onSaveUpdateTime, "" );
        //lastTime, checkTime
        long[] lastTimeAndIntervalDays = {0, 0};
        if (!TextUtils.isEmpty( sourceRawString )) {
            try {
                JsonParser jsonParser = new JsonParser();
                JsonObject obj = jsonParser.parse( sourceRawString ).getAsJsonObject();
                lastTimeAndIntervalDays[0] = obj.get( "LastDisplayedTime" ).getAsLong();
                lastTimeAndIntervalDays[1] = obj.get( "TimeInterval" ).getAsLong();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return lastTimeAndIntervalDays;
    }

    /**
     * Writes the current time and the derived interval as one JSON string. Any exception is only
     * logged, and the previous record is kept.
     */
    private void saveUpdateTime(int checkTime_month) {
        try {
            JsonObject o = new JsonObject();
            o.addProperty( "LastDisplayedTime", System.currentTimeMillis() );
            o.addProperty( "TimeInterval", toIntervalDays( checkTime_month ) );
            SpManagers.getInstance().putDefault( AppUpdateCheckUtil_onSaveUpdateTime, o.toString() );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 依 checkTime_month 取出要間隔幾天
     */
    private int toIntervalDays(int checkTime_month) {
        // Only 0 gives 2 days; every other value gives 10.
        switch (checkTime_month) {
            case 0:
                return 2;
            default:
                return 10;
        }
    }

    private void observeLifecycle(@NonNull LifecycleOwner _owner) {
        // Unbinds from any previous lifecycle first, so this observer is registered with one
        // lifecycle at a time.
        if (lifecycle != null) {
            lifecycle.removeObserver( this );
        }
        lifecycle = _owner.getLifecycle();
        lifecycle.addObserver( this );
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The state, the throttle and the open-dialog checks must all pass before any network
        // fetch starts.
        if (lifecycle.getCurrentState().isAtLeast( Lifecycle.State.STARTED )
                && isUpdateCheckDue() && updateDialog == null) {
            fetchRemoteConfig();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // After this, lifecycle and activity are null, so the object must not be reused.
        if (lifecycle != null) {
            lifecycle.removeObserver( this );
            lifecycle = null;
        }
        activity = null;
        updateDialog = null;
        remoteConfig = null;
    }
}
