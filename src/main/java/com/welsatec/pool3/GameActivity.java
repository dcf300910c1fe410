/*
 * Connects the native game's requests to Android services and sends the answers back. onCreate
 * sets up the Facebook SDK, a JniProxy that uses this activity as its listener, the Google Play
 * billing helper and the two login helpers. The OnJniListener methods route purchases to the
 * billing helper, ids 1 to 4 to Facebook or Google login, and events to the tracker; leaderboard,
 * achievement and ad requests are only logged. Answers come back through onActivityResult and the
 * helpers' callbacks, and onCall and getHead send them to the game with g.OnConsole.
 */
package com.welsatec.pool3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.kochava.tracker.events.Event;
import com.welsatec.util.GooglePlayHelper;
import com.welsatec.util.JniProxy;
import com.welsatec.util.OnJniListener;
import com.welsatec.util.ThirdLoginFacebook;
import com.welsatec.util.ThirdLoginGoogle;
import com.welsatec.util.g;

public class GameActivity extends Activity implements OnJniListener, GooglePlayHelper.Callback {
    private static final String TAG = "zendo GameActivity";

    private GooglePlayHelper mGooglePlayHelper;
    private ThirdLoginFacebook mThirdLoginFacebook;
    private ThirdLoginGoogle mThirdLoginGoogle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LoginManager needs the SDK initialised before the Facebook helper is made.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The proxy is not kept in a field: the tests call JniProxy's static methods and reach
        // this activity's listener methods below.
        new JniProxy(this, this);

        mGooglePlayHelper = new GooglePlayHelper(this, 0);
        // The callback is set before init, so anything init reports can reach this activity.
        // Billing is still not ready when onCreate returns.
        mGooglePlayHelper.setCallback(this);
        mGooglePlayHelper.init();

        mThirdLoginFacebook = new ThirdLoginFacebook(this);
        mThirdLoginGoogle = new ThirdLoginGoogle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This relies on onCreate, which always runs before onResume, having built the Facebook
        // helper.
        mThirdLoginFacebook.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both login helpers get every result. Google sign-in uses request code 10; the Facebook
        // login screen uses its own code.
        mThirdLoginFacebook.onActivityResult(requestCode, resultCode, data);
        mThirdLoginGoogle.onActivityResult(requestCode, resultCode, data);
    }

    public void SetGooglePayValue(String json, String signature, int payId) {
        mGooglePlayHelper.SendEvent(json, signature, payId);
    }

    @Override
    public void onCall(String callname, int index, String json, int payID, String signature) {
        g.OnConsole(callname, json);
    }

    /**
     * Sends two messages in order: the photo URL as "head", then the address as "email".
     */
    public void getHead(String photoUrl, String email) {
        g.OnConsole("head", photoUrl);
        g.OnConsole("email", email);
    }

    @Override
    public void onStartIap(int id) {
        // The SKU is the package name plus ".pay" and the id, so id 3 in com.welsatec.pool3 gives
        // "com.welsatec.pool3.pay3".
        mGooglePlayHelper.Pay(getPackageName() + ".pay" + id, id);
    }

    @Override
    public boolean onGameRequest(int id) {
        // A true result means the request was handled. Any id outside 1 to 4, such as 5, returns
        // false and does nothing.
        switch (id) {
            case 1:
                mThirdLoginFacebook.Login();
                return true;
            case 2:
                mThirdLoginFacebook.Logout();
                return true;
            case 3:
                mThirdLoginGoogle.startSignInIntent();
                return true;
            case 4:
                mThirdLoginGoogle.signOut();
                return true;
            default:
                return false;
        }
    }

    // The project names no leaderboard, achievement or ad service: these requests are logged.
    @Override
    public void onSubmitLeaderBoard(String leaderBoardId, int score) {
        Log.i(TAG, "SubmitLeaderBoard " + leaderBoardId + " " + score);
    }

    @Override
    public void onSubmitAchievement(String achievementId, float percent) {
        Log.i(TAG, "SubmitAchievement " + achievementId + " " + percent);
    }

    @Override
    public void onInterstitialAd() {
        Log.i(TAG, "InterstitialAd");
    }

    @Override
    public void onEventRecord(String event) {
        // The event has no data, so "level" logs as "send level {}".
        Event.buildWithEventName(event).send();
    }

    @Override
    public void onEventRecord(String event, String paraString) {
        // The parameter always goes under the key "para", so ("shop", "cue") logs "send shop
        // {"para":"cue"}".
        Event.buildWithEventName(event).setCustomStringValue("para", paraString).send();
    }

    @Override
    public void onEventRecordBegin(String event) {
        // Begin and end are plain events with "para" set to "begin" or "end".
        onEventRecord(event, "begin");
    }

    @Override
    public void onEventRecordEnd(String event) {
        onEventRecord(event, "end");
    }
}
