/*
 * Shows a ten-band equalizer screen whose sliders send band settings to a board through the bound
 * BT_Svc service, and whose sliders and labels are updated from the board's replies. Releasing a
 * slider after a touch writes one short ASCII command for that band. Replies arrive as local
 * broadcasts with the action "BT_response", and their "message" text drives mMessageReceiver. An
 * "S" message starts a readback of all ten bands, and the reset button writes position 5 to every
 * band. Both sequences run on worker threads that send one band at a time and wait for the
 * receiver to raise that band's done flag, while readback_lock keeps the two sequences from
 * overlapping. Slider releases and the reset button send nothing until onServiceConnected has set
 * mBT_Svc.
 */
package com.cyterex.Line_array;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.Semaphore;

/**
 * Lifecycle pairing: onCreate binds the service and registers the receiver, and onDestroy undoes
 * both, so every path that sends or receives band data lives between those two calls.
 */
public class EQ extends AppCompatActivity {

    /**
     * Bands go in rising frequency order, and that order matches the band digit 0 to 9 used in
     * both the commands and the replies. For example, mslider_1KHz is band 5.
     */
    SeekBar mslider_32Hz, mslider_64Hz, mslider_125Hz, mslider_250Hz, mslider_500Hz, mslider_1KHz, mslider_2KHz, mslider_4KHz, mslider_8KHz, mslider_16KHz;
    /**
     * Each label shows the reply text exactly as the board sent it. The label is not rebuilt from
     * the slider position, so a value with no matching slider position still shows its own text.
     */
    TextView mvalue_32Hz, mvalue_64Hz, mvalue_125Hz, mvalue_250Hz, mvalue_500Hz, mvalue_1KHz, mvalue_2KHz, mvalue_4KHz, mvalue_8KHz, mvalue_16KHz;
    Button EQ_reset_button;

    View view;

    /**
     * Every command goes through this reference. It is null before onServiceConnected runs and
     * again after onServiceDisconnected.
     */
    BT_Svc mBT_Svc;

    boolean isBind = false;
    Context mContext;

    /**
     * Each of these ten fields is written by its band's touch handler with the slider progress
     * that was just turned into a command.
     */
    int EQ_32_code;
    int EQ_64_code;
    int EQ_125_code;
    int EQ_250_code;
    int EQ_500_code;
    int EQ_1K_code;
    int EQ_2K_code;
    int EQ_4K_code;
    int EQ_8K_code;
    int EQ_16K_code;

    /**
     * Set by the receiver when the board answers for a band. The sequencing threads in
     * init_controls and reset_button poll these flags so that only one band request is outstanding
     * at a time, and take turns through readback_lock.
     */
    volatile boolean slider_32Hz_done = false;
    volatile boolean slider_64Hz_done = false;
    volatile boolean slider_125Hz_done = false;
    volatile boolean slider_250Hz_done = false;
    volatile boolean slider_500Hz_done = false;
    volatile boolean slider_1KHz_done = false;
    volatile boolean slider_2KHz_done = false;
    volatile boolean slider_4KHz_done = false;
    volatile boolean slider_8KHz_done = false;
    volatile boolean slider_16KHz_done = false;
    /**
     * Holds one permit. The readback thread and the reset thread each hold it for their whole
     * ten-band run, so their requests and done flags never interleave. A second "S" or reset that
     * arrives during a run waits, then does its own full run.
     */
    final Semaphore readback_lock = new Semaphore(1);

    boolean reset_done = false;


