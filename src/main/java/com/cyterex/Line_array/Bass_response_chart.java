/*
 * Computes display curves for two bass filters: a second-order high-pass rumble filter and a
 * band-pass peaking filter. Both are evaluated at log-spaced frequencies from 10 Hz up to just
 * under 1000 Hz. Text setters parse fixed-width labels into a cutoff, Q, gain or mode and only
 * store the value. The two response calculators fill one complex array each, and calc_scaled_data
 * turns either array into interleaved x,y pixel pairs in scaled_driver_data. init_bass_response
 * must run first, because it sizes every array and builds the frequency table that the calculators
 * index by column.
 */
package com.cyterex.Line_array;

public class Bass_response_chart {

    int mchart_width;
    /**
     * Drawable height below top_margin; a magnitude of 1.0 spans exactly this many pixels in
     * calc_scaled_data.
     */
    int mchart_height;
    /**
     * Pixels kept above the curves, so a magnitude of 1.0 is drawn at y = top_margin.
     */
    int top_margin = 200;

    /**
     * One frequency per chart column, log spaced, shared by both response calculators.
     */
    double [] Frequency_array;

    final double freq_high = 1000;
    final double freq_low = 10;

    /**
     * These starting values equal the fallbacks the matching setters use, except Fc_Peaking, whose
     * setter falls back to 50.0 rather than 100.
     */
    double Fc_Rumble = 50;
    double Rumble_Q = 0.7;

    double Fc_Peaking = 100;
    /**
     * Peaking_gain is a step from 1 to 6 that calc_Peaking_response maps to a peak height; it is
     * not used as a multiplier directly.
     */
    double Peaking_gain= 1.0;

    ComplexNumber i_comp;
    ComplexNumber pi2;
    ComplexNumber One;

    /**
     * Complex response per column, with indices matching Frequency_array.
     */
    ComplexNumber [] Rumble_data;
    ComplexNumber [] Peaking_data;

    BassEnhancement.selected_mode mode_type;

    /**
     * Interleaved pairs: even index is x, odd index is y, hence twice the chart width.
     */
    float [] scaled_driver_data;

    public Bass_response_chart() { }

    /**
     * A chart_height below top_margin makes mchart_height negative, which flips the curves upward.
     */
    public void init_bass_response(int chart_width, int chart_height) {
        Rumble_data = new ComplexNumber [chart_width];
        Peaking_data = new ComplexNumber [chart_width];
        // mchart_width must be set before init_freq_array, because the step size divides by it and
        // the loop is bounded by it.
        mchart_width = chart_width;
        mchart_height = chart_height - top_margin;

        scaled_driver_data = new float[chart_width * 2];
        Frequency_array = new double [chart_width];
        init_freq_array();

        One = new ComplexNumber(1.0, 0.0);
        pi2 = new ComplexNumber(2 * Math.PI, 0.0);
        i_comp = new ComplexNumber(0.0, 1.0);

        //init all data points to unity
        for (int i = 0; i < chart_width; i++) {
            // Every entry refers to the same One object, so each chart starts as a flat line at y
            // = top_margin until its calculator runs.
            Rumble_data[i] = One;
            Peaking_data[i] = One;
        }
    }
    //calc log sweep frequency_array[]
    void init_freq_array(){
        // Decades per column: log10(1000/10) = 2 decades spread over the width. For a width of 400
        // the step is 0.005, so column 0 is 10 Hz, column 200 is 10·10^1 = 100 Hz and column 399
        // is about 988.6 Hz.
        double freq_step_size = ( Math.log10(freq_high/freq_low) / mchart_width );
        for (int n = 0; n < mchart_width; n++) {
            Frequency_array[n] = Math.pow(10.0,n * freq_step_size) * freq_low;
        }
    }

