/*
 * Robolectric tests for AudioRecorderActivity. Each test starts the activity with an intent that
 * carries two record strings and a folder path, then clicks buttons it finds by walking the view
 * tree. The tests check button labels, the shadow recorder and player states, the permission
 * request, and the result the activity finishes with. The folder field and the static
 * ShadowMediaPlayer setup are shared across the tests.
 */
package com.weldenor.ttwhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderActivityTest {

    /**
     * The path is absolute so that the folder string in the intent matches the paths the tests
     * build by hand, such as folder + "/recorded.7" for the player's data source.
     */
    private final File folder = new File("target/recordings").getAbsoluteFile();

    private AudioRecorderActivity open() {
        return open(folder.getPath()).get();
    }

    /**
     * mkdirs runs first because recording into a folder that does not exist makes REC fail.
     * setup() runs create, start and resume, so the rows and the microphone request exist before
     * the test clicks anything.
     */
    private ActivityController<AudioRecorderActivity> open(String zipFolder) {
        folder.mkdirs();
        Intent intent = new Intent()
                .putStringArrayListExtra("com.example.ttwhelper.RECORD_STRINGS", new ArrayList<>(Arrays.asList(
                        "record 7 \"record bear left\"", "record 12 \"record you have arrived\"")))
                .putExtra("com.example.ttwhelper.ZIP_FILE_DIRECTORY", zipFolder);
        return Robolectric.buildActivity(AudioRecorderActivity.class, intent).setup();
    }

    /** Row 0 holds OK and Cancel, row N the REC button, PLAY button and prompt of line N. */
    private static TextView view(Activity activity, int row, int column) {
        // This assumes the layout nests the rows two levels below the content view. If that
        // nesting changes, every lookup in these tests breaks.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup rows = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return (TextView) ((ViewGroup) rows.getChildAt(row)).getChildAt(column);
    }

    private static String text(Activity activity, int row, int column) {
        return view(activity, row, column).getText().toString();
    }

    private static ShadowMediaRecorder recorder(AudioRecorderActivity activity) {
        // The field is read only after a REC click. The recording test reads it again after a
        // later click because a new start is expected to use a fresh recorder.
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mRecorder");
        return Shadow.extract(recorder);
    }

    @Test
    public void opensWithOkCancelAndARowPerPromptAndAsksForTheMicrophone() {
        AudioRecorderActivity activity = open();

        assertEquals("OK", text(activity, 0, 0));
        assertEquals("Cancel", text(activity, 0, 1));
        // A leading space marks an idle button and '*' marks an active one. The string record 7
        // "record bear left" yields " REC 7", "PLAY 7" and "PROMPT:  bear left", so the word
        // record is dropped from the prompt and a double space remains.
        assertEquals(" REC 7", text(activity, 1, 0));
        assertEquals("PLAY 7", text(activity, 1, 1));
        assertEquals("PROMPT:  bear left", text(activity, 1, 2));
        assertEquals(" REC 12", text(activity, 2, 0));
        assertEquals("PLAY 12", text(activity, 2, 1));
        assertEquals("PROMPT:  you have arrived", text(activity, 2, 2));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void staysWhenTheMicrophoneIsGrantedAndClosesWhenRefused() {
        // A grant must leave the activity open, and a denial must finish it.
        for (int answer : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            AudioRecorderActivity activity = open();
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});

            assertEquals(answer == PackageManager.PERMISSION_DENIED, activity.isFinishing());
        }
        AudioRecorderActivity cancelled = open();
        // Empty permission and result arrays stand for an interrupted request, which must also
        // finish the activity.
        cancelled.onRequestPermissionsResult(shadowOf(cancelled).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void recRecordsTheMicrophoneIntoTheFolderUntilTappedAgain() {
        File recording = new File(folder, "recorded.7");
        recording.delete();
        ActivityController<AudioRecorderActivity> controller = open(folder.getPath());
        AudioRecorderActivity activity = controller.get();

        // The first tap must create recorded.7 in the folder and start a MIC, 3GPP, AMR_NB
        // recording. The second tap must release the recorder.
        view(activity, 1, 0).performClick();
        ShadowMediaRecorder recorder = recorder(activity);
        assertTrue(recording.exists());
        assertEquals("*REC 7", text(activity, 1, 0));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());

        view(activity, 1, 0).performClick();
        assertEquals(" REC 7", text(activity, 1, 0));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // With row 1 recording, a tap on row 2 must release row 1's recorder, so only one
        // recording runs at a time.
        view(activity, 1, 0).performClick();
        recorder = recorder(activity);
        view(activity, 2, 0).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // After a full pause, stop, restart, start and resume cycle, a tap on row 2 is expected to
        // leave its label idle.
        controller.pause().stop().restart().start().resume();
        view(activity, 2, 0).performClick();
        assertEquals(" REC 12", text(activity, 2, 0));

        // When the folder is missing, starting a recording fails. The label stays idle and the
        // button background turns red.
        AudioRecorderActivity noFolder = open(folder + "/missing").get();
        view(noFolder, 1, 0).performClick();
        assertEquals(" REC 7", text(noFolder, 1, 0));
        assertEquals(Color.RED, ((ColorDrawable) view(noFolder, 1, 0).getBackground()).getColor());
    }

    @Test
    public void playPlaysTheRecordingUntilTappedAgainAndLogsOneThatCantBeRead() {
        List<MediaPlayer> players = new ArrayList<>();
        // Players are collected in the order they are created. Index 0 is the first PLAY 7, index
        // 1 is the second PLAY 7, and index 2 is the PLAY 12 attempt.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo(1000, 0) gives the file a one-second duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder + "/recorded.7"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Setting this source throws, so PLAY 12 must log the message under the tag
        // AudioRecordTest and must not close the activity.
        ShadowMediaPlayer.addException(DataSource.toDataSource(folder + "/recorded.12"), new IOException("unreadable"));
        ActivityController<AudioRecorderActivity> controller = open(folder.getPath());
        AudioRecorderActivity activity = controller.get();

        view(activity, 1, 1).performClick();
        assertEquals("*PLAY 7", text(activity, 1, 1));
        assertTrue(players.get(0).isPlaying());
        view(activity, 1, 1).performClick();
        assertEquals(" PLAY 7", text(activity, 1, 1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // Starting row 2 while row 1 is playing must release row 1's player. The failed row 2
        // player then never plays.
        view(activity, 1, 1).performClick();
        view(activity, 2, 1).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertTrue(ShadowLog.getLogsForTag("AudioRecordTest").stream().anyMatch(log -> log.msg.contains("unreadable")));
        assertFalse(players.get(2).isPlaying());
        assertFalse(activity.isFinishing());
        // After the same lifecycle cycle, a tap on PLAY 7 must leave its label idle.
        controller.pause().stop().restart().start().resume();
        view(activity, 1, 1).performClick();
        assertEquals(" PLAY 7", text(activity, 1, 1));
    }

    @Test
    public void okAndCancelCloseWithTheirResultAndStopARecording() {
        // OK finishes with RESULT_OK.
        AudioRecorderActivity ok = open();
        view(ok, 0, 0).performClick();
        assertTrue(ok.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());

        AudioRecorderActivity cancel = open();
        // A recording is started before Cancel so the test can check that closing with
        // RESULT_CANCELED also releases the recorder.
        view(cancel, 1, 0).performClick();
        ShadowMediaRecorder recorder = recorder(cancel);
        view(cancel, 0, 1).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }
}
