package stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in microphone for runs under Robolectric: a shadow of MediaRecorder whose
 * getMaxAmplitude hears the 16-bit PCM WAV file named by the system property "mic". While
 * recording it returns the largest absolute sample between its previous call and now, on
 * Robolectric's clock; paused, stopped or without a file it returns 0. As on a device, a start
 * that fails leaves the recorder unstarted, and stopping an unstarted recorder throws.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    private ByteBuffer mSamples;
    private int mSamplesPerSecond;
    private boolean mPaused;
    private long mHeardMillis;
    private long mSince;
    private int mNext;

    @Override
    @Implementation
    protected void start() {
        String mic = System.getProperty("mic");
        if (mic != null && !mic.isEmpty()) {
            try {
                readWave(ByteBuffer.wrap(Files.readAllBytes(Paths.get(mic))));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        super.start();
        mSince = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called in state " + getState());
        }
        super.stop();
    }

    //walk the RIFF chunks for the format and the samples
    private void readWave(ByteBuffer wave) {
        wave.order(ByteOrder.LITTLE_ENDIAN).position(12);
        while (wave.remaining() >= 8) {
            String id = new String(wave.array(), wave.position(), 4);
            int size = wave.getInt(wave.position() + 4);
            wave.position(wave.position() + 8);
            if (id.equals("fmt ")) {
                mSamplesPerSecond = wave.getShort(wave.position() + 2) * wave.getInt(wave.position() + 4);
            } else if (id.equals("data")) {
                mSamples = wave.slice().order(ByteOrder.LITTLE_ENDIAN);
                mSamples.limit(Math.min(size, mSamples.limit()));
            }
            wave.position(Math.min(wave.limit(), wave.position() + size + (size & 1)));
        }
    }

    @Implementation
    protected void pause() {
        mHeardMillis += SystemClock.uptimeMillis() - mSince;
        mPaused = true;
    }

    @Implementation
    protected void resume() {
        mSince = SystemClock.uptimeMillis();
        mPaused = false;
    }

    @Implementation
    protected int getMaxAmplitude() {
        if (mSamples == null || mPaused || getState() != STATE_RECORDING) {
            return 0;
        }
        long heard = mHeardMillis + SystemClock.uptimeMillis() - mSince;
        int now = (int) Math.min(mSamples.limit() / 2, heard * mSamplesPerSecond / 1000);
        int max = 0;
        for (; mNext < now; mNext++) {
            max = Math.max(max, Math.abs(mSamples.getShort(mNext * 2)));
        }
        return Math.min(max, 32767);
    }
}
