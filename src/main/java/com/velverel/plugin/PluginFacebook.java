/*
 * Bridges a host command channel to the Facebook SDK: sendCommand takes a request code and a type
 * and starts a share (type 1), a login, logout or friends query (type 4), or an analytics event
 * (type 3). Only one command runs at a time, because curRequestCode holds the caller's code until
 * an outcome is posted through PluginUtils.onPluginResultAsync and then goes back to -1. Shares
 * and logins both pass through loginToFacebook, whose login callback and doAfterRequest branch on
 * curRequestType. The Create lifecycle event must build callbackManager before any command runs,
 * since login, share and onActivityResult all pass results through it.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin
{
	/**
	 * Static, so setDebugMode on any instance changes the flag for all of them.
	 */
	protected static boolean bDebug;
	@Override
	public void setDebugMode(boolean b) {bDebug = b;}

    private static final String TAG_FACEBOOK = "PluginFacebook"; //tag info

    private static final String LOG_TAG = "SocialFacebook";
    /**
     * Guards the registration of the LoginManager callback in loginToFacebook so the handlers are
     * attached to callbackManager once and not on every login.
     */
    private boolean m_loginInited = false;

    /**
     * Created in PluginFacebookInit on the Create lifecycle event, and null until then; the share
     * and login callbacks register on it, and onActivityResult feeds it the activity results.
     */
    private CallbackManager callbackManager;

    /**
     * Runs when the user cancels the loading spinner: it posts code 2 for the pending request and
     * frees the slot. It also drops the spinner reference so the next showLoading builds a new
     * one; curRequestType and requestInfos are left as they are.
     */
    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
            curRequestCode = -1;
            mSpinner = null;
        }
    };

    /**
     * Request code of the command in progress, or -1 when idle. While it is 0 or more, sendCommand
     * refuses new commands with code 2, and each handler that posts a final result sets it back to
     * -1.
     */
    private int curRequestCode = -1;
    /**
     * Activity request code that PluginUtils handed out for the latest share dialog;
     * onActivityResult compares against it to detect a share activity that came back without data.
     */
    private int lastRequestCode;
    /**
     * Read once when the plugin is constructed, so PluginUtils must already know the main activity
     * at that point.
     */
    private Activity mContext = PluginUtils.getInstance().getMainActivity();
    private ProgressDialog mSpinner = null;
    /**
     * JSON text of the latest profile result. Logout and a login cancel or error clear it, and
     * doAfterRequest reuses it to answer a login at once.
     */
    private String lastProfile = null;
    /**
     * Selects what doAfterRequest does once a token is held: 2 fetches friends, 3 fetches the
     * profile and then shares, and any other value answers a plain login with the profile.
     */
    private int curRequestType = 0;
    /**
     * Share parameters that sendCommand builds for type 1 under the keys link, picture, backLink
     * and shareurl; each share callback clears them when it ends.
     */
    private Bundle requestInfos = null;

    /**
     * Builds the share content from requestInfos and opens the share dialog in the mode set by
     * changeConfigs. The content is chosen in this order: a link first, then shareurl as a photo
     * by URL, else the picture file decoded into a bitmap. For example, requestInfos holding both
     * link and picture shares only the link.
     */
    private void shareToFacebook()
    {
        mContext.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // With no pending share data, nothing is shown and no result is posted from here.
                if (requestInfos == null)
                    return;

                ShareContent shareContent;
                if (requestInfos.getString("link")!=null)
                {
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentUrl(Uri.parse(requestInfos.getString("link")));
                    shareContent = builder.build();
                }
                else if (requestInfos.getString("shareurl") != null)
				{
                	String url = requestInfos.getString("shareurl");

					SharePhoto shareImage = new SharePhoto.Builder().setImageUrl(Uri.parse(url)).build();
					SharePhotoContent.Builder builder = new SharePhotoContent.Builder().addPhoto(shareImage);
					shareContent = builder.build();
				}
                else
                {
                    // Reached only when neither link nor shareurl was given; picture holds the
                    // file path copied from the image parameter.
                    Bitmap bitmap = BitmapFactory.decodeFile(requestInfos.getString("picture"));
                    SharePhoto shareImage = new SharePhoto.Builder().setBitmap(bitmap).build();
                    SharePhotoContent.Builder builder = new SharePhotoContent.Builder().addPhoto(shareImage);
                    shareContent = builder.build();
                }

                final ShareDialog shareDialog = new ShareDialog(mContext);
                boolean canShow = shareDialog.canShow(shareContent);
                // If the dialog cannot show the built content and a backUrl was given, the share
                // switches to a link to backLink; otherwise the original content is shown anyway.
                // sendCommand stores backLink only together with an image, so this switch applies
                // only to picture shares.
                if (!canShow && requestInfos.getString("backLink")!=null)
                {
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentUrl(Uri.parse(requestInfos.getString("backLink")));
                    shareContent = builder.build();
                }

                // Registers this plugin with PluginUtils under the value 3001 and keeps the code
                // it returns. The share callback below is bound to that code, so callbackManager
                // routes the dialog's result to it.
                lastRequestCode = PluginUtils.getInstance().registerRequestCode(PluginFacebook.this, 3001);
                // Success posts 0, cancel posts 2 and error posts 4 with the exception text. Each
                // of them frees the slot and clears the request type and the share data, so the
                // next share starts from empty state.
                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
                {
                    @Override
                    public void onSuccess(Sharer.Result o)
                    {
                        MoYuLog.i("onSuccess" +  o.getPostId());

                        PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                        curRequestCode = -1;
                        curRequestType = 0;
                        requestInfos = null;
                    }

                    @Override
                    public void onCancel()
                    {
                        MoYuLog.i("onCancel");

                        PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                        curRequestCode = -1;
                        curRequestType = 0;
                        requestInfos = null;
                    }

                    @Override
                    public void onError(final FacebookException e)
                    {
                        MoYuLog.e("onError" +  e.toString(), e);

                        PluginUtils.onPluginResultAsync(curRequestCode, 4, e.toString());
                        curRequestCode = -1;
                        curRequestType = 0;
                        requestInfos = null;
                    }
                }, lastRequestCode);

                // defaultMode picks the dialog mode: auto lets the SDK choose, null or web forces
                // web, and native and feed force those modes. Any other string shows no dialog,
                // and the request then gets no result from this method.
                if ("auto".equals(defaultMode))
                {
                    shareDialog.show(shareContent);
                }
                else if (null==defaultMode || "web".equals(defaultMode))
                {
                    shareDialog.show(shareContent, ShareDialog.Mode.WEB);
                }
                else if ("native".equals(defaultMode))
                {
                    shareDialog.show(shareContent, ShareDialog.Mode.NATIVE);
                }
                else if ("feed".equals(defaultMode))
                {
                    shareDialog.show(shareContent, ShareDialog.Mode.FEED);
                }
            }
        });
    }

    /**
     * Keeps at most one spinner: a second call while one is up does nothing. Cancelling the
     * spinner runs mCancelListener.
     */
    private void showLoading()
    {
        if (mSpinner == null)
        {
            mSpinner = new AlphaProgressDialog(mContext);
            mSpinner.show();
            mSpinner.setOnCancelListener(mCancelListener);
            mSpinner.setCancelable(true);
        }
    }

    /**
     * Does nothing when no spinner is up, for example after a cancel has already cleared mSpinner.
     */
    private void closeLoading()
    {
        if (mSpinner != null)
        {
            mSpinner.dismiss();
            mSpinner = null;
        }
    }

    /**
     * Runs once a token with the needed permissions exists, either straight from loginToFacebook
     * or from the login success callback, and branches on curRequestType.
     */
    private void doAfterRequest()
    {
        if (curRequestType == 2)
        {
            // Hands back to the friends query, which now finds a token and so does not loop into
            // another login.
            PluginFacebookGetFriends();
            return;
        }
        else if (curRequestType == 3)
        {
            // For a share, the profile is fetched first. An error posts 4 and ends the share, and
            // success goes on to shareToFacebook, which posts the final result itself.
            showLoading();
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback()
                    {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response)
                        {
							if (response.getError() != null)
							{
								PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
								curRequestCode = -1;
								curRequestType = 0;
								requestInfos = null;
							}
							else
							{
								// The profile JSON is cached in lastProfile before the share dialog
								// opens.
								lastProfile = object.toString();
								shareToFacebook();
							}

							closeLoading();
                        }
                    });
            Bundle parameters = request.getParameters();
            // Limits the me request to these fields; the plain-login request below asks for the
            // same list.
            parameters.putString("fields", "id,name,email,picture");
            request.executeAsync();
            return;
        }

        // A cached profile answers the login at once; the me request below still runs and
        // refreshes lastProfile.
        if (lastProfile != null)
        {
            PluginUtils.onPluginResultAsync(curRequestCode, 0, lastProfile);
            curRequestCode = -1;
		}
        // The slot may be taken by another command, or freed by a cancel, before the refresh
        // ends: then its result goes nowhere.
        final int requestCode = curRequestCode;

        showLoading();

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response)
                    {
                        // current is true only if curRequestCode still equals the captured code.
                        // For example, if 7 was captured and a spinner cancel then set the slot to
                        // -1, neither a result nor a slot reset happens here.
                        boolean current = curRequestCode == requestCode;
                        if (response.getError() != null)
                        {
                            MoYuLog.i("loginToFacebook getError");
                            if (current)
                                PluginUtils.onPluginResultAsync(requestCode, 4, response.getError().toString());
                        }
                        else
                        {
                            MoYuLog.i("loginToFacebook" + object.toString());

                            // The profile cache is refreshed even when the result is not posted.
                            lastProfile = object.toString();
                            if (current)
                                PluginUtils.onPluginResultAsync(requestCode, 0, object.toString());
                        }

						// Only the request that still owns the slot frees it, so a newer command's
						// code is not wiped.
						if (current)
							curRequestCode = -1;
                        closeLoading();
                    }
                });
        Bundle parameters = request.getParameters();
        parameters.putString("fields", "id,name,email,picture");
        request.executeAsync();
    }

	/**
	 * Runs on the UI thread. If the current token already holds the needed read permissions, it
	 * goes straight to doAfterRequest; otherwise it starts the SDK login, whose success also lands
	 * in doAfterRequest.
	 */
	private void loginToFacebook()
    {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                List<String> permissionNeeds = new ArrayList<>();
                permissionNeeds.add("gaming_profile");
                // A share (type 3) asks only for gaming_profile, while login and friends also need
                // email. For example, a token granted only gaming_profile is enough for a share
                // but starts a new login for a plain login command.
                if (curRequestType != 3)
                {
                    permissionNeeds.add("email");
                }
                Set<String> permissions = Collections.unmodifiableSet(new HashSet<>(permissionNeeds));

                AccessToken currentToken = AccessToken.getCurrentAccessToken();

                MoYuLog.i("loginToFacebook()");

                // LoginManager is a shared instance, so the handlers are registered once. They
                // read curRequestCode and curRequestType when they fire, which lets them serve
                // every later command.
                if (!m_loginInited)
                {
                    m_loginInited = true;
                    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
                    {
                        @Override
                        public void onSuccess(final LoginResult result)
                        {
                            doAfterRequest();
                        }

                        // Cancel posts 2 and error posts 4 with the exception text. Both drop the
                        // cached profile and clear the share state.
                        @Override
                        public void onCancel()
                        {
                            lastProfile = null;
                            PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                            curRequestCode = -1;
                            curRequestType = 0;
                            requestInfos = null;
                        }

                        @Override
                        public void onError(final FacebookException exception)
                        {
                            MoYuLog.e(exception.toString(), exception);

                            lastProfile = null;
                            PluginUtils.onPluginResultAsync(curRequestCode, 4, exception.toString());
                            curRequestCode = -1;
                            curRequestType = 0;
                            requestInfos = null;
                        }
                    });
                }

                if ( currentToken != null && currentToken.getPermissions().containsAll(permissions))
                {
                    doAfterRequest();
                }
                else
                {
                    MoYuLog.i("logInWithReadPermissions(mContext, permissions)");
                    LoginManager.getInstance().logInWithReadPermissions(mContext, permissions);
                }
            }
        });
    }

    /**
     * Clears the cached profile and logs out of the SDK only if a token exists, then posts 0 in
     * either case.
     */
    private void logoutFacebook()
    {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                lastProfile = null;
                if (AccessToken.getCurrentAccessToken() != null)
                {
                    LoginManager.getInstance().logOut();
                }

                PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                curRequestCode = -1;
            }
        });
    }

    @Override
    public String getPluginInfo()
    {
        return "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK Version:"
                + FacebookSdk.getSdkVersion() + "; Platform:Android; Programmer:jdoe";
    }

    @Override
    public int getPluginFunc()
    {
        return 26;
    }

	/**
	 * Share dialog mode set by changeConfigs; shareToFacebook treats null as web mode.
	 */
	private String defaultMode = null;
	@Override
	public void changeConfigs(final JSONObject params)
	{
		if (params != null)
		{
			//defaultMode
			if (params.has("defaultMode"))
			{
				try
				{
					defaultMode = params.getString("defaultMode");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Entry point from the host. While another command holds the slot, the new one is answered at
     * once with code 2 and curRequestCode keeps its value.
     */
    @Override
    public void sendCommand(final int requestCode, final int rtype, final JSONObject params)
    {
        if(curRequestCode >= 0)
        {
            PluginUtils.onPluginResultAsync(requestCode, 2, null);
            return;
        }

		MoYuLog.i(TAG_FACEBOOK + " sendCommand ");
        // Claims the slot before branching; each branch must post a result and reset the slot to
        // -1.
        curRequestCode = requestCode;
        // Copies url to link, image to picture (with backUrl to backLink only alongside an image)
        // and shareurl to shareurl. A JSON error stops the copying at that key, and the share
        // still goes ahead with whatever was copied.
        if (rtype == 1)
        {
            Bundle requestInfos = new Bundle();
            try {
                if(params.has("url")) {
                    requestInfos.putString("link", params.getString("url"));
                }
                if(params.has("image")){
                    requestInfos.putString("picture", params.getString("image"));
					if(params.has("backUrl"))
					{
						requestInfos.putString("backLink", params.getString("backUrl"));
					}
                }
                if(params.has("shareurl")){
                    requestInfos.putString("shareurl", params.getString("shareurl"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            curRequestType = 3;
            this.requestInfos = requestInfos;
            // The login for the share starts on a worker thread after a 500 ms pause;
            // loginToFacebook then moves itself onto the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    PluginFacebook.this.loginToFacebook();
                }
            }).start();

        }
        else if (rtype == 4)
        {
            // Resets the request type so a finished login answers with the profile. The logout
            // flag is checked first, then getFriends, and anything else, null params included,
            // falls through to a plain login.
            curRequestType = 0;
            try
            {
                if (params != null)
                {
                    if(params.has("logout") && params.getBoolean("logout"))
                    {
                        MoYuLog.i("logoutFacebook()");
                        logoutFacebook();
                        return;
                    }
                    if(params.has("getFriends") && params.getBoolean("getFriends"))
                    {
                        MoYuLog.i("PluginFacebookGetFriends()");
                        PluginFacebookGetFriends();
                        return;
                    }
                    if(params.has("rtype"))
                    {

                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            loginToFacebook();
        }
        else if (rtype == 3)
        {
			// Reads ctype and its params object and maps them to App Events. A missing ctype or
			// params throws JSONException, which skips the event while the command still gets its
			// result below.
			try
			{
				String ctype = params.getString("ctype"); //stat_type
				JSONObject subParams = params.getJSONObject("params"); //stat_params

				AppEventsLogger logger = AppEventsLogger.newLogger(mContext);

				Bundle parameters = new Bundle();

				switch (ctype){
					// All four registration kinds log the standard completed-registration event,
					// with pf as the method.
					case "ggregistration":
					case "c47registration":
					case "fbregistration":
					case "wcregistration":
						parameters.putString("fb_registration_method", subParams.optString("pf"));
						logger.logEvent("fb_mobile_complete_registration", parameters);
						break;
					case "baseachieved":
						//等级提升事件
						parameters.putString("fb_level", subParams.optString("level"));
						logger.logEvent("fb_mobile_level_achieved", parameters);
						break;
					case "tutorial":
						//新手引导完成事件
						parameters.putString("fb_content_id", subParams.optString("gid"));
						parameters.putString("fb_success", subParams.optString("finish"));
						logger.logEvent("fb_mobile_tutorial_completion", parameters);
						break;
					case "prebuy":
						//启动购买流程事件
						parameters.putString("fb_content_id", subParams.optString("itemId"));
						logger.logEvent("fb_mobile_initiated_checkout", parameters);
						break;
					case "overbuy":
						//结束购买流程事件
						if (subParams.getInt("success") == 1)
						{
							parameters.putString("fb_content_id", subParams.optString("itemId"));
							// currency must be an ISO 4217 code: Currency.getInstance throws on
							// anything else, and the stat is then skipped as a parse failure is.
							logger.logPurchase(BigDecimal.valueOf(subParams.optDouble("price")),Currency.getInstance(subParams.optString("currency")), parameters);
						}
						parameters.putInt("fb_success", subParams.optInt("success"));
						logger.logEvent("fb_mobile_add_payment_info", parameters);
						break;
					default:
					{
						// Other ctypes are looked up in stats_type and renamed to the entry at the
						// same index in fb_stats_type. For example, login at index 1 becomes
						// fb_custom_loginloading. Names not in the table keep their text and get
						// index -1.
						String[] stats_type = {
								"register"		,	"login"			,	"userinfo",
								"dayretention"	,	"onlinereward"	,	"dailypoints",
								"goldnums",
						};
						String[] fb_stats_type = {
								"register"					,	"fb_custom_loginloading"			,	"fb_custom_active",
								"dayretention"				,	"fb_custom_3onlinereward"			,	"fb_custom_350dailytask",
								"Kgoldnumber",
						};
						int nFindType = StaticUtil.indexOfObject(stats_type, ctype);
						if (nFindType != -1)
						{
							ctype = fb_stats_type[nFindType];    //公司给的统计事件名称跟FB不一样
						}

						// Index 0 (register) logs nothing, 6 builds a gold-count event name, and 3
						// builds a day-retention name. Every other index, -1 included, logs
						// subParams under the mapped or original name.
						switch (nFindType)
						{
							case 0:
								break;
							case 6:
								statGoldNums(subParams);
								break;
							case 3:
								statRetention(subParams);
								break;
							default:
								onEvent(subParams, ctype);
								break;
						}

						break;
					}
				}
			}
			catch (JSONException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}
            // A stat command is answered with 0 even when parsing or logging failed above.
            PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
            curRequestCode = -1;
        }
    }

	public void statGoldNums(JSONObject subParams)
	{
		// The event name embeds the gold value: gold 5 gives fb_custom_5Kgoldnumber. All of
		// subParams go along as string parameters.
		onEvent(subParams, String.format("%s%s%s", "fb_custom_", subParams.optString("gold"), "Kgoldnumber"));
	}

	public void statRetention(JSONObject subParams)
	{
		// The event name embeds the day value: day 3 gives fb_custom_3dayretention.
		onEvent(subParams, String.format("%s%s%s", "fb_custom_", subParams.optString("day"), "dayretention"));
	}

	/**
	 * Copies every key of subParams into the bundle as a string, so numbers arrive as their text,
	 * and logs ctype as the event name.
	 */
	public void onEvent(JSONObject subParams, String ctype)
	{
		Bundle parameters = new Bundle();
		Iterator<String> iterator = subParams.keys();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			parameters.putString(key, subParams.optString(key));
		}
		AppEventsLogger.newLogger(mContext).logEvent(ctype, parameters);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The SDK callbacks run first. If the activity for the latest share then came back with no
		// data and a command is still pending, it is treated as cancelled with code 2. A callback
		// that already finished the request has set curRequestCode to -1, so no second result is
		// sent.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == lastRequestCode && data==null)
		{
			if(curRequestCode >= 0 )
			{
				PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
				curRequestCode = -1;
			}
		}
	}

    @Override
    public void onLifeCycle(final ActivityLifeCycle type, final Bundle otherParam)
    {
        switch (type)
        {
            // Only Create is handled; it builds the callbackManager that the other methods rely
            // on.
            case Create:
                PluginFacebookInit();
                break;
            default:
                break;
        }
    }

    private void PluginFacebookInit()
    {
        MoYuLog.i("PluginFacebookInit()");

        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * With a token, queries the friends list with id, name and picture and posts the JSON array
     * with 0 or the error text with 4, then frees the slot. Without a token, it sets type 2 and
     * logs in, and doAfterRequest calls back here once the token exists.
     */
    private void PluginFacebookGetFriends()
    {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        if(currentToken!=null)
        {
            GraphRequest request = GraphRequest.newMyFriendsRequest(currentToken,
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(
                                JSONArray objects,
                                GraphResponse response) {
                            if (response.getError() != null)
                            {
                                MoYuLog.i("PluginFacebookGetFriends getError");
                                PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                            }
                            else
                            {
                                MoYuLog.i("PluginFacebookGetFriends success" + objects.toString());
                                PluginUtils.onPluginResultAsync(curRequestCode, 0, objects.toString());
                            }
                            curRequestType = 0;
                            curRequestCode = -1;
                        }
                    }
            );

            Bundle parameters = request.getParameters();
            parameters.putString("fields", "id,name,picture");
            request.executeAsync();
        }
        else
        {
            curRequestType = 2;
            loginToFacebook();
        }
    }
}
