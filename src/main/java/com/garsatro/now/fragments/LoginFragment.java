package com.garsatro.now.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.models.AuthenticationResponse;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.networking.ErrorTranslator;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.garsatro.now.R;
import com.garsatro.now.activities.ProjectListActivity;

import org.jetbrains.annotations.Nullable;

/**
 * Defines the UI for logging into the system.
 */
public class LoginFragment extends Fragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Custom IME action id behind the password field's login label; only this id starts a login
     * from the keyboard.
     */
    private static final int LOGIN_IME_ACTION = 1;

    private Button mLoginButton;
    private EditText mEmailField;
    private EditText mPasswordField;
    private CheckBox mAutoLoginField;

    private ProgressDialog mProgressDialog;

    /**
     * Creates a new instance of the fragment and returns it to the calling activity.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Constructor, per fragment documentation.
     */
    public LoginFragment() { }

    /**
     * Called by the system to construct the fragment's UI.
     * @param inflater inflater supplied by Android for the fragment
     * @param container container supplied by Android for the fragment
     * @param savedInstanceState instance state information supplied by Android so state can be
     *          retained between instances
     * @return a view configured to let the user log in
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        assert view != null;

        setHasOptionsMenu(true);

        mLoginButton = (Button) view.findViewById( R.id.login_button );
        mLoginButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                doLogin();
            }
        } );

        mEmailField = (EditText) view.findViewById( R.id.login_email );
        // Prefills the email last stored in the session.
        mEmailField.setText( GarsaTroSession.getInstance().getEmail() );

        mPasswordField = (EditText) view.findViewById( R.id.login_password );
        mPasswordField.setImeActionLabel( getString(R.string.login_button_text), LOGIN_IME_ACTION );
        mPasswordField.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                boolean handled = false;
                // Other editor actions return false so their default handling still applies.
                if( actionId == LOGIN_IME_ACTION ) {
                    doLogin();
                    handled = true;
                }
                return handled;
            }
        } );

        mAutoLoginField = (CheckBox) view.findViewById( R.id.login_auto_login );

        return view;
    }

    /**
     * Starts the progress UI when a login is started.
     */
    private void startProgressUI() {
        // Disables the inputs so a second login cannot start while one is in flight.
        mProgressDialog = ProgressDialog.show( getActivity(), "Logging in...", "" );
        mLoginButton.setEnabled( false );
        mEmailField.setEnabled( false );
        mPasswordField.setEnabled( false );
    }

    /**
     * Stops the progress dialog once the login finishes
     */
    private void stopProgressUI() {
        try {
            // dismiss can throw if the dialog's window is already gone, e.g. the activity closed
            // during the request; the inputs are re-enabled either way.
            mProgressDialog.dismiss();
        } catch( RuntimeException ex ) {
            Log.w( TAG, "Couldn't dismiss dialog", ex );
        }
        mLoginButton.setEnabled( true );
        mEmailField.setEnabled( true );
        mPasswordField.setEnabled( true );
    }

    /**
     * Attempts a login using the user's information.
     */
    private void doLogin() {
        // The progress UI starts before validation, so empty input briefly shows the dialog before
        // the alert.
        startProgressUI();

        // Only the email is trimmed; spaces in a password are kept.
        String email = mEmailField.getText().toString().trim();
        String password = mPasswordField.getText().toString();

        // matches("") is true only for an empty string, so both fields must be non-empty before a
        // request is sent.
        if( !email.matches( "" ) && !password.matches( "" ) ) {
            GarsaTroAPI.getInstance().authenticate(
                    email, password,
                    createLoginSuccessListener(),
                    createLoginFailureListener()
            );
        } else {
            showAlert( null, getString( R.string.invalid_email_or_password ) );
            stopProgressUI();
        }
    }

    /**
     * Returns a new object that will be used to handle the authentication response.
     */
    private JsonDownloadReady<AuthenticationResponse> createLoginSuccessListener() {
        return new JsonDownloadReady<AuthenticationResponse>() {
            @Override
            public void onResponse(@Nullable AuthenticationResponse authResp) {
                // Stopped before the result is checked, so success and failure both leave the
                // inputs enabled.
                stopProgressUI();

                // get the result code, store the session data, then move the user out of the login activity
                // safe so long as the validation / json parse was successful
                GarsaTroSession garsaTroSession = GarsaTroSession.getInstance();

                // A null response is handled as a failure with a fixed message.
                if( authResp != null && authResp.wasSuccessful() ) {
                    Log.v( TAG, "Successfully authenticated" );

                    // Pull out login name, password and account ID and store it into local storage
                    String email = mEmailField.getText().toString().trim();
                    String pass = mPasswordField.getText().toString();
                    String accountId = authResp.getAccountId();
                    String mixpanelId = authResp.getMixpanelId();

                    // The auto-login choice is stored with the credentials, and the API init runs
                    // only after the session holds the new account.
                    garsaTroSession.storeCredentials(email, pass, accountId, mAutoLoginField.isChecked(), mixpanelId);
                    GarsaTroAPI.init( Application.getInstance() );

                    Activity loginActivity = getActivity();
                    // The activity may be gone when the response arrives; then nothing is
                    // launched.
                    if( loginActivity != null ) {
                        Intent intent = new Intent( loginActivity, ProjectListActivity.class );
                        loginActivity.startActivity( intent );
                        loginActivity.finish();
                    }
                } else {
                    showAlert(null, (authResp == null ? "No response" : authResp.getErrorString()));
                    // Credentials are removed on any failed authentication, so rejected values are
                    // not left in the session.
                    garsaTroSession.removeCredentials();
                }

            }
        };
    }

    /**
     * Returns a new object that will be used to handle an error during the authentication request.
     */
    private DownloadErrorCallback createLoginFailureListener() {
        // The activity is captured when the listener is created, i.e. when the login starts.
        return new DownloadErrorCallback( getActivity() ) {

            @Override
            public void downloadError(byte[] bytes, AssetError err, String msg, int httpStatus, String strContentType) {

                stopProgressUI();
                // Aborted requests end silently; other errors become a translated toast if the
                // activity is still attached.
                if (err != AssetError.ABORTED) {
                    String errString = ErrorTranslator.getErrorString( err );

                    Activity activity = getActivity();

                    // check that the activity is still alive
                    if (activity != null) {
                        Toast.makeText( activity, errString, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    /**
     * Displays an alert dialog with the specified title and message.  Generally used to display error
     * messages.
     * @param title title of the alert box
     * @param text message / text body of message
     */
    private void showAlert( String title, String text ) {

        // A null title falls back to the generic error string. Without an activity only a warning
        // is logged and no alert is shown.
        Activity parentActivity = getActivity();

        // make sure we have an active view object before trying to display an alert
        // that way updates/UI events happening on different threads don't crash
        if( parentActivity == null ) {
            if( Log.isLoggable( TAG, Log.WARN ) ) {
                Log.w( TAG, "Could not show alert with text: " + text );
            }
            return;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder( parentActivity );
        alertBuilder.setTitle( (title == null) ? getString( R.string.error ) : title );
        alertBuilder.setMessage( text );

        alertBuilder.setNegativeButton( R.string.dismiss, null );

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
}
