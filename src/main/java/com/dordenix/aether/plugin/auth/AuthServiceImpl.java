package com.dordenix.aether.plugin.auth;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.internal.HexConverter;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AetherPlugin(id = "auth", type = AetherPluginType.Service)
public class AuthServiceImpl extends ActivityLifecycleListener implements AuthService
{
    private static final String LOG_TAG = "AetherSDK#Auth";
    /**
     * Supplied only through setRequestQueue; authenticate, autoRegister, refreshAuthentication and
     * linkIdentity all add to it directly, so it must be set before any of them run.
     */
    private RequestQueue mRequestQueue;
    /**
     * Current account. onActivityCreated restores it with only a UID from preferences,
     * onAuthenticated replaces it or swaps its token, and reRegister clears it; readers check both
     * it and its token for null.
     */
    private AetherAccount mAccount;
    /**
     * Main-looper handler: the periodic refresh ticks and the not-ready authentication retries are
     * posted here, so that work runs on the main thread rather than the scheduler thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A single thread that only fires the periodic refresh tick; the tick itself posts the real
     * work to mHandler.
     */
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Non-null while the periodic refresh is scheduled. onAuthenticated and startReauthTask
     * schedule only when it is null, and every cancel resets it to null so a later success can
     * schedule again.
     */
    private ScheduledFuture<?> mReauthTask;

    /**
     * A set, so registering an equal listener twice still gives one notification per event.
     */
    private Set<Listener> mListeners = new HashSet<>();

    /**
     * Saved only after a 200 or 201 authentication result; refreshAuthentication reuses this pair
     * to sign renewals and to log in again after expiry.
     */
    private String mApiKey;
    private String mApiSecret;

    /**
     * Also acts as the readiness flag: authenticate postpones itself while this is null, and
     * onActivityCreated sets it to a fresh random "NTRK#" value.
     */
    private String mAdvertisingID = null;   // Needed for device info

    /**
     * Holds the application context from onActivityCreated; it stays null until then, and
     * copyFriendlyUserId returns early in that case.
     */
    private WeakReference<Context> mAppContext;

    /**
     * Package name and version name, read in onActivityCreated; both are part of the text signed
     * in buildClientInfo.
     */
    private String mAppId;
    private String mVer;

    /**
     * Cleared after the first successful authentication; until then getAccount never starts the
     * refresh task.
     */
    private boolean mFirstRun = true;
    /**
     * Base URL without a trailing slash; every request appends a path that begins with "/".
     */
    private String endpointURL = "https://10.0.1.8:30080";

