package com.garsatro.apdk.activities;

import android.support.v4.app.FragmentActivity;

/**
 * Base activity of the SDK's and the previewer's screens: a support FragmentActivity, so its
 * screens can host support fragments and dialogs. Subclasses override FragmentActivity's
 * life-cycle and menu methods (onCreate, onStart, onStop, onCreateOptionsMenu,
 * onOptionsItemSelected) and call super.
 */
public class GarsaTroActivity extends FragmentActivity {
}
