/*
 * Activity that only inflates the activity_test layout, with no other behaviour or state.
 */
package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.peltarel.daoye.R;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);


    }
}
