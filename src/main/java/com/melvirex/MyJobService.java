/*
 * Polls a letters endpoint in the background and turns each returned letter into a notification.
 * onCreate loads the persisted last-notice timestamp and a user profile from a JSON file in the
 * app's external files directory. It then starts a thread that sleeps mNextPullTime seconds and
 * calls requestNotice in a loop until onDestroy. requestNotice posts the profile plus
 * lastNoticeTime as JSON to PreUrl plus noticeUrl, and PostString reads the reply and hands it to
 * parseResponJson. parseResponJson posts notifications through App, advances the stored timestamp
 * and takes the next poll interval from the server. The JobScheduler callbacks only log, and
 * scheduleService registers the periodic, persisted job bound to this service.
 */
package com.melvirex;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.pelvotra.supergoal.App;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {
    private static final String TAG = MyJobService.class.getSimpleName();

    /**
     * Fixed job id; scheduleService cancels and reschedules under it, so scheduling again replaces
     * the earlier job instead of adding a second one.
     */
    private static final int JOB_ID = 1000;

    /**
     * Static timestamp shared by readConfig, requestNotice and parseResponJson, mirrored in the
     * NoticeTime preferences under key lastNoticeTime by setLastNoticeTime, and sent to the server
     * as LastReadTime.
     */
    public static long lastNoticeTime = 0;

    /**
     * Poll delay in seconds used by the loop in onCreate; it starts at 20 and is replaced by
     * NextPullTime from each reply that parses successfully.
     */
    public  int mNextPullTime = 20;

    /**
     * Volatile because onDestroy sets it on the main thread while the poll thread reads it as its
     * loop condition.
     */
    private volatile boolean mDestroyed = false;
    private Thread mPollThread;

    /**
     * readConfig fills every field except LastReadTime from the config file, with Platform forced
     * to 1; a missing key discards the whole profile.
     */
    class JavaUserInfoProfile {
        public String Version = "3.0.1";
        public String ChannelID = "TCM";
        public String DeviceID = "111111";
        public int Platform = 2;
        public String DeviceType = "2";
        public long UserID = 79;
        public int Language = 5; // 语言环境枚举值
        public long LastReadTime;
        public String PreUrl = "";
    }

    JavaUserInfoProfile mJavaUserInfoProfile = null;

  /**
   * Path with port appended directly to PreUrl, so PreUrl has to hold the scheme and host with no
   * port or trailing slash.
   */
  String noticeUrl = ":9010/api/compensation/letter/letters";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.e(TAG, "MyJobService onStartCommand " + MyJobService.this.toString());
        // START_STICKY asks the system to recreate the service after it is killed, when it was
        // started with startService.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the thread starts so the profile and lastNoticeTime are loaded before the
        // first poll.
        readConfig();
        Log.e(TAG, "MyJobService onCreate " + MyJobService.this.toString());

        mPollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!mDestroyed){
               try {
                   // Sleeps before each request, so the first poll comes mNextPullTime seconds (20
                   // by default) after creation. The interrupt from onDestroy throws
                   // InterruptedException here; it is caught below, and the loop then sees
                   // mDestroyed and ends.
                   Thread.sleep(mNextPullTime * 1000);
                   MyJobService.this.requestNotice();
               }catch (Exception e){
                   e.printStackTrace();
               }
                    Log.e(TAG, "JobScheduler running");
                }
            }
        });
        mPollThread.start();
    }

    void readConfig(){

        //读写 "NoticeTime"
        SharedPreferences sharedPreferences = this.getSharedPreferences("NoticeTime", Context.MODE_PRIVATE);
        //getInt()和getString()第2个参数为缺省值，如果preference中不存在该key，将返回缺省值
        lastNoticeTime = sharedPreferences.getLong("lastNoticeTime",0);

        Log.e(TAG, "UTCTime:"+Calendar.getInstance().getTimeInMillis());
        // Zero means no timestamp was ever stored, so the current time in milliseconds is saved as
        // the starting point.
        if(lastNoticeTime == 0){
            lastNoticeTime =  Calendar.getInstance().getTimeInMillis();
            setLastNoticeTime(lastNoticeTime);
        }

        //读取配置文件
        String config = this.getExternalFilesDir(null).getAbsolutePath() + "/JavaUserInfoProfile.json";
        // A missing or unreadable file gives null, and the method returns, leaving
        // mJavaUserInfoProfile as it was.
        String personinfo = readFile(config);
        if (personinfo == null) return;
        if (personinfo.length() == 0) return;
        // Every key is required: any missing or mistyped key throws, and the catch resets the
        // profile to null so no partly filled profile is used.
        try {
            JSONObject json = new JSONObject(personinfo);
            mJavaUserInfoProfile = new JavaUserInfoProfile();
            mJavaUserInfoProfile.UserID = json.getLong("UserID");
            mJavaUserInfoProfile.Version = json.getString("Version");
            mJavaUserInfoProfile.ChannelID = json.getString("ChannelID");
            mJavaUserInfoProfile.DeviceID = json.getString("DeviceID");
            mJavaUserInfoProfile.DeviceType = json.getString("DeviceType");
            mJavaUserInfoProfile.Platform = 1;
            mJavaUserInfoProfile.Language = json.getInt("Language");
            mJavaUserInfoProfile.PreUrl = json.getString("PreUrl");
        } catch (Exception e) {
            mJavaUserInfoProfile = null;
            e.printStackTrace();
        }

    }

    /**
     * 读文件
     *
     * @return 文件内容，读取失败时为 null
     */
    public String readFile(String psFileName) {
        String res = null;
        try {
            FileInputStream inputStream = new FileInputStream(psFileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            int i = 0;
            // Copies the file in 2048-byte chunks until read returns -1 (or 0); bytes.toString
            // then decodes with the platform default charset.
            while ((i = inputStream.read(b)) > 0) {
               bytes.write(b, 0, i);

            }
            inputStream.close();
            res = bytes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public void requestNotice() throws JSONException {

        // A profile that failed to load is retried on every poll; with no profile the poll is
        // skipped without contacting the server.
        if (mJavaUserInfoProfile == null) {
            readConfig();
            if (mJavaUserInfoProfile == null) return;
        }

        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("Version", mJavaUserInfoProfile.Version);
        jsonObject.put("ChannelID", mJavaUserInfoProfile.ChannelID);
        jsonObject.put("DeviceID", mJavaUserInfoProfile.DeviceID);
        jsonObject.put("DeviceType", mJavaUserInfoProfile.DeviceType);
        jsonObject.put("UserID", mJavaUserInfoProfile.UserID);
        jsonObject.put("Language", mJavaUserInfoProfile.Language);
        // Platform is fixed at 1, matching what readConfig stores.
        jsonObject.put("Platform", 1);
        // Tells the server the newest letter time already handled.
        jsonObject.put("LastReadTime", lastNoticeTime);

        String strWrite = jsonObject.toString();
        Log.e(TAG, strWrite);
        String strUrl = mJavaUserInfoProfile.PreUrl + noticeUrl;
        PostString(strUrl, strWrite);
    }
    /** * 通过post方式发送字符串 * * @param strUrl * @param strData */
    public void PostString(String strUrl, String strData) {
        HttpURLConnection conn = null;
        try { URL url = new URL(strUrl);
            Log.e(TAG, " ++++++++++++" + strUrl);

            // Eight-second connect and read timeouts bound how long each poll can block the poll
            // thread.
            conn = (HttpURLConnection) url.openConnection(); conn.setRequestMethod("POST"); conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            conn.connect();
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream()); // 这里的字符串：strData,就是JSON字符串
            dos.write(strData.getBytes("UTF-8"));
            dos.flush();
            dos.close();
            // getInputStream throws for an error HTTP status; like any failure here it is caught
            // and logged, parseResponJson is skipped, and mNextPullTime keeps its old value.
            BufferedReader reader = new
                    BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer sb = new StringBuffer("");
            String lines = "";
            while ((lines = reader.readLine()) != null) {
                // Each line is URL-decoded, so '+' becomes a space and %XX sequences are expanded;
                // the lines are then joined with no separator before parsing.
                lines = URLDecoder.decode(lines, "utf-8");
                sb.append(lines);
            }
            Log.e(TAG, sb.toString());

            reader.close();
            parseResponJson(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public void parseResponJson(String responData){
        try{
           // PublicLetters, PrivateLetters and NextPullTime must all be present; if any is
           // missing, the JSONException skips every letter and leaves the poll interval unchanged.
           JSONObject rootObj = new JSONObject(responData);
           JSONArray PublicLetters = rootObj.getJSONArray("PublicLetters");
           JSONArray PrivateLetters = rootObj.getJSONArray("PrivateLetters");
           this.mNextPullTime = rootObj.getInt("NextPullTime");
            int i=0;

            // Private letters are handled before public ones; each becomes a notification, and the
            // stored timestamp acts as a running maximum.
            for(i=0; i<PrivateLetters.length(); i++){
                // 遍历 jsonArray 数组，把每一个对象转成 json 对象
                JSONObject jsonObj = (JSONObject) PrivateLetters.get(i);
                int id = jsonObj.getInt("ID");
                String Title = jsonObj.getString("Title");
                String Content = jsonObj.getString("Content");
                long CreatedTime = jsonObj.getLong("CreatedTime");
                long LetterType = jsonObj.getLong("LetterType");
                Log.e(TAG, "ID号"+id+", Title："+Title+", Content："+Content);
                App.getInstance().sendFlagAutoCancelNotification(Title,Content);
                // Private letters move the mark to one past their creation time: with
                // lastNoticeTime 100, a letter created at 150 stores 151, and a later letter
                // created at 151 no longer passes this check.
                if (CreatedTime>lastNoticeTime){
                    this.setLastNoticeTime(CreatedTime + 1);
                }

            }
            for(i=0; i<PublicLetters.length(); i++){
                JSONObject jsonObj = (JSONObject) PublicLetters.get(i);
                int id = jsonObj.getInt("ID");
                String Title = jsonObj.getString("Title");
                String Content = jsonObj.getString("Content");
                long CreatedTime = jsonObj.getLong("CreatedTime");
                long LetterType = jsonObj.getLong("LetterType");
                Log.e(TAG, "ID号"+id+", Title："+Title+", Content："+Content);
                App.getInstance().sendFlagAutoCancelNotification(Title,Content);
                // Public letters store their creation time without the +1: with 151 stored, a
                // public letter created at 151 leaves it unchanged, while one created at 160
                // stores 160.
                if (CreatedTime>lastNoticeTime){
                    this.setLastNoticeTime(CreatedTime);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Updates the static field and writes it synchronously with commit, so readConfig reads the
     * same value back after a restart.
     */
    void setLastNoticeTime(long time) {
        lastNoticeTime = time;
        SharedPreferences sharedPreferences = this.getSharedPreferences("NoticeTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putLong("lastNoticeTime", time);
        editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set before interrupting, so when the interrupted sleep returns, the loop
        // condition already sees it and the thread exits.
        mDestroyed = true;
        mPollThread.interrupt();
        Log.e(TAG, "MyJobService onDestroy " + MyJobService.this.toString());

    }

    /**
     * 任务执行逻辑写这里，运行在UI线程的，需手动开启子线程
     * @param params
     * @return 是否由工作线程来执行你的任务
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.e(TAG, "MyJobService onStartJob " + MyJobService.this.toString());
        // Returning false marks the job finished at once; polling runs on the thread started in
        // onCreate, not in the job.
        return false;
    }

    /**
     * 若是在任务完成之前接收到终止信号，是否需要重启执行
     *
     * @param params
     * @return
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.e(TAG, "MyJobService onStopJob");
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
    public static void scheduleService(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        ComponentName cn = new ComponentName(context.getPackageName(),
                MyJobService.class.getName());
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, cn);
        builder.setPersisted(true); // 设备重启后，是否重新执行任务
        builder.setPeriodic(3 * 1000); // 间隔时间(单位:ms)
        // Cancelling first clears any existing job with this id before the new one is scheduled.
        js.cancel(JOB_ID);
        js.schedule(builder.build());
    }

    /**
     * Holds the same fields that parseResponJson reads from each letter object.
     */
    public static class Letter {
        public  int ID;
        public  String Title;
        public  String Content;
        public  long CreatedTime;
        public int LetterType;
    }
}
