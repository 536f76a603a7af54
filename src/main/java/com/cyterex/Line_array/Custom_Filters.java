/*
 * Shows 24 filter settings of a device reached through the bound BT_Svc service: six rows of four
 * buttons each, for type, frequency, Q and gain. A tap sends that slot's code with the suffix FF,
 * and a long press sends it with FE, both through Send_command. Device replies arrive as local
 * "BT_response" broadcasts. The receiver writes each reported value into the matching button and
 * raises that slot's volatile done flag. A reply starting with "S" makes init_controls query all
 * 24 slots in turn on a background thread that polls those flags, and reset_custom_filters does
 * the same for the six type slots. The readback_lock semaphore keeps these two sequences from
 * running at the same time, and nothing is written until onServiceConnected has set mBT_Svc.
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
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.Semaphore;

/**
 * Its state is split between the main thread and background threads. The receiver and the button
 * listeners run on the main thread. Threads started by init_controls and reset_custom_filters only
 * send requests and poll the done flags, and never touch a view.
 */
public class Custom_Filters extends AppCompatActivity {

    /**
     * Each row of four buttons maps to four consecutive slots in the order type, frequency, Q,
     * gain. The Shared1 row uses request slots 00 to 03 and reply characters 0 to 3. A button's
     * text is whatever the device last reported for its slot, because the receiver overwrites it
     * on every reply.
     */
    Button Shared1_type;
    Button Shared1_freq;
    Button Shared1_Q;
    Button Shared1_gain;

    /**
     * STweeter row: request slots 04 to 07, reply characters 4 to 7.
     */
    Button STweeter_type;
    Button STweeter_freq;
    Button STweeter_Q;
    Button STweeter_gain;

    /**
     * Tweeter row: request slots 08 to 0B, reply characters 8, 9, A and B.
     */
    Button Tweeter_type;
    Button Tweeter_freq;
    Button Tweeter_Q;
    Button Tweeter_gain;

    /**
     * Mid row: request slots 0C to 0F, reply characters C to F.
     */
    Button Mid_type;
    Button Mid_freq;
    Button Mid_Q;
    Button Mid_gain;

    /**
     * Woofer row: request slots 10 to 13, reply characters G to J.
     */
    Button Woofer_type;
    Button Woofer_freq;
    Button Woofer_Q;
    Button Woofer_gain;

    /**
     * Sub row: request slots 14 to 17, reply characters K to N.
     */
    Button Sub_type;
    Button Sub_freq;
    Button Sub_Q;
    Button Sub_gain;

    Context mContext;
    View view;

    /**
     * Set by onServiceConnected and set back to null by onServiceDisconnected. Send_command and
     * reset_custom_filters test it for null before they send anything.
     */
    BT_Svc mBT_Svc;
    /**
     * Assigned only in the two mConnection callbacks, true while the service connection is live.
     */
    boolean isBind = false;

    /**
     * One flag per slot. The receiver sets it on the main thread, and a readback thread clears it
     * and then polls it. They are volatile so that a write on one thread is seen by the polling
     * loop on the other; without that, the Java memory model would let a loop keep reading a stale
     * false until its timeout.
     */
    volatile boolean Shared1_type_done;
    volatile boolean Shared1_freq_done;
    volatile boolean Shared1_Q_done;
    volatile boolean Shared1_gain_done;
    volatile boolean STweeter_type_done;
    volatile boolean STweeter_freq_done;
    volatile boolean STweeter_Q_done;
    volatile boolean STweeter_gain_done;
    volatile boolean Tweeter_type_done;
    volatile boolean Tweeter_freq_done;
    volatile boolean Tweeter_Q_done;
    volatile boolean Tweeter_gain_done;
    volatile boolean Mid_type_done;
    volatile boolean Mid_freq_done;
    volatile boolean Mid_Q_done;
    volatile boolean Mid_gain_done;
    volatile boolean Woofer_type_done;
    volatile boolean Woofer_freq_done;
    volatile boolean Woofer_Q_done;
    volatile boolean Woofer_gain_done;
    volatile boolean Sub_type_done;
    volatile boolean Sub_freq_done;
    volatile boolean Sub_Q_done;
    volatile boolean Sub_gain_done;
    /** Lets one read-back or reset run at a time, as they share the done flags. */
    final Semaphore readback_lock = new Semaphore(1);

