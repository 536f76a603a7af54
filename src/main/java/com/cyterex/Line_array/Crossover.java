/*
 * Shows and steps crossover and BSC settings held on a device reached through the bound BT_Svc.
 * Each of the eight buttons sends a five-character code: a tap steps the setting forward and a
 * long press steps it back. Replies arrive as "BT_response" local broadcasts, and the receiver
 * writes the label into the matching button and raises that setting's done flag. An "S" reply
 * starts a background read-back that queries every setting in turn and waits on those flags.
 * onCreate binds the service and registers the receiver, and onDestroy undoes both.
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
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.Semaphore;

public class Crossover extends AppCompatActivity {
    Context mContext;
    View view;

    BT_Svc mBT_Svc;
    boolean isBind = false;
    TextView Received_data;
    /**
     * Each button is both a control and a display: its text is replaced only by the label in a
     * reply, never by the click handlers.
     */
    Button  Xover_T_W,Xover_W_S,Freq_T_W,Freq_W_S,Polarity_T_W,Polarity_W_S;
    Button BSC_Freq, BSC_Ampl;

    /**
     * Each flag is set by the receiver when the matching reply arrives, and cleared by the polling
     * thread in init_controls before it asks for that reply. They are volatile, so the polling
     * thread sees the update.
     */
    volatile boolean Xover_T_W_done = false;
    volatile boolean Xover_W_S_done = false;
    volatile boolean Freq_T_W_done = false;
    volatile boolean Freq_W_S_done = false;
    volatile boolean Polarity_T_W_done = false;
    volatile boolean Polarity_W_S_done = false;
    volatile boolean BSC_Freq_done = false;
    volatile boolean BSC_Ampl_done = false;
    /** Lets one read-back run at a time, as they share the done flags. */
    final Semaphore readback_lock = new Semaphore(1);

    // Handle Acknowledgement messages

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the setText calls here run
            // where views may be changed. The checks are separate ifs, so one message can raise
            // the "$" toast as well as update a button.
            String message_rcvd = intent.getStringExtra("message");
            if (message_rcvd.startsWith("S")) {
                // Each "S" starts a new read-back thread; readback_lock makes overlapping ones run
                // one after another.
                init_controls();
            }
            if (message_rcvd.startsWith("F")) {
                // A reply is a group letter, one digit naming the setting, then the label text.
                // For example "F3abc" sets Freq_W_S to "abc" and raises Freq_W_S_done. The message
                // needs at least two characters, and digits 4 to 7 match no case and are dropped.
                String HCI_value = message_rcvd.substring(2);
                 // Digit 1 is the T_W frequency and 2 is the W_S crossover type, the same indices
                 // used by the query and step codes.
                 switch (message_rcvd.substring(1, 2)) {
                    case "0":
                        Xover_T_W.setText(HCI_value);
                        Xover_T_W_done = true;
                        break;
                    case "1":
                        Freq_T_W.setText(HCI_value);
                        Freq_T_W_done = true;
                        break;
                    case "2":
                        Xover_W_S.setText(HCI_value);
                        Xover_W_S_done = true;
                        break;
                    case "3":
                        Freq_W_S.setText(HCI_value);
                        Freq_W_S_done = true;
                        break;
                    case "8":
                        Polarity_T_W.setText(HCI_value);
                        Polarity_T_W_done = true;
                        break;
                    case "9":
                        Polarity_W_S.setText(HCI_value);
                        Polarity_W_S_done = true;
                        break;
                }
            }

            if (message_rcvd.startsWith("B")) {
                String HCI_value = message_rcvd.substring(2);
                // In the "B" group, 0 is the BSC frequency and 1 is the BSC amplitude.
                switch (message_rcvd.substring(1, 2)) {
                    case "0":
                        BSC_Freq.setText(HCI_value);
                        BSC_Freq_done = true;
                        break;
                    case "1":
                        BSC_Ampl.setText(HCI_value);
                        BSC_Ampl_done = true;

                        break;
                }
            }
            // Matches "$" anywhere in the message, including inside a label.
            if (message_rcvd.contains("$")) {
                Toast.makeText(getBaseContext(),"DSP Reset Detected", Toast.LENGTH_SHORT).show();
            }

        }
    };
    /**
     * mBT_Svc stays null until the bind completes and again after a disconnect. Send_command sends
     * nothing then, and init_controls runs only on an "S" reply, which comes through the service.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service disconnects unexpectedly
            isBind = false;
            mBT_Svc = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            isBind = true;
            // The cast requires the service's binder to be a BT_Svc.Local_Service; any other
            // binder throws ClassCastException here.
            BT_Svc.Local_Service mLocalBinder = (BT_Svc.Local_Service) service;
            mBT_Svc = mLocalBinder.getService();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crossover);
        mContext = getApplicationContext();

        //EditText-W-S
        EditText text = (EditText) findViewById(R.id.W_S_label);
        //EditText-T-W
        EditText text1 = (EditText) findViewById(R.id.T_W_label);

        //Declare Buttons and listeners - 01
        Xover_T_W = (Button) findViewById(R.id.T_W_Type_button);
        // A tap sends the "next" code. The long-press listener gives haptic feedback, sends
        // "previous" and returns true, which consumes the press so the tap listener does not fire
        // too. The other buttons are wired the same way.
        Xover_T_W.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_T_W_xover();
            }
        });
        Xover_T_W.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        previous_T_W_xover();
                        return true;
                    }
                });
        //Declare Buttons and listeners - 02
        Xover_W_S = (Button) findViewById(R.id.W_S_Type_button);
        Xover_W_S.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_W_S_xover();
            }
        });
        Xover_W_S.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        previous_W_S_xover();
                        return true;
                    }
                });

        //Declare Buttons and listeners - 03
        Freq_T_W = (Button) findViewById(R.id.T_W_Freq_button);
        Freq_T_W.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_T_W_freq();
            }
        });
        Freq_T_W.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        previous_T_W_freq();
                        return true;
                    }
                });
        //Declare Buttons and listeners - 04
        Freq_W_S = (Button) findViewById(R.id.W_S_Freq_button);
        Freq_W_S.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_W_S_freq();
            }
        });
            Freq_W_S.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        previous_W_S_freq();
                        return true;
                    }
                });
        //Declare Buttons and listeners - 08
        Polarity_T_W = (Button) findViewById(R.id.T_W_Polarity_button);

        // The polarity buttons use indices 08 and 09, matching reply digits 8 and 9.
        Polarity_T_W.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_T_W_polarity();
            }
        });
            Polarity_T_W.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        previous_T_W_polarity();
                        return true;
                    }
                });

        //Declare Buttons and listeners - 09
        Polarity_W_S = (Button) findViewById(R.id.W_S_Polarity_button);

        Polarity_W_S.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_W_S_polarity();
            }
        });
        Polarity_W_S.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        previous_W_S_polarity();
                        return true;
                    }
                });
        //BSC frequency button
        BSC_Freq = (Button) findViewById(R.id.BSC_Freq_button);

        // The BSC buttons use the "B" group instead of "F".
        BSC_Freq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_BSC_freq();
            }
        });
        BSC_Freq.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        previous_BSC_freq();
                        return true;
                    }
                });
        //BSC amplitude button
        BSC_Ampl = (Button) findViewById(R.id.BSC_Ampl_button);
        BSC_Ampl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_BSC_ampl();
            }
        });
        BSC_Ampl.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        previous_BSC_ampl();
                        return true;
                    }
                });

        // BIND_AUTO_CREATE starts the service if it is not running. The connection completes
        // asynchronously, after onCreate returns.
        Intent mintent = new Intent(this, BT_Svc.class);
        bindService(mintent,mConnection,BIND_AUTO_CREATE);
        // From here on, replies broadcast as "BT_response" reach mMessageReceiver until onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("BT_response"));
    }

    /**
     * Queries each setting with its ..FD code, one at a time. The next query is sent only after
     * the previous reply has set its flag, which keeps the replies in order. The waits poll every
     * 20 ms; a lost reply is given up after BT_Svc.REPLY_TIMEOUT ms, and the waits end when the
     * screen is destroyed.
     */
    void init_controls(){
        //Perform the enquiry in background thread
        new Thread() {
            public void run() {
                // Blocks until any earlier read-back releases the lock; the uninterruptible form
                // keeps an interrupt from skipping it.
                readback_lock.acquireUninterruptibly();
                byte[] send;
                String command_code;
                command_code = "F00FD";
                send = command_code.getBytes();
                // The flag is cleared before the write. If it were cleared after, a fast reply
                // landing in between would be wiped and the wait would run to the full timeout.
                Xover_T_W_done = false;
                mBT_Svc.write(send);
                // waited grows by 20 for each 20 ms sleep. The loop ends on the flag, on the
                // timeout or once the activity is destroyed. After a timeout the next query is
                // sent anyway and the button keeps its old text. After destruction, the remaining
                // queries are still written but are not waited on.
                for (int waited = 0; !Xover_T_W_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }
                command_code = "F01FD";
                send = command_code.getBytes();
                Freq_T_W_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Freq_T_W_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }
                command_code = "F02FD";
                send = command_code.getBytes();
                Xover_W_S_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Xover_W_S_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }
                command_code = "F03FD";
                send = command_code.getBytes();
                Freq_W_S_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Freq_W_S_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }
                command_code = "F08FD";
                send = command_code.getBytes();
                Polarity_T_W_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Polarity_T_W_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }
                command_code = "F09FD";
                send = command_code.getBytes();
                Polarity_W_S_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Polarity_W_S_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }
                //BSC freq and ampl
                command_code = "B00FD";
                send = command_code.getBytes();
                BSC_Freq_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !BSC_Freq_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);
                }
                command_code = "B01FD";
                send = command_code.getBytes();
                BSC_Ampl_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !BSC_Ampl_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20) {
                    SystemClock.sleep(20);

                }
                // Releasing lets a queued read-back thread begin.
                readback_lock.release();
            }
        }.start();
    }

    /**
     * Codes are a group letter, a two-digit index, then FF to step forward, FE to step back, or FD
     * to query (used only by init_controls). The button text does not change here; it changes when
     * the device's reply reaches the receiver.
     */
    public void next_T_W_xover()
    {
        String code;
        code = "F00FF";
        Send_command(code);
    }
    /**
     * Same index as next_T_W_xover, with FE to step the other way.
     */
    public void previous_T_W_xover()
    {
        String code;
        code = "F00FE";
        Send_command(code);
    }
    /**
     * Index 01 is the T_W frequency, reported back as "F1".
     */
    public void next_T_W_freq()
    {
        String code;
        code = "F01FF";
        Send_command(code);
    }
    public void previous_T_W_freq()
    {
        String code;
        code = "F01FE";
        Send_command(code);
    }
    /**
     * Index 02 is the W_S crossover type, reported back as "F2".
     */
    public void next_W_S_xover()
    {
        String code;
        code = "F02FF";
        Send_command(code);
    }
    public void previous_W_S_xover()
    {
        String code;
        code = "F02FE";
        Send_command(code);
    }
    /**
     * Index 03 is the W_S frequency, reported back as "F3".
     */
    public void next_W_S_freq()
    {
        String code;
        code = "F03FF";
        Send_command(code);
    }
    public void previous_W_S_freq()
    {
        String code;
        code = "F03FE";
        Send_command(code);
    }
    /**
     * Index 08 is the T_W polarity, reported back as "F8".
     */
    public void next_T_W_polarity()
    {
        String code;
        code = "F08FF";
        Send_command(code);
    }
    public void previous_T_W_polarity()
    {
        String code;
        code = "F08FE";
        Send_command(code);
    }

    /**
     * Index 09 is the W_S polarity, reported back as "F9".
     */
    public void next_W_S_polarity()
    {
        String code;
        code = "F09FF";
        Send_command(code);
    }
    public void previous_W_S_polarity()
    {
        String code;
        code = "F09FE";
        Send_command(code);
    }

    /**
     * Index 00 in the "B" group is the BSC frequency, reported back as "B0".
     */
    public void next_BSC_freq()
    {
        String code;
        code = "B00FF";
        Send_command(code);
    }

    public void previous_BSC_freq()
    {
        String code;
        code = "B00FE";
        Send_command(code);
    }
    /**
     * Index 01 in the "B" group is the BSC amplitude, reported back as "B1".
     */
    public void next_BSC_ampl()
    {
        String code;
        code = "B01FF";
        Send_command(code);
    }
    public void previous_BSC_ampl()
    {
        String code;
        code = "B01FE";
        Send_command(code);
    }
    /**
     * Sends the code as bytes in the platform default charset. Nothing is sent while the service
     * is not bound.
     */
    public void Send_command(String code)
    {
        byte[] send;
        send = code.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);

    }
    @Override
    protected void onDestroy() {
        // Unregistering stops the receiver from updating views after the activity is gone. The
        // service binding is released here too.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unbindService(mConnection);
        super.onDestroy();
    }
}
