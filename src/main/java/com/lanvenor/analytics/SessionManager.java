/*
 * Tracks one user session per application context and saves it to a private file so it can be
 * recovered after the process dies. Every state change runs as a message on one handler thread:
 * LOAD_SESSION restores a saved session, onResume queues START_SESSION, and onPause queues
 * PAUSE_SESSION, which stamps an end time and schedules EXPIRE_SESSION after the session's period.
 * A START that arrives before expiry cancels that message and resumes the same id; otherwise a new
 * session begins. The listener is told of sessions that expire, including one left by an earlier
 * process.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.lanvenor.analytics.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    /**
     * Monitor for currentSession and expiredSession; each handler method holds it while reading or
     * changing them.
     */
    private static final Object[] LOCK = new Object[]{};
    private static final Map<Context,SessionManager> sessionManagers = new HashMap<Context, SessionManager>();

    /**
     * Called on the handler thread while LOCK is held.
     */
    private final SessionListener listener;
    /**
     * The running session, or null while paused or before the first START_SESSION.
     */
    private Session currentSession = null;
    /**
     * A paused session waiting out its expiry period; it can be resumed until expireSession or the
     * load step drops it.
     */
    private Session expiredSession = null;
    private Context context = null;
    private IntegrationManager policy = null;
    private SessionHandler handler;

    public interface SessionListener{
        public void onSessionExpired(Session session);
    }

    private SessionManager(Context context, SessionListener listener){
        this.context = context;
        this.listener = listener;
        this.policy = IntegrationManager.getInstance(context);

        // A dedicated looper thread runs every SessionHandler message, so loading, starting,
        // pausing and expiring never overlap.
        HandlerThread handlerThread = new HandlerThread(getClass().getCanonicalName(), 1);
        handlerThread.start();
        handler = new SessionHandler(this, handlerThread.getLooper());
        // Reading the saved session is queued before any START_SESSION from onResume and runs
        // first on the same looper.
        handler.sendEmptyMessage(SessionHandler.LOAD_SESSION);
    }

    /**
     * Keys managers by the application context, so all activities of one app share a manager; a
     * later call for the same app returns the existing one and ignores its listener argument. A
     * null context is logged and yields null.
     */
    public static synchronized SessionManager getInstance(Context context, SessionListener listener){
        if (context == null) {
            Log.e("DotAnalytics.SessionMgr", "SessionManager.getInstance got a null context object!");
            return null;
        }

        synchronized (sessionManagers){
            context = context.getApplicationContext();
            if(!sessionManagers.containsKey(context)){
                SessionManager sessionManager = new SessionManager(context,listener);
                sessionManagers.put(context,sessionManager);
                return sessionManager;
            }else{
                return sessionManagers.get(context);
            }
        }
    }

    public void onResume() {
        handler.sendEmptyMessage(SessionHandler.START_SESSION);
    }


    public void onPause() {
        handler.sendEmptyMessage(SessionHandler.PAUSE_SESSION);
    }

    /**
     * Does nothing while a session is running, so repeated resumes are harmless.
     */
    private void startSession(){
        synchronized (LOCK) {
            if (currentSession == null) {
                // Cancelling the pending EXPIRE_SESSION keeps the listener from hearing about a
                // session that is running again, and clearing the end time keeps isExpired false
                // while it runs.
                if (expiredSession != null && ! expiredSession.isExpired()) {
                    /* we have an expired session that's not expired yet */
                    handler.removeMessages(SessionHandler.EXPIRE_SESSION);
                    Logger.logInfo(context, "DotAnalytics.SessionMgr", "resuming session " + expiredSession.getSessionId());
                    currentSession = expiredSession;
                    currentSession.clearEndTime();
                    expiredSession = null;
                }
                else {
                    /* we start a new session */
                    currentSession = new Session();
                    Logger.logInfo(context,"DotAnalytics.SessionMgr", "creating new session "+ currentSession.getSessionId());
                    // Saving at once, with no end time, lets the load step report this session if
                    // the process dies before a pause.
                    saveSession(currentSession);
                }
            }
        }
    }

    private void pauseSession(){
        synchronized (LOCK) {
            if (null != currentSession) {
                // A null argument stamps the current time as the end.
                currentSession.setEndTime(null);
                expiredSession = currentSession;
                currentSession = null;
                // Saved with its end time so that, after a process death, the load step can tell
                // whether it has since expired.
                saveSession(expiredSession);
                // Example: with a period of 30000 the message fires 30000 ms later unless a
                // START_SESSION removes it first.
                handler.sendEmptyMessageDelayed(SessionHandler.EXPIRE_SESSION, expiredSession.getExpiredPeriod());
                Logger.logInfo(context, "DotAnalytics.SessionMgr", "The session " + expiredSession.getSessionId() + " will be expired in " + expiredSession.getRemainingTime() + "ms.");
            }
        }
    }

    /**
     * If the session was resumed in the meantime, expiredSession is null and nothing happens.
     */
    private void expireSession(){
        synchronized (LOCK) {
            if (expiredSession != null) {
                Logger.logInfo(context, "DotAnalytics.SessionMgr", "The session is expired whose id is " + expiredSession.getSessionId());
                // An empty file marks that there is nothing to recover on the next load.
                saveSession(null);
                listener.onSessionExpired(expiredSession);
                expiredSession = null;
            }
        }
    }

    /**
     * A non-empty saved file means no expiry ran for that session before the earlier process
     * ended, so it is reported as PREVIOUS_KILLED and becomes expiredSession. Read and parse
     * errors are logged and leave both fields unchanged.
     */
    private void loadSessionsFromFile() {
        Logger.logInfo(context, "DotAnalytics.SessionMgr", "_loadSessionsFromFile");
        try {
            File sessionsFile = new File(
                    context.getFilesDir() + "/userSessions");
            Logger.logInfo(context,"DotAnalytics.SessionMgr", "session file: "+sessionsFile.getAbsolutePath());
            if(sessionsFile.exists()) {
                FileInputStream sessionsIn =
                        context.openFileInput("userSessions");
                InputStreamReader inputStreamReader = new InputStreamReader(
                        sessionsIn);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators, which is enough for the single-line JSON
                // that saveSession writes.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                if (sb.toString().length() > 0) {
                    JSONObject sessionsObj = new JSONObject(sb.toString());
                    Logger.logInfo(context, "DotAnalytics.SessionMgr", "sessionsObj: " + sessionsObj);
                    synchronized (LOCK) {
                        Session session = new Session(sessionsObj);
                        // No end time means the process died while the session was running; its
                        // start time is then used as the end so the expiry check has a value.
                        if(null==session.getEndTime()){
                            session.setEndTime(session.getStartTime());
                        }
                        expiredSession = session;
                        currentSession = null;
                        Logger.logInfo(context, "DotAnalytics.SessionMgr", "The session be killed before whose id is " + expiredSession.getSessionId());
                        try {
                            JSONObject sessionKilledProperties = new JSONObject();
                            sessionKilledProperties.put("sessionId", session.getSessionId());
                            sessionKilledProperties.put("startTime", session.getStartTime());
                            sessionKilledProperties.put("endTime", session.getEndTime());
                            EventTracker tracker = EventTracker.createTracker(context);
                            tracker.track("PREVIOUS_KILLED", sessionKilledProperties, 2);
                        } catch (JSONException e) {
                            Logger.logException(context,  "DotAnalytics.SessionMgr", "Exception tracking killed event", e);
                        }

                        // Still within its period, it stays as expiredSession, so a START_SESSION
                        // soon after resumes it under the same id; otherwise the file is cleared
                        // and the listener gets it now.
                        if (expiredSession !=null && expiredSession.isExpired()){
                            Logger.logInfo(context, "DotAnalytics.SessionMgr", "The session be killed is expired whose id is " + expiredSession.getSessionId());
                            saveSession(null);
                            listener.onSessionExpired(expiredSession);
                            expiredSession = null;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Logger.logException(context, "DotAnalytics.SessionMgr", "Could not find sessions file", e);
        } catch (IOException e) {
            Logger.logException(context, "DotAnalytics.SessionMgr", "Could not read from sessions file", e);

        } catch(JSONException e) {
            Logger.logException(context, "DotAnalytics.SessionMgr", "Could not serialize json string from file", e);
        }
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces the file, so it holds only the latest session or
     * nothing. Errors are logged and leave the fields in memory as they are.
     */
    private void saveSession(Session session) {
        try {
            FileOutputStream sessionsOut = context.openFileOutput(
                    "userSessions", Context.MODE_PRIVATE);
            try {
                if (session == null){
                    sessionsOut.write("".getBytes());
                }else{
                    sessionsOut.write(session.toJson().toString().getBytes());
                }
            } finally {
                sessionsOut.close();
            }
        } catch (FileNotFoundException e) {
            Logger.logException(context,"DotAnalytics.SessionMgr", "Could not find sessions file", e);
        } catch (IOException e) {
            Logger.logException(context,"DotAnalytics.SessionMgr", "Could not write to sessions file", e);

        } catch(JSONException e) {
            Logger.logException(context,"DotAnalytics.SessionMgr", "Could not turn session to JSON", e);
        }
    }

    /**
     * Inner class, because the no-argument constructor reads the manager's policy for the expiry
     * period.
     */
    public class Session{
        private String sessionId = null;
        private Long startTime = null;
        private Long endTime = null;
        private Long expiredPeriod = 30000L;

        /**
         * Needs sid, startTime and sessionExpiredPeriod or throws JSONException; endTime is
         * optional because toJson leaves it out while the session runs.
         */
        public Session (JSONObject jsonObject) throws JSONException {

            sessionId = jsonObject.getString("sid");
            startTime = jsonObject.getLong("startTime");
            if(jsonObject.has("endTime"))
                endTime = jsonObject.getLong("endTime");
            expiredPeriod = jsonObject.getLong("sessionExpiredPeriod");
        }

        public Session(){
            String uuid = UUID.randomUUID().toString();
            // Drops the four hyphens from the 36-character UUID text, giving a 32-character hex
            // id.
            sessionId = uuid.substring(0, 8) + uuid.substring(9, 13) + uuid.substring(14, 18) + uuid.substring(19, 23) + uuid.substring(24);
            startTime = DateUtils.getNowMillisLocal();
            this.expiredPeriod = policy.sessionExpiredPeriod;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject sessionJson = new JSONObject();
            sessionJson.put("sid", sessionId);
            sessionJson.put("startTime", startTime);
            // org.json removes the key when put gets a null value, so a running session is saved
            // without endTime.
            sessionJson.put("endTime", endTime);
            sessionJson.put("sessionExpiredPeriod",expiredPeriod);

            return sessionJson;
        }

        public void clearEndTime(){
            endTime = null;
        }

        public void setEndTime(Long endTime) {
            if(endTime!=null){
                this.endTime = endTime;   //only for KILLED out of this pause
            }else
                this.endTime = DateUtils.getNowMillisLocal();
        }

        /**
         * Never true while endTime is null. Example: endTime 100000 and period 30000 count as
         * expired only once the clock passes 130000.
         */
        public boolean isExpired() {
            return endTime != null && DateUtils.getNowMillisLocal()>endTime+expiredPeriod;
        }

        /**
         * endTime must be set first, as pauseSession does. Example: endTime 100000, period 30000
         * and now 115000 give 15000; from 130000 on it gives 0.
         */
        public Long getRemainingTime() {
            return endTime+expiredPeriod - DateUtils.getNowMillisLocal()>0 ? endTime+expiredPeriod - DateUtils.getNowMillisLocal() : 0;
        }

        public String getSessionId() {
            return sessionId;
        }

        public Long getStartTime() {
            return startTime;
        }

        public Long getEndTime() {
            return endTime;
        }

        public Long getExpiredPeriod() {
            return expiredPeriod;
        }
    }

    /**
     * Runs on the looper it is given, the manager's dedicated thread, and maps the four codes to
     * the matching manager methods; any other code is ignored.
     */
    public class SessionHandler extends Handler {

        public static final int LOAD_SESSION = 0;
        public static final int START_SESSION = 1;
        public static final int PAUSE_SESSION = 2;
        public static final int EXPIRE_SESSION = 3;

        private SessionManager manager;

        public SessionHandler(SessionManager manager, Looper looper){
            super(looper);
            this.manager = manager;
        }

        @Override public void handleMessage(Message m) {
            switch (m.what) {
                case LOAD_SESSION:
                    this.manager.loadSessionsFromFile();
                    break;
                case START_SESSION:
                    this.manager.startSession();
                    break;
                case PAUSE_SESSION:
                    this.manager.pauseSession();
                    break;
                case EXPIRE_SESSION:
                    this.manager.expireSession();
                    break;
                default:

                    break;
            }
        }
    }
}
