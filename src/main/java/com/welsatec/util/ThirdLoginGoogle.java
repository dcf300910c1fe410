/*
 * Runs Google sign-in for a GameActivity. startSignInIntent builds an email-requesting client
 * once, on the UI thread, and launches the sign-in screen under selfRequestCode. The activity must
 * pass its results on to onActivityResult, which reads the account. It hands the photo URL and
 * email to the activity's getHead, or reports the id or a failure through g.OnConsole. signOut
 * signs out the app's Google account, with or without a sign-in in this run.
 */
package com.welsatec.util;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.welsatec.pool3.GameActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class ThirdLoginGoogle {
    private GameActivity m_activity;
    /**
     * Request code shared by the launch and the result check, so results for other requests are
     * ignored.
     */
    private int selfRequestCode = 10;
    private static final String TAG = "zendo";
    private GoogleSignInClient m_signInClient = null;
    private String m_googleid;

    public ThirdLoginGoogle(GameActivity activity){
        m_activity = activity;
    }

    public void startSignInIntent() {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                // The client is built on the first call and reused on later ones.
                if (m_signInClient == null) {
                    GoogleSignInOptions signInOptions =
                            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestEmail()
                                    .build();
                    m_signInClient = GoogleSignIn.getClient(m_activity, signInOptions);
                }

                Intent intent = m_signInClient.getSignInIntent();

                Log.i(TAG , "google login selfRequestCode " + selfRequestCode);
                if (intent != null) {
                    m_activity.startActivityForResult(intent, selfRequestCode);
                }
            }
        });
    }

    public void signOut(){
        // Before any sign-in in this run, a plain client signs out the account kept from an earlier one.
        GoogleSignInClient client = m_signInClient != null ? m_signInClient
                : GoogleSignIn.getClient(m_activity, GoogleSignInOptions.DEFAULT_SIGN_IN);
        client.signOut();
    }

    /**
     * Stays null until a successful sign-in whose account has a photo URL.
     */
    public String GetUserId(){
        return m_googleid;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "google login requestCode " + requestCode);
        // Each failure path sends "login_fail" with an empty value.
        if (selfRequestCode == requestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result == null) {
                Log.i(TAG, "google login result nil ");
                g.OnConsole("login_fail", "");
                return;
            }
            if(!result.isSuccess()){
                Log.i(TAG, "google login result fail " + result.toString() + " "+ result.getStatus().getStatusCode() + " " + result.getStatus().getStatusMessage());
            }
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                Uri uri = account.getPhotoUrl();
                // Without a photo URL, the id goes only to g.OnConsole under "google_id", and
                // m_googleid keeps its earlier value.
                if(uri != null){
                    Log.i(TAG, "google login photouri "+uri.toString());
                    String imgUri = uri.toString();
                    // 读取用户信息
                    String userMail = account.getEmail();
                    m_activity.getHead(imgUri, userMail);
                    m_googleid = account.getId();
                }else{
                    g.OnConsole("google_id", account.getId());
                }
            } else {
                Log.d(TAG, "GoogleSignInResult false");
                g.OnConsole("login_fail", "");
            }

        }
    }
}
