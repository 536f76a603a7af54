/*
 * Activity that shows and changes eight numbered settings (registers 0 to 7) on a remote device
 * through the bound BT_Svc service, and plots a frequency-response chart from them. Each button
 * tap or long-press sends a "K<two-digit register><suffix>" command through Send_command. The
 * device's replies arrive as "BT_response" local broadcasts. mMessageReceiver then updates the
 * button labels, the mode-dependent layout and the chart, which Bass_response_chart computes and
 * draws on a SurfaceView. An "S" message starts init_controls, a background thread that queries
 * every register one at a time. That thread waits on volatile done flags, which the receiver sets
 * on the main thread.
 */
package com.cyterex.Line_array;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.Semaphore;

public class BassEnhancement  extends AppCompatActivity {

    /**
     * The five modes map the register 4 reply through bass.get_mode_from_HCI_value.
     * update_controls_from_mode chooses which controls are enabled or visible, and update_chart
     * chooses which curves to draw.
     */
    enum selected_mode {
        Rumble_On,
        Peak_On,
        Rumb_Peak,
        SuperBass_on,
        Off
    }

    TextView Received_data;

    BT_Svc mBT_Svc;

    /**
     * Set true by onServiceConnected and false by onServiceDisconnected.
     */
    boolean isBind = false;

    int count = 0;

    /**
     * Each of these buttons sends a "next" command on tap and a "previous" command on long-press.
     * Their labels change only when the device replies, never directly from the tap.
     */
    Button Mode;
    Button Freq_Boost;
    Button Q_Boost;
    Button Freq_Peak;
    Button Gain_Peak;

    /**
     * The three SuperBass buttons and their captions are visible only in SuperBass mode, where
     * they take the place of the chart.
     */
    Button SB_Freq;
    Button SB_Int;
    Button SB_Gain;

    TextView SB_Freq_cap;
    TextView SB_Int_cap;
    TextView SB_Gain_cap;

    /**
     * A null holder also means the chart is not set up yet. init_chart sets it, and puts it back
     * to null when no canvas can be locked, so update_chart retries setup on the next reply.
     */
    private SurfaceHolder mSurfaceHolder;
    private Bitmap mBitmap;
    private Context mContext;
    private Paint mPaint;
    /**
     * init_chart and update_chart share this field. Both lock and post it on the main thread, so
     * their uses never overlap.
     */
    Canvas canvas;
    SurfaceView mSurface;
    View view;

    /**
     * init_chart sets these from the locked canvas. They are passed to bass.init_bass_response and
     * size the per-reply data array in update_chart.
     */
    public int chart_width = 0;
    public int chart_height = 0;

    /**
     * These flags are set on the main thread by the broadcast receiver and polled by the
     * init_controls thread, so they are volatile.
     */
    volatile boolean Freq_Boost_done = false;
    volatile boolean Q_Boost_done = false;
    volatile boolean Freq_Peak_done = false;
    volatile boolean Gain_Peak_done = false;
    volatile boolean mode_done = false;

    volatile boolean SB_Freq_done = false;
    volatile boolean SB_Int_done = false;
    volatile boolean SB_Gain_done = false;
    /** Lets one read-back run at a time, as they share the done flags. */
    final Semaphore readback_lock = new Semaphore(1);

    /**
     * The mode stays Off until a register 4 reply arrives. The chart code and the receiver's
     * redraw check both read it.
     */
    selected_mode current_mode = selected_mode.Off;

    /**
     * Holds the filter parameters decoded from the register 0 to 3 replies, and produces the
     * curves that update_chart plots.
     */
    Bass_response_chart bass = new Bass_response_chart();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call below, or those calls return
        // null.
        setContentView(R.layout.bass_enhancement);

        mSurface = (SurfaceView) findViewById(R.id.my_surface);

        mContext = getApplicationContext();
        mPaint = new Paint();
        mPaint.setColor(Color.YELLOW);

        // TYPE_NULL stops these EditTexts from raising the soft keyboard, so they act as fixed
        // labels.
        EditText the_label_View = (EditText) findViewById(R.id.Bass_enhancement_title);
        the_label_View.setInputType(InputType.TYPE_NULL);

        EditText Rumble_label_View = (EditText) findViewById(R.id.Rumble_caption);
        Rumble_label_View.setInputType(InputType.TYPE_NULL);

