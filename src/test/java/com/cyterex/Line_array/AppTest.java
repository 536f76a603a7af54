/*
 * Checks the app as a whole under Robolectric. Each drawer item must open its screen, and each
 * bound screen must unbind BT_Svc when it closes. Controls must not fail while no service is
 * bound, the help menu must open a web page, and the bass chart's curves must have the expected
 * sizes. Every UI test first hands Start.host the board's name and address, then launches the main
 * screen and opens the other screens from it.
 */
package com.cyterex.Line_array;

import static com.cyterex.Line_array.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;

import host.Start;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void drawerStartsEachScreenAndItOpens() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        ActivityController<Activity> main = Start.launch();
        assertNotNull(main.get().findViewById(R.id.drawer_layout));
        // items and screens are parallel: items[i] must open screens[i], so a new drawer entry
        // needs an entry in both arrays at the same index.
        int[] items = {R.id.nav_vol_delay, R.id.nav_xover, R.id.nav_bass, R.id.nav_curvature, R.id.nav_eq,
                R.id.nav_filters, R.id.nav_ADAU1466_Sources, R.id.nav_Speaker_select, R.id.BT_setup, R.id.WiFi_setup};
        Class<?>[] screens = {Vol_delay.class, Crossover.class, BassEnhancement.class, Curvature.class, EQ.class,
                Custom_Filters.class, ADAU1466_Sources.class, Speaker_Select.class, Setup_BT.class, Setup_WiFi.class};
        for (int i = 0; i < items.length; i++) {
            ActivityController<Activity> screen = Start.open(main, items[i]);
            assertEquals(screens[i], screen.get().getClass());
            // isShown on the decor view checks that the screen reached a shown window, not just
            // that it was created.
            assertTrue(screen.get().getWindow().getDecorView().isShown());
            // Returning to main before the next item means each screen is opened from the main
            // screen, never from another screen.
            Start.back(screen, main);
        }
        // After the ten round trips the drawer must be left closed on its start edge.
        assertFalse(((DrawerLayout) main.get().findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.START));
    }

    /**
     * The seven screens this test expects to bind BT_Svc while they are open. ADAU1466_Sources,
     * Setup_BT and Setup_WiFi from the first test are not checked here.
     */
    private static final int[] BOUND_SCREENS = {R.id.nav_vol_delay, R.id.nav_xover, R.id.nav_bass, R.id.nav_curvature,
            R.id.nav_eq, R.id.nav_filters, R.id.nav_Speaker_select};

    @Test
    public void eachScreenLetsGoOfTheServiceWhenItCloses() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Activity> main = Start.launch();
        for (int item : BOUND_SCREENS) {
            ActivityController<Activity> screen = Start.open(main, item);
            // Two connections: the main screen's and the open screen's.
            assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
            // Still bound after the service went away: Android brings it back to the same connection.
            ServiceConnection connection = ReflectionHelpers.getField(screen.get(), "mConnection");
            connection.onServiceDisconnected(new ComponentName(app, BT_Svc.class));
            Start.back(screen, main);
            // Once the screen is gone, only the main screen's connection remains, even though the
            // screen's own connection was told the service had gone.
            assertEquals(List.of(((MainActivity) main.get()).mConnection), shadowOf(app).getBoundServiceConnections());
        }
        main.pause().stop().destroy();
        // Destroying the main screen must release the last binding.
        assertEquals(List.of(), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void controlsUsedBeforeTheServiceIsBoundDoNotFail() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        Application app = RuntimeEnvironment.getApplication();
        // An unbindable BT_Svc means no connection ever delivers the service, so every control
        // below runs with no service at hand. The test passes if none of them throws.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BT_Svc.class));
        ActivityController<Activity> main = Start.launch();
        MainActivity first = (MainActivity) main.get();
        // Set directly so the connect button has an address without going through the setup
        // screen.
        first.BT_addr = Start.BOARD_ADDRESS;
        for (int id : new int[] {R.id.BT_connect_button, R.id.BT_disconnect_button, R.id.radioButton2}) {
            first.findViewById(id).performClick();
        }
        SeekBar slider = first.findViewById(R.id.seekBar);
        int volume = slider.getProgress();
        tap(first, "Volume up");
        // Volume up still moves the slider by one step when no board answers.
        assertEquals(volume + 1, slider.getProgress());
        tap(first, "Volume down");
        // Fires the end of a drag, the point at which the main screen acts on the slider's value.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // screens and buttons are parallel: buttons[i] is a control on screens[i]. EQ is left out
        // here and handled below through its slider field.
        int[] screens = {R.id.nav_vol_delay, R.id.nav_xover, R.id.nav_bass, R.id.nav_curvature, R.id.nav_filters,
                R.id.nav_Speaker_select};
        int[] buttons = {R.id.T_Vol_button, R.id.T_W_Type_button, R.id.mode_button, R.id.Convex_button, R.id.Shared_type,
                R.id.tweeter_1};
        for (int i = 0; i < screens.length; i++) {
            ActivityController<Activity> screen = Start.open(main, screens[i]);
            screen.get().findViewById(buttons[i]).performClick();
            Start.back(screen, main);
        }
        // Opened with its type so that the slider field mslider_1KHz can be reached directly.
        ActivityController<EQ> eq = Start.open(main, R.id.nav_eq);
        SeekBar band = eq.get().mslider_1KHz;
        shadowOf(band).getOnSeekBarChangeListener().onStopTrackingTouch(band);
        tap(eq.get(), "Reset");
        Start.back(eq, main);
        // The filters screen is left open; reaching this point without an exception is the whole
        // check.
        tap(Start.open(main, R.id.nav_filters).get(), "Reset");
    }

    @Test
    public void onlineHelpOpensTheHelpPage() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        ActivityController<Activity> main = Start.launch();
        shadowOf(main.get()).clickMenuItem(R.id.Online_help);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the scheme is checked, not the page.
        assertTrue(intent.getDataString().startsWith("http://"));
    }

    private static double magnitude(ComplexNumber c) {
        // Math.hypot gives |c| without overflow in the squares.
        return Math.hypot(c.getRe(), c.getIm());
    }

    @Test
    public void bassResponses() {
        Bass_response_chart chart = new Bass_response_chart();
        // A 1000 by 600 chart. The data arrays hold one value per pixel across the width, so index
        // 999 is the right edge.
        chart.init_bass_response(1000, 600);
        // The leading space matches the text the bass screen shows on its frequency button, as in
        // " 50".
        chart.get_Rumble_freq_from_HCI_value(" 50");
        chart.get_Rumble_Q_from_HCI_value("0.7");
        chart.calc_rumble_response();
        // 10 Hz at the left edge, about 990 Hz at the right; the curve is normalised to 0.5.
        assertEquals(0.0, magnitude(chart.Rumble_data[0]), 0.03);
        // The left edge is checked to within 0.03, the right edge to within 0.01.
        assertEquals(0.5, magnitude(chart.Rumble_data[999]), 0.01);

        chart.get_Peaking_freq_from_HCI_value("100");
        chart.get_Peaking_gain_from_HCI_value("6.0");
        chart.calc_Peaking_response();
        // Pixel 500 is 100 Hz; gain 6.0 scales to 1.3.
        assertEquals(1.3, magnitude(chart.Peaking_data[500]), 1e-9);
        // Far below the peak, at the 10 Hz edge, the curve must stay under 0.2.
        assertTrue(magnitude(chart.Peaking_data[0]) < 0.2);
    }
}
