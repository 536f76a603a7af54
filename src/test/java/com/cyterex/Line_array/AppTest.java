package com.cyterex.Line_array;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.drawerlayout.widget.DrawerLayout;

import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void drawerStartsEachScreenAndItOpens() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        ActivityController<Activity> main = Start.launch();
        assertNotNull(main.get().findViewById(R.id.drawer_layout));
        int[] items = {R.id.nav_vol_delay, R.id.nav_xover, R.id.nav_bass, R.id.nav_curvature, R.id.nav_eq,
                R.id.nav_filters, R.id.nav_ADAU1466_Sources, R.id.nav_Speaker_select, R.id.BT_setup, R.id.WiFi_setup};
        Class<?>[] screens = {Vol_delay.class, Crossover.class, BassEnhancement.class, Curvature.class, EQ.class,
                Custom_Filters.class, ADAU1466_Sources.class, Speaker_Select.class, Setup_BT.class, Setup_WiFi.class};
        for (int i = 0; i < items.length; i++) {
            ActivityController<Activity> screen = Start.open(main, items[i]);
            assertEquals(screens[i], screen.get().getClass());
            assertTrue(screen.get().getWindow().getDecorView().isShown());
            Start.back(screen, main);
        }
        assertFalse(((DrawerLayout) main.get().findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.START));
    }

    @Test
    public void onlineHelpOpensTheHelpPage() {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        ActivityController<Activity> main = Start.launch();
        shadowOf(main.get()).clickMenuItem(R.id.Online_help);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("http://"));
    }

    private static double magnitude(ComplexNumber c) {
        return Math.hypot(c.getRe(), c.getIm());
    }

    @Test
    public void bassResponses() {
        Bass_response_chart chart = new Bass_response_chart();
        chart.init_bass_response(1000, 600);
        chart.get_Rumble_freq_from_HCI_value(" 50");
        chart.get_Rumble_Q_from_HCI_value("0.7");
        chart.calc_rumble_response();
        // 10 Hz at the left edge, about 990 Hz at the right; the curve is normalised to 0.5.
        assertEquals(0.0, magnitude(chart.Rumble_data[0]), 0.03);
        assertEquals(0.5, magnitude(chart.Rumble_data[999]), 0.01);

        chart.get_Peaking_freq_from_HCI_value("100");
        chart.get_Peaking_gain_from_HCI_value("6.0");
        chart.calc_Peaking_response();
        // Pixel 500 is 100 Hz; gain 6.0 scales to 1.3.
        assertEquals(1.3, magnitude(chart.Peaking_data[500]), 1e-9);
        assertTrue(magnitude(chart.Peaking_data[0]) < 0.2);
    }
}
