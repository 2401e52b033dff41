/*
 * Bridges Unity script calls to the account provider and backup service: Unity calls the static
 * FromUnity methods, each of which forwards to one lazily created instance. initializeFromUnity
 * has to run first, and until it completes, every request returns false or null. Sign-in, upload
 * and restore return true as soon as the work is started. Their outcome arrives later as a
 * UnitySendMessage to the game object named at init, with a method name taken from UnityResult.
 * Sign-in goes through LoginStepActivity, which calls back into requestLogin so that the login
 * result is delivered to that activity.
 */
package com.garnevo.skewer.unity.platformwrapper;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.garnevo.skewer.account.XflagAccount;
import com.garnevo.skewer.account.XflagAccountProvider;
import com.garnevo.skewer.backup.Backup;
import com.garnevo.skewer.backup.DownloadCallback;
import com.garnevo.skewer.backup.UploadCallback;
import com.garnevo.skewer.exception.XflagException;
import com.garnevo.skewer.net.Environment;
import com.garnevo.skewer.token.XflagTokenException;

import java.util.Locale;

/**
 * Wrapper XFlag SDK for Unity
 */
final public class XFlagControl {
    /**
     * Request code given to provider.login when LoginStepActivity starts the login flow; that
     * activity hands each result, with its code, to the provider.
     */
    private static final int LOGIN_REQUEST_CODE = 100;

    /*
     * The XFG Environment
     */
    private enum XFGEnvironment {
        PRODUCTION(0),
        STAGING(1),
        SANDBOX(2);

        /**
         * Integer code that Unity passes as env to initializeFromUnity; 0, 1 and 2 select
         * production, staging and sandbox.
         */
        private final int type;

        XFGEnvironment(int type) {
            this.type = type;
        }