    /**
     * Registers the client application by POSTing only the signed client info to /auth/reg. A 201
     * leads straight into a new authenticate call with the same arguments; any other status, a
     * network error or an unreadable error body is reported as a failure, with no retry.
     */
    private void autoRegister(String apiKey, String apiSecret, String[] services, AetherIdentity preferredIdentity)
    {
        JSONObject clientInfo = buildClientInfo(apiKey, apiSecret);


        AetherRequest reg = new AetherRequest(Request.Method.POST,
                this.endpointURL + "/auth/reg",
                clientInfo,
                new Response.Listener<AetherResponse>()
                {
                    // 1: CONNECTION OK
                    @Override
                    public void onResponse(AetherResponse response)
                    {

                        // Registration Created?
                        if(response.getStatusCode() == HttpURLConnection.HTTP_CREATED)
                        {
                            authenticate(apiKey, apiSecret, services, preferredIdentity);
                        }
                        else
                        {
                            // Any status other than 201, including 200, is treated as a failed
                            // registration here.
                            onAuthenticationFailed(response.getStatusCode(), response.getJSONObject());
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {

                        // Without a network response no HTTP reply arrived, so this is reported as
                        // status 0, the connection-error case.
                        if(error == null || error.networkResponse == null)
                        {
                            // CONNECTION ERROR 000
                            onAuthenticationFailed(0, null);
                        }
                        else
                        {
                            // Try to pull out an error message
                            try
                            {
                                // The error body is read as UTF-8 JSON so that its refId, code and
                                // msg fields can reach the listeners.
                                JSONObject errorMessage = new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
                                onAuthenticationFailed(error.networkResponse.statusCode, errorMessage);
                            }
                            catch (JSONException e)
                            {
                                // An error body that is not JSON is reported as status 0, so
                                // listeners see a connection error even though the server
                                // answered.
                                onAuthenticationFailed(0, null);
                            }
                        }

                    }
                }
        );

        mRequestQueue.add(reg);
    }

    /** Builds the "ci" (client info) portion of the authentication payload.
     */
    private JSONObject buildClientInfo(String apiKey, String apiSecret)
    {
        // A fresh nonce on every call gives each payload a different signature, even for the same
        // key, app and version.
        String nonce = shortUUID();
        // Key, package name, version name and nonce are joined with no separators, so their order
        // is part of the signature; a null mAppId or mVer becomes the text "null".
        String signedText = apiKey + mAppId + mVer + nonce;

        JSONObject clientInfo = new JSONObject();
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The API secret is only the HMAC key: the payload carries the resulting signature but
            // never the secret itself.
            mac.init(new SecretKeySpec(apiSecret.getBytes(), "HmacSHA1"));
            mac.update(signedText.getBytes());

            // HmacSHA1 yields a 20-byte digest, which is turned into lower-case text here.
            String sig = HexConverter.bytesToHex(mac.doFinal()).toLowerCase();

            clientInfo.put("apiKey", apiKey);
            clientInfo.put("sig", sig);
            clientInfo.put("sdk", "1.1.0");
            // The nonce goes out as "s" and the version as "v"; the package name is part of the
            // signed text but is not a field of this object.
            clientInfo.put("s", nonce);
            clientInfo.put("v", mVer);

        } catch (NoSuchAlgorithmException e)
        {
            Log.e(LOG_TAG, "Can't find HmacSHA1 algorithm on this platform. Aether platform requires this to function.", e);
        } catch (InvalidKeyException e)
        {
            Log.e(LOG_TAG, "Invalid secret key.", e);
        } catch (JSONException e)
        {
            Log.e(LOG_TAG, "JSON error", e);
        }
        // Returned even after a caught exception, so the client info may be partly filled or
        // empty.
        return clientInfo;
    }

    /** Builds the "di" (device info) portion of the authentication payload.
     */
    private JSONObject buildDeviceInfo()
    {
        JSONObject devInfo = new JSONObject();
        try
        {
            devInfo.put("model", Build.MODEL);
            // For example, a device on API level 33 reports "Android OS API-33".
            devInfo.put("os", "Android OS API-" + Build.VERSION.SDK_INT);
            // authenticate waits until this is set, so any payload it builds includes "id".
            if(mAdvertisingID != null)
            {
                devInfo.put("id", mAdvertisingID);
            }
        } catch (JSONException e)
        {
            Log.e(LOG_TAG, "buildDeviceInfo() error", e);
        }

        return devInfo;
    }

    // Build Identity object
    private JSONObject buildIdentityInfo(AetherIdentity id)
    {
        JSONObject wellFormattedIdentity = new JSONObject();
        try
        {
            // Maps the identity type to its wire form. MASTER sends only the id, USERPW sends its
            // token under "pw", and FACEBOOK sends it under "token".
            switch(id.getType())
            {
                case USERPW:
                    wellFormattedIdentity.put("type", "pw");
                    wellFormattedIdentity.put("id", id.getId());
                    wellFormattedIdentity.put("pw", id.getToken());
                    break;
                case MASTER:
                    wellFormattedIdentity.put("type", "uid");
                    wellFormattedIdentity.put("id", id.getId());
                    break;
                case FACEBOOK:
                    wellFormattedIdentity.put("type", "fb");
                    wellFormattedIdentity.put("id", id.getId());
                    wellFormattedIdentity.put("token", id.getToken());
                    break;
                // CUSTOM sends only the type "svc", with neither id nor token.
                case CUSTOM:
                    wellFormattedIdentity.put("type", "svc");
                    Log.w(LOG_TAG, "Service Specific Identities are not yet implemented.");
                    break;
                // An unrecognised type leaves the object empty.
                default:
                    Log.w(LOG_TAG, "Service type not recognized.");
                    break;
            }
        }
        catch(JSONException e)
        {
            Log.e(LOG_TAG, "buildIdentityInfo() error", e);
        }

        return wellFormattedIdentity;
    }

    /** Interpret the response from Auth endpoint.
     * @param statusCode HTTP Response Code
     * @param responseBody JSON Result from endpoint.
     * @param apiKey API Key used for authentication
     * @param apiSecret API Secret used for authentication
     * @param services Service(s) requested at login
     * @param preferredIdentity Preferred Identity
     */
    private void handleAuthenticateResult(int statusCode, JSONObject responseBody, String apiKey, String apiSecret, String[] services, final AetherIdentity preferredIdentity)
    {
        // Status 0 is the connection-error marker that the request error listeners pass in.
        if(statusCode == 0)
        {
            onAuthenticationFailed(statusCode, null);
        }
        else
        {
            try
            {
                // Regular Authentication
                if (statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_OK)
                {
                    // Credentials are remembered only once the server accepts them, so renewals
                    // are signed with a pair that has already worked.
                    mApiKey = apiKey;
                    mApiSecret = apiSecret;
                    mFirstRun = false;
                    onAuthenticated(statusCode, responseBody);
                }
                // Errors
                else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    // A 401 is acted on only when its body carries an app code. The two known
                    // codes lead to registration or a uid reset, and both paths call authenticate
                    // again with the same arguments.
                    if (responseBody != null && responseBody.has("code"))
                    {
                        // getLong throws when "code" is not numeric; that exception reaches the
                        // catch below, where it is only logged.
                        long appCode = responseBody.getLong("code");

                        if (appCode == 200004L) // Client Application doesn't exist.
                        {
                            // Instantiate via Request 2: Registration
                            autoRegister(apiKey, apiSecret, services, preferredIdentity);
                        }
                        else if(appCode == 200007L) // Drop the stored uid and log in again.
                        {
                            reRegister(apiKey, apiSecret, services, preferredIdentity);
                        }
                        else
                        {
                            // Unknown error
                            onAuthenticationFailed(statusCode, responseBody);
                        }
                    }
                    else
                    {
                        onAuthenticationFailed(statusCode, responseBody);
                    }
                }
                else
                {
                    // Unknown error
                    onAuthenticationFailed(statusCode, responseBody);
                }
            }
            catch(Exception e) // Error parsing result
            {
                // Anything thrown while handling the result is logged and nothing more, so
                // listeners get no failure event for it.
                Log.e(LOG_TAG, "", e);
            }
        }
    }

