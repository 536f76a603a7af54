/*
 * An activity with no members: everything it does comes from AppCompatActivity.
 */
package com.cyterex.Line_array;

import androidx.appcompat.app.AppCompatActivity;

public class ADAU1466_Sources extends AppCompatActivity {

}
