/*
 * Shows an About dialog with the app version name, the version code and the device type name. The
 * same view also works as a hidden switch: a run of quick touches flips the session's dev mode,
 * shows a toast and tells an optional handler. The tap count and the last tap time live in the
 * fragment instance, so they reset whenever a new dialog is created.
 */
package com.garsatro.now.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.now.R;

/**
 * Displays information about this app.
 */
public class AboutDialogFragment extends DialogFragment {

    private static final String TAG = "AboutDialogFragment";
    /**
     * This handler is optional, and a null one is skipped after a toggle.
     */
    private DevModeChangeHandler mDevModeChangeHandler;

    /**
     * mLastTapTime of 0 means no tap has been seen yet, which the touch listener treats as the
     * first tap.
     */
    private int mTapCount = 0;
    private long mLastTapTime = 0;

    public interface DevModeChangeHandler {
        void onDevModeChange(boolean isDevModeOn);
    }

    public void setDevModeChangeHandler(DevModeChangeHandler devModeChangeHandler) {
        mDevModeChangeHandler = devModeChangeHandler;
    }


    /**
     * Called to have the fragment instantiate its user interface.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {

        View myView = getActivity().getLayoutInflater().inflate( R.layout.fragment_about_dialog, null );
        populateValues(myView);
        myView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN is counted, so the move and up events of the same touch do not
                // add to the count.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    long currentTapTime = System.currentTimeMillis();

                    // Touches under 500 ms apart add one; after a longer gap that touch starts the
                    // count again at one, so any seven quick touches in a row toggle.
                    if( mLastTapTime != 0 ) {
                        long tapDifference = currentTapTime - mLastTapTime;
                        // For example, touches at 1000, 1400 and 2100 ms give counts 1, 2 and 1,
                        // because the last gap of 700 ms is not under 500 ms.
                        if (tapDifference < 500) {
                            mTapCount++;
                            mLastTapTime = currentTapTime;
                        } else {
                            mTapCount = 1;
                            mLastTapTime = currentTapTime;
                        }
                    } else {
                        mTapCount++;
                        mLastTapTime = currentTapTime;
                    }



                    if( mTapCount >= 7 ) {
                        // Toggle dev mode!
                        mTapCount = 0;
                        GarsaTroSession garsaTroSession = GarsaTroSession.getInstance();
                        boolean isDevMode = !garsaTroSession.isDevMode();
                        garsaTroSession.setDevMode(isDevMode);

                        if (isDevMode) {
                            Toast.makeText(getActivity(), "Dev Mode is now on", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Dev Mode is now off", Toast.LENGTH_LONG).show();
                        }

                        if (mDevModeChangeHandler != null) {
                            mDevModeChangeHandler.onDevModeChange(isDevMode);
                        }
                    }
                }

                // Returning false leaves the touch unconsumed, so other handling of the event
                // still runs.
                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() )
            .setTitle( R.string.app_name_long )
            .setView( myView );

        return builder.create();
    }

    /**
     * Any exception leaves the remaining fields as the layout has them and is only logged. A null
     * PackageManager fills in nothing.
     */
    private void populateValues(View myView) {
        try {
            PackageManager pm = getActivity().getPackageManager();
            if (pm != null) {
                PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
                TextView textView = (TextView)myView.findViewById(R.id.about_version);
                textView.setText(info.versionName);

                textView = (TextView)myView.findViewById(R.id.about_build);
                // versionCode is an int, so it is converted to a string before setText.
                textView.setText(String.valueOf(info.versionCode));

                DeviceType deviceType = new DeviceType( getActivity() );
                textView = (TextView)myView.findViewById(R.id.about_device_type);
                textView.setText(deviceType.getDeviceTypeName());
            }
        } catch ( Exception ex ) {
            // The error is written only when the tag is loggable at ERROR level.
            if( Log.isLoggable( TAG, Log.ERROR ) ) {
                Log.e(TAG, "Error populating views", ex);
            }
        }
    }
}
