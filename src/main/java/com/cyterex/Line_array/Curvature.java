/*
 * Displays two settings held by a device reached through the bound BT_Svc service, a curvature
 * index and a shading index, as a mirrored column of red circles on a SurfaceView, and lets four
 * buttons ask for either one to step. Commands go out as short strings through Send_command or,
 * for the start-up queries, straight to mBT_Svc.write; replies come back as "BT_response" local
 * broadcasts handled by mMessageReceiver. An "S" message makes init_controls query curvature and
 * then shading on a worker thread, which polls the volatile done flags that the receiver sets.
 * Each "P" or "R" reply stores a column index from 0 to 8 and calls updateCurve, which looks up
 * each circle's horizontal offset in Delay_values and its size in Shading_values. The drawing
 * changes only when such a reply arrives, not when a button is pressed.
 */
package com.cyterex.Line_array;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.Semaphore;

/**
 * State here is shared between the main thread, which runs the buttons and the receiver, and the
 * worker thread started by init_controls.
 */
public class Curvature extends AppCompatActivity {
    SurfaceView mSurface;
    Button curvature_minus_button;
    Button curvature_plus_button;
    Button shading_minus_button;
    Button shading_plus_button;
    BT_Svc mBT_Svc;
    boolean isBind = false;
    private SurfaceHolder mSurfaceHolder;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Context mContext;
    /**
     * Both flags are written by the receiver on the main thread and polled by the init_controls
     * worker thread; volatile makes each write visible to the worker without other locking.
     */
    volatile boolean Curvature_done = false;
    volatile boolean Shading_done = false;
    /** Lets one read-back run at a time, as they share the done flags. */
    final Semaphore readback_lock = new Semaphore(1);
    /**
     * Stays 0 until the first "P" or "R" reply whose second character is "0" sets it to 12; it
     * bounds both drawing loops and the table rows they read.
     */
    int number_of_tweeters;
    /**
     * Column 0..8 into Delay_values, made by adding 4 to the reported value and clamping; a
     * reported 0 gives column 4, which is all zeros, so every circle sits on the centre line.
     */
    int curvature_value;
    /**
     * Column 0..8 into Shading_values, derived the same way; column 4 is all zeros there too, so
     * every circle gets radius 19.
     */
    int shading_value;
    private Paint mPaint = new Paint();
    public int chart_width = 0, chart_height = 0;

    /**
     * Indexed [row][shading_value]; a larger entry gives a smaller circle through radius = (int)(5
     * + 20*(0.71 - shading)). Example: column 8 gives 0.51 at row 0, radius 9, and -0.30 at row
     * 11, radius 25. updateCurve reads rows 0 to number_of_tweeters-1.
     */
    float[][] Shading_values = {
            {-0.51f, -0.40f, -0.31f, -0.18f, 0.00f, 0.18f, 0.31f, 0.4f, 0.51f},
            {-0.43f, -0.34f, -0.25f, -0.14f, 0.00f, 0.14f, 0.25f, 0.34f, 0.43f},
            {-0.32f, -0.25f, -0.19f, -0.11f, 0.00f, 0.11f, 0.19f, 0.25f, 0.32f},
            {-0.22f, -0.17f, -0.13f, -0.07f, 0.00f, 0.07f, 0.13f, 0.17f, 0.22f},
            {-0.12f, -0.09f, -0.07f, -0.04f, 0f, 0.04f, 0.07f, 0.09f, 0.12f},
            {-0.03f, -0.02f, -0.02f, -0.01f, 0f, 0.01f, 0.02f, 0.02f, 0.03f},
            {0.06f, 0.05f, 0.03f, 0.02f, 0f, -0.02f, -0.03f, -0.05f, -0.06f},
            {0.13f, 0.10f, 0.08f, 0.05f, 0f, -0.05f, -0.08f, -0.10f, -0.13f},
            {0.20f, 0.15f, 0.12f, 0.07f, 0f, -0.07f, -0.12f, -0.15f, -0.20f},
            {0.25f, 0.19f, 0.14f, 0.08f, 0f, -0.08f, -0.14f, -0.19f, -0.25f},
            {0.28f, 0.22f, 0.16f, 0.09f, 0f, -0.09f, -0.16f, -0.22f, -0.28f},
            {0.30f, 0.23f, 0.17f, 0.1f, 0f, -0.1f, -0.17f, -0.23f, -0.30f},
            {0.30f, 0.23f, 0.17f, 0.1f, 0f, -0.1f, -0.17f, -0.23f, -0.30f}


    };

