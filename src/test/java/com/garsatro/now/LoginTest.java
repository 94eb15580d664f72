/*
 * Runs login as a new user starting from the launcher: setUp clears the stored session, points at
 * the stub server and expects the launcher to finish and start LoginActivity. Tests fill the form
 * with logIn, then check the alerts, the session fields and whether a simulated process restart
 * goes back to login or stays on the project list, depending on the auto-login box.
 */
package com.garsatro.now;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garsatro.TestSupport;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.now.activities.LoginActivity;
import com.garsatro.now.activities.ProjectListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity mLogin;

    @Before
    public void setUp() throws Exception {
        Previewer.restartProcess(); // a new user: nothing stored
        TestSupport.useStubServer();
        Activity launcher = Previewer.launch();
        // With no stored session the launcher finishes at once, handing over to login.
        assertTrue(launcher.isFinishing());
        mLogin = Previewer.next(launcher, LoginActivity.class);
    }

    @Test
    public void logInFromTheLauncherAndStayLoggedIn() throws Exception {
        Button button = mLogin.findViewById(R.id.login_button);
        assertEquals("Log in", button.getText().toString());
        button.performClick();
        // An empty form gets the invalid email or password alert.
        assertEquals(mLogin.getString(R.string.invalid_email_or_password), alertMessage());

        logIn("not-the-password", true);
        // The server's rejection arrives asynchronously, so the alert text is polled for and the
        // activity must stay open.
        TestSupport.await(() -> "Wrong password".equals(alertMessage()));
        assertFalse(mLogin.isFinishing());

        logIn(TestSupport.PASSWORD, true);
        TestSupport.await(mLogin::isFinishing);
        // A correct password finishes login and starts the project list, which stays open.
        assertFalse(Previewer.next(mLogin, ProjectListActivity.class).isFinishing());

        Previewer.restartProcess();
        // With auto-login checked the session survives a restart and the launcher stays open.
        assertFalse(Previewer.launch().isFinishing());
    }

    @Test
    public void withoutAutoLoginARestartAsksAgain() throws Exception {
        logIn(TestSupport.PASSWORD, false);
        TestSupport.await(mLogin::isFinishing);
        assertEquals(TestSupport.ACCOUNT_ID, GarsaTroSession.getInstance().getAccountId());
        assertEquals(TestSupport.EMAIL, GarsaTroSession.getInstance().getEmail());
        assertEquals(TestSupport.MIXPANEL_ID, GarsaTroSession.getInstance().getMixPanelId());

        Previewer.restartProcess();
        Activity launcher = Previewer.launch();
        // Without auto-login a restart finishes the launcher and asks for login again.
        assertTrue(launcher.isFinishing());
        Previewer.next(launcher, LoginActivity.class);
    }

    private void logIn(String password, boolean autoLogin) {
        ((EditText) mLogin.findViewById(R.id.login_email)).setText(TestSupport.EMAIL + " "); // as phone keyboards leave it
        ((EditText) mLogin.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) mLogin.findViewById(R.id.login_auto_login)).setChecked(autoLogin);
        // The email carries a trailing space, so login must tolerate it.
        mLogin.findViewById(R.id.login_button).performClick();
    }

    /**
     * Null until a dialog exists, so awaits can poll it safely.
     */
    private static String alertMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
