/*
 * Drives each settings screen against a connected board under Robolectric. The tests tap and
 * long-press controls, wait for the board's reply to change the label, then leave and reopen the
 * screen to check that the value comes back from the board. The bass and curvature tests read the
 * shapes a screen put on its surface through SurfaceStandIn. Written and reply take the place of
 * the service and the board in tests that must see exactly which commands a screen sends, and
 * when. Waits go through Start.idleUntil because replies come later than the tap. Thread.sleep is
 * used only where a command must not be sent within a given time.
 */
package com.cyterex.Line_array;

import static com.cyterex.Line_array.MainScreenTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import host.DspBoard;
import host.Start;
import host.SurfaceStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a screen over the connected main screen and waits until it has read back its last value. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<Activity> main, int item, int lastRead, String before) {
        ActivityController<T> screen = Start.open(main, item);
        // before is the label's text until the read-back sets it, so a changed label means the
        // last read has been answered.
        Start.idleUntil(() -> !text(screen.get(), lastRead).equals(before));
        return screen;
    }

    /** Taps each button, then long-presses it, checking the label that each reply gives. */
    private static void stepEach(Activity screen, int[] buttons, String next, String previous) {
        for (int id : buttons) {
            screen.findViewById(id).performClick();
            // A tap steps the value forward and a long-press steps it back. Each label changes
            // only when the board's reply arrives.
            Start.idleUntil(() -> text(screen, id).equals(next));
            screen.findViewById(id).performLongClick();
            Start.idleUntil(() -> text(screen, id).equals(previous));
        }
    }

    private static void readBackShows(Activity screen, int[] buttons, String value) {
        for (int id : buttons) assertEquals(value, text(screen, id));
    }

    /** Steps each button forward and back, then forward, and opens the screen again to read them back. */
    private static void stepsAndReadsBack(int item, int[] buttons, String lastWord) {
        ActivityController<Activity> main = Start.connected();
        // The last button is read last, so its label serves as the sign that the read-back has
        // ended.
        int last = buttons[buttons.length - 1];
        ActivityController<Activity> screen = open(main, item, last, lastWord);
        // A fresh board reads back 0 on every button.
        readBackShows(screen.get(), buttons, "0");
        stepEach(screen.get(), buttons, "1", "0");
        for (int id : buttons) screen.get().findViewById(id).performClick();
        // Waits only on the last button before leaving the screen.
        Start.idleUntil(() -> text(screen.get(), last).equals("1"));
        Start.back(screen, main);
        // Reopening shows 1 on every button, so the values come back from the board, not from the
        // closed screen.
        readBackShows(open(main, item, last, lastWord).get(), buttons, "1");
    }

    @Test
    public void volumeAndDelayStepAndReadBack() {
        // "Sub" is the last button's text before its value is read.
        stepsAndReadsBack(R.id.nav_vol_delay, new int[] {R.id.T_Vol_button, R.id.W_Vol_button, R.id.S_Vol_button,
                R.id.T_Delay_button, R.id.W_Delay_button, R.id.S_Delay_button}, "Sub");
    }

    @Test
    public void crossoverStepsAndReadsBack() {
        stepsAndReadsBack(R.id.nav_xover, new int[] {R.id.T_W_Type_button, R.id.T_W_Freq_button, R.id.W_S_Type_button,
                R.id.W_S_Freq_button, R.id.T_W_Polarity_button, R.id.W_S_Polarity_button, R.id.BSC_Freq_button,
                R.id.BSC_Ampl_button}, "BSC amplitude");
    }

    private static List<Integer> colours(SurfaceStandIn surface) {
        // The colours of the shapes the screen last put on the surface, in drawing order.
        return surface.posted().shapes.stream().map(SurfaceStandIn.Shape::color).collect(Collectors.toList());
    }

    private static void nextMode(BassEnhancement bass, String shown) {
        // Each tap moves the mode on; the label changes once the board replies.
        bass.Mode.performClick();
        Start.idleUntil(() -> bass.Mode.getText().toString().equals(shown));
    }

    @Test
    public void bassModeEnablesItsControlsAndRedrawsTheChart() {
        ActivityController<Activity> main = Start.connected();
        // SB_gain_button is read last and shows "Gain" until then.
        ActivityController<BassEnhancement> screen = open(main, R.id.nav_bass, R.id.SB_gain_button, "Gain");
        BassEnhancement bass = screen.get();
        // Shadow.extract gives the SurfaceStandIn behind the screen's surface; posted() returns
        // what the screen last put on it.
        SurfaceStandIn surface = Shadow.extract(bass.mSurface);
        assertEquals("Off", bass.Mode.getText().toString());
        // In "Off" mode no curve is drawn.
        assertEquals(List.of(), colours(surface));
        assertEquals(" 50", bass.Freq_Boost.getText().toString());
        // The posted frame is as wide as the surface view.
        assertEquals(bass.mSurface.getWidth(), surface.posted().getWidth());

        nextMode(bass, "Rumble Filter");
        assertTrue(bass.Freq_Boost.isEnabled() && bass.Q_Boost.isEnabled());
        assertFalse(bass.Freq_Peak.isEnabled() || bass.Gain_Peak.isEnabled());
        // Rumble enables only its frequency and Q buttons and draws one red curve.
        assertEquals(List.of(Color.RED), colours(surface));
        // Kept to compare against the curve after the frequency step.
        float[] at50Hz = surface.posted().shapes.get(0).coordinates();

        bass.Freq_Boost.performClick();
        Start.idleUntil(() -> bass.Freq_Boost.getText().toString().equals(" 65"));
        assertEquals(65.0, bass.bass.Fc_Rumble, 0);
        // Point 201 must move by more than 0.5 when 50 Hz becomes 65 Hz.
        assertNotEquals(at50Hz[201], surface.posted().shapes.get(0).coordinates()[201], 0.5f);

        nextMode(bass, "Peaking Filter");
        assertFalse(bass.Freq_Boost.isEnabled() || bass.Q_Boost.isEnabled());
        assertTrue(bass.Freq_Peak.isEnabled() && bass.Gain_Peak.isEnabled());
        // Peaking swaps which pair of buttons is enabled and draws one blue curve.
        assertEquals(List.of(Color.BLUE), colours(surface));

        nextMode(bass, "Rumble and Peaking");
        assertTrue(bass.Freq_Boost.isEnabled() && bass.Gain_Peak.isEnabled());
        // With both filters on, the red curve is drawn first, then the blue one.
        assertEquals(List.of(Color.RED, Color.BLUE), colours(surface));
        assertEquals(View.VISIBLE, bass.mSurface.getVisibility());
        assertEquals(View.INVISIBLE, bass.SB_Freq.getVisibility());

        nextMode(bass, "SuperBass");
        // SuperBass hides the chart and shows its own controls, which step like any other button.
        assertEquals(View.INVISIBLE, bass.mSurface.getVisibility());
        assertEquals(View.VISIBLE, bass.SB_Freq.getVisibility());
        stepEach(bass, new int[] {R.id.SB_freq_button, R.id.SB_Intensity_button, R.id.SB_gain_button}, "1", "0");
    }

    @Test
    public void curvatureAndShadingRedrawTheArray() {
        ActivityController<Activity> main = Start.connected();
        // Opened without open(); the test waits instead for 24 shapes as the sign that the
        // read-back has drawn.
        ActivityController<Curvature> screen = Start.open(main, R.id.nav_curvature);
        Curvature curvature = screen.get();
        SurfaceStandIn surface = Shadow.extract(curvature.mSurface);
        Start.idleUntil(() -> surface.posted() != null && surface.posted().shapes.size() == 24);
        int centre = curvature.chart_width / 2;
        // The chart height is split into 25 steps, and the 24 shapes sit at the middle of rows 0
        // to 23.
        int step = curvature.chart_height / 25;

        curvature.findViewById(R.id.Convex_button).performClick();
        // The read-back leaves curvature and shading at 4; one Convex tap and one Shading plus tap
        // each take them to 5.
        Start.idleUntil(() -> curvature.curvature_value == 5);
        curvature.findViewById(R.id.Shading_plus_button).performClick();
        Start.idleUntil(() -> curvature.shading_value == 5);
        List<SurfaceStandIn.Shape> ovals = surface.posted().shapes;
        assertEquals(24, ovals.size());
        // Top tweeter: delay 24 gives 96 px right of centre; shading 0.18 gives radius 15.
        float x = centre + 96, y = step / 2;
        assertArrayEquals(new float[] {x - 15, y - 15, x + 15, y + 15}, ovals.get(0).coordinates(), 0);
        // The lower half mirrors it: the last circle is the top tweeter again.
        y = 23 * step + step / 2;
        assertArrayEquals(new float[] {x - 15, y - 15, x + 15, y + 15}, ovals.get(23).coordinates(), 0);
        assertEquals(Color.RED, ovals.get(0).color());

        curvature.findViewById(R.id.Convex_button).performLongClick();
        // A long-press on Convex undoes the tap, taking curvature from 5 back to 4; Concave then
        // lowers it once more, to 3.
        Start.idleUntil(() -> curvature.curvature_value == 4);
        curvature.findViewById(R.id.Concave_button).performClick();
        Start.idleUntil(() -> curvature.curvature_value == 3);
        curvature.findViewById(R.id.Shading_minus_button).performClick();
        Start.idleUntil(() -> curvature.shading_value == 4);
        x = centre - 24 * 4;
        // At curvature 3 the top shape sits 96 px left of centre, mirroring the +96 px at
        // curvature 5. Shading 4 gives radius 19, against 15 at shading 5.
        assertEquals(x - 19, surface.posted().shapes.get(0).coordinates()[0], 0);
    }

    @Test
    public void eqSlidersSendTheirPositionAndResetReturnsEachBandToZero() {
        ActivityController<Activity> main = Start.connected();
        // "16 kHz" is the last band's caption until its value is read.
        ActivityController<EQ> screen = open(main, R.id.nav_eq, R.id.value_16KHz, "16 kHz");
        EQ eq = screen.get();
        // Zero shows padded to three characters.
        assertEquals("  0", eq.mvalue_32Hz.getText().toString());
        SeekBar[] sliders = {eq.mslider_32Hz, eq.mslider_1KHz, eq.mslider_16KHz};
        TextView[] labels = {eq.mvalue_32Hz, eq.mvalue_1KHz, eq.mvalue_16KHz};
        int[] positions = {8, 0, 10};
        // Position 5 is 0 dB and each step is 2 dB, so 8 shows +6, 0 shows -10 and 10 shows +10.
        String[] shown = {" +6", "-10", "+10"};
        for (int i = 0; i < sliders.length; i++) {
            sliders[i].setProgress(positions[i]);
            shadowOf(sliders[i]).getOnSeekBarChangeListener().onStopTrackingTouch(sliders[i]);
            int band = i;
            Start.idleUntil(() -> labels[band].getText().toString().equals(shown[band]));
        }
        Start.back(screen, main);
        EQ again = (EQ) open(main, R.id.nav_eq, R.id.value_16KHz, "16 kHz").get();
        // Reopening reads the bands back from the board.
        assertEquals(10, again.mslider_16KHz.getProgress());
        assertEquals(" +6", again.mvalue_32Hz.getText().toString());

        tap(again, "Reset");
        Start.idleUntil(() -> again.mvalue_16KHz.getText().toString().equals("  0"));
        // Reset puts every band back at position 5, which is 0 dB.
        assertEquals(5, again.mslider_32Hz.getProgress());
        assertEquals("  0", again.mvalue_1KHz.getText().toString());
    }

    /**
     * Six filter slots, each a group of four buttons: type, frequency, Q and gain.
     */
    private static final int[] FILTERS = {R.id.Shared_type, R.id.Shared_freq, R.id.Shared_Q, R.id.Shared_gain,
            R.id.ST_type, R.id.ST_freq, R.id.ST_Q, R.id.ST_gain, R.id.T_type, R.id.T_freq, R.id.T_Q, R.id.T_gain,
            R.id.M_type, R.id.M_freq, R.id.M_Q, R.id.M_gain, R.id.W_type, R.id.W_freq, R.id.W_Q, R.id.W_gain,
            R.id.S_type, R.id.S_freq, R.id.S_Q, R.id.S_gain};

    @Test
    public void customFiltersStepEachSlotResetAndReadBack() {
        ActivityController<Activity> main = Start.connected();
        ActivityController<Activity> screen = open(main, R.id.nav_filters, R.id.S_gain, "Gain");
        readBackShows(screen.get(), FILTERS, "0");
        stepEach(screen.get(), FILTERS, "1", "0");
        for (int id : FILTERS) screen.get().findViewById(id).performClick();
        Start.idleUntil(() -> text(screen.get(), R.id.S_gain).equals("1"));

        tap(screen.get(), "Reset");
        // After Reset every type button shows "10" and every other button shows "1".
        Start.idleUntil(() -> text(screen.get(), R.id.S_type).equals("10"));
        for (int i = 0; i < FILTERS.length; i++) {
            // i % 4 == 0 picks the type button of each group.
            assertEquals(i % 4 == 0 ? "10" : "1", text(screen.get(), FILTERS[i]));
        }
        Start.back(screen, main);
        Activity again = open(main, R.id.nav_filters, R.id.S_gain, "Gain").get();
        // The reset values come back on reopening.
        assertEquals("10", text(again, R.id.W_type));
        assertEquals("1", text(again, R.id.W_freq));
    }

    @Test
    public void speakerSelectSendsItsCodeAndClearsTheOtherGroups() {
        ActivityController<Activity> main = Start.connected();
        Activity screen = Start.open(main, R.id.nav_Speaker_select).get();
        // Three parallel arrays: the button tapped, the code the board echoes in its toast, and
        // the group that tap must leave with nothing checked.
        int[] buttons = {R.id.tweeter_1, R.id.tweeter_12, R.id.woofer_1, R.id.woofer_7, R.id.all_on, R.id.sub_on};
        String[] codes = {"A04", "A0F", "A10", "A16", "A00", "A03"};
        int[] others = {R.id.wooferGroup, R.id.clusters, R.id.tweeterGroup, R.id.clusters, R.id.tweeterGroup, R.id.wooferGroup};
        // Checking a woofer first gives the later taps a selection to clear.
        screen.findViewById(R.id.woofers_on).performClick();
        screen.findViewById(R.id.woofer_3).performClick();
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            String reply = codes[i] + " selected";
            Start.idleUntil(() -> reply.equals(ShadowToast.getTextOfLatestToast()));
            // -1 means the group has no button checked.
            assertEquals(-1, ((android.widget.RadioGroup) screen.findViewById(others[i])).getCheckedRadioButtonId());
        }
    }

    @Test
    public void aBoardResetIsNoticedOnEachSettingsScreen() throws Exception {
        ActivityController<Activity> main = Start.connected();
        int[] items = {R.id.nav_vol_delay, R.id.nav_xover, R.id.nav_bass, R.id.nav_curvature, R.id.nav_eq, R.id.nav_filters};
        // The main screen shows every line received: the last of each screen's read-back.
        String[] lastRead = {"X20", "B10", "K70", "R00", "E9  0", "QN0"};
        for (int i = 0; i < items.length; i++) {
            ActivityController<Activity> screen = Start.open(main, items[i]);
            String last = lastRead[i];
            // Waits for the screen's last read-back reply so the reset does not mix into the
            // read-back.
            Start.idleUntil(() -> text(main.get(), R.id.Received_text_data).equals(last));
            // Clears earlier toasts so only a new one can pass the wait below.
            ShadowToast.reset();
            // Restarting the board must make the open screen show "DSP Reset Detected".
            DspBoard.paired.restart();
            Start.idleUntil(() -> "DSP Reset Detected".equals(ShadowToast.getTextOfLatestToast()));
            Start.back(screen, main);
        }
    }

    /** In place of the bound service: keeps what a screen writes, and the test answers as the board. */
    static class Written extends BT_Svc {
        /**
         * Synchronized because screens write from their own read-back threads while the test reads
         * the list.
         */
        final List<String> commands = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void write(byte[] bytes) {
            // Decoded with the platform's default charset; commands are short ASCII strings such
            // as "K04FD".
            commands.add(new String(bytes));
        }
    }

    /** A line from the board, handed on as BT_Svc does. */
    static void reply(String line) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("BT_response").putExtra("message", line));
        Start.idle();
    }

    private static Set<Thread> threadsOf(Activity screen) {
        // Keeps only threads whose class is declared inside the screen's class, which is how a
        // screen's read-back threads are told apart from all others.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getEnclosingClass() == screen.getClass()).collect(Collectors.toSet());
    }

    @Test
    public void aReadBackAsksOneRegisterAtATimeAndEndsWithItsScreen() throws InterruptedException {
        Start.host(Start.BOARD_NAME, Start.BOARD_ADDRESS);
        Class<?>[] screens = {BassEnhancement.class, Crossover.class, Vol_delay.class, EQ.class, Custom_Filters.class,
                Curvature.class};
        // The first read, its reply, the second read, and an earlier tap's reply on the second register.
        String[][] reads = {{"K04FD", "K4Rumb On", "K00FD", "K0 65"}, {"F00FD", "F0LR", "F01FD", "F1 2k"},
                {"C00FD", "C00", "C01FD", "C11"}, {"E00FD", "E0  0", "E01FD", "E1 +2"}, {"Q00FD", "Q00", "Q01FD", "Q11"},
                {"P00FD", "P00", "R00FD", "R0+1"}};
        for (int i = 0; i < screens.length; i++) {
            // Built directly, not from the main screen, so no service is bound and the Written one
            // set by reflection is the only writer.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup();
            Written board = new Written();
            ReflectionHelpers.setField(screen.get(), "mBT_Svc", board);
            // Threads that already exist, so only those started by the replies below are kept.
            Set<Thread> before = threadsOf(screen.get());
            // A reply for the second register from an earlier tap, sent before any read-back; it
            // must not count as the answer to a later read.
            reply(reads[i][3]);
            // Two requests to read back, close together.
            reply("S00");
            reply("S00");
            Set<Thread> readBacks = threadsOf(screen.get());
            readBacks.removeAll(before);
            // Half a second, well under REPLY_TIMEOUT, so any second command here could not come
            // from a wait running out.
            Thread.sleep(500);
            // Two close requests send only one first read.
            assertEquals(List.of(reads[i][0]), board.commands);
            reply(reads[i][1]);
            Thread.sleep(500);
            // The second register is asked only once the first has its reply.
            assertEquals(List.of(reads[i][0], reads[i][2]), board.commands);
            screen.pause().stop().destroy();
            // Closing the screen must end every read-back thread it started.
            Start.idleUntil(() -> readBacks.stream().noneMatch(Thread::isAlive));
        }
    }

    @Test
    public void chartsDrawWhenTheirSurfaceIsThereWhateverCameFirst() {
        ActivityController<Activity> main = Start.connected();
        // A screen made anew, as when the phone turns, hears no "S": the reply to a tap draws it.
        ActivityController<Curvature> curvature = Start.open(main, R.id.nav_curvature);
        // recreate() makes a new instance, so the surface is taken from curvature.get() again
        // below.
        curvature.recreate();
        SurfaceStandIn array = Shadow.extract(curvature.get().mSurface);
        curvature.get().findViewById(R.id.Convex_button).performClick();
        // The reply to the tap must draw all 24 shapes on the new instance.
        Start.idleUntil(() -> array.posted() != null && array.posted().shapes.size() == 24);
        Start.back(curvature, main);
        ActivityController<BassEnhancement> bass = open(main, R.id.nav_bass, R.id.SB_gain_button, "Gain");
        bass.recreate();
        SurfaceStandIn chart = Shadow.extract(bass.get().mSurface);
        bass.get().Mode.performClick();
        // The mode reply must draw the red rumble curve on the recreated screen.
        Start.idleUntil(() -> chart.posted() != null && colours(chart).equals(List.of(Color.RED)));
        Start.back(bass, main);

        // An "S" that comes before the surface exists: the first reply after it draws.
        main.pause();
        // Only created, not started, while main is paused; the wait below shows that its read-back
        // runs at this stage.
        ActivityController<Curvature> early = Robolectric.buildActivity(Curvature.class).create();
        main.stop();
        Start.idleUntil(() -> early.get().shading_value == 4);
        // Only now does the screen start and become visible.
        early.start().resume().visible();
        SurfaceStandIn later = Shadow.extract(early.get().mSurface);
        early.get().findViewById(R.id.Shading_plus_button).performClick();
        // The Shading plus reply is the first after the read-back, and it must draw all 24 shapes.
        Start.idleUntil(() -> later.posted() != null && later.posted().shapes.size() == 24);
    }
}
