/*
 * Bluetooth setup screen that turns the adapter on or off and lists bonded devices as "name |
 * address" rows. Tapping a row saves it as the primary device under the "1" keys and broadcasts
 * "*" plus the name, so MainActivity updates its Connect button. A long press saves it as the
 * secondary device under the "2" keys without any broadcast. Each adapter action first checks the
 * BLUETOOTH_CONNECT permission.
 */
package com.cyterex.Line_array;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Set;

public class Setup_BT extends AppCompatActivity {

    private BluetoothAdapter BA;
    private Set<BluetoothDevice>pairedDevices;
    Button b_On, b_Off, b_List;
    ListView lv;
    private SharedPreferences BT_Preferences;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_comms_setup);
        mContext = getApplicationContext();
        BT_Preferences = getSharedPreferences("Bluetooth_prefs", MODE_PRIVATE);

        b_On = (Button)findViewById(R.id.BT_Turn_On);
        b_List = (Button)findViewById(R.id.BT_List_Devices);
         BA =  BluetoothAdapter.getDefaultAdapter();
        lv = (ListView)findViewById(R.id.BT_List);
    }

    public void on(View v)
    {
        if(!BA.isEnabled())
        {
            Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Without the permission, the method returns silently before the enable request is
            // shown.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivityForResult(turnOn, 0);
            // This toast appears as soon as the request starts, before the user accepts or
            // declines it.
            Toast.makeText(mContext,"Turned on" ,Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(mContext,"Already on",Toast.LENGTH_LONG).show();
        }
    }

    public void off(View v)
    {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        BA.disable();
        Toast.makeText(mContext,"Turned off" ,Toast.LENGTH_LONG).show();
    }

    public void list(View v)
    {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(mContext,"Make sure you pair the device using Bluetooth Settings",Toast.LENGTH_SHORT).show();
            return;
        }
        pairedDevices = BA.getBondedDevices();

        ArrayList list = new ArrayList();

        // With no bonded devices, the list gets an empty adapter and the old rows are cleared.
        if(pairedDevices.size()>0)
        {
            for(BluetoothDevice bt : pairedDevices)
                list.add(bt.getName() + " | " + bt.getAddress());
            Toast.makeText(mContext,"Showing Paired Devices",Toast.LENGTH_SHORT).show();

        }
        final ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1, list);

        lv.setAdapter(adapter);
        // Each call to list replaces both item listeners along with the adapter.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String item = (String) adapterView.getItemAtPosition(i);
                // The split uses the first "|", so a device name that itself contains "|" would be
                // cut there.
                String MAC_addr = item.substring(item.indexOf("|") + 2);
                String BT_name = item.substring(0, item.indexOf("|") - 1);
                Toast.makeText(mContext, "Selected : " + MAC_addr, Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = BT_Preferences.edit();
                editor.putString("Bluetooth_address1", MAC_addr);
                editor.putString("Bluetooth_name1",BT_name);
                editor.apply();
                // The name in this message is only a signal; the receiver reads the address and
                // name from the preferences just saved.
                sendMessage("*" + BT_name);
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                String item = (String) adapterView.getItemAtPosition(i);
                String MAC_addr = item.substring(item.indexOf("|")+2);
                String BT_name = item.substring(0, item.indexOf("|") - 1);
                Toast.makeText(mContext,"Long Selected : " + BT_name, Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = BT_Preferences.edit();
                editor.putString("Bluetooth_address2", MAC_addr);
                editor.putString("Bluetooth_name2", BT_name);
                editor.apply();
                // Returning true consumes the long press, so the tap listener does not also fire
                // and overwrite the primary device.
                return true;
            }
        });
    }
    private void sendMessage(String message) {

        Log.d("sender", "Broadcasting message");
        // The action and extra key match MainActivity's receiver, and LocalBroadcastManager keeps
        // delivery inside this app.
        Intent intent = new Intent("BT_response");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
