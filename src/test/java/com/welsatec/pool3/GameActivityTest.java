/*
 * These Robolectric tests drive a fully set-up GameActivity through JniProxy's static methods and
 * the activity's own callbacks. Results are mostly checked in the log: game messages appear as
 * "OnConsole name value" under "zendo", tracker events as "send ..." under "Kochava", and
 * logged-only services under "zendo GameActivity". For billing, a Mockito mock is placed in the
 * helper's private field, and the helper's purchase listener is called directly in place of the
 * Play Store. Each test starts from a new activity, and the static Facebook access token is
 * cleared after each test so a login does not carry over into the next one.
 */
package com.welsatec.pool3;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Scope;
import com.welsatec.util.GooglePlayHelper;
import com.welsatec.util.JniProxy;
import com.welsatec.util.ThirdLoginFacebook;
import com.welsatec.util.ThirdLoginGoogle;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private GameActivity activity;

    @Before
    public void start() {
        // setup() runs the lifecycle through onResume, so every helper exists before a test
        // begins.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void logOutOfFacebook() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static List<String> logs(String tag) {
        // Returns only the message text, in the order it was logged.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Whether the game was told name and value through g.OnConsole. */
    private static boolean told(String name, String value) {
        return logs("zendo").contains("OnConsole " + name + " " + value);
    }

    /** Waits for the log line, starting so, that the answer to an asynchronous Graph request writes. */
    private static void awaitLog(String start) throws InterruptedException {
        // Polls up to 100 times at 100 ms each, about ten seconds. Each round idles the main
        // looper so answers posted there can run. The final assert uses the prefix as its message,
        // so a failure names the missing line.
        for (int i = 0; i < 100 && logs("zendo").stream().noneMatch(msg -> msg.startsWith(start)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(start, logs("zendo").stream().anyMatch(msg -> msg.startsWith(start)));
    }

    private static Purchase purchase(int state) throws Exception {
        // The state goes into purchaseState. The tests use 0 for a purchase they expect to be
        // consumed and reported, and 4 for one that must send no tracker event. The productId
        // matches the SKU that StartIap(3) builds.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"com.welsatec.pool3.pay3\",\"purchaseToken\":\"tok\","
                + "\"acknowledged\":false,\"purchaseState\":" + state + "}", "sig");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private GooglePlayHelper helper() {
        // Private fields are read by name, so renaming a field in the activity or the helper
        // breaks these tests.
        return ReflectionHelpers.getField(activity, "mGooglePlayHelper");
    }

    /** Plays the Play Store's billing service: ready, and consuming what it is asked to. */
    private BillingClient paidBilling() {
        BillingClient billing = mock(BillingClient.class);
        when(billing.isReady()).thenReturn(true);
        // Consumption answers at once, on the calling thread, with OK and the token "tok". The
        // consume and its follow-up therefore finish before onPurchasesUpdated returns.
        doAnswer(call -> {
            ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(result(BillingResponseCode.OK), "tok");
            return null;
        }).when(billing).consumeAsync(any(), any());
        // This replaces the client built in onCreate, so later billing calls go to the mock.
        ReflectionHelpers.setField(helper(), "mBillingClient", billing);
        return billing;
    }

    private PurchasesUpdatedListener purchaseListener() {
        // Calling this listener directly stands in for the Play Store's answer, with no purchase
        // screen.
        return ReflectionHelpers.getField(helper(), "mPurchasesUpdatedListener");
    }

    @Test
    public void startsWithItsHelpersAndBillingNotReady() {
        // Runs anything posted to the main looper during start-up before the ready state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((BillingClient) ReflectionHelpers.getField(helper(), "mBillingClient")).isReady());
        assertFalse(helper().isInit());
        assertNotNull(ReflectionHelpers.getField(activity, "mThirdLoginFacebook"));
        assertNotNull(ReflectionHelpers.getField(activity, "mThirdLoginGoogle"));
    }

    @Test
    public void appAndDeviceFacts() throws Exception {
        // The values planted here must come back unchanged from GetDeviceId and GetDeviceImsi.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("46001");
        assertEquals(activity.getPackageResourcePath(), JniProxy.GetResourcePath());
        assertEquals("com.welsatec.pool3", JniProxy.GetPackageName());
        assertTrue(JniProxy.GetStoragePath().endsWith("/Android/data/com.welsatec.pool3/files/"));
        // "en_US" is the default locale of the Robolectric runtime.
        assertEquals("en_US", JniProxy.GetLanguage());
        assertEquals("a1b2", JniProxy.GetDeviceId());
        assertEquals("46001", JniProxy.GetDeviceImsi());
        assertEquals("1.0", JniProxy.GetVersionName());
        // The expected date is today's, formatted as yyyyMMdd.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), JniProxy.GetDate());
    }

    @Test
    public void manifestMetaData() {
        assertEquals("1234567890", JniProxy.GetMetaString("com.facebook.sdk.ApplicationId"));
        assertEquals(12451000, JniProxy.GetMetaInt("com.google.android.gms.version"));
    }

    @Test
    public void networkState() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network gives true. Setting no active network afterwards gives false,
        // which matches the null check in NetworkConnect.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(JniProxy.IsNetworkAvailable());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(JniProxy.IsNetworkAvailable());

        assertFalse(JniProxy.IsAirplaneModeOn());
        // Airplane mode starts off here and reads true once the shadow turns it on.
        ShadowSettings.setAirplaneMode(true);
        assertTrue(JniProxy.IsAirplaneModeOn());
    }

    @Test
    public void storePage() {
        JniProxy.RateGame();
        // Robolectric records started activities instead of opening them, so the store link can be
        // inspected.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.welsatec.pool3"), intent.getData());
        assertTrue(JniProxy.IsAppInstalled("com.welsatec.pool3"));
        assertFalse(JniProxy.IsAppInstalled("com.example.absent"));
    }

    @Test
    public void purchase() throws Exception {
        JniProxy.StartIap(3);
        assertEquals("com.welsatec.pool3.pay3", helper().GetSku());
        // With billing not yet ready, no purchase screen is started; only the SKU is stored.
        assertNull(shadowOf(activity).getNextStartedActivity());

        BillingClient billing = paidBilling();
        // An OK answer with one purchase should produce exactly one consume, a "buy" message with
        // the purchase's JSON, and a PURCHASE tracker event.
        purchaseListener().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase(0)));
        verify(billing, times(1)).consumeAsync(any(), any());
        assertTrue(told("buy", purchase(0).getOriginalJson()));
        String event = logs("Kochava").get(0);
        // Substring checks pin the product name, the leading digits of the price and the
        // signature, whatever order the JSON keys appear in.
        assertTrue(event, event.startsWith("send PURCHASE ") && event.contains("\"name\":\"130 Cash\"")
                && event.contains("\"price\":9.98999") && event.contains("\"receipt_signature\":\"sig\""));
    }

    @Test
    public void ownedItemIsConsumedFromHistory() throws Exception {
        BillingClient billing = paidBilling();
        // The history query answers at once with the same purchase.
        doAnswer(call -> {
            ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(result(BillingResponseCode.OK),
                    Collections.singletonList(purchase(0)));
            return null;
        }).when(billing).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        // ITEM_ALREADY_OWNED comes with a null list, so the purchase can only be found through the
        // history query mocked above. It is then reported like a new purchase.
        purchaseListener().onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertTrue(told("buy", purchase(0).getOriginalJson()));
    }

    @Test
    public void gameRequests() {
        // With a token set, Request(1) still opens the Facebook login screen. Request(2) then
        // clears the login.
        AccessToken.setCurrentAccessToken(token());
        assertTrue(JniProxy.Request(1));
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(JniProxy.Request(2));
        assertFalse(ThirdLoginFacebook.IsLogin());
        assertTrue(JniProxy.Request(3));
        // Google sign-in starts for result with request code 10, the code that googleSignIn and
        // errorPaths send back.
        assertEquals(10, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(JniProxy.Request(4));
        assertFalse(JniProxy.Request(5));
    }

    @Test
    public void analyticsEvents() {
        JniProxy.EventRecord("level");
        JniProxy.EventRecord("shop", "cue");
        JniProxy.EventRecordBegin("match");
        JniProxy.EventRecordEnd("match");
        assertEquals(Arrays.asList("send level {}", "send shop {\"para\":\"cue\"}",
                "send match {\"para\":\"begin\"}", "send match {\"para\":\"end\"}"), logs("Kochava"));
    }

    @Test
    public void leaderBoardAchievementAndAd() {
        JniProxy.SubmitLeaderBoard("board", 120);
        JniProxy.SubmitAchievement("first_win", 0.5f);
        JniProxy.InterstitialAd();
        assertEquals(Arrays.asList("SubmitLeaderBoard board 120", "SubmitAchievement first_win 0.5", "InterstitialAd"),
                logs("zendo GameActivity"));
    }

    private static AccessToken token() {
        // The application id matches the manifest value checked in manifestMetaData, and the user
        // id is "user1". Every other field is null.
        return new AccessToken("token", "1234567890", "user1", null, null, null, null, null, null, null);
    }

    @Test
    public void facebookLogin() throws Exception {
        JniProxy.Request(1);
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // Without a token, a cancelled result tells the game "login_fail" with an empty value.
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(told("login_fail", ""));

        AccessToken.setCurrentAccessToken(token());
        assertTrue(ThirdLoginFacebook.IsLogin());
        assertEquals("user1", ThirdLoginFacebook.GetUserID());
        // Once a token exists, the same cancelled result starts an asynchronous Graph request.
        // That is why the user id message is awaited rather than checked at once.
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        awaitLog("OnConsole facebook_id user1");
    }

    @Test
    public void facebookRequestLink() throws Exception {
        // A view intent whose link carries request_ids.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/pool?request_ids=11,12"));
        Robolectric.buildActivity(GameActivity.class, link).setup();
        // Without a login, the game is asked for a Facebook login.
        assertTrue(told("facebooklogin", ""));

        // Clearing the log means the check below sees only the second activity's messages.
        ShadowLog.clear();
        AccessToken.setCurrentAccessToken(token());
        Robolectric.buildActivity(GameActivity.class, link).setup();
        // With a token, the request ids are deleted instead, and a line starting "{HttpStatus:"
        // marks that request's answer.
        awaitLog("{HttpStatus:"); // DeleteRequest's answer: no Graph server here
        assertFalse(told("facebooklogin", ""));
    }

    @Test
    public void googleSignIn() {
        // An account saved in sign-in storage beforehand gives Request(4) an existing account to
        // sign out.
        GoogleSignInAccount earlier = GoogleSignInAccount.zaa("g0", null, null, null, null, null, null, 0L, "g0", Collections.<Scope>emptySet());
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(earlier, GoogleSignInOptions.DEFAULT_SIGN_IN);
        assertTrue(JniProxy.Request(4)); // signs out an earlier run's account before any sign-in in this one
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        JniProxy.Request(3);
        Uri photo = Uri.parse("https://example.com/me.png");
        // A result with code 10 and an account in the "googleSignInAccount" extra counts as a
        // sign-in. An account with a photo and an email yields the "head" and "email" messages.
        activity.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.zaa("g1", null, "me@example.com", null, null, null, photo, 0L, "g1", Collections.<Scope>emptySet())));
        assertTrue(told("head", photo.toString()));
        assertTrue(told("email", "me@example.com"));
        assertEquals("g1", ((ThirdLoginGoogle) ReflectionHelpers.getField(activity, "mThirdLoginGoogle")).GetUserId());

        // An account with no photo or email yields a "google_id" message instead.
        activity.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.zaa("g2", null, null, null, null, null, null, 0L, "g2", Collections.<Scope>emptySet())));
        assertTrue(told("google_id", "g2"));
    }

    @Test
    public void errorPaths() throws Exception {
        // A cancelled Google result reports "login_fail" with an empty value, the same message as
        // a cancelled Facebook login.
        activity.onActivityResult(10, Activity.RESULT_CANCELED, null);
        assertTrue(told("login_fail", ""));

        // This uses the client built in onCreate, not the mock. A purchase in state 4 must not
        // reach the tracker.
        purchaseListener().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase(4)));
        assertTrue(logs("Kochava").isEmpty());
    }
}