    /**
     * Builds an identity from the "idType" field: "uid" gives a MasterIdentity, "fb" and "pw" take
     * an id plus a token or pw, and "custom" takes only an id. For example,
     * {"idType":"pw","id":"a","pw":"b"} gives a UserPwIdentity with id "a" and token "b". An
     * unknown type or a missing field returns null, which the authenticate overload treats as no
     * preferred identity.
     */
    private static AetherIdentity jsonToIdentity(JSONObject json)
    {
        AetherIdentity identity = null;

        try
        {
            String idType = json.getString("idType");
            switch(idType)
            {
                case "uid":
                    identity = new MasterIdentity(json.getString("id"));
                    break;
                case "fb":
                    identity = new FacebookIdentity(json.getString("id"), json.getString("token"));
                    break;
                case "pw":
                    identity = new UserPwIdentity(json.getString("id"), json.getString("pw"));
                    break;
                case "custom":
                    identity = new CustomIdentity(json.getString("id"));
                    break;
                default:
                    Log.w(LOG_TAG, "Unrecognized identity type");
                    break;
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }


        return identity;
    }

    /** Parse authentication ticket and save to account.
     */
    private void onAuthenticated(int statusCode, JSONObject responseBody)
    {
        try
        {
            // A body without "tk" is ignored: the account is not changed and no listener is
            // called.
            if(responseBody != null && responseBody.has("tk"))
            {
                AetherToken token = AetherToken.fromJWT(responseBody.getString("tk"));

                // A token that cannot be parsed becomes a synthetic error body with app code
                // 1000002 and the raw token in msg, which is then reported through the normal
                // failure path.
                if(token == null)
                {
                    JSONObject errorBody = new JSONObject();
                    errorBody.put("status", statusCode);
                    errorBody.put("code", 1000002L);
                    errorBody.put("msg", "Expected UserToken. Got: " + responseBody.getString("tk"));

                    onAuthenticationFailed(statusCode, errorBody);
                }
                else
                {
                    // A 201, or having no account yet, creates a new account whose UID comes from
                    // the token. A 200 on an existing account only swaps the token, including for
                    // the UID-only account restored at startup.
                    if(statusCode == HttpURLConnection.HTTP_CREATED || mAccount == null)
                    {
                        mAccount = new AetherAccount();
                        mAccount.setUID(token.getUID());
                        mAccount.setToken(token);

                        // Store account to preferences
                        SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                        // Persisting the uid lets onActivityCreated restore it, so the next
                        // authenticate can log in with it as a master identity.
                        prefs.edit().remove("aether-uid").putString("aether-uid", mAccount.getUID()).apply();
                    }
                    else
                    {
                        mAccount.setToken(token);
                    }

                    // A null task marks the first success since the last stop, so listeners get
                    // onAuthenticated. Renewals arrive while the task is still running and are
                    // reported as onAuthenticationRenewed; the expiry path in
                    // refreshAuthentication clears the task first, so it counts as a first success
                    // again.
                    if(mReauthTask == null)
                    {
                        // Begin Re-authentication Task
                        mReauthTask = mScheduler.scheduleAtFixedRate(new Runnable()
                        {
                            // Fires 10 s after scheduling and then every 10 s. The scheduler
                            // thread only posts, so refreshAuthentication and any request it
                            // queues start on the main thread.
                            @Override
                            public void run()
                            {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        refreshAuthentication();
                                    }
                                });
                            }
                        },10, 10, TimeUnit.SECONDS);

                        // Notify Listeners
                        for(Listener listener : mListeners)
                        {
                            listener.onAuthenticated(mAccount);
                        }
                    }
                    else
                    {
                        // Notify Listeners
                        for(Listener listener : mListeners)
                        {
                            listener.onAuthenticationRenewed(mAccount);
                        }
                    }
                }
            }
        }
        catch(JSONException e)
        {
            Log.e(LOG_TAG, "JSON Error", e);
        }
    }

    /** Emits event to listeners with 'onAuthenticationFailed' tag.
     * @param statusCode HTTP response code
     * @param errorMessage Message in body
     */
    private void onAuthenticationFailed(int statusCode, JSONObject errorMessage)
    {
        // Every failure stops the periodic refresh. A failed renewal is therefore not retried
        // until a login succeeds or getAccount restarts the task.
        if(mReauthTask != null && !mReauthTask.isCancelled())
        {
            mReauthTask.cancel(false);
            mReauthTask = null;
        }

        // For status 0 the body is ignored and listeners get app code 1000003 with an empty refId.
        if(statusCode == 0)
        {
            for(Listener listener : mListeners)
            {
                listener.onAuthenticationFailed(0, 1000003L, "", "Connection Error.");
            }
        }
        else
        {

            // Each field falls back on its own. For example, status 403 with the body
            // {"msg":"Bad"} reaches listeners as (403, 0, "", "Bad").
            String refId = "";
            if(errorMessage != null && errorMessage.has("refId"))
            {
                try
                {
                    refId = errorMessage.getString("refId");
                }
                catch (JSONException e) {}
            }
            long appCode = 0;
            if(errorMessage != null && errorMessage.has("code"))
            {
                try
                {
                    appCode = errorMessage.getLong("code");
                }
                catch (JSONException e) {}
            }
            String msg = "";
            if(errorMessage != null && errorMessage.has("msg"))
            {
                try
                {
                    msg = errorMessage.getString("msg");
                }
                catch (JSONException e) {}
            }

            for(Listener listener : mListeners)
            {
                listener.onAuthenticationFailed(statusCode, appCode, refId, msg);
            }
        }
    }

    /** Reset user registration.
     * @param apiKey Developer/Application Key
     * @param apiSecret Developer/Application Secret Key
     * @param services Service list requested
     * @param preferredIdentity Preferred identity
     */
    private void reRegister(String apiKey, String apiSecret,  String[] services, AetherIdentity preferredIdentity)
    {
        // Runs for app code 200007. Removing the stored uid and the in-memory account means the
        // next authenticate sends no master identity unless a preferred identity was passed.
        SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);

        if(prefs.contains("aether-uid"))
        {
            prefs.edit().remove("aether-uid").apply();
        }
        // With no account, the next successful result creates a new account instead of only
        // replacing the token.
        mAccount = null;

        authenticate(apiKey, apiSecret, services, preferredIdentity);
    }

    /**
     * Request a new JWT token at the authentication endpoint
     * using old credentials.
     */
    private void refreshAuthentication()
    {
        // Rebuild the credentials
        try
        {
            // Service names are taken from the current token, so a renewal asks for the services
            // the last token listed; with no token the list is empty.
            AetherServiceInfo[] si = (mAccount != null && mAccount.getToken() != null) ? mAccount.getToken().getServices() : new AetherServiceInfo[]{};

            final List<String> svc = new ArrayList<>();

            for (AetherServiceInfo s : si)
            {
                svc.add(s.getName());
            }

            // With no token there is nothing to renew, as with the UID-only account restored at
            // startup, so the task stops itself.
            if(mAccount == null || mAccount.getToken() == null)
            {
                mReauthTask.cancel(false);
                mReauthTask = null;
            }
            else
            {
                // If expired, kill the reauthtask.
                if (mAccount.getToken().isExpired())
                {
                    // An expired token is not renewed through the bearer header. Instead the task
                    // stops and a full authenticate runs with the saved key and secret and no
                    // preferred identity, so it falls back to the account's UID.
                    mReauthTask.cancel(false);
                    mReauthTask = null;
                    authenticate(mApiKey, mApiSecret, svc.toArray(new String[0]), (AetherIdentity) null);
                }
                else
                {
                    // shouldReauth decides when a live token is renewed; ticks before that do
                    // nothing, so the 10 s rate only limits how late a renewal can start.
                    if (mAccount.getToken().shouldReauth())
                    {
                        // Same di, ci and svc shape as a login but without an "id" entry; the
                        // current token goes in the Authorization header instead.
                        JSONObject payload = new JSONObject();
                        JSONArray svcJson = new JSONArray(svc);

                        payload.put("di", buildDeviceInfo());
                        payload.put("ci", buildClientInfo(mApiKey, mApiSecret));
                        payload.put("svc", svcJson);

                        AetherRequest req = new AetherRequest(Request.Method.PUT,
                                endpointURL + "/auth",
                                payload,
                                new Response.Listener<AetherResponse>()
                                {
                                    @Override
                                    public void onResponse(AetherResponse response)
                                    {
                                        // Handled exactly like a login result, so a 200 only swaps
                                        // the token and, with the task still running, fires
                                        // onAuthenticationRenewed.
                                        handleAuthenticateResult(response.getStatusCode(),
                                                response.getJSONObject(),
                                                mApiKey,
                                                mApiSecret,
                                                svc.toArray(new String[0]),
                                                null);
                                    }
                                },
                                new Response.ErrorListener()
                                {
                                    @Override
                                    public void onErrorResponse(VolleyError error)
                                    {
                                        // The error body is not parsed here, so listeners get the
                                        // status with app code 0 and empty refId and msg.
                                        if (error != null && error.networkResponse != null)
                                        {
                                            onAuthenticationFailed(error.networkResponse.statusCode, null);
                                        }
                                        else
                                        {
                                            onAuthenticationFailed(0, null);
                                        }
                                    }
                                });

                        req.addHeader("Authorization", "bearer " + mAccount.getToken().getJWT());
                        mRequestQueue.add(req);
                    }
                }
            }
        }
        catch(JSONException e)
        {
            Log.e(LOG_TAG, "JSON Error", e);
        }
    }

    /** Generate a shortened UUID string.
     * @return Shortened uuid
     */
    private String shortUUID()
    {
        // Packs the 128 random bits into 16 bytes. Base64 turns them into 24 characters, the last
        // two being "=" padding, and removing the padding leaves 22.
        UUID uuid = UUID.randomUUID();
        ByteBuffer bytes = ByteBuffer.allocate(16);
        bytes.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());

        String encoded = Base64.encodeToString(bytes.array(), Base64.NO_WRAP);
        // '+' and '/' become '.' and ':', so the nonce holds only letters, digits, '.' and ':'.
        encoded = encoded.replace('+', '.').replace('/',':').replace("=", "");

        return encoded;
    }

    /** Start the re-auth task if it isn't already running.
     */
    private void startReauthTask()
    {
        // Uses the same schedule as onAuthenticated but notifies no listener; the null check stops
        // a second call from adding a parallel schedule.
        if(mReauthTask == null)
        {
            // Begin Re-authentication Task
            mReauthTask = mScheduler.scheduleAtFixedRate(new Runnable()
            {
                @Override
                public void run()
                {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            refreshAuthentication();
                        }
                    });
                }
            },10, 10, TimeUnit.SECONDS);
        }
    }

    /** Authenticate client application
     * @param apiKey Developer/Application Key
     * @param apiSecret Developer/Application Secret Key
     * @param services Service list requested
     */
    public void authenticate(final String apiKey, final String apiSecret, final String[] services, String identityJSON)
    {
        // A null string means no preferred identity; the AetherIdentity overload then logs in with
        // the stored account's UID if there is one.
        if(identityJSON == null)
        {
            authenticate(apiKey, apiSecret, services, (AetherIdentity)null);
        }
        else
        {
            try
            {
                // An unknown idType gives a null identity from jsonToIdentity, and malformed JSON
                // falls back to no identity in the catch, so neither stops the login.
                AetherIdentity identity = jsonToIdentity(new JSONObject(identityJSON));
                authenticate(apiKey, apiSecret, services, identity);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                authenticate(apiKey, apiSecret, services, (AetherIdentity)null);
            }
        }
    }

    /** Copies the specified UserID into the system clipboard as plaintext.
     */
    @Override
    public void copyFriendlyUserId()
    {
        // Load context
        if(mAppContext == null) return;
        // A missing or cleared reference makes this call do nothing.
        Context context = mAppContext.get();
        if(context == null) return;

        // Get user id
        String userId = getFriendlyUserId();

        // Without an account token there is no friendly id, and the clipboard is left unchanged.
        if(userId != null)
        {

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard != null)
            {
                ClipData clip = ClipData.newPlainText("UserID", userId);
                clipboard.setPrimaryClip(clip);
            }
        }
    }

    /** Clear all currently registered listeners on this service.
     */
    @Override
    public void clearListeners()
    {
        this.mListeners.clear();
    }

    /** Get the current active account
     */
    @Override
    public AetherAccount getAccount()
    {
        // A live token returns the account at once. Otherwise the account is still returned,
        // whether null, token-less or expired, and once any login has succeeded the refresh task
        // is started as a side effect.
        if(mAccount != null && mAccount.getToken() != null && !mAccount.getToken().isExpired())
        {
            return mAccount;
        }
        else
        {
            // Start the reauth task. (Only if the account isn't fresh)
            if(!mFirstRun) startReauthTask();
        }

        return mAccount;
    }

    /** Gets the token's UID2 formatted as three dash-separated groups.
     * @return Formatted user ID, or null without an authenticated account
     */
    @Override
    public String getFriendlyUserId()
    {
        String friendlyId = null;

        if(mAccount != null && mAccount.getToken() != null)
        {
            // Needs at least 14 characters. For example, "ABCDEFGHIJKLMNOPQR" becomes
            // "ABCDEFG-HIJKLMN-OPQR": the first two groups have seven characters each and the
            // third takes the rest.
            String userId = mAccount.getToken().getUID2();
            friendlyId = userId.substring(0, 7) + '-' + userId.substring(7, 14) + '-' + userId.substring(14);
        }

        return friendlyId;
    }

    /** Link (connect) an identity with the current master account.
     * @param identityJSON {@link AetherIdentity}
     */
    public void linkIdentity(String identityJSON)
    {
        // A parse failure is reported to every listener as a link failure with status 0 and app
        // code 100001.
        try
        {
            AetherIdentity ident = jsonToIdentity(new JSONObject(identityJSON));
            linkIdentity(ident);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            for(Listener l : mListeners)
            {
                l.onLinkIdentityFailed(0, 100001L, "", "Error parsing identity");
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // Only the first created activity sets up the service; later ones return here, so package
        // info, the stored uid and the device id are read once per instance.
        if(mAppContext != null) return;     // only load this once.

        // The application context is kept instead of the activity so that the reference is not
        // tied to one activity.
        mAppContext = new WeakReference<>(activity.getApplicationContext());

        // Load package ID and package versions
        try
        {
            mAppId = activity.getPackageName();
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(mAppId, PackageManager.GET_META_DATA);
            // If the package lookup fails, mVer stays null and the signed text contains "null".
            mVer = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(LOG_TAG, "Error reading package version", e);
        }

        // Retrieve stored uid
        SharedPreferences prefs = activity.getSharedPreferences("aether", Context.MODE_PRIVATE);

        // A stored uid becomes a token-less account, which authenticate sends as a master identity
        // on the next login.
        if(prefs.contains("aether-uid"))
        {
            AetherAccount previousAccount = new AetherAccount();
            previousAccount.setUID(prefs.getString("aether-uid", null));
            mAccount = previousAccount;
        }
        else
        {
            mAccount = null;
        }

        // Set last, which marks the service ready for authenticate calls waiting in their
        // one-second retry loop. A new random value is made on each creation, so it does not carry
        // over between runs.
        mAdvertisingID = "NTRK#" + UUID.randomUUID().toString();
    }

    /** Allows custom endpoints for Aether Authentication Service.
     * @param endpointURL URL to the Aether Authentication services
     */
    @Override
    public void overrideEndpoint(String endpointURL)
    {
        this.endpointURL = endpointURL;
        // Only one trailing slash is dropped; a base ending in "//" keeps one of them.
        if(this.endpointURL.endsWith("/"))
        {
            this.endpointURL = this.endpointURL.substring(0, this.endpointURL.length() - 1);
        }
    }

    /** Register an authentication listener instance
     * @param listener New authentication listener
     */
    @Override
    public void registerListener(Listener listener)
    {
        this.mListeners.add(listener);
    }

    @Override
    public void registerPlugin(String pluginID, Class<?> interfaceClass, Object pluginInstance)
    {

    }

    /** Remove an authentication listener
     * @param listener Authentication listener to remove. The remove() operation is based on .equals().
     */
    @Override
    public void removeListener(Listener listener)
    {
        this.mListeners.remove(listener);
    }

    @Override
    public void setRequestQueue(RequestQueue queue)
    {
        // Must be called before any request is made, because every request method adds to this
        // queue directly.
        this.mRequestQueue = queue;
    }

    /** Connect this identity to the current user account.
     * @param identity Identity to link
     */
    @Override
    public void linkIdentity(final AetherIdentity identity)
    {
        // Validate current account information
        if(mAccount == null || mAccount.getToken() == null || mAccount.getToken().isExpired())
        {
            // Linking needs a live token. Without one, listeners get onAuthenticationFailed rather
            // than onLinkIdentityFailed, with app code 200009, and no request is sent.
            for(Listener l : mListeners)
            {
                l.onAuthenticationFailed(0, 200009L, "", "Please login before linking identity.");
            }

            return;
        }

        JSONObject payload = new JSONObject();

        JSONObject data = new JSONObject();

        try
        {
            // Only a non-null id and token are copied into "data", so a CustomIdentity sends just
            // its id.
            if(identity.getId() != null)
            {
                data.put("id", identity.getId());
            }
            if(identity.getToken() != null)
            {
                data.put("token", identity.getToken());
            }

            // MASTER has no case here, so it falls into default and is sent as "unknown".
            switch(identity.getType())
            {
                case USERPW:
                    payload.put("type", "pw");
                    break;
                case FACEBOOK:
                    payload.put("type", "fb");
                    break;
                case CUSTOM:
                    payload.put("type", "custom");
                    break;
                default:
                    payload.put("type", "unknown");
                    break;
            }

            payload.put("data", data);

            AetherRequest req = new AetherRequest(Request.Method.PUT,
                    endpointURL + "/auth/link",
                    payload,
                    new Response.Listener<AetherResponse>()
                    {
                        @Override
                        public void onResponse(AetherResponse response)
                        {
                            // Any successful response adds the identity to the current account
                            // before the listeners are told.
                            mAccount.addIdentity(identity);
                            for(Listener l : mListeners)
                            {
                                l.onLinkIdentity();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // The error body is parsed again for each listener. A body that is not
                            // JSON reports app code 100001 with the real HTTP status.
                            for(Listener l : mListeners)
                            {
                                if(error == null || error.networkResponse == null)
                                {
                                    l.onLinkIdentityFailed(0, 1000003L, "", "Unknown Error");
                                }
                                else
                                {
                                    try
                                    {
                                        JSONObject errorMessage = new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
                                        // Missing fields default to code 0 and empty refId and
                                        // msg.
                                        int appCode = errorMessage.optInt("code", 0);
                                        String aetherRefId = errorMessage.optString("refId", "");
                                        String aetherMessage = errorMessage.optString("msg", "");

                                        l.onLinkIdentityFailed(error.networkResponse.statusCode, appCode, aetherRefId, aetherMessage);
                                    }
                                    catch(JSONException e)
                                    {
                                        l.onLinkIdentityFailed(error.networkResponse.statusCode, 100001L, "", "Error parsing error message");
                                    }
                                }
                            }
                        }
                    }
            );

            req.addHeader("Authorization", "Bearer " + mAccount.getToken().getJWT());
            mRequestQueue.add(req);
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "payload error", e);
        }
    }

    @Override
    public void authenticate(final String apiKey, final String apiSecret, final String[] services, final AetherIdentity preferredIdentity)
    {
        // Until onActivityCreated has set the device id, this call reposts itself on the main
        // handler every second with the same arguments, with no limit on the number of retries.
        if(mAdvertisingID == null)
        {
            Log.d(LOG_TAG, "AuthService is NOT READY. Rescheduling authentication attempt...");

            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(LOG_TAG, "Retrying authentication...");
                    authenticate(apiKey, apiSecret, services, preferredIdentity);
                }
            }, 1000L);
            return;
        }

        JSONObject payload = new JSONObject();

        try
        {
            payload.put("di", buildDeviceInfo());
            payload.put("ci", buildClientInfo(apiKey, apiSecret));
            JSONArray svcJson = new JSONArray();
            // Services are sent as a JSON array of names, in the order given.
            for(String service : services)
            {
                svcJson.put(service);
            }
            payload.put("svc", svcJson);

            // master identity from the stored account
            if(preferredIdentity == null && mAccount != null)
            {
                // With no preferred identity, an existing account, including one restored from
                // preferences, logs in by its UID as a master identity.
                AetherIdentity masterIdentity = new MasterIdentity(mAccount.getUID());
                payload.put("id", buildIdentityInfo(masterIdentity));
            }

            // A preferred identity wins because it is put under the same "id" key.
            if(preferredIdentity != null)
            {
                payload.put("id", buildIdentityInfo(preferredIdentity));
            }

        } catch (JSONException e)
        {
            // After a JSON failure the request is still sent with whatever the payload holds.
            Log.e(LOG_TAG, "payload error", e);
        }

        AetherRequest req = new AetherRequest(Request.Method.POST,
                                              this.endpointURL + "/auth",
                                              payload,
                                              new Response.Listener<AetherResponse>()
        {
            // 1: CONNECTION OK
            @Override
            public void onResponse(AetherResponse response)
            {
                // Both listeners pass into handleAuthenticateResult, so all status handling
                // happens in one place.
                handleAuthenticateResult(response.getStatusCode(),
                        response.getJSONObject(),
                        apiKey,
                        apiSecret,
                        services,
                        preferredIdentity);
            }
        },
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

                if(error == null || error.networkResponse == null)
                {
                    // CONNECTION ERROR 000
                    handleAuthenticateResult(0,null, apiKey, apiSecret, services, preferredIdentity);
                }
                else
                {
                    // Try to pull out an error message
                    try
                    {
                        JSONObject errorMessage = new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
                        handleAuthenticateResult(error.networkResponse.statusCode, errorMessage, apiKey, apiSecret, services, preferredIdentity);
                    }
                    catch (JSONException e)
                    {
                        // An error body that is not JSON keeps its real status and is passed on as
                        // a null body.
                        handleAuthenticateResult(error.networkResponse.statusCode, null, apiKey, apiSecret, services, preferredIdentity);
                    }
                }

            }
        }
        );

        mRequestQueue.add(req);
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener()
    {
        // Returns this instance, whose onActivityCreated does the setup that authenticate waits
        // for.
        return this;
    }
}
