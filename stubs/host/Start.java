package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyterex.Line_array.BT_Svc;
import com.cyterex.Line_array.R;
import com.google.android.material.navigation.NavigationView;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start. The app is a phone app and Robolectric is its host here: this does the host's part
 * (Bluetooth on with the stand-in board paired, BLUETOOTH_CONNECT granted as the user grants it in
 * settings, BT_Svc created and bound as Android binds a local service), launches MainActivity from
 * the manifest, picks the board in Setup_BT, taps Connect and prints what the main screen shows.
 * Run it with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static final String BOARD_NAME = "Line array", BOARD_ADDRESS = "00:11:22:33:44:55";

    @Test
    public void start() {
        ActivityController<Activity> main = connected();
        TextView received = main.get().findViewById(R.id.Received_text_data);
        Button connect = main.get().findViewById(R.id.BT_connect_button);
        RadioGroup inputs = (RadioGroup) main.get().findViewById(R.id.radioButton1).getParent();
        RadioButton input = main.get().findViewById(inputs.getCheckedRadioButtonId());
        System.out.println("Connect button: " + connect.getText() + ", "
                + String.format("#%06X", ((ColorDrawable) connect.getBackground()).getColor() & 0xFFFFFF));
        System.out.println("Volume: " + ((TextView) main.get().findViewById(R.id.textview1)).getText());
        System.out.println("Input: " + (input == null ? "none" : input.getText()));
        System.out.println("Received: " + received.getText());
    }

    /** The board hosted and paired, the app launched, the board picked and connected. */
    public static ActivityController<Activity> connected() {
        host(BOARD_NAME, BOARD_ADDRESS);
        ActivityController<Activity> main = launch();
        pick(main, 0);
        main.get().findViewById(R.id.BT_connect_button).performClick();
        TextView received = main.get().findViewById(R.id.Received_text_data);
        idleUntil(() -> received.getText().toString().startsWith("I"));
        return main;
    }

    /**
     * The host's part: Bluetooth on with the board and any other devices (name, address, ...)
     * paired, BLUETOOTH_CONNECT granted, BT_Svc bound. The board answers at the first address.
     */
    public static void host(String... devices) {
        // A new process, as each start on a device is: Robolectric keeps AndroidX statics from test to test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Android tells a connection nothing when its own client unbinds.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (int i = 0; i < devices.length; i += 2) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(devices[i + 1]);
            shadowOf(device).setName(devices[i]);
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
        DspBoard.paired = new DspBoard(devices[1]);
        // onBind gets null here, where Android passes the Intent given to bindService.
        BT_Svc service = Robolectric.buildService(BT_Svc.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BT_Svc.class), service.onBind(null));
    }

    /** Launches the manifest's launcher activity as Android does. */
    public static ActivityController<Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(activityClass(intent), intent).setup();
    }

    /** Opens a screen from the main screen's drawer; the main screen stops under it. */
    public static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> main, int item) {
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<T> screen = Robolectric.buildActivity(Start.<T>activityClass(intent), intent).setup();
        main.stop();
        idle();
        return screen;
    }

    /** Goes back from a screen to the main screen. */
    public static void back(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> main) {
        screen.pause();
        main.restart().start().resume();
        screen.stop().destroy();
        idle();
    }

    /** Picks a paired device in Setup_BT by a tap on its row, as the primary device. */
    public static void pick(ActivityController<? extends Activity> main, int row) {
        ActivityController<Activity> setup = open(main, R.id.BT_setup);
        setup.get().findViewById(R.id.BT_List_Devices).performClick();
        shadowOf((ListView) setup.get().findViewById(R.id.BT_List)).performItemClick(row);
        back(setup, main);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run, as Android does, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> Class<T> activityClass(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
