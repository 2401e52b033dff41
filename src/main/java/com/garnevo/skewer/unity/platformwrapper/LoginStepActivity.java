package com.garnevo.skewer.unity.platformwrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.garnevo.skewer.account.XflagAccountProvider;

/**
 * login step activity.
 */
public class LoginStepActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity is passed as the launcher, so the login result comes back to
        // onActivityResult below. If XFlagControl is not initialized, nothing is launched. A
        // recreated activity launches nothing: the pending result comes back to it.
        if (savedInstanceState == null) {
            XFlagControl.getInstance().requestLogin(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward every result to the provider, whatever the request code. The activity exists
        // only to host this round trip, so it closes right after.
        XflagAccountProvider.getInstance().handleLoginActivityResult(this, requestCode, resultCode, data);
        finish();
    }

    /**
     * create activity instance
     *
     * @param activity parent activity that starts the login step
     * @return always true
     */
    public static boolean createActivity(@NonNull Activity activity) {
        activity.startActivity(new Intent(activity, LoginStepActivity.class));
        // The activity starts asynchronously, so true only means the intent was sent.
        return true;
    }
}