    /**
     * Indexed [row][curvature_value] and multiplied by 4 before being added to the centre x.
     * Magnitudes shrink from row 0, drawn at the top and bottom ends, to row 11, all zeros, at the
     * middle. Example: width 800, column 0, row 0 gives x = 400 - 64*4 = 144.
     */
    float[][] Delay_values = {
            {-64,-51,-40,-24,0,24,40,51,64},
            {-54,-43,-34,-20,0,20,34,43,54},
            {-45,-36,-28,-17,0,17,28,36,45},
            {-36,-29,-22,-13,0,13,22,29,36},
            {-29,-23,-17,-10,0,10,17,23,29},
            {-22,-17,-13,-8,0,8,13,17,22},
            {-16,-12,-9,-6,0,6,9,12,16},
            {-10,-8,-6,-4,0,4,6,8,10},
            {-6,-5,-4,-2,0,2,4,5,6},
            {-3,-2,-2,-1,0,1,2,2,3},
            {-1,-1,-1,-0,0,0,1,1,1},
            {-0,0,0,0,0,0,0,0,0},
    };





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.curvature);

        mSurface = (SurfaceView) findViewById(R.id.my_surface);
        mContext = getApplicationContext();
        mPaint = new Paint();
        mPaint.setColor(Color.YELLOW);     //set font color

        EditText 	ET = (EditText)findViewById(R.id.Curvature_title);
        ET.setInputType(InputType.TYPE_NULL);      //disable keyboard

        // Each button steps one way on a tap and the opposite way on a long press; returning true
        // from onLongClick consumes the press so the tap handler does not also run.
        curvature_minus_button = findViewById(R.id.Concave_button);
        curvature_minus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                previous_curvature_type();
            }
        });
        curvature_minus_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                next_curvature_type();
                return true;
            }
        });

        curvature_plus_button = findViewById(R.id.Convex_button);
        curvature_plus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                next_curvature_type();
            }
        });
        curvature_plus_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_curvature_type();
                return true;
            }
        });

        shading_minus_button = findViewById(R.id.Shading_minus_button);
        shading_minus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                previous_shading_type();
            }
        });
        shading_minus_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                next_shading_type();
                return true;
            }
        });

        shading_plus_button = findViewById(R.id.Shading_plus_button);
        shading_plus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                next_shading_type();
            }
        });
        shading_plus_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                previous_shading_type();
                return true;
            }
        });


        /////////////////////// bind to the BT service ///////////////////
        Intent mintent = new Intent(this,BT_Svc.class);
        // mBT_Svc stays null until onServiceConnected runs; until then Send_command sends
        // nothing. onDestroy unbinds.
        bindService(mintent, mConnection, Context.BIND_AUTO_CREATE);

        //////////////////////// Register for BT messages//////////////////////
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("BT_response"));


    }


    //////////////////////
    void init_controls()
    {
        // Runs off the main thread because it sleeps while waiting, and the replies it waits for
        // are set by the receiver on the main thread, which a wait there would block.
        new Thread() {

            public void run() {
                // Blocks without reacting to interruption; the permit is returned only at the end
                // of run, after both waits.
                readback_lock.acquireUninterruptibly();


                byte[] send;
                String command_code;
                // Poll interval in ms; each wait ends once its flag is set, once isDestroyed() is
                // true, or after REPLY_TIMEOUT rounded up to a multiple of 200.
                int sleep_time = 200;

                command_code="P00FD";   //get current curvature
                send = command_code.getBytes();
                Curvature_done=false;
                mBT_Svc.write(send);

                // The two queries are serialized: the shading query is only sent once the receiver
                // has set Curvature_done for the curvature reply, or after BT_Svc.REPLY_TIMEOUT ms.
                // Each flag is cleared before its query so the wait is for a fresh reply.
                for (int waited = 0; !Curvature_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += sleep_time)
                    SystemClock.sleep(sleep_time);

                // Sent even when the curvature wait timed out, so shading is still read back.
                command_code="R00FD";   // get current shading mode
                send = command_code.getBytes();
                Shading_done=false;
                mBT_Svc.write(send);

                for (int waited = 0; !Shading_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += sleep_time)
                    SystemClock.sleep(sleep_time);
                readback_lock.release();

            }
        }.start();
    }

    ////////////////////////// Service connection
    public ServiceConnection mConnection = new ServiceConnection() {



        @Override
        public void onServiceDisconnected(ComponentName name) {

            // After a disconnect mBT_Svc is null, and a button press sends nothing until a
            // reconnect.
            isBind = false;
            mBT_Svc = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            isBind = true;
            // getService on the BT_Svc.Local_Service binder supplies the instance that
            // Send_command and init_controls write through.
            BT_Svc.Local_Service mLocalBinder = (BT_Svc.Local_Service) service;
            mBT_Svc = mLocalBinder.getService();


        }
    };


    //////// Local Broadcast reciever
    private  BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Messages are told apart by their first character; the tests below are separate if
        // statements, so the "$" check applies to every message.
        @Override
        public void onReceive(Context context, Intent intent) {


            //data from DSP
            String message = intent.getStringExtra("message");

            // An "S" message starts the sequence. It queries both settings and prepares the
            // surface; updateCurve prepares it too when a reply comes first.
            if(message.startsWith("S"))
            {
                init_controls();
                initCurve(mSurface);
            }


            if(message.startsWith("P"))
            {



                // Only a second character of "0" changes the stored value and number_of_tweeters;
                // any other still marks the reply done and redraws with the old values.
                switch (message.substring(1, 2)) {
                    case "0":
                        // A "0" in the third character means zero; otherwise characters 2 and 3
                        // are parsed as a signed integer, so "P0-2" gives -2 and then column 2,
                        // while a shorter message or a non-numeric pair throws.
                        if (message.substring(2, 3).equals("0"))
                            curvature_value = 0;
                        else
                            curvature_value = Integer.parseInt(message.substring(2,4));

                        // Shifts the reported range so 0 maps to the middle column 4; clamping
                        // keeps the result within columns 0..8 of both tables.
                        curvature_value += 4;
                        if(curvature_value>8)
                            curvature_value=8;

                        if(curvature_value<0)
                            curvature_value=0;
                        number_of_tweeters=12;
                        Curvature_done = true;
                        break;

                    default:
                        Curvature_done = true;
                }
                Log.i("curvature",""+curvature_value);
                // Redraws on every "P" message, including the first reply after an "S".
                updateCurve(mSurface);
            }

            if(message.startsWith("R")) {

                    switch (message.substring(1, 2)) {
                        case "0":
                            // Parsed, shifted and clamped like curvature, giving a column 0..8
                            // into Shading_values.
                            if (message.substring(2, 3).equals("0"))
                                shading_value = 0;
                            else
                                shading_value = Integer.parseInt(message.substring(2,4));

                            number_of_tweeters=12;
                            Shading_done = true;
                            shading_value += 4;
                            if(shading_value>8)
                                shading_value=8;

                            if(shading_value<0)
                                shading_value=0;


                            break;
                        default:
                            Shading_done = true;
                            break;

                    }
                    updateCurve(mSurface);


            }



            if(message.contains("$"))  //reset
            {
                Toast.makeText(getBaseContext(), "DSP Reset Detected", Toast.LENGTH_SHORT).show();
            }


            Log.d("received",message);


        }
    };


    /**
     * The four step commands differ only in the first letter, "P" for curvature and "R" for
     * shading, and in the last two characters, "FF" to step forward and "FE" to step back; the
     * queries in init_controls end in "FD".
     */
    public void next_curvature_type()
    {
        String code;

        code="P00FF";
        Send_command(code);
    }


    public void previous_curvature_type()
    {
        String code;

        code="P00FE";
        Send_command(code);
    }


    public void next_shading_type()
    {
        String code;

        code="R00FF";
        Send_command(code);

    }


    public void previous_shading_type()
    {
        String code;

        code="R00FE";
        Send_command(code);
    }


    public void Send_command(String code)
    {
        // The commands are ASCII, so each character becomes one byte.
        byte[] send = code.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);

    }



    /**
     * This only clears the surface to white and records its size. chart_width and chart_height
     * stay 0 until this has run on a surface that exists.
     */
    public void initCurve(SurfaceView mSurface) {
        Log.d("onCurve", "init");

        mSurfaceHolder = mSurface.getHolder();
        mCanvas = mSurfaceHolder.lockCanvas();
        // No surface yet: the next reply tries again.
        if (mCanvas == null) { mSurfaceHolder = null; return; }
        // Width and height come from the locked canvas, so they match the surface buffer at this
        // moment.
        mCanvas.save();
        chart_width = mCanvas.getWidth();
        chart_height= mCanvas.getHeight();

        mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.android);
        mCanvas.drawColor(Color.WHITE);
        mPaint.setTextSize(25);
        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
    }

    public void updateCurve(SurfaceView mSurface) {

        int x=0;
        int y=0;
        int vertical_step=0;
        int radius=0;
        int index_x=0;
        float shading=0;
        double radius_multiplier=20;
        double horizontal_shift=5;
        int horizontal_scaler=4;


        // The top column and its mirror give 2*number_of_tweeters circles, plus one spare step.
        // With 12 tweeters and a height of 1000 the step is 40, and the first centre is at y=20.
        // Until a reply has set number_of_tweeters it is 0, so both loops draw nothing.
        // A reply with no "S" before it, as after the screen is made anew, sets the surface up.
        if (mSurfaceHolder == null) initCurve(mSurface);
        if (mSurfaceHolder == null) return;
        // Uses the size recorded by initCurve, which runs again only on an "S" or while
        // mSurfaceHolder is null, so a later change in surface size is not picked up here.
        vertical_step = chart_height/(2*number_of_tweeters+1);
        mCanvas = mSurfaceHolder.lockCanvas();
        // lockCanvas returns null when the surface is gone; the draw is then skipped and the next
        // reply tries again.
        if (mCanvas == null) return;
        mCanvas.drawColor(Color.WHITE);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(5);

        // Top half: row i is drawn i steps down, so row 0, with the largest offsets, is the
        // topmost circle.
        for(int i=0;i<number_of_tweeters;i++)
        {

             y=i*vertical_step+vertical_step/2;
             index_x=(int)Delay_values[i][curvature_value];
             x=chart_width/2 + index_x*horizontal_scaler;
             shading=Shading_values[i][shading_value];
             // Example: shading 0 gives (int)(5 + 14.2) = 19 and shading 0.30 gives 13; mPaint
             // keeps its default fill style, so each oval is a filled disc.
             radius=(int)(horizontal_shift+radius_multiplier*(0.71-shading));
             Log.i("mainactivity",String.valueOf(x));
             Log.i("mainactivity",String.valueOf(y));
             Log.i("mainactivity",String.valueOf(radius));


            mCanvas.drawOval(x-radius,y-radius,x+radius,y+radius,mPaint);
        }



        for(int i=0;i<number_of_tweeters;i++)
        {


            // The bottom half mirrors the top: y continues from row number_of_tweeters while table
            // rows are read in reverse, so row 11 is drawn at y = 12*40+20 = 500 in the 1000-pixel
            // example and row 0 ends up at the bottom.
            y=(number_of_tweeters+i)*vertical_step+vertical_step/2;
            index_x=(int)Delay_values[number_of_tweeters-1-i][curvature_value];
            x=chart_width/2 + index_x*horizontal_scaler;
            shading=Shading_values[number_of_tweeters-1-i][shading_value];
            radius=(int)(horizontal_shift+radius_multiplier*(0.71-shading));



            mCanvas.drawOval(x-radius,y-radius,x+radius,y+radius,mPaint);
        }


        // Posting shows the whole frame at once; until then the previous frame stays on screen.
        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
    }






    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Pairs with bindService in onCreate; the wait loops in init_controls check isDestroyed(),
        // so they stop polling once the activity is destroyed.
        unbindService(mConnection);
        super.onDestroy();
    }
}
