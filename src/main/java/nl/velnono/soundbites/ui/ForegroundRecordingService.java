/*
 * Runs audio capture as a service that is both started and bound. onStartCommand calls
 * startRecording, which picks a free file name, sets up the shared MediaRecorder from the stereo
 * and quality preferences, and posts the ongoing notification that keeps the service in the
 * foreground. Bound clients reach pauseRecording and resumeRecording through LocalBinder; these
 * stamp wall-clock times so stopRecording can subtract the summed pauses from the elapsed time.
 * stopRecording finalises the file and stores its name, path and length in the Database, and
 * onDestroy calls it while the recorder field is non-null, so stopping the service is what saves a
 * recording.
 */
package nl.velnono.soundbites.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.muddzdev.styleabletoast.StyleableToast;

import java.io.File;
import java.util.ArrayList;

import nl.velnono.soundbites.R;
import nl.velnono.soundbites.data.Database;
import nl.velnono.soundbites.ui.activities.MainActivity;

public class ForegroundRecordingService extends Service {

    private static final String LOG_TAG = "RecordingService";

    /**
     * File name such as "Sound Bite #3.m4a", set by createSoundBiteNameAndFileLocation before the
     * recorder is set up and reused by stopRecording for the toast and the database row.
     */
    private String mSoundBiteName;
    /**
     * Absolute path made of the external storage root, "/Sound Bites/" and mSoundBiteName.
     */
    private String mSoundBiteFileLocation;

    //database
    private Database mDatabase;

    //compute recording length
    private long mStartRecordingTime = 0;
    /**
     * Each resume adds the gap since the last pause to mListWithPausingDurations, and
     * mTotalPausingDuration is their sum, which stopRecording, adding the open gap when stopped
     * while paused, subtracts from the wall-clock length.
     */
    private long mPauseRecordingTime = 0;
    private long mResumeRecordingTime = 0;
    private long mStopRecordingTime = 0;
    private long mTotalPausingDuration = 0;
    /**
     * Next insert position in mListWithPausingDurations; it always equals the list size, since
     * both grow together in resumeRecording and are reset together in stopRecording.
     */
    private int indexForListWithPausingDurations = 0;
    private ArrayList<Long> mListWithPausingDurations = new ArrayList<>();
    /**
     * Recorded audio time in milliseconds, the length written to the database.
     */
    private long mSoundBiteRecordingLength = 0;

    //MediaRecorder object
    private static MediaRecorder mRecorder;

    /**
     * Set in onStartCommand and cleared in onDestroy; CreateFragment reads it on creation to
     * decide whether to bind to a service that is already running.
     */
    public static boolean mServiceIsRunning;

