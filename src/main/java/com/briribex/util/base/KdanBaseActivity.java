/*
 * Lets activities that extend this class run shared hooks. After super.onCreate, each callback in
 * the create list gets the activity, and after super.onResume, each callback in the resume list
 * does the same.
 */
package com.briribex.util.base;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 繼承 AppCompatActivity
 * Notifies the registered callbacks on create and on resume.
 */
public class KdanBaseActivity extends AppCompatActivity {

    /**
     * Both lists are static, so every subclass instance shares them; copy-on-write iteration walks
     * a snapshot, so a change to a list during a loop does not break that loop.
     */
    private final static CopyOnWriteArrayList<ActivityCallback> createCallbacks =
            new CopyOnWriteArrayList<>();
    private final static CopyOnWriteArrayList<ActivityCallback> resumeCallbacks =
            new CopyOnWriteArrayList<>();

    public interface ActivityCallback {
        void onActivity(Activity activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (ActivityCallback callback : createCallbacks) {
            callback.onActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityCallback callback : resumeCallbacks) {
            callback.onActivity(this);
        }
    }
}