    /**
     * LocalBroadcastManager delivers onReceive on the main thread, so setting button text here is
     * allowed. The readback threads depend on this receiver to end their waits, which is why they
     * must never run on the main thread themselves.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");

            // A reply starting with "S" restarts the full readback of all 24 controls on a
            // background thread. Each call to init_controls starts a new thread, so two "S"
            // messages in a row start two readbacks, and the second waits for the first to end.
            if (message.startsWith("S"))
            {
                init_controls();
            }
            // Replies have the form Q, one slot character, then the value text. For example,
            // "QG12" picks case "G", sets Woofer_type's text to "12" and raises Woofer_type_done.
            if (message.startsWith("Q"))
            {
                // Everything after the slot character is the value, so a two-character reply sets
                // the button to empty text but still marks the slot done.
                String HCI_value = message.substring(2);
                // The slot character runs 0 to 9 and then A to N, giving 24 values in slot order.
                // A character outside that set matches no case, changes nothing and raises no
                // flag, so a readback waiting on that slot runs to its timeout.
                switch (message.substring(1,2))
                {
                    case "0":
                        // The value is stored as plain text, and no parsing or range check is done
                        // here.
                        Shared1_type.setText(HCI_value);
                        // Replies set the done flag even when nobody is waiting, for example after
                        // a click. So each wait clears its flag before it sends its request.
                        Shared1_type_done = true;
                        break;

                    case "1":
                        Shared1_freq.setText(HCI_value);
                        Shared1_freq_done = true;
                        break;
                    case "2":
                        Shared1_Q.setText(HCI_value);
                        Shared1_Q_done = true;
                        break;
                    case "3":
                        Shared1_gain.setText(HCI_value);
                        Shared1_gain_done = true;
                        break;
                    case "4":
                        // substring(2) yields the same text that HCI_value holds.
                        STweeter_type.setText(message.substring(2));
                        STweeter_type_done = true;
                        break;
                    case "5":
                        STweeter_freq.setText(message.substring(2));
                        STweeter_freq_done = true;
                        break;
                    case "6":
                        STweeter_Q.setText(message.substring(2));
                        STweeter_Q_done = true;
                        break;
                    case "7":
                        STweeter_gain.setText(message.substring(2));
                        STweeter_gain_done = true;
                        break;
                    case "8":
                        Tweeter_type.setText(message.substring(2));
                        Tweeter_type_done = true;
                        break;
                    case "9":
                        Tweeter_freq.setText(message.substring(2));
                        Tweeter_freq_done = true;
                        break;
                    // "A" is index 10 in the reply sequence and answers request slot 0A, so the
                    // two codes still look alike up to F.
                    case "A":
                        Tweeter_Q.setText(message.substring(2));
                        Tweeter_Q_done = true;
                        break;
                    case "B":
                        Tweeter_gain.setText(message.substring(2));
                        Tweeter_gain_done = true;
                        break;
                    case "C":
                        Mid_type.setText(message.substring(2));
                        Mid_type_done = true;
                        break;
                    case "D":
                        Mid_freq.setText(message.substring(2));
                        Mid_freq_done = true;
                        break;
                    case "E":
                        Mid_Q.setText(message.substring(2));
                        Mid_Q_done = true;
                        break;
                    case "F":
                        Mid_gain.setText(message.substring(2));
                        Mid_gain_done = true;
                        break;
                    // "G" is index 16 in the 0 to 9, A to N sequence, and the matching request
                    // slot is written 10, which is 16 read as hex. From here on the reply
                    // character and the request code no longer look alike: J answers 13, K answers
                    // 14, and N answers 17.
                    case "G":
                        Woofer_type.setText(message.substring(2));
                        Woofer_type_done = true;
                        break;
                    case "H":
                        Woofer_freq.setText(message.substring(2));
                        Woofer_freq_done = true;
                        break;
                    case "I":
                        Woofer_Q.setText(message.substring(2));
                        Woofer_Q_done = true;
                        break;
                    case "J":
                        Woofer_gain.setText(message.substring(2));
                        Woofer_gain_done = true;
                        break;
                    case "K":
                        Sub_type.setText(message.substring(2));
                        Sub_type_done = true;
                        break;
                    case "L":
                        Sub_freq.setText(message.substring(2));
                        Sub_freq_done = true;
                        break;
                    case "M":
                        Sub_Q.setText(message.substring(2));
                        Sub_Q_done = true;
                        break;
                    case "N":
                        Sub_gain.setText(message.substring(2));
                        Sub_gain_done = true;
                        break;

                }
            }
            // This tests for "$" anywhere in the message, not only as a prefix, and it runs after
            // the slot update. A slot reply that also contains "$" therefore updates its button
            // and shows the toast.
            if (message.contains("$"))
            {
                // Only a notice is shown here. No readback starts and no flag changes unless the
                // same message also matched "S" or "Q".
                Toast.makeText(getBaseContext(), "DSP Reset Detected", Toast.LENGTH_SHORT).show();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_filters);

        // InputType.TYPE_NULL gives these caption fields no input type, so the soft keyboard is
        // not brought up to edit them.
        EditText cap = (EditText)findViewById(R.id.Custom_filter_title);
        cap.setInputType(InputType.TYPE_NULL);

        EditText label = (EditText)findViewById(R.id.Driver_caption);
        label.setInputType(InputType.TYPE_NULL);
        EditText freq_label = (EditText)findViewById(R.id.Filter_Freq_caption);
        freq_label.setInputType(InputType.TYPE_NULL);
        EditText type_label = (EditText)findViewById(R.id.Filter_Type_caption);
        type_label.setInputType(InputType.TYPE_NULL);
        EditText Q_label = (EditText)findViewById(R.id.Filter_Q_caption);
        Q_label.setInputType(InputType.TYPE_NULL);
        EditText gain_label = (EditText)findViewById(R.id.Filter_Gain_caption);
        gain_label.setInputType(InputType.TYPE_NULL);

        // The same pattern repeats for all 24 buttons: a tap calls the slot's next_ method and a
        // long press calls its previous_ method. Neither updates the button itself; the text only
        // changes when the device's reply reaches the receiver.
        Shared1_type = findViewById(R.id.Shared_type);
        Shared1_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Shared1_type();
            }
        });
        Shared1_type.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The haptic pulse is played before the command is sent, so the user feels it even
                // when the service is not bound and Send_command drops the command.
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Shared1_type();
                // Returning true consumes the long press, so Android does not also deliver a click
                // and the slot does not get an FF right after its FE.
                return true;
            }
        });
        Shared1_freq = findViewById(R.id.Shared_freq);
        Shared1_freq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Shared1_freq();
            }
        });
        Shared1_freq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Shared1_freq();
                return true;
            }
        });
        Shared1_Q = findViewById(R.id.Shared_Q);
        Shared1_Q.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Shared1_Q();
            }
        });
        Shared1_Q.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Shared1_Q();
                return true;
            }
        });
        Shared1_gain = findViewById(R.id.Shared_gain);
        Shared1_gain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Shared1_gain();
            }
        });
        Shared1_gain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Shared1_gain();
                return true;
            }
        });

        // STweeter row, slots 04 to 07.
        STweeter_type = findViewById(R.id.ST_type);
        STweeter_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_STweeter_type();
            }
        });
        STweeter_type.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_STweeter_type();
                return true;
            }
        });
        STweeter_freq = findViewById(R.id.ST_freq);
        STweeter_freq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_STweeter_freq();
            }
        });
        STweeter_freq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_STweeter_freq();
                return true;
            }
        });
        STweeter_Q = findViewById(R.id.ST_Q);
        STweeter_Q.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_STweeter_Q();
            }
        });
        STweeter_Q.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_STweeter_Q();
                return true;
            }
        });
        STweeter_gain = findViewById(R.id.ST_gain);
        STweeter_gain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_STweeter_gain();
            }
        });
        STweeter_gain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_STweeter_gain();
                return true;
            }
        });
        // Tweeter row, slots 08 to 0B.
        Tweeter_type = findViewById(R.id.T_type);
        Tweeter_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Tweeter_type();
            }
        });
        Tweeter_type.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Tweeter_type();
                return true;
            }
        });
        Tweeter_freq = findViewById(R.id.T_freq);
        Tweeter_freq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Tweeter_freq();
            }
        });
        Tweeter_freq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Tweeter_freq();
                return true;
            }
        });
        Tweeter_Q = findViewById(R.id.T_Q);
        Tweeter_Q.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Tweeter_Q();
            }
        });
        Tweeter_Q.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Tweeter_Q();
                return true;
            }
        });
        Tweeter_gain = findViewById(R.id.T_gain);
        Tweeter_gain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Tweeter_gain();
            }
        });
        Tweeter_gain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Tweeter_gain();
                return true;
            }
        });
        // Mid row, slots 0C to 0F.
        Mid_type = findViewById(R.id.M_type);
        Mid_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Mid_type();
            }
        });
        Mid_type.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Mid_type();
                return true;
            }
        });
        Mid_freq = findViewById(R.id.M_freq);
        Mid_freq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Mid_freq();
            }
        });
        Mid_freq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Mid_freq();
                return true;
            }
        });
        Mid_Q = findViewById(R.id.M_Q);
        Mid_Q.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Mid_Q();
            }
        });
        Mid_Q.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Mid_Q();
                return true;
            }
        });
        Mid_gain = findViewById(R.id.M_gain);
        Mid_gain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Mid_gain();
            }
        });
        Mid_gain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Mid_gain();
                return true;
            }
        });
        // Woofer row, slots 10 to 13.
        Woofer_type = findViewById(R.id.W_type);
        Woofer_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Woofer_type();
            }
        });
        Woofer_type.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Woofer_type();
                return true;
            }
        });
        Woofer_freq = findViewById(R.id.W_freq);
        Woofer_freq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Woofer_freq();
            }
        });
        Woofer_freq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Woofer_freq();
                return true;
            }
        });
        Woofer_Q = findViewById(R.id.W_Q);
        Woofer_Q.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Woofer_Q();
            }
        });
        Woofer_Q.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Woofer_Q();
                return true;
            }
        });
        Woofer_gain = findViewById(R.id.W_gain);
        Woofer_gain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Woofer_gain();
            }
        });
        Woofer_gain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Woofer_gain();
                return true;
            }
        });
        // Sub row, slots 14 to 17.
        Sub_type = findViewById(R.id.S_type);
        Sub_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Sub_type();
            }
        });
        Sub_type.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Sub_type();
                return true;
            }
        });
        Sub_freq = findViewById(R.id.S_freq);
        Sub_freq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Sub_freq();
            }
        });
        Sub_freq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Sub_freq();
                return true;
            }
        });
        Sub_Q = findViewById(R.id.S_Q);
        Sub_Q.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Sub_Q();
            }
        });
        Sub_Q.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Sub_Q();
                return true;
            }
        });
        Sub_gain = findViewById(R.id.S_gain);
        Sub_gain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Sub_gain();
            }
        });
        Sub_gain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Sub_gain();
                return true;
            }
        });
        // Binding is asynchronous. mBT_Svc stays null until onServiceConnected runs, so no
        // command is sent before then. onDestroy unbinds.
        Intent mintent = new Intent(this, BT_Svc.class);
        // BIND_AUTO_CREATE starts the service if it is not already running, so the binding does
        // not depend on something else having started it.
        bindService(mintent, mConnection, Context.BIND_AUTO_CREATE);
        // The receiver is registered in onCreate and removed in onDestroy, so replies update the
        // buttons for the whole life of the screen. That includes replies that arrive before
        // onServiceConnected.
        LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver),
                new IntentFilter("BT_response")
        );
    }
        /**
         * Reads back every filter setting in slot order, 00 through 17, using the "FD" query
         * suffix. It sends one request and then waits for that slot's reply before sending the
         * next, so replies never overlap and each one lands in its own flag. A reply that never
         * comes is given up after BT_Svc.REPLY_TIMEOUT ms, and the waits end with the screen.
         */
        void init_controls()
        {
            // The readback runs on its own thread because every wait below sleeps. If it ran on
            // the main thread, it would block the very receiver that sets the done flags, and
            // every slot would sit out its full timeout.
            Thread dsp_setup = new Thread(){
                @Override
                public void run() {
                    // This blocks until any running reset or earlier readback releases the permit.
                    // Interrupts are ignored, so the thread never skips the lock and always
                    // reaches the release at the end.
                    readback_lock.acquireUninterruptibly();
                    // Each wait loop checks its flag every 20 ms.
                    int delay_amt = 20;
                    String command_code = "Q00FD";
                    // The command is plain ASCII, so getBytes gives one byte per character, five
                    // bytes here.
                    byte[] send = command_code.getBytes();
                    Shared1_type_done = false;
                    mBT_Svc.write(send);
                    // The flag is cleared before the request, so the wait is for a fresh reply on
                    // this slot.
                    for (int waited = 0; !Shared1_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    // A new request goes out only after the previous slot's wait has ended. At
                    // most one readback request is outstanding at a time, and the worst case for
                    // the whole sequence is 24 full timeouts.
                    command_code = "Q01FD";
                    send = command_code.getBytes();
                    Shared1_freq_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Shared1_freq_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q02FD";
                    send = command_code.getBytes();
                    Shared1_Q_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Shared1_Q_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q03FD";
                    send = command_code.getBytes();
                    Shared1_gain_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Shared1_gain_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q04FD";
                    send = command_code.getBytes();
                    STweeter_type_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !STweeter_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q05FD";
                    send = command_code.getBytes();
                    STweeter_freq_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !STweeter_freq_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q06FD";
                    send = command_code.getBytes();
                    STweeter_Q_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !STweeter_Q_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q07FD";
                    send = command_code.getBytes();
                    STweeter_gain_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !STweeter_gain_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q08FD";
                    send = command_code.getBytes();
                    Tweeter_type_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Tweeter_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q09FD";
                    send = command_code.getBytes();
                    Tweeter_freq_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Tweeter_freq_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    // From this point the slot is written in hex. 0A is answered by reply
                    // character "A" and sets Tweeter_Q_done.
                    command_code = "Q0AFD";
                    send = command_code.getBytes();
                    Tweeter_Q_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Tweeter_Q_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q0BFD";
                    send = command_code.getBytes();
                    Tweeter_gain_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Tweeter_gain_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q0CFD";
                    send = command_code.getBytes();
                    Mid_type_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Mid_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q0DFD";
                    send = command_code.getBytes();
                    Mid_freq_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Mid_freq_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q0EFD";
                    send = command_code.getBytes();
                    Mid_Q_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Mid_Q_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q0FFD";
                    send = command_code.getBytes();
                    Mid_gain_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Mid_gain_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    // Slot 10 is answered by reply character "G" and sets Woofer_type_done.
                    command_code = "Q10FD";
                    send = command_code.getBytes();
                    Woofer_type_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Woofer_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q11FD";
                    send = command_code.getBytes();
                    Woofer_freq_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Woofer_freq_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q12FD";
                    send = command_code.getBytes();
                    Woofer_Q_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Woofer_Q_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q13FD";
                    send = command_code.getBytes();
                    Woofer_gain_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Woofer_gain_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q14FD";
                    send = command_code.getBytes();
                    Sub_type_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Sub_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q15FD";
                    send = command_code.getBytes();
                    Sub_freq_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Sub_freq_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    command_code = "Q16FD";
                    send = command_code.getBytes();
                    Sub_Q_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Sub_Q_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }

                    // This is the last slot. Slot 17 is answered by reply character "N" and sets
                    // Sub_gain_done.
                    command_code = "Q17FD";
                    send = command_code.getBytes();
                    Sub_gain_done = false;
                    mBT_Svc.write(send);
                    for (int waited = 0; !Sub_gain_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                    {
                        SystemClock.sleep(delay_amt);
                    }
                    // Releasing the permit lets one waiting reset or readback thread start.
                    readback_lock.release();

                }
            };
            // start returns at once, so onReceive finishes quickly and the main thread stays free
            // to deliver the replies this thread is waiting for.
            dsp_setup.start();
    }
    /**
     * This clears all 24 flags in one pass. In the shown code it is called only from the reset
     * thread, after that thread holds readback_lock.
     */
    private void reset_done_flags() {
        Shared1_type_done = false;
        Shared1_freq_done = false;
        Shared1_Q_done = false;
        Shared1_gain_done = false;
        STweeter_type_done = false;
        STweeter_freq_done = false;
        STweeter_Q_done = false;
        STweeter_gain_done = false;
        Tweeter_type_done = false;
        Tweeter_freq_done = false;
        Tweeter_Q_done = false;
        Tweeter_gain_done = false;
        Mid_type_done = false;
        Mid_freq_done = false;
        Mid_Q_done = false;
        Mid_gain_done = false;
        Woofer_type_done = false;
        Woofer_freq_done = false;
        Woofer_Q_done = false;
        Woofer_gain_done = false;
        Sub_type_done = false;
        Sub_freq_done = false;
        Sub_Q_done = false;
        Sub_gain_done = false;
    }

    /**
     * This sends the slot code with suffix FF. Any reply with slot character "0" then updates
     * Shared1_type through the receiver, whatever request caused it, so this method changes no
     * view.
     */
    public void next_Shared1_type() {
        String command_code = "Q00FF";
        Send_command(command_code);
    }

    /**
     * This sends the same slot code as the tap, but with suffix FE.
     */
    public void previous_Shared1_type() {
        String command_code = "Q00FE";
        Send_command(command_code);
    }

    public void next_Shared1_freq() {
        String command_code = "Q01FF";
        Send_command(command_code);
    }

    public void previous_Shared1_freq() {
        String command_code = "Q01FE";
        Send_command(command_code);
    }

    public void next_Shared1_Q() {
        String command_code = "Q02FF";
        Send_command(command_code);
    }

    public void previous_Shared1_Q() {
        String command_code = "Q02FE";
        Send_command(command_code);
    }

    public void next_Shared1_gain() {
        String command_code = "Q03FF";
        Send_command(command_code);
    }

    public void previous_Shared1_gain() {
        String command_code = "Q03FE";
        Send_command(command_code);
    }

    /**
     * The STweeter methods follow the same pattern for slots 04 to 07: FF on tap and FE on long
     * press.
     */
    public void next_STweeter_type() {
        String command_code = "Q04FF";
        Send_command(command_code);
    }

    public void previous_STweeter_type() {
        String command_code = "Q04FE";
        Send_command(command_code);
    }

    public void next_STweeter_freq() {
        String command_code = "Q05FF";
        Send_command(command_code);
    }

    public void previous_STweeter_freq() {
        String command_code = "Q05FE";
        Send_command(command_code);
    }

    public void next_STweeter_Q() {
        String command_code = "Q06FF";
        Send_command(command_code);
    }

    public void previous_STweeter_Q() {
        String command_code = "Q06FE";
        Send_command(command_code);
    }

    public void next_STweeter_gain() {
        String command_code = "Q07FF";
        Send_command(command_code);
    }

    public void previous_STweeter_gain() {
        String command_code = "Q07FE";
        Send_command(command_code);
    }

    public void next_Tweeter_type() {
        String command_code = "Q08FF";
        Send_command(command_code);
    }

    public void previous_Tweeter_type() {
        String command_code = "Q08FE";
        Send_command(command_code);
    }

    public void next_Tweeter_freq() {
        String command_code = "Q09FF";
        Send_command(command_code);
    }

    public void previous_Tweeter_freq() {
        String command_code = "Q09FE";
        Send_command(command_code);
    }

    /**
     * 0A is the first slot written with a letter. Its reply comes back with character "A".
     */
    public void next_Tweeter_Q() {
        String command_code = "Q0AFF";
        Send_command(command_code);
    }

    public void previous_Tweeter_Q() {
        String command_code = "Q0AFE";
        Send_command(command_code);
    }

    public void next_Tweeter_gain() {
        String command_code = "Q0BFF";
        Send_command(command_code);
    }

    public void previous_Tweeter_gain() {
        String command_code = "Q0BFE";
        Send_command(command_code);
    }

    public void next_Mid_type() {
        String command_code = "Q0CFF";
        Send_command(command_code);
    }

    public void previous_Mid_type() {
        String command_code = "Q0CFE";
        Send_command(command_code);
    }

    public void next_Mid_freq() {
        String command_code = "Q0DFF";
        Send_command(command_code);
    }

    public void previous_Mid_freq() {
        String command_code = "Q0DFE";
        Send_command(command_code);
    }

    public void next_Mid_Q() {
        String command_code = "Q0EFF";
        Send_command(command_code);
    }

    public void previous_Mid_Q() {
        String command_code = "Q0EFE";
        Send_command(command_code);
    }

    public void next_Mid_gain() {
        String command_code = "Q0FFF";
        Send_command(command_code);
    }

    public void previous_Mid_gain() {
        String command_code = "Q0FFE";
        Send_command(command_code);
    }

    /**
     * Slots 10 to 17 are written in hex, while their replies use characters G to N, so a reply for
     * this slot arrives as "G".
     */
    public void next_Woofer_type() {
        String command_code = "Q10FF";
        Send_command(command_code);
    }

    public void previous_Woofer_type() {
        String command_code = "Q10FE";
        Send_command(command_code);
    }

    public void next_Woofer_freq() {
        String command_code = "Q11FF";
        Send_command(command_code);
    }

    public void previous_Woofer_freq() {
        String command_code = "Q11FE";
        Send_command(command_code);
    }

    public void next_Woofer_Q() {
        String command_code = "Q12FF";
        Send_command(command_code);
    }

    public void previous_Woofer_Q() {
        String command_code = "Q12FE";
        Send_command(command_code);
    }

    public void next_Woofer_gain() {
        String command_code = "Q13FF";
        Send_command(command_code);
    }

    public void previous_Woofer_gain() {
        String command_code = "Q13FE";
        Send_command(command_code);
    }

    public void next_Sub_type() {
        String command_code = "Q14FF";
        Send_command(command_code);
    }

    public void previous_Sub_type() {
        String command_code = "Q14FE";
        Send_command(command_code);
    }

    public void next_Sub_freq() {
        String command_code = "Q15FF";
        Send_command(command_code);
    }

    public void previous_Sub_freq() {
        String command_code = "Q15FE";
        Send_command(command_code);
    }

    public void next_Sub_Q() {
        String command_code = "Q16FF";
        Send_command(command_code);
    }

    public void previous_Sub_Q() {
        String command_code = "Q16FE";
        Send_command(command_code);
    }

    /**
     * This is the last slot, 17, whose replies arrive with character "N".
     */
    public void next_Sub_gain() {
        String command_code = "Q17FF";
        Send_command(command_code);
    }

    public void previous_Sub_gain() {
        String command_code = "Q17FE";
        Send_command(command_code);
    }


    /**
     * Sends the ASCII command bytes through the bound service. Nothing is sent until
     * onServiceConnected has set mBT_Svc.
     */
    public void Send_command(String setting)
    {
        // Each call sends exactly the five ASCII bytes of the code and nothing more.
        byte[] send = setting.getBytes();
        // When no service is bound, the command is dropped with no queueing, retry or message to
        // the user.
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    /**
     * This sends the suffix 0A to the type slot of each of the six rows, in row order, and waits
     * for each reply as init_controls does. It returns before creating a thread when the service
     * is not bound. Its View parameter matches the signature Android requires of a layout onClick
     * handler and is not read in the body.
     */
    public void reset_custom_filters(View view) {
        if (mBT_Svc == null) return;
        Thread dsp_setup = new Thread(){
            @Override
            public void run() {
                // Taking the same permit as init_controls means a reset never interleaves its
                // requests or flag clears with a running readback.
                readback_lock.acquireUninterruptibly();
                // Each wait below also clears its own flag before its command. This bulk clear runs
                // once this thread has its turn, so it cannot clear the flags of a running read-back.
                reset_done_flags();
                int delay_amt = 20;
                String command_code = "Q000A";
                byte[] send = command_code.getBytes();
                // Clearing before the write is required. If the flag were cleared after the write
                // instead, a fast reply landing in between would be wiped and this wait would run
                // to its full timeout.
                Shared1_type_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Shared1_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                {
                    SystemClock.sleep(delay_amt);
                }

                // The type slots sit four apart: 00, 04, 08, 0C, 10 and 14, answered by reply
                // characters 0, 4, 8, C, G and K.
                command_code = "Q040A";
                send = command_code.getBytes();
                STweeter_type_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !STweeter_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                {
                    SystemClock.sleep(delay_amt);
                }

                command_code = "Q080A";
                send = command_code.getBytes();
                Tweeter_type_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Tweeter_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                {
                    SystemClock.sleep(delay_amt);
                }
                // 0C is answered by reply character "C" and sets Mid_type_done.
                command_code = "Q0C0A";
                send = command_code.getBytes();
                Mid_type_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Mid_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                {
                    SystemClock.sleep(delay_amt);
                }
                // 10 is answered by reply character "G", and 14 below by "K".
                command_code = "Q100A";
                send = command_code.getBytes();
                Woofer_type_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Woofer_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                {
                    SystemClock.sleep(delay_amt);
                }
                command_code = "Q140A";
                send = command_code.getBytes();
                Sub_type_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Sub_type_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                {
                    SystemClock.sleep(delay_amt);
                }
                // Releasing the permit lets a readback started by an "S" reply proceed.
                readback_lock.release();

            }
        };
        dsp_setup.start();

    }

    // Code to manage Service lifecycle.
    public ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, mBT_Svc is null, and clicks send nothing until the system
            // reconnects.
            isBind = false;
            // A readback thread already running keeps the reference it read earlier for its
            // current write. Only later reads see null.
            mBT_Svc=null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBind = true;
            // The cast requires that the binder is BT_Svc's Local_Service. getService then hands
            // back the service object itself, whose write method every command in this screen goes
            // through.
            BT_Svc.Local_Service mLocalBinder = (BT_Svc.Local_Service)service;
            mBT_Svc = mLocalBinder.getService();
        }
    };
    @Override
    protected void onDestroy() {
        // Unregistering first stops replies from updating the buttons during teardown. After
        // super.onDestroy, isDestroyed returns true, which ends any wait loop still running.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unbindService(mConnection);
        super.onDestroy();
    }
}
