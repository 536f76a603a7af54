/*
 * Lets the user pick one speaker or one speaker cluster and sends the matching fixed code to the
 * bound BT_Svc. Each public select handler takes the clicked View and passes its code to one of
 * three send methods. Each send method writes the code and then clears the checks in the other two
 * radio groups, so the three groups act as one selection. Text arriving on the local "BT_response"
 * broadcast is shown as a toast. The binding and the receiver are set up in onCreate and released
 * in onDestroy.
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
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public  class Speaker_Select extends AppCompatActivity {
    /**
     * Null until onServiceConnected runs and again after a disconnect; every send checks it before
     * writing.
     */
    BT_Svc mBT_Svc;
    RadioButton T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12;
    RadioButton W1,W2,W3,W4,W5,W6,W7,G2,G1,G3,G4;
    /**
     * RadioGroup keeps a single check only within each group; the Send_* methods clear the other
     * two groups.
     */
    RadioGroup Tweeter_group, Woofer_group,Other_group;
    /**
     * True between onServiceConnected and onServiceDisconnected.
     */
    boolean isBind = false;
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.speaker_select);

        T1 = (RadioButton) findViewById(R.id.tweeter_1);
        T2 = (RadioButton) findViewById(R.id.tweeter_2);
        T3 = (RadioButton) findViewById(R.id.tweeter_3);
        T4 = (RadioButton) findViewById(R.id.tweeter_4);
        T5 = (RadioButton) findViewById(R.id.tweeter_5);
        T6 = (RadioButton) findViewById(R.id.tweeter_6);
        T7 = (RadioButton) findViewById(R.id.tweeter_7);
        T8 = (RadioButton) findViewById(R.id.tweeter_8);
        T9 = (RadioButton) findViewById(R.id.tweeter_9);
        T10 = (RadioButton) findViewById(R.id.tweeter_10);
        T11 = (RadioButton) findViewById(R.id.tweeter_11);
        T12 = (RadioButton) findViewById(R.id.tweeter_12);
        Tweeter_group = (RadioGroup) findViewById(R.id.tweeterGroup);

        W1 = (RadioButton) findViewById(R.id.woofer_1);
        W2 = (RadioButton) findViewById(R.id.woofer_2);
        W3 = (RadioButton) findViewById(R.id.woofer_3);
        W4 = (RadioButton) findViewById(R.id.woofer_4);
        W5 = (RadioButton) findViewById(R.id.woofer_5);
        W6 = (RadioButton) findViewById(R.id.woofer_6);
        W7 = (RadioButton) findViewById(R.id.woofer_7);
        Woofer_group = (RadioGroup) findViewById(R.id.wooferGroup);

        G1 = (RadioButton) findViewById(R.id.all_on);
        G2 = (RadioButton) findViewById(R.id.tweeters_on);
        G3 = (RadioButton) findViewById(R.id.woofers_on);
        G4 = (RadioButton) findViewById(R.id.sub_on);

        Other_group = (RadioGroup) findViewById(R.id.clusters);



        // Binding is asynchronous, so mBT_Svc stays null until onServiceConnected runs; a button
        // tapped before then sends nothing. onDestroy unbinds.
        Intent mintent = new Intent(this, BT_Svc.class);
        bindService(mintent, mConnection, Context.BIND_AUTO_CREATE);




        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("BT_response"));

    }
    /**
     * Encodes the code with the platform default charset, writes it, and then clears the woofer
     * and cluster groups so only the tweeter group keeps a check. The clearing runs even when
     * mBT_Svc is null and nothing was sent.
     */
    public void Send_T_command(String Command){
        byte[] send=Command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
        Woofer_group.clearCheck();
        Other_group.clearCheck();
    }
    /**
     * Same steps as Send_T_command, but the woofer group keeps its check and the tweeter and
     * cluster groups are cleared.
     */
    public void Send_W_command(String Command){
        byte[] send=Command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
        Tweeter_group.clearCheck();
        Other_group.clearCheck();
    }
    /**
     * Same steps again, keeping the cluster group's check and clearing both single-speaker groups.
     */
    public void Send_G_command(String Command){
        byte[] send=Command.getBytes();
        if (mBT_Svc != null) mBT_Svc.write(send);
        Tweeter_group.clearCheck();
        Woofer_group.clearCheck();
    }

    /**
     * The twelve tweeter handlers send A04 through A0F in button order, all through
     * Send_T_command.
     */
    public void T1_select (View view) {
        Send_T_command("A04");

    }
    public void T2_select (View view) {
        Send_T_command("A05");

    }
    public void T3_select (View view) {
        Send_T_command("A06");

    }
    public void T4_select (View view) {
        Send_T_command("A07");

    }
    public void T5_select (View view) {
        Send_T_command("A08");

    }
    public void T6_select (View view) {
        Send_T_command("A09");

    }
    public void T7_select (View view) {
        Send_T_command("A0A");

    }
    public void T8_select (View view) {
        Send_T_command("A0B");

    }
    public void T9_select (View view) {
        Send_T_command("A0C");

    }
    public void T10_select (View view) {
        Send_T_command("A0D");

    }
    public void T11_select (View view) {
        Send_T_command("A0E");

    }
    public void T12_select (View view) {
        Send_T_command("A0F");

    }
    /**
     * The seven woofer handlers send A10 through A16 in button order through Send_W_command.
     */
    public void W1_select (View view) {
        Send_W_command("A10");

    }
    public void W2_select (View view) {
        Send_W_command("A11");

    }
    public void W3_select (View view) {
        Send_W_command("A12");

    }
    public void W4_select (View view) {
        Send_W_command("A13");

    }
    public void W5_select (View view) {
        Send_W_command("A14");

    }
    public void W6_select (View view) {
        Send_W_command("A15");

    }
    public void W7_select (View view) {
        Send_W_command("A16");

    }
    /**
     * The four cluster handlers send A00 to A03 through Send_G_command.
     */
    public void All_select (View view) {
        Send_G_command("A00");

    }
    public void Tweeters_select (View view) {
        Send_G_command("A01");

    }
    public void Woofers_select (View view) {
        Send_G_command("A02");

    }
    public void Sub_select (View view) {
        Send_G_command("A03");

    }

    /**
     * Only stores or drops the service reference; sending depends on it through the null checks in
     * the Send_* methods.
     */
    public  ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // After a disconnect mBT_Svc is null again, and nothing is sent until it rebinds.
            isBind = false;
            mBT_Svc = null;


        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            isBind = true;
            // A binder of any other type would throw ClassCastException here.
            BT_Svc.Local_Service mLocalBinder = (BT_Svc.Local_Service)service;

            mBT_Svc = mLocalBinder.getService();



        }

    };

    /**
     * LocalBroadcastManager delivers on the main thread, so the toast can be shown directly from
     * onReceive.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");


            Toast.makeText(getBaseContext(),message, Toast.LENGTH_SHORT).show();


        }
    };
    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // A normal unbind does not call onServiceDisconnected, so mBT_Svc keeps its last value
        // while the activity finishes.
        unbindService(mConnection);
        super.onDestroy();
    }



}
