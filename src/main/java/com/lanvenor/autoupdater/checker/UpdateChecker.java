/*
 * Runs one version check off the main thread and reports it back on the main thread. checkVersion
 * gathers locale and app identity, records an event, posts them as JSON and parses the reply into
 * versionProfile, returning a code. onPostExecute hands that code to notifyResult, which picks the
 * listener method. Codes 1 to 3 are outcomes and codes above 256 are errors, so the two ranges
 * never overlap.
 */
package com.lanvenor.autoupdater.checker;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvenor.autoupdater.events.EventsCache;
import com.lanvenor.autoupdater.util.AppInfoProvider;
import com.lanvenor.autoupdater.util.HttpClient;
import com.lanvenor.autoupdater.util.HttpUtils;
import com.lanvenor.autoupdater.util.Logger;
import com.lanvenor.autoupdater.util.NetworkStateChecker;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;

public class UpdateChecker extends AsyncTask<String, Void, Integer>{
    private final UpdateCheckListener listener;
    private final Context context;
    private final UpdateResultCallback callback;
    /**
     * Set in the background only when the response parses, and read on the main thread only for
     * result 1.
     */
    private VersionProfile versionProfile;


    public UpdateChecker(Context context
            , UpdateCheckListener listener, UpdateResultCallback callback) {
        this.context = context;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
        return checkVersion(params);
    }

    // error codes are placed above the match results
    private static int augmentError(int internalCheckError) {
        // Example: CHECK_NO_NETWORK 3 becomes 259, which notifyResult passes to listener.error
        // unchanged.
        return (256 + internalCheckError);
    }

    protected Integer checkVersion(String... params) {
        int MATCH_NORMAL = 1;

        int MATCH_UP_TO_DATE = 2;

        int MATCH_NOT_FOUND = 3;

        int CHECK_JSON_EXCEPTION = 1;

        int CHECK_IO_EXCEPTION = 2;

        int CHECK_NO_NETWORK = 3;

        int CHECK_HTTP_SERVER_ERROR = 4;

        int CHECK_HTTP_OTHER_ERROR = 5;

        // No request is made without a network, and the result is 259.
        if (!NetworkStateChecker.isNetworkAvailable(context)) {
            return augmentError(CHECK_NO_NETWORK);
        }

        final String language = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        final String packageName = AppInfoProvider.getPackageName(context);
        final String channelName = AppInfoProvider.getChannelName(context);
        final int versionCode = AppInfoProvider.getVersionCode(context);


        String responseStr = null;
        try {

            // The event is stored before the request, so it is recorded even when the post fails.
            EventsCache.saveEvent(context.getApplicationContext(), "VersionUpdateCheck",null);

            responseStr = HttpUtils.post(context, "http://update.example:30001/config",
                    new CheckRequestJson(this, language, country, packageName, channelName, versionCode).toString(), new RequestHeaders(this));

            Logger.debug("AutoUpdater", "Check version response: " + responseStr);

            versionProfile = new VersionProfile(responseStr);

        } catch (HttpClient.HttpStatusException e) {

            // Status mapping: 204 means up to date (2), 404 means not published (3), 500 gives
            // 260, and any other status gives 261.
            return e.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT ?
                    MATCH_UP_TO_DATE : e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND ?
                    MATCH_NOT_FOUND : e.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR ? augmentError(CHECK_HTTP_SERVER_ERROR)
                    : augmentError(CHECK_HTTP_OTHER_ERROR);
        } catch (JSONException e) {
            // Covers JSON errors, including those from building the request body, and gives 257.
            return augmentError(CHECK_JSON_EXCEPTION);
        } catch (IOException e) {
            return augmentError(CHECK_IO_EXCEPTION);
        }

        return MATCH_NORMAL;
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }

    /**
     * These three values must match the ones in checkVersion; any other value, including every
     * augmented error, goes to listener.error.
     */
    protected void notifyResult(Integer result) {
        int MATCH_NORMAL = 1;

        int MATCH_UP_TO_DATE = 2;

        int MATCH_NOT_FOUND = 3;

        if (result == MATCH_NORMAL) {
            listener.versionReady(context, versionProfile, callback);
        } else if (result == MATCH_UP_TO_DATE) {
            listener.versionUpToDate(context, callback);
        } else if (result == MATCH_NOT_FOUND) {
            listener.unpublished(context, callback);
        } else {
            listener.error(context, result, callback);
        }


    }

}