        EditText Peaking_label_View = (EditText) findViewById(R.id.Peaking_caption);
        Peaking_label_View.setInputType(InputType.TYPE_NULL);

        SB_Freq = (Button)findViewById(R.id.SB_freq_button);
        SB_Freq_cap = (TextView)findViewById(R.id.SB_freq_caption);
        // Caption texts are set here in code, not taken from the layout.
        SB_Freq_cap.setText("Frequency");

        SB_Int = (Button)findViewById(R.id.SB_Intensity_button);
        SB_Int_cap = (TextView)findViewById(R.id.SB_intensity_caption);
        SB_Int_cap.setText("Intensity");

        SB_Gain = (Button)findViewById(R.id.SB_gain_button);
        SB_Gain_cap = (TextView)findViewById(R.id.SB_gain_caption);
        SB_Gain_cap.setText("Gain");

        Mode =(Button)findViewById(R.id.mode_button);

        // A tap only sends the command. The Mode label and the enabled buttons change later, when
        // the register 4 reply reaches update_controls_from_mode.
        Mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_mode();
                return;
            }
        });

        // Returning true consumes the long-press, so the click listener does not also fire and
        // send the opposite command.
        Mode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The haptic pulse confirms the long-press, because the label does not change
                // until the reply comes back.
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_mode();
                return true;
            }
        });

        Freq_Boost =(Button)findViewById(R.id.Freq_Boost_button);

        Freq_Boost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Freq_Boost();
                return;
            }
        });

        Freq_Boost.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Freq_Boost();
                return true;
            }
        });
        Q_Boost =(Button)findViewById(R.id.Q_Boost_button);

        Q_Boost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Q_Boost();
                return;
            }
        });

        Q_Boost.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Q_Boost();
                return true;
            }
        });

        Freq_Peak =(Button)findViewById(R.id.Freq_Peak_button);

        Freq_Peak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Freq_Peak();
                return;
            }
        });

        Freq_Peak.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Freq_Peak();
                return true;
            }
        });

        Gain_Peak =(Button)findViewById(R.id.Gain_Peak_button);

        Gain_Peak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_Gain_Peak();
                return;
            }
        });

        Gain_Peak.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_Gain_Peak();
                return true;
            }
        });

        // The SuperBass buttons use the same tap/long-press pattern on registers 05 to 07. Their
        // replies change only the button text, not the chart.
        SB_Freq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_SB_Freq();
                return;
            }
        });

        SB_Freq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_SB_Freq();
                return true;
            }
        });

        SB_Int.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_SB_Int();
                return;
            }
        });

        SB_Int.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_SB_Int();
                return true;
            }
        });

        SB_Gain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next_SB_Gain();
                return;
            }
        });

        SB_Gain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_SB_Gain();
                return true;
            }
        });


        // The service is created on bind if it is not already running. mBT_Svc stays null until
        // onServiceConnected is called. onDestroy unbinds.
        Intent mintent = new Intent(this, BT_Svc.class);
        bindService(mintent, mConnection, Context.BIND_AUTO_CREATE);

        // Replies are delivered to mMessageReceiver on the main thread, which is why it can touch
        // views directly.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("BT_response"));
    }

    /**
     * Each call starts a new thread. readback_lock makes a second "S" wait until the running
     * read-back finishes, so the sequences never interleave. Each wait polls every 20 ms, so a
     * flag set by a reply ends its loop within about 20 ms. The worst case for the whole read-back
     * is eight REPLY_TIMEOUT waits.
     */
    void init_controls() {
        new Thread(){
            @Override
            public void run() {
                // The thread keeps waiting for the lock even if it is interrupted, so it never
                // runs without holding it.
                readback_lock.acquireUninterruptibly();
                // Queries are sent strictly one at a time: each flag is cleared before its query,
                // so a reply to an earlier button press cannot end the wait, and the write waits
                // until the matching "K<digit>" reply sets it. The reply to "K04FD" sets
                // mode_done, so the mode is read first.
                String code = "K04FD";
                byte[] send = code.getBytes();
                mode_done = false;
                mBT_Svc.write(send);
                // A reply that never arrives is given up after BT_Svc.REPLY_TIMEOUT ms, and the
                // waits end when the screen is destroyed.
                for (int waited = 0; !mode_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20){
                    SystemClock.sleep(20);
                }

                // After the mode, the registers are read in order 0, 1, 2, 3, then 5, 6, 7. The
                // register 4 reply has already switched the layout, so later labels land on the
                // right controls.
                code = "K00FD";
                send = code.getBytes();
                Freq_Boost_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Freq_Boost_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20){
                    SystemClock.sleep(20);
                }

                code = "K01FD";
                send = code.getBytes();
                Q_Boost_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Q_Boost_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20){
                    SystemClock.sleep(20);
                }

                code = "K02FD";
                send = code.getBytes();
                Freq_Peak_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Freq_Peak_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20){
                    SystemClock.sleep(20);
                }

                code = "K03FD";
                send = code.getBytes();
                Gain_Peak_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !Gain_Peak_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20){
                    SystemClock.sleep(20);
                }

                code = "K05FD";
                send = code.getBytes();
                SB_Freq_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !SB_Freq_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20){
                    SystemClock.sleep(20);
                }

                code = "K06FD";
                send = code.getBytes();
                SB_Int_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !SB_Int_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20){
                    SystemClock.sleep(20);
                }

                code = "K07FD";
                send = code.getBytes();
                SB_Gain_done = false;
                mBT_Svc.write(send);
                for (int waited = 0; !SB_Gain_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += 20){
                    SystemClock.sleep(20);
                }
                // Releasing here lets any read-back queued behind this one start its own sequence.
                readback_lock.release();

                return;
            }
        }.start();
    }

    /**
     * Every next/previous pair builds the same command shape: "K", a two-digit register, then "FF"
     * for next or "FE" for previous. For example, register 04 gives "K04FF" and "K04FE".
     * init_controls uses the same register with "FD".
     */
    public void next_mode()
    {
        Send_command("K04FF");
    }

    public void previous_mode()
    {
        Send_command("K04FE");
    }

    public void next_Freq_Boost()
    {
        Send_command("K00FF");
    }

    public void previous_Freq_Boost()
    {
        Send_command("K00FE");
    }

    public void next_Q_Boost()
    {
        Send_command("K01FF");
    }

    public void previous_Q_Boost()
    {
        Send_command("K01FE");
    }

    public void next_Freq_Peak()
    {
        Send_command("K02FF");
    }

    public void previous_Freq_Peak()
    {
        Send_command("K02FE");
    }

    public void next_Gain_Peak()
    {
        Send_command("K03FF");
    }

    public void previous_Gain_Peak()
    {
        Send_command("K03FE");
    }

    public void next_SB_Freq()
    {
        Send_command("K05FF");
    }

    public void previous_SB_Freq()
    {
        Send_command("K05FE");
    }

    public void next_SB_Int()
    {
        Send_command("K06FF");
    }

    public void previous_SB_Int()
    {
        Send_command("K06FE");
    }

    public void next_SB_Gain()
    {
        Send_command("K07FF");
    }

    public void previous_SB_Gain()
    {
        Send_command("K07FE");
    }

    /**
     * Every command here is plain ASCII, so getBytes yields one byte per character. For example,
     * "K04FF" becomes 5 bytes.
     */
    public void Send_command(String command)
    {
        byte[] send = command.getBytes();
        // mBT_Svc is set only once onServiceConnected has run and is null again after
        // onServiceDisconnected, so a button press outside that window sends nothing.
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    /**
     * Rumble modes enable the Freq_Boost and Q_Boost buttons, and peaking modes enable Freq_Peak
     * and Gain_Peak. Rumb_Peak enables all four. SuperBass disables all four and swaps the chart
     * for the SuperBass controls. Disabled buttons keep showing their last received values.
     */
    void update_controls_from_mode(selected_mode s_mode) {
        switch(s_mode) {
            case Off:
                Mode.setText("Off");
                Freq_Boost.setEnabled(false);
                Q_Boost.setEnabled(false);
                Freq_Peak.setEnabled(false);
                Gain_Peak.setEnabled(false);

                see_chart_and_not_SB_controls(true);

                break;

            case Rumble_On:
                Mode.setText("Rumble Filter");
                Freq_Boost.setEnabled(true);
                Q_Boost.setEnabled(true);
                Freq_Peak.setEnabled(false);
                Gain_Peak.setEnabled(false);

                see_chart_and_not_SB_controls(true);

                break;

            case Peak_On:
                Mode.setText("Peaking Filter");
                Freq_Boost.setEnabled(false);
                Q_Boost.setEnabled(false);
                Freq_Peak.setEnabled(true);
                Gain_Peak.setEnabled(true);

                see_chart_and_not_SB_controls(true);

                break;

            case Rumb_Peak:

                Mode.setText("Rumble and Peaking");
                Freq_Boost.setEnabled(true);
                Q_Boost.setEnabled(true);
                Freq_Peak.setEnabled(true);
                Gain_Peak.setEnabled(true);

                see_chart_and_not_SB_controls(true);

                break;

            case SuperBass_on:
                Mode.setText("SuperBass");
                Freq_Boost.setEnabled(false);
                Q_Boost.setEnabled(false);
                Freq_Peak.setEnabled(false);
                Gain_Peak.setEnabled(false);

                see_chart_and_not_SB_controls(false);
                break;
        }
    }

    /**
     * true shows the chart and hides the six SuperBass views, and false does the reverse.
     * INVISIBLE keeps each view's layout space, so the screen does not shift when the mode
     * changes.
     */
    void see_chart_and_not_SB_controls(boolean b) {
        if(b) {
            mSurface.setVisibility(View.VISIBLE);
            SB_Freq.setVisibility(View.INVISIBLE);
            SB_Freq_cap.setVisibility(View.INVISIBLE);
            SB_Int.setVisibility(View.INVISIBLE);
            SB_Int_cap.setVisibility(View.INVISIBLE);
            SB_Gain.setVisibility(View.INVISIBLE);
            SB_Gain_cap.setVisibility(View.INVISIBLE);
        }
        else {
            mSurface.setVisibility(View.INVISIBLE);
            SB_Freq.setVisibility(View.VISIBLE);
            SB_Freq_cap.setVisibility(View.VISIBLE);
            SB_Int.setVisibility(View.VISIBLE);
            SB_Int_cap.setVisibility(View.VISIBLE);
            SB_Gain.setVisibility(View.VISIBLE);
            SB_Gain_cap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the drawable size from a locked canvas and clears it to white. chart_width and
     * chart_height stay 0 until this runs on a surface that exists, and update_chart allocates its
     * buffer from chart_width.
     */
    void init_chart(SurfaceView s) {

        mSurfaceHolder = s.getHolder();

        canvas = mSurfaceHolder.lockCanvas();
        // No surface yet: the next reply tries again.
        if (canvas == null) { mSurfaceHolder = null; return; }

        canvas.save();

        chart_width = canvas.getWidth();
        chart_height = canvas.getHeight();

        // Clearing to white gives the chart a blank background before any curve is drawn.
        canvas.drawColor(Color.WHITE);

        mPaint.setTextSize(25);

        mSurfaceHolder.unlockCanvasAndPost(canvas);
    }

    public void update_chart(SurfaceView s){
        // A reply with no "S" before it, as after the screen is made anew, sets the chart up.
        if (mSurfaceHolder == null) {
            init_chart(s);
            bass.init_bass_response(chart_width, chart_height);
        }
        if (mSurfaceHolder == null) return;
        float[]  data = new float[chart_width];

        canvas = mSurfaceHolder.lockCanvas();
        // If no canvas can be locked, nothing is drawn or posted, and the previous chart stays on
        // screen.
        if (canvas == null) return;
        canvas.save();

        // The whole chart is redrawn on every reply, so only the curves for the current mode
        // remain.
        canvas.drawColor(Color.WHITE);
        mPaint.setStrokeWidth(3);

        // In Rumb_Peak both branches run and draw red then blue on the same canvas. Each curve is
        // drawn right after its calc_scaled_data call, because both branches read the same
        // scaled_driver_data field.
        if(current_mode == selected_mode.Rumble_On || current_mode == selected_mode.Rumb_Peak) {
            bass.calc_rumble_response();
            bass.calc_scaled_data(bass.Rumble_data);
            mPaint.setColor(Color.RED);
            // drawPoints reads the array as x,y pairs, so scaled_driver_data holds two floats per
            // plotted point.
            canvas.drawPoints(bass.scaled_driver_data, mPaint);
        }
        if(current_mode == selected_mode.Peak_On  || current_mode == selected_mode.Rumb_Peak) {
            bass.calc_Peaking_response();
            bass.calc_scaled_data(bass.Peaking_data);
            mPaint.setColor(Color.BLUE);
            canvas.drawPoints(bass.scaled_driver_data, mPaint);
        }
        if(current_mode == selected_mode.Off)  {

        }
        mSurfaceHolder.unlockCanvasAndPost(canvas);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver acts on three markers: an "S" prefix, a "K" prefix, and a "$" anywhere
            // in the message.
            String message = intent.getStringExtra("message");

            // An "S" message triggers a full read of all eight registers and clears and resizes
            // the chart. update_chart runs init_chart itself when a reply comes first.
            if(message.startsWith("S")) {
                // init_controls runs on its own thread, so it returns at once. The chart reset
                // below then happens before any of the queried replies arrive.
                init_controls();
                init_chart(mSurface);
                bass.init_bass_response(chart_width,chart_height);
            }
            if(message.startsWith("K"))
            {
                // For a message "K3xyz", register is "3" and HCI_value is "xyz". Only one digit is
                // taken, matching the eight registers 0 to 7.
                String register = message.substring(1,2);
                String HCI_value = message.substring(2);
                // A digit outside 0 to 7 matches no case, but the chart is still redrawn below.
                switch(register) {
                    case "0":
                        // The button shows the raw reply value. The bass object keeps its own
                        // decoded copy for the chart.
                        Freq_Boost.setText(HCI_value);
                        bass.get_Rumble_freq_from_HCI_value(HCI_value);
                        Freq_Boost_done = true;
                        break;

                    case "1":
                        Q_Boost.setText(HCI_value);
                        bass.get_Rumble_Q_from_HCI_value(HCI_value);
                        Q_Boost_done = true;
                        break;

                    case "2":
                        Freq_Peak.setText(HCI_value);
                        bass.get_Peaking_freq_from_HCI_value(HCI_value);
                        Freq_Peak_done = true;
                        break;

                    case "3":
                        Gain_Peak.setText(HCI_value);
                        bass.get_Peaking_gain_from_HCI_value(HCI_value);
                        Gain_Peak_done = true;
                        break;

                    case "4":
                        // The mode is stored and the layout switched before mode_done is set, so
                        // the read-back thread moves on only after the controls match the new
                        // mode.
                        current_mode = bass.get_mode_from_HCI_value(HCI_value);
                        update_controls_from_mode(current_mode);
                        mode_done = true;
                        break;

                    // Registers 5 to 7 set only their button text and done flag, and nothing is
                    // passed to bass.
                    case "5":
                        SB_Freq.setText(HCI_value);
                        SB_Freq_done = true;
                        break;

                    case "6":
                        SB_Int.setText(HCI_value);
                        SB_Int_done = true;
                        break;

                    case "7":
                        SB_Gain.setText(HCI_value);
                        SB_Gain_done = true;
                        break;
                }
                // Every "K" reply redraws the chart, except in SuperBass mode, where the chart is
                // hidden. That includes the reply that has just switched the mode to SuperBass.
                if(current_mode != selected_mode.SuperBass_on) update_chart(mSurface);
            }
            // The "$" check is separate from the prefix checks, so it applies to "S" and "K"
            // messages as well as any others.
            if(message.contains("$")) Toast.makeText(getBaseContext(),"DSP Reset Detected",Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The service connection is the only place mBT_Svc is set or cleared, and it controls when
     * commands can be sent.
     */
    public ServiceConnection mConnection =new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mBT_Svc makes Send_command drop button commands until the service connects
            // again.
            isBind = false;
            mBT_Svc = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBind=true;
            // The cast expects the binder to be BT_Svc's Local_Service, so BT_Svc must be bound in
            // the same process.
            BT_Svc.Local_Service mLocalBinder = (BT_Svc.Local_Service)service;
            // calling service allows us to call the public methods from service.
            mBT_Svc = mLocalBinder.getService();
        }
    };

    @Override
    protected void onDestroy(){
        // The receiver is removed here, and the service binding made in onCreate is released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // unbindService releases the binding made in onCreate.
        unbindService(mConnection);
        // super.onDestroy runs last, after the receiver and the binding are both gone.
        super.onDestroy();
    }
}
