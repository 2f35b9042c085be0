package com.bribetor.log;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

/**
 * Shows the recent log lines of the TAG extra as scrollable text, titled with the LOG_FILE_NAME
 * extra.
 */
public class ShowLogs extends Activity {

    private static final String TAG = "TAG";
    private static final String LOG_FILE_NAME = "LOG_FILE_NAME";

    private TextView textLogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showlogs);

        Bundle b = getIntent().getExtras();
        setTitle(b.getString(LOG_FILE_NAME));

        textLogs = (TextView) findViewById(R.id.textLogs);
        textLogs.setText(LogUtils.getLogs(b.getString(TAG), "I", 200));
        textLogs.setMovementMethod(new ScrollingMovementMethod());
    }
}