    /**
     * Takes the magnitude sqrt(re²+im²) and measures it downward from the bottom edge, because
     * screen y grows downward. With chart_height 600 (mchart_height 400), |H| = 1 gives y = 200,
     * |H| = 0.5 gives y = 400 and |H| = 0 gives y = 600. intValue truncates toward zero, and
     * filter_data needs at least mchart_width entries.
     */
    void calc_scaled_data(ComplexNumber [] filter_data) {
        Double Temp,Real,Imag,Scaled_temp;

        for (int n = 0; n < mchart_width; n++) {
            scaled_driver_data[n * 2] = n;
            Real = filter_data[n].getRe()*filter_data[n].getRe();
            Imag = filter_data[n].getIm()*filter_data[n].getIm();
            Temp = Math.sqrt(Real + Imag);
            Scaled_temp = mchart_height * Temp;
            scaled_driver_data[n * 2 + 1] = mchart_height + top_margin - Scaled_temp.intValue();
        }
    }
    /**
     * Evaluates H(s) = s²/(s² + (ω/Q)s + ω²) with ω = 2π·Fc, a second-order high-pass, then halves
     * it. At f = Fc, s² = −ω² and |H| = Q, so Q = 0.7 plots at 0.35; far above Fc the curve tends
     * to 0.5.
     */
    void calc_rumble_response(){
        ComplexNumber Fc_Rumble_complex = new ComplexNumber(Fc_Rumble, 0.0);
        ComplexNumber Rumble_Q_complex = new ComplexNumber(Rumble_Q, 0.0);
        ComplexNumber omega_squared, omega_over_Q, omega;
        ComplexNumber F, s, Numerator, Denominator, Fs;

        omega = ComplexNumber.multiply(Fc_Rumble_complex,pi2);
        omega_squared = ComplexNumber.multiply(omega,omega);
        omega_over_Q = ComplexNumber.divide(omega,Rumble_Q_complex);
        //normalize by 2.0
        ComplexNumber scale_factor = new ComplexNumber(0.5 , 0.0);

        // j·2π; multiplied by each frequency it gives s = jω for that column.
        s = ComplexNumber.multiply(i_comp,pi2);
        for (int n = 0; n < mchart_width; n++) {
            F = new ComplexNumber(Frequency_array[n],0.0);
            Fs = ComplexNumber.multiply(F,s);
            Numerator = ComplexNumber.multiply(Fs,Fs);
            Denominator = ComplexNumber.add(Numerator,omega_squared);
            Denominator = ComplexNumber.add(Denominator,ComplexNumber.multiply(Fs,omega_over_Q));
            Rumble_data[n] = ComplexNumber.divide(Numerator,Denominator);
            Rumble_data[n] = ComplexNumber.multiply(Rumble_data[n],scale_factor);
        }
    }
    /**
     * Maps the gain step to g = (gain − 1)·0.2 + 0.3, so step 1 gives 0.3 and step 6 gives 1.3. It
     * then evaluates H = 0.5·g·ω·s/(s² + 0.5·ω·s + ω²). At f = Fc the terms s² + ω² cancel, so H
     * equals g exactly. That puts the peak height between 0.3 and 1.3, and 1.3 plots above
     * top_margin. The response falls toward zero on both sides.
     */
    void calc_Peaking_response() {
        ComplexNumber Fc_Peaking_complex = new ComplexNumber(Fc_Peaking, 0.0);
        ComplexNumber Peaking_gain_complex = new ComplexNumber((Peaking_gain - 1.0)* 0.2 + 0.3, 0.0);
        ComplexNumber omega, epsilon_2, omega_squared, omega_gain, ep_omega_gain;
        ComplexNumber F, s, Numerator, Denominator, Fs, Temp;

        omega = ComplexNumber.multiply(Fc_Peaking_complex, pi2);
        epsilon_2 = new ComplexNumber(0.5,0.0);

        omega_squared = ComplexNumber.multiply(omega, omega);
        omega_gain = ComplexNumber.multiply(Peaking_gain_complex, omega);
        ep_omega_gain = ComplexNumber.multiply(omega_gain,epsilon_2);

        for (int n = 0; n < mchart_width; n++) {
            F = new ComplexNumber(Frequency_array[n], 0.0);
            // s is the same value on every pass; only F changes per column.
            s = ComplexNumber.multiply(i_comp, pi2);
            Fs = ComplexNumber.multiply(s, F);
            Numerator = ComplexNumber.multiply(ep_omega_gain, Fs);

            Temp = ComplexNumber.multiply(Fs,Fs);
            Denominator = ComplexNumber.add(Temp,omega_squared);
            Temp = ComplexNumber.multiply(Fs, omega);
            Temp = ComplexNumber.multiply(Temp, epsilon_2);
            Denominator = ComplexNumber.add(Denominator, Temp);

            Peaking_data[n] = ComplexNumber.divide(Numerator, Denominator);

        }
    }
    /**
     * Compares the first six characters, spaces included, against fixed-width labels, and anything
     * unmatched maps to Off. A string shorter than six characters throws
     * StringIndexOutOfBoundsException. The result is stored in mode_type as well as returned.
     */
    public BassEnhancement.selected_mode get_mode_from_HCI_value(String HCI_value) {
        switch (HCI_value.substring(0, 6)) {
            case "Rumb_P":
                mode_type = BassEnhancement.selected_mode.Rumb_Peak;
                break;
            case "Rumb O":
                mode_type = BassEnhancement.selected_mode.Rumble_On;
                break;
            case "Peak O":
                mode_type = BassEnhancement.selected_mode.Peak_On;
                break;
            case "SB   O":
                mode_type = BassEnhancement.selected_mode.SuperBass_on;
                break;
            case " Off  ":
                mode_type = BassEnhancement.selected_mode.Off;
                break;
            default:
                mode_type = BassEnhancement.selected_mode.Off;
        }
        return mode_type;
    }
    public void get_Rumble_freq_from_HCI_value(String HCI_value) {
        // Reads three characters, with two-digit values right-aligned by a leading space, so " 80"
        // gives 80.0. Unmatched text gives 50.0. The curve changes only when calc_rumble_response
        // runs again.
        switch (HCI_value.substring(0,3)) {
            case "120":
                Fc_Rumble = 120.0;
                break;
            case "100":
                Fc_Rumble = 100.0;
                break;
            case " 80":
                Fc_Rumble = 80.0;
                break;
            case " 65":
                Fc_Rumble = 65.0;
                break;
            case " 50":
                Fc_Rumble = 50.0;
                break;
            case " 40":
                Fc_Rumble = 40.0;
                break;
            case " 30":
                Fc_Rumble = 30.0;
                break;
            case " 20":
                Fc_Rumble = 20.0;
                break;
            case " 15":
                Fc_Rumble = 15.0;
                break;
            default:
                Fc_Rumble = 50.0;
        }
    }
    public void get_Peaking_freq_from_HCI_value(String HCI_value) {
        // Uses the same three-character labels as the rumble setter; unmatched text falls back to
        // 50.0.
        switch (HCI_value.substring(0,3)) {
            case "120":
                Fc_Peaking = 120.0;
                break;
            case "100":
                Fc_Peaking = 100.0;
                break;
            case " 80":
                Fc_Peaking = 80.0;
                break;
            case " 65":
                Fc_Peaking = 65.0;
                break;
            case " 50":
                Fc_Peaking = 50.0;
                break;
            case " 40":
                Fc_Peaking = 40.0;
                break;
            case " 30":
                Fc_Peaking = 30.0;
                break;
            case " 20":
                Fc_Peaking = 20.0;
                break;
            case " 15":
                Fc_Peaking = 15.0;
                break;
            default:
                Fc_Peaking = 50.0;
        }
    }
    public void get_Rumble_Q_from_HCI_value(String HCI_value) {
        // Matches the first three characters as a decimal such as "1.5"; unmatched text gives 0.7.
        switch (HCI_value.substring(0,3)) {
            case "2.9":
                Rumble_Q = 2.9;
                break;
            case "2.2":
                Rumble_Q = 2.2;
                break;
            case "1.5":
                Rumble_Q = 1.5;
                break;
            case "1.0":
                Rumble_Q = 1.0;
                break;
            case "0.7":
                Rumble_Q = 0.7;
                break;
            case "0.5":
                Rumble_Q = 0.5;
                break;
            default:
                Rumble_Q = 0.7;
        }
    }
    public void get_Peaking_gain_from_HCI_value(String HCI_value) {
        // Unmatched text gives step 1.0, which calc_Peaking_response turns into the lowest peak
        // height of 0.3.
        switch (HCI_value.substring(0,3)) {
            case "6.0":
                Peaking_gain = 6.0;
                break;
            case "5.0":
                Peaking_gain = 5.0;
                break;
            case "4.0":
                Peaking_gain = 4.0;
                break;
            case "3.0":
                Peaking_gain = 3.0;
                break;
            case "2.0":
                Peaking_gain = 2.0;
                break;
            case "1.0":
                Peaking_gain = 1.0;
                break;
            default:
                Peaking_gain = 1.0;
        }
    }
}
