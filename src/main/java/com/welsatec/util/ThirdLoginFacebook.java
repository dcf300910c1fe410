/*
 * Handles Facebook login and app-request deep links for a GameActivity through the Facebook SDK.
 * The constructor registers a login callback on its CallbackManager, so the activity must forward
 * onActivityResult here for results to arrive. Login starts a read-permission login on the UI
 * thread. On success, or on cancel when a token already exists, getLoginInfo fetches profile
 * fields and passes the picture URL and email to GameActivity.getHead, and otherwise passes
 * "facebook_id" with the user id to g.OnConsole. onResume checks the launch intent's link for
 * request ids and deletes the newest one through the Graph API once the user is logged in.
 */
package com.welsatec.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.ShareDialog;
import com.welsatec.pool3.GameActivity;

import java.util.Arrays;

import org.json.JSONObject;

public class ThirdLoginFacebook {
	// Facebook
	private CallbackManager m_callbackManager;
	/**
	 * Cleared only after a deep-link request has been sent for deletion, so later onResume calls
	 * skip the link.
	 */
	private boolean m_gameLaunchedFromDeepLinking = true;
	private ShareDialog m_shareDialog;
	private GameActivity m_gameActivity;

	private static String m_facebook_id = "";
	private static final String m_graphRequestIDForSendingUser = "";
	private final static String TAG = "zendo";

	/**
	 * Logged in means a current access token exists and has not expired.
	 */
	public static boolean IsLogin() {
		if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
			return false;
		} else {
			return true;
		}
	}

	public static String GetUserID() {
		// Returns an empty string when not logged in.
		return (IsLogin()) ? AccessToken.getCurrentAccessToken().getUserId() : "";
	}

	public void Login() {
		Log.i(TAG, "facebook login");
		// The login screen is started from the UI thread, so callers on other threads stay safe.
		m_gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				LoginManager loginManager = LoginManager.getInstance();
				// 参数使用默认实现
				loginManager.logInWithReadPermissions(m_gameActivity, Arrays.asList("public_profile"));
			}
		});
	}
	
	public void Logout() {
		LoginManager loginManager = LoginManager.getInstance();
		loginManager.logOut();
	}

	public void Invites(String title, String message) {
	}

	public void Share(String title, String message) {
	}

	public ThirdLoginFacebook(GameActivity gameActivity) {

		m_gameActivity = gameActivity;
		m_callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Reads the token the SDK has just made current rather than the one in
				// loginResult.
				m_facebook_id = ThirdLoginFacebook.GetUserID();
				Log.i(TAG, "facebook login onSuccess " + m_facebook_id);
				// Runs the deep-link handling again so that a request which arrived before login
				// can now be deleted.
				onResume();
				getLoginInfo(loginResult.getAccessToken());
			}

			@Override
			public void onCancel() {
				Log.i(TAG, "facebook login cancel");
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				// Only a null token counts as a failure here; an existing token, even an expired
				// one, still goes on to the profile request.
				boolean isLoggedIn = accessToken == null ? false : true;
				if (isLoggedIn == false) {
					g.OnConsole("login_fail", "");
				} else {
					Log.i(TAG, "facebook logged in");
					getLoginInfo(accessToken);
				}
			}

			@Override
			public void onError(FacebookException error) {
				Log.i(TAG, "facebook login onError " + error.toString());
				g.OnConsole("login_fail", "");
			}

		});
		m_shareDialog = new ShareDialog(m_gameActivity);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without this forwarding from the activity, none of the registered login callbacks ever
		// fire.
		m_callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public static void DeleteRequest(String requestId) {
		// On success, passes "fb_accept" and the request's graph path to g.OnConsole; errors are
		// only logged.
		GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), requestId,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {

						/* handle the result */
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.i(TAG, error.toString());
						} else if (response != null) {
							g.OnConsole("fb_accept", response.getRequest().getGraphPath());
							Log.i(TAG, "DeleteRequest" + response.getRequest().getGraphPath().toString());
						}
					}
				}).executeAsync();
	}

	public void onResume() {
		Intent in = m_gameActivity.getIntent();
		Uri targetUri = in.getData();
		// Acts only when the activity was opened with a link and no request from it has yet been
		// sent for deletion.
		if (targetUri != null && m_gameLaunchedFromDeepLinking) {
			Intent intent = new Intent(m_gameActivity, GameActivity.class);
			String fbRequestIDs = targetUri.getQueryParameter("request_ids");
			String fbChallengeUserId = targetUri.getQueryParameter("challenge_brag");
			Bundle bundle = new Bundle();

			if (fbRequestIDs != null) {
				// Takes the last id of a comma list: "111,222" gives "222", which is then deleted
				// as "222_" followed by the user id.
				String[] aRequestIDs = fbRequestIDs.split(",");
				String fbRequestID = aRequestIDs[aRequestIDs.length - 1];
				bundle.putString("request_id", fbRequestID);
				intent.putExtras(bundle);
				if (IsLogin()) {
					DeleteRequest(fbRequestID + "_" + AccessToken.getCurrentAccessToken().getUserId());
					m_gameLaunchedFromDeepLinking = false;
				} else {
					// When not logged in, passes "facebooklogin" to g.OnConsole and keeps the flag
					// set, so the next onResume tries again.
					g.OnConsole("facebooklogin", "");
				}
				
			} else if (fbChallengeUserId != null) {
				bundle.putString("user_id", fbChallengeUserId);
				intent.putExtras(bundle);
			}
		}
	}

	public void getLoginInfo(AccessToken accessToken) {
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				if (object != null) {
					// optString gives an empty string for any missing field instead of throwing.
					final String id = object.optString("id");
					final String name = object.optString("name");
					final String gender = object.optString("gender");
					final String email = object.optString("email");
					// 获取用户头像信息
					JSONObject objPhoto = object.optJSONObject("picture");
					// A missing picture or data object, or an empty URL below, passes
					// "facebook_id" with the user id to g.OnConsole instead of calling getHead.
					if (objPhoto == null) {
						//登录失败
						g.OnConsole("facebook_id", ThirdLoginFacebook.GetUserID());
						return;
					}
					JSONObject objData = objPhoto.optJSONObject("data");
					if (objData == null) {
						//登录失败
						g.OnConsole("facebook_id", ThirdLoginFacebook.GetUserID());
						return;
					}
					
					String photoUrl = objData.optString("url");
					if(!photoUrl.isEmpty()){
						m_gameActivity.getHead(photoUrl, email);
					}else{
						g.OnConsole("facebook_id", ThirdLoginFacebook.GetUserID());
					}
				}else{
					//登录失败
					g.OnConsole("facebook_id", ThirdLoginFacebook.GetUserID());
				}
			}
		});
		Bundle bundle = new Bundle();
		// Names the profile fields to fetch; the picture field supplies the nested data.url read
		// above.
		bundle.putString("fields", "id,name,gender,email,picture");
		request.setParameters(bundle);
		request.setHttpMethod(HttpMethod.GET);
		/**
		 * 向facebook 发送请求，最终获取请求成功的用户信息 在得到用户信息之后执行请求完成，
		 * 也就是刚才上面的response的方法体
		 */
		request.executeAsync();

	}

}
