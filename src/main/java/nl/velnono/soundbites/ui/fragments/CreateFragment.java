/*
 * Drives the record screen. The buttons start, pause, resume and stop ForegroundRecordingService,
 * and the fragment mirrors that state in its own flags, in the chronometer and in the controls
 * that modifyUIElements shows or hides. Starting both binds to and starts the service, pause and
 * resume then go through the bound instance, and stop unbinds and stops it so the service saves
 * the file in its onDestroy. A handler loop reads the service recorder's amplitude every 25 ms for
 * the visualiser, and the flags, chronometer base and pausing duration survive recreation through
 * the saved instance state.
 */
package nl.velnono.soundbites.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.muddzdev.styleabletoast.StyleableToast;

import java.io.File;
import java.util.Objects;

import nl.velnono.soundbites.R;
import nl.velnono.soundbites.ui.ForegroundRecordingService;
import nl.velnono.soundbites.ui.SoundBitesRecordingVisualiser;

public class CreateFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private int mPosition;
    //permissions
    private final int REQUEST_CODE = 1;
    /**
     * Requested together; onRequestPermissionsResult reads the grants in this order, audio first.
     */
    private String[] PERMISSIONS = {
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //UI elements
    private TextView mStatusText;
    private ImageView mRecordButton;
    private ImageView mPauseButton;
    private ImageView mResumeButton;
    private ImageView mStopButton;
    private Chronometer mChronometer;
    private SoundBitesRecordingVisualiser mSoundBitesRecordingVisualiser;
    private ImageView mVisualizerMic;

    //foreground service variables
    private Intent mIntentForegroundService;
    /**
     * Set to true as soon as bindService is called, before the connection callback runs, so
     * doUnbindService also releases a bind that is still pending.
     */
    private boolean mIsBound = false;
    /**
     * Filled in by onServiceConnected; until then, pause and resume throw a NullPointerException,
     * which their catch blocks turn into a toast.
     */
    private ForegroundRecordingService mForegroundRecordingService;

    //chronometer and pausing
    private long mFirstChronoMeterBase;
    private long mOnPauseTime;

    //booleans for logic
    private boolean mRecordingActive = false;
    /**
     * At most one of the two flags is true: start and resume set the active flag, pause sets the
     * paused flag, and stop clears both.
     */
    private boolean mRecordingPaused = false;

    //amplitude
    private int maxAmplitude;
    /**
     * Bound to the looper of the thread that builds the fragment, so mUpdater runs on the UI
     * thread, where it may update the visualiser.
     */
    private Handler mHandler = new Handler();
    private Runnable mUpdater;

    //chronometer
    private long mPausingDuration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIntentForegroundService = new Intent(getActivity(), ForegroundRecordingService.class);
        // Arguments come from newInstance; a fragment created any other way has null arguments
        // here.
        mPosition = getArguments().getInt(ARG_POSITION);

        // Binding again when the static flag says the service runs lets pause and resume reach it
        // after the fragment is recreated, for example on rotation.
        if (ForegroundRecordingService.mServiceIsRunning) {
            doBindService();
        }

        // The saved keys are written by onSaveInstanceState; onPauseTime is restored only when the
        // fragment was paused.
        if (savedInstanceState != null) {
            mFirstChronoMeterBase = savedInstanceState.getLong("firstChronoMeterBase");
            mRecordingActive = savedInstanceState.getBoolean("recActiveBoolean");
            mRecordingPaused = savedInstanceState.getBoolean("recPausedBoolean");
            mPausingDuration = savedInstanceState.getLong("pausingDuration");
            if (mRecordingPaused) {
                mOnPauseTime = savedInstanceState.getLong("onPauseTime");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create, container, false);

        //initiate UI elements
        mChronometer = rootView.findViewById(R.id.chronometer);
        mStatusText = rootView.findViewById(R.id.recording_status);
        mRecordButton = rootView.findViewById(R.id.record_button);
        mPauseButton = rootView.findViewById(R.id.pause_button);
        mResumeButton = rootView.findViewById(R.id.resume_button);
        mStopButton = rootView.findViewById(R.id.stop_button);
        mVisualizerMic = rootView.findViewById(R.id.mic_img_visualiser);
        mSoundBitesRecordingVisualiser = rootView.findViewById(R.id.sb_visualiser_view);

        //make sure to ask permissions to start recording
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording starts at once only when both permissions are held; otherwise the
                // outcome of the request decides, in onRequestPermissionsResult.
                if(!checkPermissionsAtRuntime(requireContext(), PERMISSIONS)) {
                    requestPermissions(PERMISSIONS, REQUEST_CODE);
                } else {
                    startRecording();
                }
            }
        });

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseRecording();
            }
        });

        mResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeRecording();
            }
        });

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });

        //poll the recorder's amplitude every 25 ms and feed it to the visualiser
        mUpdater = new Runnable() {
            @Override
            public void run() {
                // getMaxAmplitude returns the peak since its previous call, so a 0 reading is
                // skipped and the bars keep their last height.
                mHandler.postDelayed(this, 25);
                maxAmplitude =
                        ForegroundRecordingService.getMediaRecorderSingleton().getMaxAmplitude();

                if (maxAmplitude != 0) {
                    mSoundBitesRecordingVisualiser.addAmplitude(maxAmplitude);
                }
            }
        };

        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                // Every focus change, gained or lost, posts mUpdater again and so starts another
                // 25 ms chain; removeCallbacks in onDestroy drops all pending posts of it at once.
                mHandler.post(mUpdater);
            }
        });

        //check if recording was currently active
        if (mRecordingActive) {
            // In a restored recording state, the saved base still points at the original start, so
            // the chronometer continues from the real elapsed time.
            modifyUIElements(false, true, false, true, true,
                    R.color.Green, R.color.Green, "recording..", true, R.color.BrightBlue);
            mChronometer.setBase(mFirstChronoMeterBase);
            mChronometer.start();
        }

        //check if recording was currently paused
        if (mRecordingPaused) {
            modifyUIElements(false, false, true, true, true,
                    R.color.LightGrey, R.color.LightGrey, "paused", false,
                    R.color.VeryLightGrey);
            mChronometer.setBase(mFirstChronoMeterBase);
            mChronometer.stop();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        mOnPauseTime = SystemClock.elapsedRealtime() - mFirstChronoMeterBase;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding only releases this fragment's connection; a started service keeps recording
        // until stopService is called.
        doUnbindService();
        mHandler.removeCallbacks(mUpdater);
    }

    /**
     * Stores the tab position in the arguments, which onCreate reads back.
     */
    public static CreateFragment newInstance(int position) {
        CreateFragment f = new CreateFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("recActiveBoolean", mRecordingActive);
        outState.putBoolean("recPausedBoolean", mRecordingPaused);
        // The live chronometer base is saved, so after a resume the restored base already includes
        // the shift made in resumeRecording.
        outState.putLong("firstChronoMeterBase", mChronometer.getBase());
        outState.putLong("onPauseTime", mOnPauseTime);
        outState.putLong("pausingDuration", mPausingDuration);
    }

    /**
     * Applies one of the three layouts used in this file: recording (pause and stop visible,
     * green, visualiser on), paused (resume and stop visible, grey, visualiser hidden) and idle
     * (only the record button). The colours are resource ids resolved through requireContext, so
     * the fragment must be attached.
     */
    private void modifyUIElements(boolean bInitialStateButton, boolean bPauseButton,
                                      boolean bResumeButton, boolean bStopButton,
                                      boolean bChronometer, int chronometerColor,
                                      int statusTextColor, String statusText,
                                      boolean bRecVisualiser, int micColor) {
        mRecordButton.setVisibility(bInitialStateButton ? View.VISIBLE : View.INVISIBLE);
        mPauseButton.setVisibility(bPauseButton ? View.VISIBLE : View.INVISIBLE);
        mResumeButton.setVisibility(bResumeButton ? View.VISIBLE : View.INVISIBLE);
        mStopButton.setVisibility(bStopButton ? View.VISIBLE : View.INVISIBLE);
        mChronometer.setVisibility(bChronometer ? View.VISIBLE : View.INVISIBLE);
        mChronometer.setTextColor(ContextCompat.getColor(requireContext(), chronometerColor));
        mStatusText.setTextColor(ContextCompat.getColor(requireContext(), statusTextColor));
        mStatusText.setText(statusText);
        mSoundBitesRecordingVisualiser.setVisibility(bRecVisualiser ? View.VISIBLE : View.INVISIBLE);

        mVisualizerMic.setColorFilter(ContextCompat.getColor(requireContext(), micColor), PorterDuff.Mode.SRC_IN);
    }

    //start recording
    private void startRecording() {
        try {
            // Binding with BIND_AUTO_CREATE and then starting leaves the service both bound and
            // started, so a later unbind alone does not destroy it while it records.
            doBindService();
            Objects.requireNonNull(getActivity()).startService(mIntentForegroundService);

            //check and create Sound Bites folder on external memory, if not present
            File newDirectory = new File(Environment.getExternalStorageDirectory() + "/Sound Bites");
            // The service builds its file names inside this folder.
            if (!newDirectory.exists()) {
                newDirectory.mkdir();
            }
            //configure the recording visuals
            mRecordingActive = true;
            // A base of now makes the chronometer count from 00:00, and onSaveInstanceState keeps
            // this base across recreation.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();

            modifyUIElements(false, true, false, true, true,
                    R.color.Green, R.color.Green, "recording..", true,
                    R.color.BrightBlue);

            //allow screen to stay on while recording is in progress
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            Log.e("CreateFragment", e.toString());
            StyleableToast.makeText(requireContext(),
                    "Error while start recording. Please check your permissions or settings and " +
                            "retry!", Toast.LENGTH_LONG, R.style.CustomToastStyle).show();
        }
    }

    //pause recording
    private void pauseRecording() {
        try {
            // The service call comes first, so if it throws, the flags and layout stay in the
            // recording state.
            mForegroundRecordingService.pauseRecording();
            //configure the recording visuals
            mRecordingPaused = true;
            mRecordingActive = false;
            modifyUIElements(false, false, true, true, true, R.color.LightGrey,
                    R.color.LightGrey, "paused", false, R.color.VeryLightGrey);
            //record how long the recording was active
            mPausingDuration = SystemClock.elapsedRealtime() - mChronometer.getBase();
            // The value just stored is recorded time, not paused time: with a base of 100000 and a
            // pause at 130000 it is 30000 ms, which resumeRecording subtracts from the new base.
            mChronometer.stop();
        } catch (Exception e) {
            Log.e("CreateFragment", e.toString());
            StyleableToast.makeText(requireContext(),
                    "Error while pausing your recording. Please check your permissions or settings " +
                            "and retry!", Toast.LENGTH_LONG, R.style.CustomToastStyle).show();
        }
    }

    //resume recording
    private void resumeRecording() {
        try {
            // Like pause, this needs the service instance delivered by onServiceConnected.
            mForegroundRecordingService.resumeRecording();
            //configure the recording visuals
            mRecordingPaused = false;
            mRecordingActive = true;
            modifyUIElements(false, true, false, true, true,
                    R.color.Green, R.color.Green, "recording..", true,
                    R.color.BrightBlue);
            //resume the chronometer, and counting
            mChronometer.setBase(SystemClock.elapsedRealtime() - mPausingDuration);
            // The base was moved back by mPausingDuration just above, so 30000 ms resumes at 00:30.
            mChronometer.start();
        } catch (Exception e) {
            Log.e("CreateFragment", e.toString());
            StyleableToast.makeText(requireContext(),
                    "Error while resuming your recording. Please check your permissions or " +
                            "settings and retry", Toast.LENGTH_LONG, R.style.CustomToastStyle)
                    .show();
        }
    }

    //stop recording
    private void stopRecording() {
        try {
            // Unbinding before stopService leaves the service without clients, so it is destroyed,
            // and its onDestroy stops the recorder and adds the database row.
            doUnbindService();
            Objects.requireNonNull(getActivity()).stopService(mIntentForegroundService);

            //change the recording visuals
            mRecordingActive = false;
            mRecordingPaused = false;
            modifyUIElements(true, false, false,
                    false, false, R.color.LightGrey,
                    R.color.LightGrey, "", false, R.color.VeryLightGrey);
            mChronometer.stop();
            //reset chronometer
            mChronometer.setBase(SystemClock.elapsedRealtime());
            //reset pausing duration for new recording
            mPausingDuration = 0;
            //clear screen lock, so that the device in not kept awake anymore
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CreateFragment", e.toString());
            StyleableToast.makeText(requireContext(),
                    "Error while saving your Sound Bite. Please check your permissions or settings " +
                            "and retry", Toast.LENGTH_LONG, R.style.CustomToastStyle).show();
        }
    }

    /**
     * Returns true when every permission is granted, and also when the context or the permission
     * array is null.
     */
    private boolean checkPermissionsAtRuntime(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Grant results follow the order of PERMISSIONS: index 0 is audio recording and index 1 is
        // external storage, and both must be granted to start.
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                StyleableToast.makeText(requireActivity(),
                        "Access to storage and microphone is required to create Sound Bites!",
                        Toast.LENGTH_LONG, R.style.CustomToastStyle).show();
            }
        }
    }

    /**
     * Both callbacks run on the main thread; onServiceDisconnected fires only when the service's
     * process dies, not on unbind, so doUnbindService also clears mIsBound.
     */
    ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            mForegroundRecordingService = ((ForegroundRecordingService.LocalBinder) binder)
                    .getService();
            mIsBound =true;

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mIsBound =false;
        }
    };

    /**
     * Binding is asynchronous: mForegroundRecordingService stays null until onServiceConnected
     * runs, even though mIsBound is already true.
     */
    void doBindService() {

        getActivity().bindService(new Intent(getActivity(), ForegroundRecordingService.class),
                connection, Context.BIND_AUTO_CREATE);
        mIsBound =true;
    }

    void doUnbindService() {
        // The guard keeps unbindService from throwing IllegalArgumentException for a connection
        // that is not bound, for example when stop and onDestroy both run.
        if(mIsBound) {

            getActivity().unbindService(connection);
            mIsBound =false;
        }
    }
}
