package com.garsatro.now.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garsatro.now.fragments.LoginFragment;

/**
 * Hosts the log-in screen; the launcher sends a user who isn't logged in here.
 */
public class LoginActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, LoginFragment.newInstance())
                    .commit();
        }
    }
}
