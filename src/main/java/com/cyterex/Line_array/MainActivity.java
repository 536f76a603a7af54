/*
 * Main control screen for a Bluetooth-linked audio processor. It binds to BT_Svc and restores the
 * saved device, volume and connection state from "Bluetooth_prefs". User actions become short
 * ASCII commands passed to mBT_Svc.write. Replies come back as "BT_response" local broadcasts, and
 * the receiver routes each one by its first character: "/" for connection colour, "*" for a new
 * primary device, "Z" for volume and "I" for the input. The first time the link reports connected,
 * init_controls starts a background thread that asks for volume and then input, waiting on
 * volatile flags that the receiver sets. Drawer items open the other setup screens.
 */
package com.cyterex.Line_array;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    SeekBar Vol_Bar;
    TextView Vol_display, Sent_data, Received_data;
     BT_Svc mBT_Svc;
    private Context mContext;
    boolean isBind = false;
    String BT_addr = "123";
    String BT_name = "";
    /**
     * Connection states, set by update_Connect_button from the letter after "/" and saved across
     * runs by onStop.
     */
    public static final int BT_UNKNOWN = 0, BT_NOT_CONNECTED = 1, BT_CONNECTING = 2, BT_CONNECTED = 3;
    Button Connect_button, Disconnect_button;
     RadioButton Analog_button, WiFi_button, PC_button, Test_button;
     public int connection_status = BT_NOT_CONNECTED;
     /**
      * Device volume code, kept equal to slider progress plus 40; the default of 70 puts the
      * slider at 30.
      */
     int volume_code = 70;
    private Handler mHandler = null;
    private SharedPreferences BT_Preferences;
    public static final String VOLUME_STATE = "Volume_code", CONNECTION_STATE = "Connection_code";
    /**
     * These flags are set by the receiver on the main thread and polled by the init_controls
     * thread. Each flag is cleared before its request so the wait is for a fresh reply.
     */
    private volatile boolean Volume_init_done = false, Input_done = false;
    /**
     * Set on the first connected status so the controls are initialised only once for each
     * activity instance; a disconnect does not reset it.
     */
    private boolean init_flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mContext = getApplicationContext();
        Connect_button = (Button) findViewById(R.id.BT_connect_button);
        Disconnect_button = (Button) findViewById(R.id.BT_disconnect_button);
        Vol_display = (TextView) findViewById(R.id.textview1);
        Vol_Bar = (SeekBar) findViewById(R.id.seekBar);
        Analog_button = (RadioButton) findViewById(R.id.radioButton1);
        WiFi_button = (RadioButton) findViewById(R.id.radioButton2);
        PC_button = (RadioButton) findViewById(R.id.radioButton3);
        Test_button = (RadioButton) findViewById(R.id.radioButton4);
        Received_data = (TextView) findViewById(R.id.Received_text_data);


        Intent intent = new Intent(this, BT_Svc.class);
        // The service binds asynchronously, so mBT_Svc stays null until onServiceConnected runs.
        // Until then the handlers send nothing. onDestroy unbinds.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        BT_Preferences = getSharedPreferences("Bluetooth_prefs", MODE_PRIVATE);
        // "default" marks a primary device that has never been chosen in Setup_BT.
        BT_addr = BT_Preferences.getString("Bluetooth_address1", "default");
        BT_name = BT_Preferences.getString("Bluetooth_name1", "default");
        volume_code = BT_Preferences.getInt("Saved_Volume_Code", 70);
        connection_status = BT_Preferences.getInt("Saved_Connection_State", BT_UNKNOWN);
        //Set the slider value to what was saved last time
        Vol_Bar.setProgress(volume_code - 40);
        // At this point the text uses the name saved by Setup_BT, or "default" if none has been
        // picked yet.
        Connect_button.setText("Connect to " + BT_name);

        // Both Setup_BT and the service use this action name, so the receiver is registered before
        // any command can trigger a reply; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter("BT_response"));

        Vol_Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar Vol_Bar, int progressValue, boolean b) {
                // This only tracks the value while dragging; nothing is sent until the touch ends,
                // so one drag produces one command.
                volume_code = progressValue + 40;
            }

            @Override
            public void onStartTrackingTouch(SeekBar Vol_Bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar Vol_Bar) {
                volume_code = Vol_Bar.getProgress() + 40;
                String command_code = "Z";
                // The value goes out as lowercase hex with no padding: progress 30 gives volume 70
                // and the command "Z46".
                command_code = command_code + Integer.toHexString(volume_code);

                byte[] send = command_code.getBytes();
                if (mBT_Svc != null) mBT_Svc.write(send);
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
        //Important! This is here to update the Connect button in case the primary set or main activity changed.
        BT_name = BT_Preferences.getString("Bluetooth_name1", "default");
        Connect_button.setText("Connect to " + BT_name);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        	if (id == R.id.action_settings) {
        		// The settings item is consumed with no action.
        		return true;
        	}
		if (id==R.id.Online_help)
		{
            String url = "http://www.dsp-vendor.example/generic-3-way-loudspeaker-dsp/";
            // ACTION_VIEW hands the help page to whichever app handles web links.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
			return true;}
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Each drawer item starts its own activity, and an unmatched id just closes the drawer.
        // Returning true marks the item as selected.
        if (id == R.id.nav_vol_delay) {
            Intent intent = new Intent(this, Vol_delay.class);
            startActivity(intent);
        } else if (id == R.id.nav_xover) {
        Intent intent = new Intent(this, Crossover.class);
        startActivity(intent);
        } else if (id == R.id.nav_bass) {
        Intent intent = new Intent(this, BassEnhancement.class);
        startActivity(intent);
        } else if (id == R.id.nav_curvature) {
        Intent intent = new Intent(this, Curvature.class);
        startActivity(intent);
        } else if (id == R.id.nav_eq) {
        Intent intent = new Intent(this, EQ.class);
        startActivity(intent);
        } else if (id == R.id.nav_filters) {
        Intent intent = new Intent(this, Custom_Filters.class);
        startActivity(intent);
        }
        else if (id == R.id.nav_ADAU1466_Sources) {
            Intent intent = new Intent(this, ADAU1466_Sources.class);
            startActivity(intent);
        }
        else if (id == R.id.BT_setup) {
        Intent intent = new Intent(this, Setup_BT.class);
        startActivity(intent);
        }
       else if (id == R.id.WiFi_setup) {
            Intent intent = new Intent(this, Setup_WiFi.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_Speaker_select) {
        Intent intent = new Intent(this, Speaker_Select.class);
        startActivity(intent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawer.closeDrawer(GravityCompat.START);

        //Important! This is here to update the Connect button in case the primary set or main activity changed.
        BT_name = BT_Preferences.getString("Bluetooth_name1", "default");
        Connect_button.setText("Connect to " + BT_name);
        return true;
    }

    public void initialize_BT_service(View view) {
        // The result of Connect_to_BT becomes connection_status, and later "/" broadcasts
        // overwrite it as the link changes.
        if (BT_addr != "default" && mBT_Svc != null)
            connection_status = mBT_Svc.Connect_to_BT(BT_addr, mHandler);
    }

    public void disconnect_BT_service(View view)
    {
        // BT_off returns the new status, which replaces connection_status.
        if (mBT_Svc != null) connection_status = mBT_Svc.BT_off();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // apply writes asynchronously, and onCreate reads these two values back on the next
        // launch.
        SharedPreferences.Editor editor = BT_Preferences.edit();
        editor.putInt("Saved_Volume_Code", volume_code);
        editor.putInt("Saved_Connection_State", connection_status);
        editor.apply();

        // "S00" goes out each time the screen leaves the foreground, after the state has been
        // saved.
        String command_code = "S00";
        byte[] send = command_code.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }

    public void volume_up(View view)
    {
        // Unlike the slider, this button sends a fixed step code rather than an absolute level.
        String command_code = "ZFF";
        byte[] send = command_code.getBytes();
        // setProgress fires onProgressChanged when the value actually changes, which updates
        // volume_code before it is saved below.
        Vol_Bar.setProgress(volume_code - 40 + 1);
        if (mBT_Svc != null) mBT_Svc.write(send);

        //Important! Update the saved volume setting which was written in Vol_Bar OnSeekBarChange listener
        SharedPreferences.Editor editor = BT_Preferences.edit();
        editor.putInt("Saved_Volume_Code", volume_code);
        editor.apply();
    }

    public void volume_down(View view)
    {
        String command_code = "ZFE";
        byte[] send = command_code.getBytes();
        if (volume_code - 40 <= Vol_Bar.getMax()) {
            Vol_Bar.setProgress(volume_code - 40 - 1);
            if (mBT_Svc != null) mBT_Svc.write(send);
            //Important! Update the saved volume setting which was written in Vol_Bar OnSeekBarChange listener
            SharedPreferences.Editor editor = BT_Preferences.edit();
            editor.putInt("Saved_Volume_Code", volume_code);
            editor.apply();
        }
    }

    public void Volume_init()
    {
        String command_code = "ZFD";
        byte[] send = command_code.getBytes();
        // The slider is stepped down locally while "ZFD" is sent, the same code init_controls uses
        // to request the volume.
        Vol_Bar.setProgress(volume_code - 40 - 1);
        mBT_Svc.write(send);
    }
    public void Input_select(View view)
    {
        String command_code = "";
        // If several buttons read as checked, the last match wins. With none checked, an empty
        // command is written.
        if (Analog_button.isChecked()) command_code = "I00";
        if (WiFi_button.isChecked())   command_code = "I01";
        if (PC_button.isChecked())     command_code = "I02";
        if (Test_button.isChecked())   command_code = "I03";
        byte[] send = command_code.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
    }
    
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Received_data.setText(message);
            // A status message looks like "/G", and the part after the slash picks the colour and
            // state.
            if (message.startsWith("/")) { //This is connect button status - color response.
                connection_status = update_Connect_button(message.substring(1));
               if(connection_status == BT_CONNECTED) {
                   Log.d("receiver", "BT_connected " + message);
                   // This starts the background initialisation only on the first transition to
                   // connected.
                   if (!init_flag) {
                       init_controls();
                       init_flag = true;
                       Log.d("receiver", "init controls called" + message);
                   }
               }
            }
            if (message.startsWith("*")) { // a new primary device was selected, update connect button text.
                // The "*" message carries only the name, so the address and name are reloaded from
                // the preferences Setup_BT just wrote.
                BT_addr = BT_Preferences.getString("Bluetooth_address1", "default");
                BT_name = BT_Preferences.getString("Bluetooth_name1", "default");
                Connect_button.setText("Connect to " + BT_name);
                Log.d("receiver", "Connect button updated " + message);
            }

            if (message.startsWith("Z")) {
                // The text after "Z" is shown unchanged with "dB" appended. Setting the flag
                // releases the volume wait in init_controls.
                Vol_display.setText((message.substring(1) )+ "dB");
                Volume_init_done = true;
            }
            if (message.startsWith("I"))
            {
                // Only the fourth character (index 3) selects the radio button. Any other value
                // leaves the group unchanged but still sets Input_done.
                switch (message.substring(3, 4)) {
                    case "0":
                        Analog_button.setChecked(true);
                        break;
                    case "1":
                        WiFi_button.setChecked(true);
                        break;
                    case "2":
                        PC_button.setChecked(true);
                        break;
                    case "3":
                        Test_button.setChecked(true);
                        break;
                }

                Input_done = true;
            }
            Log.d("receiver", "Got message: " + message);
        }
    };

    public ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast relies on the service returning its Local_Service binder. From here on, the
            // null checks in the handlers let commands through.
            BT_Svc.Local_Service binder = (BT_Svc.Local_Service) service;
            mBT_Svc = binder.getService();
            isBind = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing mBT_Svc makes the guarded handlers skip writes until the service binds
            // again.
            isBind = false;
            mBT_Svc = null;
        }
    };


    public int update_Connect_button(String status_code)
    {
        // Each letter maps to a colour and state, so "G" gives green and BT_CONNECTED. An
        // unrecognised letter leaves both the colour and connection_status as they were.
        if (status_code.startsWith("R")) {
            Connect_button.setBackgroundColor(Color.RED);
            connection_status = BT_NOT_CONNECTED;
        }

        if (status_code.startsWith("Y")) {
            Connect_button.setBackgroundColor(Color.YELLOW);
            connection_status = BT_CONNECTING;
        }

        if (status_code.startsWith("G")) {
            Connect_button.setBackgroundColor(Color.GREEN);
            connection_status = BT_CONNECTED;
        }
        if (status_code.startsWith("A")) {
            Connect_button.setBackgroundColor(Color.LTGRAY);
            connection_status = BT_UNKNOWN;
        }
        return connection_status ;
    }

