/*
 * Tests the main screen and the Bluetooth setup screen under Robolectric. The setup tests cover
 * listing paired devices, storing a primary and a secondary device, and switching the adapter on
 * and off. The main-screen tests cover the connect button's colour through each link state, the
 * master volume slider and the input select buttons. Most tests wait on Received_text_data or on a
 * label changing, since the screen updates only when a reply arrives. tap is shared with the other
 * test classes and clicks a view found by its visible text.
 */
package com.cyterex.Line_array;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import host.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A second paired device, for tests that need two entries in the device list or a link that
     * fails.
     */
    private static final String OTHER_NAME = "Headphones", OTHER_ADDRESS = "66:77:88:99:AA:BB";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view that shows this label, as a user does. */
    static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case. A label
        // that is also part of another view's text therefore finds two views and fails the count
        // check.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
    }

    private static int colour(Activity main) {
        // Reads the connect button's background colour; the cast fails if that background is not a
        // plain ColorDrawable.
        return ((ColorDrawable) main.findViewById(R.id.BT_connect_button).getBackground()).getColor();
    }

    private static SharedPreferences prefs() {
        // The preferences file in which the app keeps its device picks and saved volume, under the
        // keys asserted below.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Bluetooth_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void setupListsPairedDevicesAndStoresThePrimaryAndSecondary() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS, OTHER_NAME, OTHER_ADDRESS);
        ActivityController<Activity> main = Start.launch();
        ActivityController<Activity> setup = Start.open(main, R.id.BT_setup);
        setup.get().findViewById(R.id.BT_List_Devices).performClick();
        ListView list = setup.get().findViewById(R.id.BT_List);
        // Rows read "name | address", in the order the devices were handed to Start.host.
        assertEquals(Start.BOARD_NAME + " | " + Start.BOARD_ADDRESS, list.getItemAtPosition(0));
        assertEquals(OTHER_NAME + " | " + OTHER_ADDRESS, list.getItemAtPosition(1));

        // A tap picks the primary device (position 0) and a long-press the secondary (position 1),
        // as the stored keys below show.
        shadowOf(list).performItemClick(0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Start.back(setup, main);
        assertEquals(Start.BOARD_ADDRESS, prefs().getString("Bluetooth_address1", null));
        assertEquals(OTHER_ADDRESS, prefs().getString("Bluetooth_address2", null));
        assertEquals(OTHER_NAME, prefs().getString("Bluetooth_name2", null));
        // Back on the main screen, the connect button names the primary device.
        assertEquals("Connect to " + Start.BOARD_NAME, text(main.get(), R.id.BT_connect_button));
    }

    @Test
    public void setupSwitchesBluetoothOnAndOff() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        ActivityController<Activity> main = Start.launch();
        Activity setup = Start.open(main, R.id.BT_setup).get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        setup.findViewById(R.id.BT_Turn_On).performClick();
        // The adapter starts enabled, so the first tap only reports that it is on.
        assertEquals("Already on", ShadowToast.getTextOfLatestToast());

        tap(setup, "Off");
        assertFalse(adapter.isEnabled());
        assertEquals("Turned off", ShadowToast.getTextOfLatestToast());

        setup.findViewById(R.id.BT_Turn_On).performClick();
        // With the adapter off, turning it on goes through the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(setup).getNextStartedActivity().getAction());
        assertEquals("Turned on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupWithoutConnectPermissionAsksToPairInSettings() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        // Without BLUETOOTH_CONNECT, the list button only shows a toast and the list gets no
        // adapter.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<Activity> main = Start.launch();
        Activity setup = Start.open(main, R.id.BT_setup).get();
        setup.findViewById(R.id.BT_List_Devices).performClick();
        assertEquals("Make sure you pair the device using Bluetooth Settings", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ListView) setup.findViewById(R.id.BT_List)).getAdapter());
    }

    @Test
    public void connectShowsTheBoardsVolumeAndInputAndDisconnectTurnsRed() {
        List<Integer> colours = new ArrayList<>();
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        ActivityController<Activity> main = Start.launch();
        Start.pick(main, 0);
        // Registered after the main screen's receiver, so it sees the button as each status left it.
        LocalBroadcastManager.getInstance(main.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only link states, which begin with "/", are recorded; lines from the board are
                // not.
                if (intent.getStringExtra("message").startsWith("/")) colours.add(colour(main.get()));
            }
        }, new IntentFilter("BT_response"));
        main.get().findViewById(R.id.BT_connect_button).performClick();
        // An "I" line is the board's input reply, which arrives only after the link is up.
        Start.idleUntil(() -> text(main.get(), R.id.Received_text_data).startsWith("I"));
        // Yellow for "/Y", then green for "/G"; no "/R" came while connecting.
        assertEquals(List.of(Color.YELLOW, Color.GREEN), colours);
        // -30.0dB and the first input are the values the connected board's replies put on screen.
        assertEquals("-30.0dB", text(main.get(), R.id.textview1));
        assertTrue(((RadioButton) main.get().findViewById(R.id.radioButton1)).isChecked());
        assertEquals(MainActivity.BT_CONNECTED, ((MainActivity) main.get()).connection_status);

        main.get().findViewById(R.id.BT_disconnect_button).performClick();
        Start.idle();
        // Disconnecting ends in "/R", which turns the button red.
        assertEquals(Color.RED, colour(main.get()));
        assertEquals(MainActivity.BT_NOT_CONNECTED, ((MainActivity) main.get()).connection_status);
    }

    @Test
    public void aLinkThatFailsTurnsRed() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS, OTHER_NAME, OTHER_ADDRESS);
        ActivityController<Activity> main = Start.launch();
        Start.pick(main, 1);
        main.get().findViewById(R.id.BT_connect_button).performClick();
        // Received_text_data shows link states as well as board lines, so "/R" here marks the
        // failed link.
        Start.idleUntil(() -> text(main.get(), R.id.Received_text_data).equals("/R"));
        assertEquals(Color.RED, colour(main.get()));
    }

    @Test
    public void masterVolumeIsSentShownAndKeptAcrossStarts() {
        ActivityController<Activity> main = Start.connected();
        SeekBar slider = main.get().findViewById(R.id.seekBar);
        // Progress 120 is 0 dB and each step is 0.5 dB, so 118 shows -1.0dB and 119 shows -0.5dB.
        slider.setProgress(120);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // The label changes only after the board's reply, hence the wait.
        Start.idleUntil(() -> text(main.get(), R.id.textview1).equals("0.0dB"));

        tap(main.get(), "Volume down");
        tap(main.get(), "Volume down");
        assertEquals(118, slider.getProgress());
        Start.idleUntil(() -> text(main.get(), R.id.textview1).equals("-1.0dB"));
        tap(main.get(), "Volume up");
        assertEquals(119, slider.getProgress());
        Start.idleUntil(() -> text(main.get(), R.id.textview1).equals("-0.5dB"));

        main.pause().stop().destroy();
        // The saved code is the progress plus 40, so progress 119 is stored as 159.
        assertEquals(159, prefs().getInt("Saved_Volume_Code", 0));
        ActivityController<Activity> next = Start.launch();
        // A fresh launch turns the saved code back into progress 119.
        assertEquals(119, ((SeekBar) next.get().findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void inputSelectSendsItsCodeAndTheReplyChecksTheButton() {
        ActivityController<Activity> main = Start.connected();
        int[] buttons = {R.id.radioButton1, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4};
        // Counts down so that the first click, on radioButton4, moves away from radioButton1,
        // which connecting leaves checked. The reply "I003" then checks radioButton4.
        for (int i = 3; i >= 0; i--) {
            main.get().findViewById(buttons[i]).performClick();
            String reply = "I00" + i;
            Start.idleUntil(() -> text(main.get(), R.id.Received_text_data).startsWith(reply));
            assertTrue(((RadioButton) main.get().findViewById(buttons[i])).isChecked());
        }
    }

    @Test
    public void aReplyThatNeverComesHoldsUpTheNextReadOnlyForAWhile() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        MainActivity main = (MainActivity) Start.launch().get();
        ScreensTest.Written board = new ScreensTest.Written();
        // The Written service keeps each command and nothing answers, so each read waits until its
        // time runs out.
        main.mBT_Svc = board;
        // A "/G" link state starts the main screen's read-back.
        ScreensTest.reply("/G");
        Start.idleUntil(() -> board.commands.size() == 2);
        // "IFD" must still be sent after "ZFD" gets no reply, and only after it.
        assertEquals(List.of("ZFD", "IFD"), board.commands);
    }
}
