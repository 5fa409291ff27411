package com.obrotro.data;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.obrotro.R;
import com.obrotro.data.model.language.L;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.preferences.implementation.TCPreferencesEditor;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.utilities.TCSystemServices;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Application class that initializes core services before any Activity is created.
 * This ensures that settings and translations are available immediately when needed.
 * Also tracks Activity lifecycle to detect process death vs normal termination.
 * Also handles global UI feedback when transmission status broadcasts are received.
 */
public class TCApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "LifeCycle";
    private static final String PREF_LAST_LIFECYCLE_STATE = "last_lifecycle_state";
    private static final String PREF_APP_START_TIME = "app_start_time";
    private static final String PREF_LAST_ACTIVE_TIME = "last_active_time";
    private static final String STATE_RUNNING = "running";
    private static final String STATE_STOPPED = "stopped";
    
    private long appStartTime;
    private boolean wasProcessKilled = false;
    private static boolean isInitialized = false;

    // Global references for UI feedback
    private Activity currentActivity;
    private BroadcastReceiver transmissionReceiver;
    private String pendingToastMessage = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before detectProcessDeath, which stores it as the start time.
        appStartTime = System.currentTimeMillis();
        
        // Detect if process was killed from previous session
        detectProcessDeath();
        
        // Setup global uncaught exception handler
        setupGlobalCrashHandler();
        
        // Register activity lifecycle callbacks for lifecycle tracking
        registerActivityLifecycleCallbacks(this);
        
        // Setup global transmission receiver for UI feedback
        setupGlobalTransmissionReceiver();
        
        // Initialize core services once per process/app launch
        // This ensures settings and translations are available before any Activity starts
        initializeCoreServices();

        Log.e(TAG, "onCreate - PID: " + Process.myPid() + ", Process killed: " + wasProcessKilled);
    }
    
    /**
     * Detect if process was killed from previous session OR if lifecycle was interrupted
     */
    private void detectProcessDeath() {
        try {
            final Context context = this.getApplicationContext();
            TCPreferencesEditor pref = new TCPreferencesEditor(context);
            
            // Check if last session was properly stopped
            String lastState = pref.getString(PREF_LAST_LIFECYCLE_STATE);
            // A missing state counts as stopped, so it alone never flags a kill.
            if (lastState == null) lastState = STATE_STOPPED;
            
            long lastActiveTime = pref.getLong(PREF_LAST_ACTIVE_TIME);
            long currentTime = System.currentTimeMillis();
            
            // A stored heartbeat of 0 is treated as first run: state is marked running and nothing
            // is reported.
            if (lastActiveTime == 0) {
                // First time running - no previous state exists
                pref.setString(PREF_LAST_LIFECYCLE_STATE, STATE_RUNNING);
                pref.setLong(PREF_APP_START_TIME, appStartTime);
                return;
            }
            
            // Only used for the report, e.g. 5,400,000 ms gives "1.50" hours.
            long timeSinceLastActive = currentTime - lastActiveTime;
            
            // Last state was RUNNING but app started again = killed by system
            if (STATE_RUNNING.equals(lastState)) {
                wasProcessKilled = true;
                
                // Final because the delayed lambda below captures it.
                final HashMap<String, String> additionalInfo = new HashMap<>();
                additionalInfo.put("last_active_time", String.valueOf(lastActiveTime));
                additionalInfo.put("time_since_last_active_hours", 
                    String.format("%.2f", timeSinceLastActive / (1000.0 * 60 * 60)));
                additionalInfo.put("pid", String.valueOf(Process.myPid()));
                
                // Use Handler to delay the log call, allowing system to fully initialize
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        DataManager.getInstance().logDataToApi(
                            "Process was killed by Android - App restarted",
                            null,
                            DataManager.getInstance().getInstalledAppVersion(),
                            "tc-android-lifecycle",
                            "process-death",
                            additionalInfo
                        );
                        Log.w(TAG, "Process death detected and logged to Graylog");
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to log process death", e);
                    }
                }, 2000); // 2 second delay
            }
            
            // Mark as running
            pref.setString(PREF_LAST_LIFECYCLE_STATE, STATE_RUNNING);
            pref.setLong(PREF_APP_START_TIME, appStartTime);
            
        } catch (Exception e) {
            Log.e(TAG, "Error detecting process death", e);
        }
    }
    
    /**
     * Setup global crash handler to catch all uncaught exceptions
     */
    private void setupGlobalCrashHandler() {
        // Get the default handler before installing our own
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // Save that we're stopping normally (not a sudden kill)
                TCPreferencesEditor pref = new TCPreferencesEditor(getApplicationContext());
                // Written first so that even if reporting fails, the next launch is not counted as
                // process death.
                pref.setString(PREF_LAST_LIFECYCLE_STATE, STATE_STOPPED);
                
                // Prepare additional info FIRST - this is critical!
                DataManager dm = DataManager.getInstance();
                String appVersion = "";
                // Stays null if collecting the context throws; the crash is then logged without
                // extra info.
                HashMap<String, String> additionalInfo = null;
                
                try {
                    // Get data BEFORE doing anything else
                    appVersion = dm.getInstalledAppVersion();
                    additionalInfo = dm.collectExceptionContext();
                    if (additionalInfo == null) {
                        additionalInfo = new HashMap<>();
                    }
                    additionalInfo.put("pid", String.valueOf(Process.myPid()));
                } catch (Throwable t) {
                    // If we can't get the info, just send the exception alone
                }
                
                Log.e(TAG, "Uncaught exception: " + throwable.getMessage(), throwable);
                
                // Log to graylog BEFORE calling default handler (which kills the app!)
                dm.logDataToApi(
                    "CRASH: " + throwable.getMessage(),
                    throwable,
                    appVersion,
                    "tc-android-crash",
                    "uncaught-exception",
                    additionalInfo
                );
                
                // Give it time to actually send over the network
                Thread.sleep(2500);
                
            } catch (Throwable t) {
                // Last resort logging if even the crash handler failed
                Log.e(TAG, "Crash handler failed", t);
            } finally {
                // NOW call the default handler to let Android handle the crash
                if (defaultHandler != null) {
                    // In finally so Android's handler always runs, even if reporting threw.
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }
    
    /**
     * Initializes all core application services that must be available
     * immediately when the app starts.
     */
    private void initializeCoreServices() {
        // Only initialize once per process lifetime
        // This prevents redundant initialization on every Activity creation
        if (isInitialized) {
            Log.d(TAG, "Core services already initialized");
            return;
        }

        Log.d(TAG, "Initializing core services - wasProcessKilled: " + wasProcessKilled);

        // Application context that lives for the entire app lifetime
        final Context applicationContext = getApplicationContext();

        // 1. Initialize data storage layer that other services depend on
        KeyValueStorage.getInstance().setup(new TCPreferencesEditor(applicationContext));
        // Must come before the cache reads below, which go through DataManager.
        DataManager.getInstance().setup(applicationContext);

        // 2. Initialize system services
        TCSystemServices.getInstance().setup(applicationContext);

        // 3. Pre-load cached language and settings so they're immediately available
        try {
            JSONObject cachedLanguage = DataManager.getInstance().getLanguageJson();
            // An absent or empty cache leaves L without setup. Exceptions are only logged, so
            // startup continues.
            if (cachedLanguage != null && !cachedLanguage.isEmpty()) {
                L.getInstance().setup(cachedLanguage);
            }
        } catch (Exception e) {
            Log.d(TAG, "Language from cache not loaded: " + e.getMessage());
        }

        try {
            JSONArray cachedSettings = DataManager.getInstance().getSettingsJson();
            if (cachedSettings != null && !cachedSettings.isEmpty()) {
                SettingsFromDB.getInstance().setup(cachedSettings);
            }
        } catch (Exception e) {
            Log.d(TAG, "Settings from cache not loaded: " + e.getMessage());
        }

        // Mark initialization as complete to prevent re-initialization
        isInitialized = true;
        Log.d(TAG, "Core services initialized successfully");
    }

    public static boolean isCoreServicesInitialized() {
        return isInitialized;
    }

    /**
     * Check if the last session was killed by Android
     */
    public boolean wasProcessKilled() {
        return wasProcessKilled;
    }
    
    /**
     * Callers use this to acknowledge a detected kill so it is not handled twice.
     */
    public void resetProcessKilledFlag() {
        wasProcessKilled = false;
    }
    
    /**
     * Setup global broadcast receiver for transmission status updates
     * This allows showing toasts from any Activity that is currently in foreground
     */
    private void setupGlobalTransmissionReceiver() {
        transmissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without "status" is ignored.
                String status = intent.getStringExtra("status");
                Log.d(TAG, "Global transmission broadcast received: " + status + ", current activity: " + (currentActivity != null ? currentActivity.getClass().getSimpleName() : "null"));
                if (status != null) {
                    // Resolved now, from the activity at receive time. Unknown statuses give null.
                    String message = getMessage(status);
                    
                    if (currentActivity != null) {
                        currentActivity.runOnUiThread(() -> {
                            // currentActivity is re-read when the delay fires, so the snackbar may
                            // land on a different activity, or be skipped if none is resumed.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (currentActivity != null && message != null) {
                                    showSnackbar(currentActivity, message);
                                    Log.d(TAG, "Toast displayed with delay: " + message);
                                }
                            }, 1000); // 1 second delay
                        });
                    } else {
                        // No active activity - save message for later
                        pendingToastMessage = message;
                        Log.d(TAG, "No active activity - message saved for later: " + message);
                    }
                }
            }
        };
        
        // Register broadcast receiver with LocalBroadcastManager
        LocalBroadcastManager.getInstance(this).registerReceiver(
            transmissionReceiver,
            new IntentFilter("com.obrotro.TRANSMISSION_STATUS")
        );
        // Only broadcasts sent through LocalBroadcastManager with this action reach the receiver.
        Log.d(TAG, "Global transmission receiver registered");
    }
    
    /**
     * Get localized message for transmission status
     */
    private String getMessage(String status) {
        if (currentActivity == null) {
            // Fallback to German when no activity is available
            switch (status) {
                // These German texts must keep the keywords showSnackbar matches on, or their
                // colour changes.
                case "success": return "Status wurde erfolgreich übertragen";
                case "failure": return "Fehler: Status konnte nicht übertragen werden";
                case "offline": return "Status zur Übertragung gespeichert (Offline)";
                case "sending": return "Status wird übermittelt...";
                case "db-restored": return "Datenbank wurde erfolgreich wiederhergestellt";
                case "db-restoring": return "Datenbank wird wiederhergestellt...";
                case "db-restore-failed": return "Fehler: Datenbank konnte nicht wiederhergestellt werden";
                default: return null;
            }
        }
        
        // Use localized strings when activity is available
        switch (status) {
            case "success": return currentActivity.getString(R.string.transmission_success);
            case "failure": return currentActivity.getString(R.string.transmission_failure);
            case "offline": return currentActivity.getString(R.string.transmission_offline);
            case "sending": return currentActivity.getString(R.string.transmission_sending);
            case "db-restored": return currentActivity.getString(R.string.db_restored);
            case "db-restoring": return currentActivity.getString(R.string.db_restoring);
            case "db-restore-failed": return currentActivity.getString(R.string.db_restore_failed);
            default: return null;
        }
    }

    /**
     * Show custom styled snackbar
     */
    public static void showSnackbar(Activity activity, String message) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);

        // Set colors based on message type
        if (message.toLowerCase().contains("fehler") || message.toLowerCase().contains("error") ||
            message.toLowerCase().contains("offline") || message.toLowerCase().contains("failed") ||
            message.toLowerCase().contains("nicht verfügbar") || message.toLowerCase().contains("konnte nicht wiederhergestellt werden")) {
            // Error state - red
            snackbar.setBackgroundTint(Color.rgb(244, 67, 54)); // #F44336
        } else if (message.toLowerCase().contains("wird übermittelt") || message.toLowerCase().contains("sending") ||
                   message.toLowerCase().contains("übermittelt...") || message.toLowerCase().contains("wird wiederhergestellt")) {
            // In progress - blue
            snackbar.setBackgroundTint(Color.rgb(33, 150, 243)); // #2196F3
        } else {
            // Success/normal - green
            snackbar.setBackgroundTint(Color.parseColor("#7EB73D"));
        }
        snackbar.setTextColor(Color.WHITE);

        // Position at bottom center with margin
        View snackbarView = snackbar.getView();
        ViewGroup.LayoutParams layoutParams = snackbarView.getLayoutParams();
        // Position and margin only apply when the snackbar sits in a FrameLayout. At density 2.0,
        // 16dp becomes 32 px.
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Add 16dp margin from bottom
            int marginInDp = 16;
            float scale = activity.getResources().getDisplayMetrics().density;
            int marginInPx = (int) (marginInDp * scale);
            params.bottomMargin = marginInPx;
            snackbarView.setLayoutParams(params);
        }

        snackbar.show();
    }

    // ActivityLifecycleCallbacks implementation

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.e(TAG, "onActivityCreated " + activity.getClass().getSimpleName() + " - savedInstanceState: " + (savedInstanceState != null));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.e(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.e(TAG, "onActivityResumed " + activity.getClass().getSimpleName());
        
        // Set current activity reference
        currentActivity = activity;
        
        // Debug: Log pending message status
        Log.d(TAG, "pendingToastMessage: " + pendingToastMessage);
        
        // Heartbeat: Update last active time
        try {
            TCPreferencesEditor pref = new TCPreferencesEditor(getApplicationContext());
            // A nonzero value here is what makes detectProcessDeath run its check on the next
            // launch; a screen shown again after a normal close marks the app running again.
            pref.setLong(PREF_LAST_ACTIVE_TIME, System.currentTimeMillis());
            pref.setString(PREF_LAST_LIFECYCLE_STATE, STATE_RUNNING);
        } catch (Exception e) {
            Log.e(TAG, "Failed to update last active time", e);
        }
        
        // Show any pending toast message
        if (pendingToastMessage != null) {
            final String messageToShow = pendingToastMessage;
            // Cleared before showing so the message is shown only once.
            pendingToastMessage = null;
            Log.d(TAG, "About to show pending snackbar: " + messageToShow);
            activity.runOnUiThread(() -> {
                showSnackbar(activity, messageToShow);
                Log.d(TAG, "Pending snackbar displayed: " + messageToShow);
            });
        } else {
            Log.d(TAG, "No pending message to display");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.e(TAG, "onActivityPaused " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.e(TAG, "onActivityStopped " + activity.getClass().getSimpleName());
        
        // If this was our current activity, clear the reference
        if (currentActivity == activity) {
            currentActivity = null;
            Log.d(TAG, "currentActivity set to null");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.e(TAG, "onActivitySaveInstanceState " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.e(TAG, "onActivityDestroyed " + activity.getClass().getSimpleName());
        // The last screen of the task closed by the user: a normal stop, not a process kill
        if (activity.isFinishing() && activity.isTaskRoot()) {
            new TCPreferencesEditor(getApplicationContext()).setString(PREF_LAST_LIFECYCLE_STATE, STATE_STOPPED);
        }
    }
}