/**
 * Runs on a background thread so the sleeps do not block the UI. It sends the volume request, then
 * the input request, and each request waits for its reply, or BT_Svc.REPLY_TIMEOUT ms at most.
 */
public void init_controls()
{
    // The sleeps and polling happen off the main thread, while the receiver sets the flags on the
    // main thread.
    new Thread() {

        public void run() {

            Log.d("receiver", "entered init_thread ");
            // It polls for the bound service every 50 ms and gives up after about 100 polls,
            // roughly 5 seconds.
            int bailout_counter=0;
            while (mBT_Svc == null) {
                SystemClock.sleep(50);
                bailout_counter++;
                if (bailout_counter > 100) return; //something wrong
            }
            int delay_amt = 50;
            SystemClock.sleep(delay_amt*5); // wait a bit before sending requests.
            Log.d("receiver", "updating volume next ");
            String command_code = "ZFD"; //request for volume
            byte[] send = command_code.getBytes();
            Volume_init_done = false;
            mBT_Svc.write(send);
            // The timeout counts only the sleep time. If no reply arrives, the input request still
            // goes out once the loop ends.
            for (int waited = 0; !Volume_init_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                SystemClock.sleep(delay_amt);
            // The input request is sent only after the volume wait finishes, so the two replies do
            // not overlap.
            command_code = "IFD"; // request for input
            send = command_code.getBytes();
            Input_done = false;
            mBT_Svc.write(send);
            for (int waited = 0; !Input_done && waited < BT_Svc.REPLY_TIMEOUT && !isDestroyed(); waited += delay_amt)
                SystemClock.sleep(delay_amt);

        }
    }.start();
}

    @Override
    protected void onDestroy() {
        // Unregister the broadcast receiver
        super.onDestroy();
        Log.i("mainactivity", "Destroy");
        // This pairs with the registration and binding in onCreate, so that no broadcasts reach a
        // destroyed activity and the service connection is released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unbindService(mConnection);
    }

}
