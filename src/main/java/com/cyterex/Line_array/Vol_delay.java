/*
 * Shows and steps the volume and delay of three channels, labelled T, W and S, through the bound
 * BT_Svc. A tap on a channel's button sends a step code, and a long press sends the opposite step
 * with haptic feedback. Replies arrive as "BT_response" broadcasts. The receiver shows the raw
 * text, puts C and X replies on the matching button and sets that value's done flag. An S reply
 * starts init_controls, a background thread that queries the six values in turn and waits on those
 * flags. The flags are volatile because the main-thread receiver sets them while the polling
 * thread reads them.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.Semaphore;

public  class Vol_delay extends AppCompatActivity {
    /**
     * Null before onServiceConnected and after a disconnect; the step methods skip writing while
     * it is null.
     */
    BT_Svc mBT_Svc;

    boolean isBind = false;
    /**
     * Each done flag is cleared by init_controls just before its query and set by the receiver
     * once the matching reply has been put on its button.
     */
    volatile boolean vol_t_done = false;
    volatile boolean vol_w_done = false;
    volatile boolean vol_s_done = false;
    volatile boolean delay_t_done = false;
    volatile boolean delay_w_done = false;
    volatile boolean delay_s_done = false;
    /** Lets one read-back run at a time, as they share the done flags. */
    final Semaphore readback_lock = new Semaphore(1);
    /**
     * Each button shows the last value reported for its channel and is also the control that steps
     * that value.
     */
    Button vol_t, vol_w, vol_s, delay_t, delay_w, delay_s;
    /**
     * Shows the full text of the latest reply, whatever its prefix.
     */
    TextView Received_data;
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vol_delay);
        // TYPE_NULL stops the keyboard from opening, so these EditTexts act as read-only
        // labels.
        EditText editText1 = (EditText) findViewById(R.id.Vol_Delay_title);
        editText1.setInputType(InputType.TYPE_NULL);
        EditText Vol_label_View = (EditText) findViewById(R.id.Volume_label);
        Vol_label_View.setInputType(InputType.TYPE_NULL);
        EditText Delay_label_View = (EditText) findViewById(R.id.Delay_label);
        Delay_label_View.setInputType(InputType.TYPE_NULL);
        vol_t = (Button) findViewById(R.id.T_Vol_button);
        vol_t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_T_vol();
            }
        });
        // Returning true consumes the long press, so no tap is reported after it and only the
        // previous_ step is sent.
        vol_t.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_T_vol();
                return true;
            }

        });
        // The W volume, S volume and three delay buttons are wired the same way to their own next_
        // and previous_ methods.
        vol_w = (Button) findViewById(R.id.W_Vol_button);
        vol_w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_W_vol();
            }
        });
        vol_w.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_W_vol();
                return true;
            }

        });
        vol_s = (Button) findViewById(R.id.S_Vol_button);
        vol_s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_S_vol();
            }
        });
        vol_s.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_S_vol();
                return true;
            }

        });
        delay_t = (Button) findViewById(R.id.T_Delay_button);
        delay_t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_T_delay();
            }
        });
        delay_t.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_T_delay();
                return true;
            }

        });
        delay_w = (Button) findViewById(R.id.W_Delay_button);
        delay_w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_W_delay();
            }
        });
        delay_w.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_W_delay();
                return true;
            }

        });
        delay_s = (Button) findViewById(R.id.S_Delay_button);
        delay_s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_S_delay();
            }
        });
        delay_s.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_S_delay();
                return true;
            }

        });
        Received_data = (TextView) findViewById(R.id.RX_data);

        // Binding is asynchronous; mBT_Svc is null until onServiceConnected, and nothing is sent
        // before then. onDestroy unbinds.
        Intent mintent = new Intent(this, BT_Svc.class);
        bindService(mintent, mConnection, Context.BIND_AUTO_CREATE);


        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("BT_response"));

    }

    /**
     * Queries the six current values one at a time, waiting for each reply before sending the next
     * request, or BT_Svc.REPLY_TIMEOUT ms at most.
     */
    void init_controls() {


        // Runs off the main thread so the sleeps do not block the UI, and so the receiver, which
        // runs on the main thread, can set the done flags during the waits.
        new Thread() {
            public void run() {
                // Blocks until any earlier read-back releases the permit, which happens only after
                // all six of its waits have ended.
                readback_lock.acquireUninterruptibly();

                String command = "C00FD";
                byte[] send = command.getBytes();

                vol_t_done = false;
                mBT_Svc.write(send);
                // Each flag is cleared before its query, so the wait is for a fresh reply. A reply
                // that never arrives is given up after BT_Svc.REPLY_TIMEOUT ms, and the waits end
                // when the screen is destroyed.
                for (int waited = 0; !vol_t_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }

                send = "C01FD".getBytes();
                vol_w_done = false;
                mBT_Svc.write(send);
                // waited adds 20 per pass rather than reading a clock, so the real wait can run
                // somewhat past REPLY_TIMEOUT.
                for (int waited = 0; !vol_w_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }

                send = "C02FD".getBytes();
                vol_s_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !vol_s_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }

                // The delay queries use the X prefix with the same channel digits 00, 01 and 02 as
                // the volume queries.
                send = "X00FD".getBytes();
                delay_t_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !delay_t_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }

                send = "X01FD".getBytes();
                delay_w_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !delay_w_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }

                send = "X02FD".getBytes();
                delay_s_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !delay_s_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }
                // If the device never answers, one read-back holds the permit for about six
                // REPLY_TIMEOUT waits, and a read-back started by another S reply sends nothing
                // until then.
                readback_lock.release();


            }
        }.start();
    }




    /**
     * Each step method writes one five-character code: C for volume or X for delay, then 00, 01 or
     * 02 for T, W or S, then FF for a tap or FE for a long press. init_controls uses FD in the
     * same place.
     */
    public void next_T_vol () {
        String command = "C00FF";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void previous_T_vol () {
        String command = "C00FE";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void next_W_vol () {
        String command = "C01FF";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void previous_W_vol () {
        String command = "C01FE";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void next_S_vol () {
        String command = "C02FF";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void previous_S_vol () {
        String command = "C02FE";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void next_T_delay () {
        String command = "X00FF";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void previous_T_delay () {
        String command = "X00FE";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void next_W_delay () {
        String command = "X01FF";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void previous_W_delay () {
        String command = "X01FE";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void next_S_delay () {
        String command = "X02FF";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    /**
     * None of the step methods changes a button's text; the label changes only when a reply comes
     * back through mMessageReceiver.
     */
    public void previous_S_delay () {
        String command = "X02FE";
        byte[] send = command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }



    /**
     * Same connection handling as on the speaker selection screen; only the service reference and
     * isBind change.
     */
    public  ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            isBind = false;
            mBT_Svc = null;


        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            isBind = true;
            BT_Svc.Local_Service mLocalBinder = (BT_Svc.Local_Service)service;

            mBT_Svc = mLocalBinder.getService();



        }

    };

    /**
     * Runs on the main thread, so it can set button text directly and set the done flags that the
     * polling thread reads.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");


            Received_data.setText(message);
            // A reply starting with "S" starts a full refresh; each such reply launches another
            // polling thread, which waits for the one before it to end.
            if (message.startsWith("S")) {
                // This runs in addition to the C, X and $ checks below, since they are not else
                // branches.
                init_controls();
            }
            // The second character chooses the channel and everything after it becomes the label.
            // For example, "C112" puts "12" on the W volume button and sets vol_w_done. A channel
            // character other than 0, 1 or 2 sets no flag, so a waiting read-back runs to its
            // timeout.
            if (message.startsWith("C")) {
                String channel = message.substring(1, 2);
                switch (channel) {
                    case ("0"):
                        vol_t.setText(message.substring(2));
                        // The flag is set after the text, so the polling thread moves on to the
                        // next query only once this value is on screen.
                        vol_t_done = true;
                        break;
                    case ("1"):
                        vol_w.setText(message.substring(2));
                        vol_w_done = true;
                        break;
                    case ("2"):
                        vol_s.setText(message.substring(2));
                        vol_s_done = true;
                        break;
                }
            }
            // X replies are parsed the same way onto the delay buttons and the delay flags.
            if (message.startsWith("X")) {
                String channel = message.substring(1, 2);
                switch (channel) {
                    case ("0"):
                        delay_t.setText(message.substring(2));
                        delay_t_done = true;
                        break;
                    case ("1"):
                        delay_w.setText(message.substring(2));
                        delay_w_done = true;
                        break;
                    case ("2"):
                        delay_s.setText(message.substring(2));
                        delay_s_done = true;
                        break;
                }
            }
            // Checked separately from the prefixes, so a "$" anywhere in a C, X or S reply also
            // shows this toast.
            if (message.contains("$")){
                Toast.makeText(getBaseContext(),"DSP Reset Detected", Toast.LENGTH_SHORT).show();
            }


        }
    };
    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // A normal unbind does not call onServiceDisconnected, so mBT_Svc is not cleared here.
        unbindService(mConnection);
        super.onDestroy();
    }

}
