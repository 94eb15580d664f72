/*
 * Tests the API client against the stub server: login with the right and a wrong password, the
 * project list with and without credentials, and after login a project's data, one asset and a
 * project icon. Every callback stores its result in the single mResult slot: the response object,
 * or through mError only the AssetError. Each step clears the slot and then waits until it is
 * filled, so a stale value from the step before is never read. The AtomicReference makes values
 * written on a callback thread visible to the test thread that polls it.
 */
package com.garsatro.apdk.networking;

import com.garsatro.TestSupport;
import com.garsatro.apdk.APDK;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.AuthenticationResponse;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectListResponse;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The API client against the stub server, reached through the app's API host setting. */
@RunWith(RobolectricTestRunner.class)
public class GarsaTroAPITest {

    private final AtomicReference<Object> mResult = new AtomicReference<>();

    /**
     * Keeps only the AssetError; the data, message, HTTP status and type are dropped.
     */
    private final DownloadErrorCallback mError = new DownloadErrorCallback(null) {
        @Override
        public void downloadError(byte[] data, AssetError error, String message, int httpStatus, String type) {
            mResult.set(error);
        }
    };

    /**
     * Stores every DTO, including one that reports an error, which the tests check with isError.
     */
    private final IAssetListener mAssetListener = new IAssetListener() {
        @Override
        public void onComplete(AssetDownloadDTO assetInfo) {
            mResult.set(assetInfo);
        }
    };

    @Before
    public void setUp() {
        TestSupport.useStubServer();
    }

    /**
     * Returns whatever lands first in mResult: an AuthenticationResponse, or an AssetError if the
     * request failed.
     */
    private Object authenticate(String password) throws Exception {
        mResult.set(null);
        GarsaTroAPI.getInstance().authenticate(TestSupport.EMAIL, password, new JsonDownloadReady<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                mResult.set(response);
            }
        }, mError);
        TestSupport.await(() -> mResult.get() != null);
        return mResult.get();
    }

    @Test
    public void logInReturnsAccount() throws Exception {
        AuthenticationResponse response = (AuthenticationResponse) authenticate(TestSupport.PASSWORD);
        assertTrue(response.wasSuccessful());
        assertEquals(TestSupport.ACCOUNT_ID, response.getAccountId());
        assertEquals(TestSupport.MIXPANEL_ID, response.getMixpanelId());
    }

    @Test
    public void wrongPasswordReturnsServerMessage() throws Exception {
        // A wrong password still arrives as a response, not through mError, with success false and
        // the server's message.
        AuthenticationResponse response = (AuthenticationResponse) authenticate("not-the-password");
        assertFalse(response.wasSuccessful());
        assertEquals("Wrong password", response.getErrorString());
    }

    @Test
    public void projectListNeedsLogIn() throws Exception {
        // Without stored credentials the list request fails through mError with UNAUTHORIZED.
        GarsaTroSession.getInstance().removeCredentials();
        GarsaTroAPI.getInstance().getAccountAndProjectList(new JsonDownloadReady<ProjectListResponse>() {
            @Override
            public void onResponse(ProjectListResponse response) {
                mResult.set(response);
            }
        }, mError);
        TestSupport.await(() -> mResult.get() != null);
        assertEquals(AssetError.UNAUTHORIZED, mResult.get());
    }

    @Test
    public void projectListDataAssetAndIconArrive() throws Exception {
        TestSupport.logIn();
        GarsaTroAPI.getInstance().getAccountAndProjectList(new JsonDownloadReady<ProjectListResponse>() {
            @Override
            public void onResponse(ProjectListResponse response) {
                mResult.set(response);
            }
        }, mError);
        TestSupport.await(() -> mResult.get() != null);
        ProjectListResponse list = (ProjectListResponse) mResult.get();
        assertTrue(list.getSuccess());
        assertEquals("Demo project", list.getProjects().get(0).getName());
        // The second project in the list is marked unavailable.
        assertFalse(list.getProjects().get(1).isAvailable());

        // project data as ProjectActivity loads it
        mResult.set(null);
        // Sets project id, released flag and snapshot id on the APDK singleton before
        // getCurrentProjectData, which loads the project they select.
        APDK apdk = APDK.getInstance();
        apdk.setProjectId("demo");
        apdk.setReleased(false);
        apdk.setSnapshotId(null);
        apdk.getCurrentProjectData(new JsonDownloadReady<GarsaTroProject>() {
            @Override
            public void onResponse(GarsaTroProject project) {
                mResult.set(project);
            }
        }, mError);
        TestSupport.await(() -> mResult.get() != null);
        GarsaTroProject project = (GarsaTroProject) mResult.get();
        assertEquals("Demo project", project.getName());
        assertNotNull(project.getPageById("home"));

        // an asset, synchronously: answered before getAsset returns
        mResult.set(null);
        GarsaTroAPI.getInstance().getAsset(project, "images/logo.png", true, mAssetListener);
        // No wait before this read: getAsset has already called the listener by the time it
        // returns.
        AssetDownloadDTO asset = (AssetDownloadDTO) mResult.get();
        assertFalse(asset.isError());
        assertEquals(2, asset.getAssetVersion());
        assertEquals("image/png", asset.getContentType());
        assertEquals(249, asset.getData().length);

        mResult.set(null);
        GarsaTroAPI.getInstance().getProjectIcon(TestSupport.ACCOUNT_ID, "demo", 1, false, mAssetListener);
        // Unlike the asset request, the icon arrives later and must be awaited.
        TestSupport.await(() -> mResult.get() != null);
        asset = (AssetDownloadDTO) mResult.get();
        assertFalse(asset.isError());
        assertEquals(199, asset.getData().length);
    }
}