    //singleton instance
    public static MediaRecorder getMediaRecorderSingleton() {
        // Returns the service's recorder while one exists; once onDestroy has set the field to
        // null, the next call stores and returns a new MediaRecorder that has not been set up.
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
        }
        return mRecorder;
    }

    //start recording
    public void startRecording() {
        // Channel count comes from the boolean "stereo" preference: 2 when it is set, otherwise 1,
        // which includes a missing preference.
        int numberOfChannels;
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean
                ("stereo", false)) {
            numberOfChannels = 2;
        } else {
            numberOfChannels = 1;
        }

        // Maps "rec_quality" to a bit rate: "High" gives 256000 and "Low" 64000, while "Normal",
        // any other string or a missing value gives 128000 bps; the break after default keeps
        // "Low" from sharing that case.
        int bitRate = 0;
        String quality = PreferenceManager.getDefaultSharedPreferences
                (getApplicationContext()).getString("rec_quality", "Normal");
        switch (quality) {
            case "High":
                bitRate = 256000;
                break;
            case "Normal":
            default:
                bitRate = 128000;
                break;
            case "Low":
                bitRate = 64000;
                break;
        }

        // MediaRecorder needs this setter order: source before output format, output format before
        // file and encoder, and prepare before start. Any failure, including the file-name lookup,
        // ends in the toast, and then the foreground notification is never posted.
        try {
            createSoundBiteNameAndFileLocation();
            //set source, output, encoder, and bit rate
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mSoundBiteFileLocation);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioChannels(numberOfChannels);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.setAudioEncodingBitRate(bitRate);
            mRecorder.prepare();
            mRecorder.start();

            // Stamped only after start() succeeds; stopRecording measures the length from this
            // point.
            mStartRecordingTime = System.currentTimeMillis();
            createNotificationForRecordingService();
        } catch (Exception e) {
            StyleableToast.makeText(getApplicationContext(), "Error while starting your recording." +
                    " Please check your permissions or settings and retry", Toast.LENGTH_LONG,
                    R.style.CustomToastStyle).show();
            Log.e(LOG_TAG, e.toString());
        }
    }

    //pause recording
    public void pauseRecording() {
        try {
            mRecorder.pause();
            // The pause time is stamped only after pause() succeeds; resumeRecording measures the
            // gap from it.
            mPauseRecordingTime = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            StyleableToast.makeText(getApplicationContext(), "Error while pausing your recording." +
                    " Please check your permissions or settings and retry", Toast.LENGTH_LONG,
                    R.style.CustomToastStyle).show();
        }
    }

    //resume recording
    public void resumeRecording() {
        try {
            mRecorder.resume();
            mResumeRecordingTime = System.currentTimeMillis();
            // Example: paused at 10000 ms and resumed at 13000 ms adds 3000 to the list, and a
            // later 2000 ms pause makes mTotalPausingDuration 5000, because the sum is taken over
            // the whole list each time.
            long durationPausing = mResumeRecordingTime - mPauseRecordingTime;
            mListWithPausingDurations.add(indexForListWithPausingDurations, durationPausing);
            indexForListWithPausingDurations++;
            //calculate total recording time by adding all paused time delays
            mTotalPausingDuration = mListWithPausingDurations.stream().mapToLong
                    (value -> value).sum();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            StyleableToast.makeText(getApplicationContext(), "Error while resuming your recording." +
                    " Please check your permissions or settings and retry", Toast.LENGTH_LONG,
                    R.style.CustomToastStyle).show();
        }
    }

    //stop recording
    public void stopRecording() {
        try {
            // stop() finalises the MP4 file and release() frees the recorder; after release this
            // recorder cannot be set up again, so the next recording uses the one that onCreate
            // makes for a new service instance.
            mRecorder.stop();
            mRecorder.release();
            // The pause list is reset here, but mTotalPausingDuration keeps its sum for the length
            // computed below.
            indexForListWithPausingDurations = 0;
            mListWithPausingDurations.clear();

            mStopRecordingTime = System.currentTimeMillis();
            // Stopped while paused: the open gap since the last pause is a pause too.
            if (mPauseRecordingTime > mResumeRecordingTime) {
                mTotalPausingDuration += mStopRecordingTime - mPauseRecordingTime;
            }
            //calculate duration of the Sound Bite
            mSoundBiteRecordingLength = (mStopRecordingTime - (mStartRecordingTime
                    + mTotalPausingDuration));
            // The toast drops the ".m4a" suffix, showing for example Created 'Sound Bite #3'.
            StyleableToast.makeText(this, "Created '" + mSoundBiteName.replace(".m4a", "") + "'",
                    Toast.LENGTH_LONG, R.style.CustomToastStyle).show();
            //save the recording details in the database
            mDatabase.addSoundBite(mSoundBiteName, mSoundBiteFileLocation, mSoundBiteRecordingLength);

        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            // A failed stop still frees the recorder and the microphone.
            mRecorder.release();
            StyleableToast.makeText(getApplicationContext(), "Error while saving your Sound Bite." +
                    " Please check your permissions or settings and retry", Toast.LENGTH_LONG,
                    R.style.CustomToastStyle).show();
        }
    }

    //create the sound bite name and the file location
    public void createSoundBiteNameAndFileLocation() {
        //variable to increase numbering of sound bites
        int soundBiteNumbering = 0;

        // Numbering starts one past the stored row count and counts up until the path is free.
        // With 4 rows and "Sound Bite #5.m4a" already on disk, the name becomes "Sound Bite
        // #6.m4a". A directory with the same name ends the loop as if the path were free.
        do {
            soundBiteNumbering++;
            //create name for Sound Bite
            mSoundBiteName = "Sound Bite #" + (mDatabase.getCount() + soundBiteNumbering)  + ".m4a";
            //create file location for Sound Bite
            mSoundBiteFileLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The path sits inside the "Sound Bites" folder under the storage root, so that folder
            // must exist for the recorder to open its output file.
            mSoundBiteFileLocation += "/Sound Bites/" + mSoundBiteName;
        } while (new File(mSoundBiteFileLocation).exists() &&
                !new File(mSoundBiteFileLocation).isDirectory());
    }

    public void createNotificationForRecordingService() {
        // From API 26 a notification can only post to a channel that exists; creating the channel
        // again with the same id does not duplicate it, and setSound(null, null) keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("Sound Bites notifications",
                    "App notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Receive notifications from Sound Bites");
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getBaseContext().getResources(),
                R.drawable.icon_notification);

        //target intent: go back to the app's UI
        final Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // ACTION_MAIN with CATEGORY_LAUNCHER and FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
        // MainActivity forward instead of stacking a new one.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        //pending intent to allow another application to act on it
        final PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(),
                0, new Intent[] {notificationIntent}, 0);

        //create a startForeground
        Notification notification = new NotificationCompat.Builder(getApplicationContext(),
                "Sound Bites notifications")
                .setSmallIcon(R.drawable.icon_mic_white)
                .setLargeIcon(largeIcon)
                .setColorized(true)
                .setColor(getResources().getColor(R.color.Red, null))
                .setContentText("A recording session is active")
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();

        // startForeground ties notification id 1 to this service, so the ongoing notification
        // stays while the service runs and is removed when it stops.
        startForeground(1, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder; clients cast it to reach this instance directly,
        // which works only inside the same process.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each new service instance makes its own recorder, replacing whatever the static field
        // held.
        mDatabase = new Database(getApplicationContext());
        mRecorder = new MediaRecorder();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, which calls
        // onStartCommand again and so starts a new recording.
        startRecording();

        mServiceIsRunning = true;

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        //the recording service is closed --> close the recording in an appropriate way, so that it
        // is still usable
        if (mRecorder != null) {
            // CreateFragment never calls stopRecording directly; stopService leads here, and this
            // is what writes the file's end and the database row.
            stopRecording();
        }

        // With the static field cleared, getMediaRecorderSingleton hands out a new recorder
        // afterwards.
        mRecorder = null;
        mServiceIsRunning = false;
        super.onDestroy();
    }

    /**
     * Lets bound clients call this service instance directly.
     */
    public class LocalBinder extends Binder {
        public ForegroundRecordingService getService() {
            return ForegroundRecordingService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
}