    /**
     * Binds the service, registers the reply receiver, then looks up the views and attaches one
     * release handler per slider.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.eq);

        EditText T = (EditText) findViewById(R.id.EQ_Title);
        // TYPE_NULL marks the title field as not taking typed input, so tapping it does not bring
        // up the soft keyboard.
        T.setInputType(InputType.TYPE_NULL);

        // bind to service
        Intent mintent = new Intent(this, BT_Svc.class);
        // Binding is asynchronous, so mBT_Svc stays null until onServiceConnected runs. Nothing is
        // sent before then.
        bindService(mintent, mConnection, Context.BIND_AUTO_CREATE);

        // register our listener
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("BT_response"));

        mslider_32Hz = (SeekBar) findViewById(R.id.slider_32Hz);
        mslider_64Hz = (SeekBar) findViewById(R.id.slider_64Hz);
        mslider_125Hz = (SeekBar) findViewById(R.id.slider_125Hz);
        mslider_250Hz = (SeekBar) findViewById(R.id.slider_250Hz);
        mslider_500Hz = (SeekBar) findViewById(R.id.slider_500Hz);
        mslider_1KHz = (SeekBar) findViewById(R.id.slider_1KHz);
        mslider_2KHz = (SeekBar) findViewById(R.id.slider_2KHz);
        mslider_4KHz = (SeekBar) findViewById(R.id.slider_4KHz);
        mslider_8KHz = (SeekBar) findViewById(R.id.slider_8KHz);
        mslider_16KHz = (SeekBar) findViewById(R.id.slider_16KHz);

        mvalue_32Hz = (TextView) findViewById(R.id.value_32Hz);
        mvalue_64Hz = (TextView) findViewById(R.id.value_64Hz);
        mvalue_125Hz = (TextView) findViewById(R.id.value_125Hz);
        mvalue_250Hz = (TextView) findViewById(R.id.value_250Hz);
        mvalue_500Hz = (TextView) findViewById(R.id.value_500Hz);
        mvalue_1KHz = (TextView) findViewById(R.id.value_1KHz);
        mvalue_2KHz = (TextView) findViewById(R.id.value_2KHz);
        mvalue_4KHz = (TextView) findViewById(R.id.value_4KHz);
        mvalue_8KHz = (TextView) findViewById(R.id.value_8KHz);
        mvalue_16KHz = (TextView) findViewById(R.id.value_16KHz);

        // Only onStopTrackingTouch sends, so a drag produces one command when the finger lifts
        // rather than one per step. Because onProgressChanged is empty, the setProgress calls made
        // by the receiver never send a command back to the board.
        mslider_32Hz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar mslider_32Hz, int progresValue, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar mslider_32Hz) {
            }

            // slider released after being moved by touch
            @Override
            public void onStopTrackingTouch(SeekBar mslider_32Hz) {
                // The command is "E0", then the band digit, then "0", then the progress in
                // lowercase hex. For example, progress 10 on this band gives "E000a", and progress
                // 5 gives "E0005".
                EQ_32_code = mslider_32Hz.getProgress();
                String command_code = "E000"+Integer.toHexString(EQ_32_code);
                byte[] send = command_code.getBytes();
                // If the service is not bound, the release sends nothing. The field above still
                // keeps the new progress.
                if (mBT_Svc != null) mBT_Svc.write(send);
            }
        });

        mslider_64Hz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar mslider_64Hz, int progresValue, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar mslider_64Hz) {
            }

            // slider released after being moved by touch
            @Override
            public void onStopTrackingTouch(SeekBar mslider_64Hz) {
                EQ_64_code = mslider_64Hz.getProgress();
                // Band digit 1. For example, progress 0 here gives "E0100".
                String command_code = "E010"+Integer.toHexString(EQ_64_code);
                byte[] send = command_code.getBytes();
                if (mBT_Svc != null) mBT_Svc.write(send);
            }
        });

        mslider_125Hz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar mslider_125Hz, int progresValue, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar mslider_125Hz) {
            }

            // slider released after being moved by touch
            @Override
            public void onStopTrackingTouch(SeekBar mslider_125Hz) {
                EQ_125_code = mslider_125Hz.getProgress();
                // Band digit 2. For example, progress 7 gives "E0207".
                String command_code = "E020"+Integer.toHexString(EQ_125_code);
                byte[] send = command_code.getBytes();
                if (mBT_Svc != null) mBT_Svc.write(send);
            }

        });
        mslider_250Hz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar mslider_250Hz, int progresValue, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar mslider_250Hz) {
            }

            // slider released after being moved by touch
            @Override
            public void onStopTrackingTouch(SeekBar mslider_250Hz) {
                EQ_250_code = mslider_250Hz.getProgress();
                // Band digit 3. For example, progress 10 gives "E030a".
                String command_code = "E030"+Integer.toHexString(EQ_250_code);
                byte[] send = command_code.getBytes();
                if (mBT_Svc != null) mBT_Svc.write(send);
            }
        });

        mslider_500Hz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar mslider_500Hz, int progresValue, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar mslider_500Hz) {
            }

            // slider released after being moved by touch
            @Override
            public void onStopTrackingTouch(SeekBar mslider_500Hz) {
                EQ_500_code = mslider_500Hz.getProgress();
                // Band digit 4, in the same format as the other bands.
                String command_code = "E040"+Integer.toHexString(EQ_500_code);
                byte[] send = command_code.getBytes();
                if (mBT_Svc != null) mBT_Svc.write(send);
            }
        });
        mslider_1KHz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar mslider_1KHz, int progresValue, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar mslider_1KHz) {
            }

            // slider released after being moved by touch
            @Override
            public void onStopTrackingTouch(SeekBar mslider_1KHz) {
                EQ_1K_code = mslider_1KHz.getProgress();
                // Band digit 5. For example, progress 5, the 0 dB position, gives "E0505".
                String command_code = "E050"+Integer.toHexString(EQ_1K_code);
                byte[] send = command_code.getBytes();
                if (mBT_Svc != null) mBT_Svc.write(send);
            }
        });
        mslider_2KHz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar mslider_2KHz, int progresValue, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar mslider_2KHz) {
            }

            // slider released after being moved by touch
            @Override
            public void onStopTrackingTouch(SeekBar mslider_2KHz) {
                EQ_2K_code = mslider_2KHz.getProgress();
                // Band digit 6, in the same format as the other bands.
                String command_code = "E060"+Integer.toHexString(EQ_2K_code);
                byte[] send = command_code.getBytes();
                if (mBT_Svc != null) mBT_Svc.write(send);
            }
        });

        mslider_4KHz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar mslider_4KHz, int progresValue, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar mslider_4KHz) {
            }

            // slider released after being moved by touch
            @Override
            public void onStopTrackingTouch(SeekBar mslider_4KHz) {
                EQ_4K_code = mslider_4KHz.getProgress();
                // Band digit 7, in the same format as the other bands.
                String command_code = "E070"+Integer.toHexString(EQ_4K_code);
                byte[] send = command_code.getBytes();
                if (mBT_Svc != null) mBT_Svc.write(send);
            }
        });

        mslider_8KHz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar mslider_8KHz, int progresValue, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar mslider_8KHz) {
            }

            // slider released after being moved by touch
            @Override
            public void onStopTrackingTouch(SeekBar mslider_8KHz) {
                EQ_8K_code = mslider_8KHz.getProgress();
                // Band digit 8, in the same format as the other bands.
                String command_code = "E080"+Integer.toHexString(EQ_8K_code);
                byte[] send = command_code.getBytes();
                if (mBT_Svc != null) mBT_Svc.write(send);
            }
        });
        mslider_16KHz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar mslider_16KHz, int progresValue, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar mslider_16KHz) {
            }

            // slider released after being moved by touch
            @Override
            public void onStopTrackingTouch(SeekBar mslider_16KHz) {
                EQ_16K_code = mslider_16KHz.getProgress();
                // Band digit 9, the last band. For example, progress 2 gives "E0902".
                String command_code = "E090"+Integer.toHexString(EQ_16K_code);
                byte[] send = command_code.getBytes();
                if (mBT_Svc != null) mBT_Svc.write(send);
            }
        });
    }


    /**
     * Asks the board for the current value of each band, in order from 32 Hz to 16 KHz. This runs
     * on a worker thread because each step blocks until the receiver marks that band as answered.
     * If a band never gets a reply, the loop gives up after BT_Svc.REPLY_TIMEOUT ms and goes on to
     * the next band; the waits end when the screen is destroyed.
     */
    void init_controls(){
        // Each call starts a new thread and returns at once. This matters because the caller is
        // the receiver, and the replies this thread waits for come through that same receiver.
        new Thread(){
            public void run(){
                // The lock is taken before any flag is cleared, so a reset that is running
                // finishes its own waits before this readback touches the flags.
                readback_lock.acquireUninterruptibly();
                // Poll interval in milliseconds. Each wait below checks its flag about every 20
                // ms.
                int delay_amt = 20;
                // clear flags
                reset_done_flags();
                // request LBA board ini value for 32Hz
                String command_code = "E00FD";
                byte[] send = command_code.getBytes();
                // The flag is cleared just before the request. A reply for this band that arrived
                // earlier, for example during the previous band's wait, is then ignored, and the
                // loop below needs a fresh one.
                slider_32Hz_done = false;
                // A readback request uses the same "E0" plus band digit prefix as a set command,
                // followed by "FD" where the value would be.
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_32Hz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    // waited counts sleeps of delay_amt, not wall-clock time, so an overrunning
                    // sleep makes the real wait somewhat longer than REPLY_TIMEOUT.
                    SystemClock.sleep(delay_amt);
                }
                // request LBA board ini value for 64Hz
                command_code = "E01FD";
                send = command_code.getBytes();
                // Same request-then-wait step for band 1. Each band waits for its own flag only,
                // so a reply for any other band does not end this wait.
                slider_64Hz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_64Hz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // request LBA board ini value for 125Hz
                command_code = "E02FD";
                send = command_code.getBytes();
                slider_125Hz_done = false;
                // Band 2 request. The steps are strictly sequential, so the total time grows with
                // each band that times out.
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_125Hz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // request LBA board ini value for 250Hz
                command_code = "E03FD";
                send = command_code.getBytes();
                slider_250Hz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_250Hz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // request LBA board ini value for 500Hz
                command_code = "E04FD";
                send = command_code.getBytes();
                slider_500Hz_done = false;
                // Band 4 request. Its flag is cleared immediately before the write, as for every
                // band.
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_500Hz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // request LBA board ini value for 1 KHz
                command_code = "E05FD";
                send = command_code.getBytes();
                slider_1KHz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_1KHz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // request LBA board ini value for 2 KHz
                command_code = "E06FD";
                send = command_code.getBytes();
                slider_2KHz_done = false;
                // Band 6 request. Its reply is matched by the digit "6" in the receiver's switch.
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_2KHz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // request LBA board ini value for 4 KHz
                command_code = "E07FD";
                send = command_code.getBytes();
                slider_4KHz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_4KHz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // request LBA board ini value for 8 KHz
                command_code = "E08FD";
                send = command_code.getBytes();
                slider_8KHz_done = false;
                // Band 8 request. Its reply is matched by the digit "8" in the receiver's switch.
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_8KHz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // request LBA board ini value for 16 KHz
                command_code = "E09FD";
                send = command_code.getBytes();
                slider_16KHz_done = false;
                // Band 9 is the last request. Its wait ends the sequence before the lock is
                // released.
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_16KHz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // Releasing the permit lets a queued readback or reset start. Without the release,
                // every later sequence would block forever at acquire.
                readback_lock.release();
            }
        }.start();
    }


    // Intent receiver from the service - handles responses from the LBA DSP board
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The text the service put under the "message" extra. All parsing below works on this
            // string.
            String message = intent.getStringExtra("message");
            String band, HCI_value;
            int slider_value;

            // check for 'S' indicating start of (re)initialization
            if (message.startsWith("S")) {
                // Writes a debug log entry tagged "EQ" before starting the readback thread.
                Log.d("EQ", "received S message; init_controls");
                // The checks in this method are separate ifs, not else-ifs, so one message can
                // match several of them. For example, a message that starts with "S" and contains
                // "$" does both.
                init_controls();
            }

            // check for 'E' for response to EQ parameter request (E)
            if (message.startsWith("E")) {

                // A reply looks like "E" + band digit + value text. For example, "E3 +4" gives
                // band "3" and HCI_value " +4". The value text is shown on the label exactly as
                // received.
                HCI_value = message.substring(2);      // get rid of the 'E' and the band byte
                // In a reply the band digit is at index 1, while in a command it is at index 2
                // after "E0".
                band = message.substring(1,2);  // save the band byte {0 = 32 Hz ... 9 = 16 KHz}
                // A band text other than "0" to "9" matches no case. Nothing is updated and no
                // flag is set, so a sequence waiting on a band runs on to its timeout.
                switch (band) {
                    case "0":  // 32 Hz
                        // The label, then the slider, then the flag. The flag is raised last, so a
                        // waiting thread moves on only after this band's views hold the reply.
                        mvalue_32Hz.setText(HCI_value);
                        slider_value = get_slider_position_from_HCI_value(HCI_value);
                        // setProgress reaches only the empty onProgressChanged, so this update
                        // sends nothing back to the board.
                        mslider_32Hz.setProgress(slider_value);
                        // Raising the flag ends the wait for band 0 in whichever sequence holds
                        // readback_lock.
                        slider_32Hz_done = true;
                        break;
                    case "1":  // 64 Hz
                        mvalue_64Hz.setText(HCI_value);
                        slider_value = get_slider_position_from_HCI_value(HCI_value);
                        mslider_64Hz.setProgress(slider_value);
                        // Raising the flag ends the wait for band 1 in whichever sequence holds
                        // readback_lock.
                        slider_64Hz_done = true;
                        break;

                    case "2":  // 125 Hz
                        mvalue_125Hz.setText(HCI_value);
                        slider_value = get_slider_position_from_HCI_value(HCI_value);
                        // The reply text, for example " -6", maps to position 2.
                        mslider_125Hz.setProgress(slider_value);
                        slider_125Hz_done = true;
                        break;
                     case "3":  // 250 Hz
                        mvalue_250Hz.setText(HCI_value);
                        slider_value = get_slider_position_from_HCI_value(HCI_value);
                        mslider_250Hz.setProgress(slider_value);
                        slider_250Hz_done = true;
                        break;
                    case "4":  // 500 Hz
                        mvalue_500Hz.setText(HCI_value);
                        slider_value = get_slider_position_from_HCI_value(HCI_value);
                        // The reply text, for example "+10", maps to position 10.
                        mslider_500Hz.setProgress(slider_value);
                        slider_500Hz_done = true;
                        break;
                    case "5":  // 1 kHz
                        mvalue_1KHz.setText(HCI_value);
                        slider_value = get_slider_position_from_HCI_value(HCI_value);
                        // The reply text, for example "  0", maps to position 5.
                        mslider_1KHz.setProgress(slider_value);
                        slider_1KHz_done = true;
                        break;
                    case "6":  // 2KHz
                        mvalue_2KHz.setText(HCI_value);
                        slider_value = get_slider_position_from_HCI_value(HCI_value);
                        mslider_2KHz.setProgress(slider_value);
                        slider_2KHz_done = true;
                        break;
                    case "7":  // 4 KHz
                        mvalue_4KHz.setText(HCI_value);
                        slider_value = get_slider_position_from_HCI_value(HCI_value);
                        // The reply text, for example " +4", maps to position 7.
                        mslider_4KHz.setProgress(slider_value);
                        slider_4KHz_done = true;
                        break;
                    case "8":  // 8 KHz
                        mvalue_8KHz.setText(HCI_value);
                        slider_value = get_slider_position_from_HCI_value(HCI_value);
                        mslider_8KHz.setProgress(slider_value);
                        slider_8KHz_done = true;
                        break;
                    case "9":  // 16KHz
                        mvalue_16KHz.setText(HCI_value);
                        slider_value = get_slider_position_from_HCI_value(HCI_value);
                        mslider_16KHz.setProgress(slider_value);
                        // Setting band 9's flag ends the last wait of a readback or reset.
                        slider_16KHz_done = true;
                        break;
                }
            }
            // check for '$' marking a DSP reset
            if (message.contains("$")) {
                // Shown regardless of what the message starts with. For example, an "E" reply that
                // also contains "$" both updates a band and shows this notice.
                Toast.makeText(getBaseContext(), "DSP Reset Detected", Toast.LENGTH_SHORT).show();
            }
        }
    };


    //
    //  Map slider range as follows:
    //      slider val
    //      0           -10
    //      1           -8
    //      2           -6
    //      3           -4
    //      4           -2
    //      5            0
    //      6            2
    //      7            4
    //      8            6
    //      9            8
    //      10           10
    //
    int get_slider_position_from_HCI_value(String HCI_value) {
        int pos;
        // Only the first three characters are compared, so any text after them is ignored. Each
        // case follows pos = (dB + 10) / 2. For example, " +4" gives (4 + 10) / 2 = 7, and "-10"
        // gives 0. Single-digit values need their sign padded to three characters, as in " -8".
        switch (HCI_value.substring(0,3)) {
            case "-10": pos = 0; break;
            case " -8": pos = 1; break;
            case " -6": pos = 2; break;
            case " -4": pos = 3; break;
            case " -2": pos = 4; break;
            case "  0": pos = 5; break;
            case " +2": pos = 6; break;
            case " +4": pos = 7; break;
            case " +6": pos = 8; break;
            case " +8": pos = 9; break;
            case "+10": pos = 10; break;
            // Text that matches none of the cases maps to position 5, 0 dB.
            default: pos = 5; break;
        }
        // Always in the range 0 to 10, which matches the positions that the touch handlers turn
        // into hex values "0" to "a".
        return pos;
    }


    /**
     * Returns without starting a thread while the service is unbound. Otherwise it sets every band
     * to position 5 in band order, waiting for each band's reply before sending the next.
     */
    public void reset_button(View view) {
        if (mBT_Svc == null) return;
        new Thread(){
            public void run(){
                // Waits for a running readback to finish, so the two runs never overlap on the
                // flags.
                readback_lock.acquireUninterruptibly();
                int delay_amt = 20;
                // local variables
                int reset_value = 5;
                // clear flags
                reset_done_flags();
                // 32 Hz
                String command_code = "E000"+Integer.toHexString(reset_value);
                // Position 5 is 0 dB in the mapping above, and toHexString(5) is "5", so this
                // band's command is "E0005".
                byte[] send = command_code.getBytes();
                // This runs on the worker thread, once mBT_Svc is bound.
                slider_32Hz_done = false;
                // The board's reply for band 0, handled by the receiver, sets the flag and moves
                // the slider to its reported position.
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_32Hz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    // Same polling wait as in the readback. On timeout the sequence moves on to
                    // the next band.
                    SystemClock.sleep(delay_amt);
                }
                // 64 Hz
                command_code = "E010"+Integer.toHexString(reset_value);
                // Band 1 gets "E0105".
                send = command_code.getBytes();
                slider_64Hz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_64Hz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // 125 Hz
                command_code = "E020"+Integer.toHexString(reset_value);
                // Band 2 gets "E0205".
                send = command_code.getBytes();
                slider_125Hz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_125Hz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // 250 Hz
                command_code = "E030"+Integer.toHexString(reset_value);
                send = command_code.getBytes();
                slider_250Hz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_250Hz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // 500 Hz
                command_code = "E040"+Integer.toHexString(reset_value);
                // Band 4 gets "E0405".
                send = command_code.getBytes();
                slider_500Hz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_500Hz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // 1 KHz
                command_code = "E050"+Integer.toHexString(reset_value);
                send = command_code.getBytes();
                slider_1KHz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_1KHz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // 2 KHz
                command_code = "E060"+Integer.toHexString(reset_value);
                // Band 6 gets "E0605".
                send = command_code.getBytes();
                slider_2KHz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_2KHz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // 4 KHz
                command_code = "E070"+Integer.toHexString(reset_value);
                send = command_code.getBytes();
                slider_4KHz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_4KHz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // 8 KHz
                command_code = "E080"+Integer.toHexString(reset_value);
                // Band 8 gets "E0805".
                send = command_code.getBytes();
                slider_8KHz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_8KHz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // 16 KHz
                command_code = "E090"+Integer.toHexString(reset_value);
                // Band 9 gets "E0905", the last command of the reset.
                send = command_code.getBytes();
                slider_16KHz_done = false;
                mBT_Svc.write(send);
                // wait for response
                for (int waited = 0; !slider_16KHz_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt) {
                    SystemClock.sleep(delay_amt);
                }
                // Releasing the permit lets a readback that was held back by this reset go ahead.
                readback_lock.release();
            }
        }.start();
    }

    /**
     * Both sequences call this only after taking readback_lock, so neither clears flags while the
     * other is still waiting on them.
     */
    public void reset_done_flags() {
        slider_32Hz_done = false;
        slider_64Hz_done = false;
        slider_125Hz_done = false;
        slider_250Hz_done = false;
        slider_500Hz_done = false;
        slider_1KHz_done = false;
        slider_2KHz_done = false;
        slider_4KHz_done = false;
        slider_8KHz_done = false;
        slider_16KHz_done = false;
    }


    // handle service binding
    public ServiceConnection mConnection = new ServiceConnection() {

        //  called when service unexpectedly disconnects
        public void onServiceDisconnected(ComponentName name) {
            // mBT_Svc is set to null here, so a slider release after a disconnect sends nothing
            // until the service is bound again.
            isBind = false;
            // Once mBT_Svc is null again, the reset button returns at once.
            mBT_Svc = null;
        }

        // once bound, get the BT_Svc instance through the binder returned by the service
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBind = true;
            // This requires the binder passed in by BT_Svc to be a BT_Svc.Local_Service. A binder
            // of any other type would throw ClassCastException here.
            BT_Svc.Local_Service mLocalBinder = (BT_Svc.Local_Service) service;
            // From here on, slider releases and the reset button can write through this reference.
            mBT_Svc = mLocalBinder.getService();
        }
    };


    // make sure to unregister the receiver when the activity is destroyed.
    protected void onDestroy() {

        // Unregister since the activity is going away
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // The binding made in onCreate stays registered after a disconnect, so it is released
        // whatever isBind says.
        unbindService(mConnection);
        // Once onDestroy has run, isDestroyed() returns true, which ends any wait loop that is
        // still polling.
        isBind = false;
        // Calling the superclass completes the platform's destroy handling after this activity's
        // own cleanup.
        super.onDestroy();
    }


}
