/*
 * Holds an immutable complex value. The static add, multiply and divide each build a new object
 * from their two inputs and change neither input.
 */
package com.cyterex.Line_array;

/**
 * Immutable complex number for the bass response calculations in Bass_response_chart.
 */
public class ComplexNumber {

    private final double re;
    private final double im;

    public ComplexNumber(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double getRe() {
        return re;
    }

    public double getIm() {
        return im;
    }

    public static ComplexNumber add(ComplexNumber a, ComplexNumber b) {
        return new ComplexNumber(a.re + b.re, a.im + b.im);
    }

    public static ComplexNumber multiply(ComplexNumber a, ComplexNumber b) {
        return new ComplexNumber(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
    }

    public static ComplexNumber divide(ComplexNumber a, ComplexNumber b) {
        // Multiplies by the conjugate over |b|²: (1+2i)/(3+4i) gives d = 25, re = 11/25 = 0.44 and
        // im = 2/25 = 0.08. A zero b gives NaN parts for a finite a, and throws no exception.
        double d = b.re * b.re + b.im * b.im;
        return new ComplexNumber((a.re * b.re + a.im * b.im) / d, (a.im * b.re - a.re * b.im) / d);
    }
}