        /**
         * Linear search over the three constants. Any other code, for example 3, throws
         * IllegalArgumentException rather than falling back to a default.
         */
        public static XFGEnvironment fromType(int type) {
            for (XFGEnvironment e : XFGEnvironment.values()) {
                if (e.type == type) {
                    return e;
                }
            }
            throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    /*
     * Definition data used by sending by UnitySendMessage.
     */
    private enum UnityResult {
        /**
         * Each name is the method that UnitySendMessage invokes on the receiving game object. The
         * value string sent with it differs per result, as noted above each on handler.
         */
        SIGNIN_SUCCESS("OnSignInSuccess"),
        SIGNIN_CANCEL("OnSignInCancel"),
        SIGNIN_FAILED("OnSignInFailed"),
        UPLOAD_SUCCESS("OnUploadSuccess"),
        UPLOAD_FAILED("OnUploadFailed"),
        RESTORE_SUCCESS("OnRestoreSuccess"),
        RESTORE_FAILED("OnRestoreFailed");

        private final String resultName;

        UnityResult(String resultName) {
            this.resultName = resultName;
        }

        public String getResultName() {
            return resultName;
        }
    }

    /**
     * Set only at the end of initWithConfig, after the provider is ready, so the request methods
     * check it before they touch provider.
     */
    private boolean isInitialized;
    /**
     * Unity game object that receives every result message. It stays null until initialization,
     * and until then results are logged and dropped.
     */
    private String sendObjectName;
    private XflagAccountProvider provider;
    private static XFlagControl instance;
    /**
     * Timeouts in seconds, stored at init and passed to each Backup that upload and restore
     * create.
     */
    private int myDownloadTimeoutSeconds;
    private int myUploadTimeoutSeconds;

    private XFlagControl() {
    }

    /**
     * Acts only on the first completed call, and later calls with other values are ignored. The
     * fields are stored before the endpoint is resolved. An unknown env therefore throws after
     * sendObjectName and the timeouts are set, but leaves isInitialized false, so a later call can
     * retry. UnityPlayer.currentActivity must be non-null at this point.
     */
    private void initWithConfig(String sendObjectName, String clientId, String redirectUrl, byte[] secret, int env, int downloadTimeout, int uploadTimeout) {
        if (isInitialized) {
            return;
        }
        this.sendObjectName = sendObjectName;
        this.myDownloadTimeoutSeconds = downloadTimeout;
        this.myUploadTimeoutSeconds = uploadTimeout;
        Environment.setEndpoint(getEndpoint(env));
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        XflagAccountProvider.ClientInfo info = new XflagAccountProvider.ClientInfo(clientId, secret);
        XflagAccountProvider.init(context, redirectUrl, info, false);
        provider = XflagAccountProvider.getInstance();
        isInitialized = true;
    }

    /**
     * Maps the Unity code to an SDK endpoint. fromType throws for unknown codes, so the switch
     * only receives the three listed constants.
     */
    private Environment.Endpoint getEndpoint(int env) {
        Environment.Endpoint endpoint;
        XFGEnvironment environment = XFGEnvironment.fromType(env);
        switch (environment) {
            case PRODUCTION:
                endpoint = Environment.Endpoint.PRODUCTION;
                break;

            case STAGING:
                endpoint = Environment.Endpoint.STAGING;
                break;

            case SANDBOX:
                endpoint = Environment.Endpoint.SANDBOX;
                break;

            default:
                Log.e("XFlagControl", "type is not found from XFGEnvironment");
                endpoint = Environment.Endpoint.STAGING;
        }
        return endpoint;
    }

    /**
     * Every asynchronous outcome funnels through here. Without an object name there is no
     * receiver, so the message is logged and lost.
     */
    private void sendMessageToUnity(UnityResult unityResult, String value) {
        if (sendObjectName == null) {
            Log.e("XFlagControl", "sendObjectName is none");
            return;
        }
        UnityPlayer.UnitySendMessage(sendObjectName, unityResult.getResultName(), value);
    }

    /**
     * Returns true once LoginStepActivity is started, not once the user is signed in. The outcome
     * arrives as OnSignInSuccess, OnSignInCancel or OnSignInFailed. The locale, for example ("ja",
     * "JP"), is set on the provider before the launch.
     */
    private boolean signIn(String language, String country) {
        if (!isInitialized) {
            return false;
        }
        provider.setLocale(new Locale(language, country));
        LoginStepActivity.createActivity(UnityPlayer.currentActivity);
        return true;
    }

    //message:userId
    private void onSignInSuccess(XflagAccount account) {
        sendMessageToUnity(UnityResult.SIGNIN_SUCCESS, account.getUserId());
    }

    //message:"cancel"
    private void onSignInCancel() {
        sendMessageToUnity(UnityResult.SIGNIN_CANCEL, "cancel");
    }

    //message:XflagException.getCode()
    private void onSignInFail(XflagException exception) {
        sendMessageToUnity(UnityResult.SIGNIN_FAILED, String.valueOf(exception.getCode()));
    }

    /**
     * Called from LoginStepActivity.onCreate with that activity, so the login result reaches its
     * onActivityResult. When not initialized, nothing is launched and no message reaches Unity.
     */
    public void requestLogin(@NonNull Activity activity) {
        if (isInitialized && provider != null) {
            provider.login(activity, LOGIN_REQUEST_CODE, new XflagAccountProvider.AuthenticatorCallback() {
                @Override
                public void onSuccess(XflagAccount account) {
                    onSignInSuccess(account);
                }

                @Override
                public void onCancel() {
                    onSignInCancel();
                }

                @Override
                public void onFail(XflagTokenException exception) {
                    onSignInFail(exception);
                }
            });
        }
    }

    private boolean isSignIn() {
        // Signed in means the provider currently reports a logged-in account. isInitialized is
        // tested first, so provider is not dereferenced before init.
        return isInitialized && provider != null && provider.getLogindAccount() != null;
    }

    private boolean signOut() {
        if (!isInitialized) {
            return false;
        }
        provider.logout();
        return true;
    }

    /**
     * Rejects a null or empty user id or data, and requires a signed-in account. The string is
     * encoded with the platform default charset, the same one onRestoreSuccess decodes with. A
     * true result only means the upload was started.
     */
    private boolean upload(String gameUserId, String uploadData) {
        if (!isInitialized || !isSignIn() || TextUtils.isEmpty(gameUserId) || TextUtils.isEmpty(uploadData)) {
            return false;
        }
        // Each call builds its own Backup from the stored timeouts.
        Backup backup = new Backup(myDownloadTimeoutSeconds, myUploadTimeoutSeconds);
        backup.upload(uploadData.getBytes(), gameUserId, new UploadCallback() {
            /**
             * Upload Success
             */
            @Override
            public void onSuccess() {
                onUploadSuccess();
            }

            /**
             * Upload Failed
             *
             * @param exception exception
             */
            @Override
            public void onFail(XflagException exception) {
                onUploadFail(exception);
            }
        });
        return true;
    }

    //message:0 ... no need
    private void onUploadSuccess() {
        sendMessageToUnity(UnityResult.UPLOAD_SUCCESS, "0");
    }

    //message:XflagException.getCode()
    private void onUploadFail(XflagException exception) {
        sendMessageToUnity(UnityResult.UPLOAD_FAILED, String.valueOf(exception.getCode()));
    }

    /**
     * Needs a signed-in account but no game user id. True only means the download was started; the
     * data arrives through OnRestoreSuccess.
     */
    private boolean restore() {
        if (!isInitialized || !isSignIn()) {
            return false;
        }
        Backup backup = new Backup(myDownloadTimeoutSeconds, myUploadTimeoutSeconds);
        backup.download(new DownloadCallback() {
            /**
             * Download Success
             *
             * @param data download Data
             */
            @Override
            public void onSuccess(@NonNull byte[] data) {
                onRestoreSuccess(data);
            }

            /**
             * Download Fail
             *
             * @param exception exception
             */
            @Override
            public void onFail(XflagException exception) {
                onRestoreFail(exception);
            }
        });
        return true;
    }

    //message:String(data)
    private void onRestoreSuccess(@NonNull byte[] data) {
        // Decodes with the platform default charset, matching the encoding used in upload.
        sendMessageToUnity(UnityResult.RESTORE_SUCCESS, new String(data));
    }

    //message:XflagException.getCode()
    private void onRestoreFail(XflagException exception) {
        sendMessageToUnity(UnityResult.RESTORE_FAILED, String.valueOf(exception.getCode()));
    }

    private String getUserId() {
        return isSignIn() ? provider.getLogindAccount().getUserId() : null;
    }

    /**
     * Returns the login email of the signed-in account rather than its user id, or null when no
     * one is signed in.
     */
    private String getAccountId() {
        return isSignIn() ? provider.getLogindAccount().getLoginEmail() : null;
    }

    /**
     * Lazily creates the single instance shared by every static entry point and by
     * LoginStepActivity.
     */
    @NonNull
    public static XFlagControl getInstance() {
        if (instance == null) {
            instance = new XFlagControl();
        }
        return instance;
    }

    /*
     * Static Interface Methods
     */
    public static void initializeFromUnity(String sendObjectName, String clientId, String redirectUrl, byte[] secret, int env, int downloadTimeout, int uploadTimeout) {
        Log.d("XFlagControl", "initializeFromUnity");
        getInstance().initWithConfig(sendObjectName, clientId, redirectUrl, secret, env, downloadTimeout, uploadTimeout);
    }

    public static boolean checkInitializeFromUnity() {
        Log.d("XFlagControl", "checkInitializeFromUnity");
        // Lets Unity poll for initialization. It stays false if initializeFromUnity threw on an
        // unknown env.
        return getInstance().isInitialized;
    }

    public static boolean requestSignInFromUnity(String language, String country) {
        return getInstance().signIn(language, country);
    }

    public static boolean checkSignInFromUnity() {
        Log.d("XFlagControl", "checkSignInFromUnity");
        return getInstance().isSignIn();
    }

    public static boolean requestSignOutFromUnity() {
        Log.d("XFlagControl", "requestSignOutFromUnity");
        return getInstance().signOut();
    }

    public static boolean requestUploadFromUnity(String gameUserId, String uploadData) {
        Log.d("XFlagControl", "requestUploadFromUnity");
        return getInstance().upload(gameUserId, uploadData);
    }

    public static boolean requestRestoreFromUnity() {
        Log.d("XFlagControl", "requestRestoreFromUnity");
        return getInstance().restore();
    }

    public static String requestGetUserIdFromUnity() {
        Log.d("XFlagControl", "requestGetUserIdFromUnity");
        return getInstance().getUserId();
    }

    public static String requestGetAccountIdFromUnity() {
        Log.d("XFlagControl", "requestGetAccountIdFromUnity");
        return getInstance().getAccountId();
    }
}
