/*
 * Collects voice recordings for a list of prompts passed in by the launching intent, then returns
 * an OK or Cancel result to the caller. onCreate parses each prompt string into a file name and a
 * text and builds one row per prompt with a record button, a play button and the text. The buttons
 * toggle between start and stop, and they share one MediaRecorder and one MediaPlayer held in
 * fields. Each clip is written to, and played from, "recorded.<name>" inside the directory given
 * by the intent, and onStop releases whichever recorder or player is still held.
 */
package com.weldenor.ttwhelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AudioRecorderActivity extends AppCompatActivity {

    private static final String LOG_TAG = "AudioRecordTest";
    private static String mFileName = null;
    /**
     * Directory taken from the intent in onCreate. Every recording path is built as zipFolder +
     * "/recorded." + name, so it must be set before any button is clicked.
     */
    String zipFolder = "";
 /**
  * Record button colors: gray before any take, blue while recording, magenta once stopped. Red is
  * set directly in startRecording when a start fails.
  */
 private int REC_BUTTON_DEFAULT_COLOR = Color.GRAY;
 private int REC_BUTTON_RECORDING_COLOR = Color.BLUE;
 private int REC_BUTTON_RECORDED_COLOR = Color.MAGENTA;
 private int PLAY_BUTTON_DEFAULT_COLOR = Color.DKGRAY;
 private int PLAY_BUTTON_PLAYING = Color.BLUE;

    /**
     * At most one recorder and one player exist at a time; null means none is active.
     */
    private MediaRecorder mRecorder = null;
    private MediaPlayer   mPlayer = null;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    private boolean permissionToRecordAccepted = false;
    private String [] permissions = {Manifest.permission.RECORD_AUDIO};


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_RECORD_AUDIO_PERMISSION:
                // Any other request code leaves the flag false, so the check below also finishes
                // the activity in that case.
                permissionToRecordAccepted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
        // Without the microphone permission the screen closes with no result set.
        if (!permissionToRecordAccepted ) finish();

    }

    /**
     * Routes a record-button toggle: true starts a take into the named file, and false stops the
     * current one.
     */
    private void onRecord(boolean start, String fileName, Button btn) {
        if (start) {
            startRecording(fileName, btn);
        } else {
            stopRecording();
        }
    }

    /**
     * Routes a play-button toggle in the same way as onRecord, but for playback.
     */
    private void onPlay(boolean start, String fileName) {
        if (start) {
            startPlaying(fileName);
        } else {
            stopPlaying();
        }
    }

    private void startPlaying(String fileName) {
        stopPlaying();  // one recording plays at a time
        mPlayer = new MediaPlayer();

        // release the player when playback reaches the end of the file
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        try {
            // Reads the same path that startRecording writes. If no take exists yet, the
            // IOException is only logged, and the button still switches to its playing look.
            mPlayer.setDataSource(zipFolder+ "/" + "recorded."+fileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "prepare() failed to play()");
            Log.e(LOG_TAG, ex.toString());
        }
    }

    private void stopPlaying() {
        if (mPlayer == null) return;  // none started, or onStop() released it
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Follows the MediaRecorder order of source, format, output file, encoder, prepare and start.
     * Each failure releases the recorder and leaves mRecorder null, which RecordButton checks.
     */
    private void startRecording(String fileName, Button btn) {
        stopRecording();  // one prompt records at a time
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        try {
            // FileOutputStream creates the file or truncates an existing one, so a new take
            // replaces the earlier one.
            FileOutputStream outputStream = new FileOutputStream(zipFolder + "/" + "recorded."+fileName);
            mRecorder.setOutputFile(outputStream.getFD());
        } catch (IOException ioe) {
            Log.e(LOG_TAG, ioe.toString() + " in opening recording stream");
            btn.setBackgroundColor(Color.RED);  // indicates failure
            mRecorder.release();
            mRecorder = null;
            return;
        }
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed to record()");
            btn.setBackgroundColor(Color.RED);  // indicates failure
            mRecorder.release();
            mRecorder = null;
            return;
        }

        mRecorder.start();
    }

    private void stopRecording() {
        if (mRecorder == null) return;  // none started, or onStop() released it
        // stop() finalizes the file before release() frees the recorder.
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);


        Intent intent = getIntent();
        // Each entry must contain at least two spaces and a quoted text that ends at its last
        // character. The name is the word between the first two spaces.
        ArrayList<String>recordStrings = intent.getStringArrayListExtra("com.example.ttwhelper.RECORD_STRINGS");

        zipFolder = intent.getStringExtra("com.example.ttwhelper.ZIP_FILE_DIRECTORY");
        // The request runs asynchronously, and the answer arrives in onRequestPermissionsResult
        // after the UI below is built.
        ActivityCompat.requestPermissions(this,permissions,REQUEST_RECORD_AUDIO_PERMISSION);


        ScrollView sv = new ScrollView(this);
        LinearLayout ll = new LinearLayout(this);
        sv.addView(ll);

        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout llInner = new LinearLayout(this);
        llInner.setOrientation(LinearLayout.HORIZONTAL);

        MyButton btnOK = new MyButton(this,Activity.RESULT_OK,"OK");
        llInner.addView(btnOK);
        MyButton btnCancel = new MyButton(this,Activity.RESULT_CANCELED,"Cancel");
        llInner.addView(btnCancel);
        ll.addView(llInner);  // this contains the OK,Cancel buttons
        //now fill the scrollview with all of the necessary UI elements: record&play buttons, and TextViews for each voice prompt

        for (String str: recordStrings) {
            // For the entry record hello "Say hello": firstSpace=6, secondSpace=12 and
            // firstQuote=13. That gives fName "hello" from substring(7,12) and text "Say hello"
            // from substring(14, length-1).
            int firstSpace = str.indexOf(" ");
            int secondSpace = str.indexOf(" ",firstSpace+1);
            int firstQuote = str.indexOf("\"");

            String fName = str.substring(firstSpace+1,secondSpace);
            String text  = str.substring(firstQuote+1,str.length()-1); //remove surrounding quotes

            LinearLayout ll2 = new LinearLayout(this);  // for the 2 buttons and corresponding TextView
            ll2.setOrientation(LinearLayout.HORIZONTAL);

            RecordButton mRecordButton = new RecordButton(this,fName);
            mRecordButton.setBackgroundColor(REC_BUTTON_DEFAULT_COLOR);
            int paddingDp = 25;
            float density = getResources().getDisplayMetrics().density;
            // Converts 25dp to pixels, so a density of 2.0 gives 50 px of padding on each side.
            int paddingPixel = (int)(paddingDp * density);
            mRecordButton.setPadding(paddingPixel,paddingPixel,paddingPixel,paddingPixel);
            ll2.addView(mRecordButton,new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0));

            PlayButton   mPlayButton = new PlayButton(this,fName);
            mPlayButton.setBackgroundColor(PLAY_BUTTON_DEFAULT_COLOR);
            mPlayButton.setPadding(paddingPixel,paddingPixel,paddingPixel,paddingPixel);
            ll2.addView(mPlayButton,new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0));

            TextView tv = new TextView(this);
            // Any occurrence of "record" in the text is shown as "PROMPT: ".
            tv.setText(text.replace("record","PROMPT: "));
            ll2.addView(tv);
            ll.addView(ll2);  // the row of buttons and prompt text
        }

        setContentView(sv);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases without calling stop(), so a take cut off here is not finalized through stop().
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The result intent carries no extras, so the caller learns only the result code.
     */
    public void onFinish(int resultCode) {
        Intent resultIntent = new Intent();
        setResult(resultCode, resultIntent);
        finish();
    }

    /**
     * Closes the screen with the fixed result code it was built with, either RESULT_OK or
     * RESULT_CANCELED.
     */
    class MyButton extends Button{

        int result;

        public MyButton(Context ctx, int result, String btnText) {
            super(ctx);
            this.result = result;
            setText(btnText);
            setOnClickListener(clicker);
        }


        OnClickListener clicker = new OnClickListener() {
            public void onClick(View v) {
                // Releases any active recorder or player before the activity finishes.
                onStop();
                onFinish(result);

            }
        };

    }

    class PlayButton extends Button {

        public String fileName;

        /**
         * True means the next click starts playback, and false means it stops it.
         */
        boolean mStartPlaying = true;
        public PlayButton(Context ctx, String fileName) {
            super(ctx);
            this.fileName = fileName;
            setText("PLAY "+fileName);
            setOnClickListener(clicker);
        }

        OnClickListener clicker = new OnClickListener() {
            public void onClick(View v) {
                onPlay(mStartPlaying,fileName);
                if (mStartPlaying) {
                    // The leading asterisk marks the button that is playing.
                    setText("*PLAY " + fileName);
                    setBackgroundColor(PLAY_BUTTON_PLAYING);
                } else {
                    setText(" PLAY " + fileName);
                    setBackgroundColor(PLAY_BUTTON_DEFAULT_COLOR);
                }
                // Flips after every click, whether playback started or the play call only logged
                // an error.
                mStartPlaying = !mStartPlaying;
            }
        };
    }

    class RecordButton extends Button {

        public String fileName;
        /**
         * Keeps a reference to the button itself so the listener can pass it to startRecording,
         * which turns it red on failure.
         */
        Button btn = this;

        /**
         * True means the next click starts a take, and false means it stops one.
         */
        boolean mStartRecording = true;
        public RecordButton(Context ctx, String fileName) {
            super(ctx);
            this.fileName = fileName;
            setText(" REC "+fileName);
            setOnClickListener(clicker);

        }
        OnClickListener clicker = new OnClickListener() {
            public void onClick(View v) {
                onRecord(mStartRecording,fileName,btn); //these traveled with the button
                if (mStartRecording && mRecorder == null) return;  // failed to start: stays red, ready to retry
                if (mStartRecording) {
                    setText("*REC " + fileName);
                    setBackgroundColor(REC_BUTTON_RECORDING_COLOR);
                } else {
                    setText(" REC " + fileName);
                    setBackgroundColor(REC_BUTTON_RECORDED_COLOR);
                }
                // Skipped after a failed start by the return above, so the next click tries to
                // record again instead of stopping.
                mStartRecording = !mStartRecording;
            }
        };
    }
}
