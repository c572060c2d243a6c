/*
 * Shows the stored error report, generating it once when none is stored, and sends it together
 * with the typed feedback as a plain-text share. The report text is captured once in onCreate, so
 * the sent body matches what is displayed even if the stored value changes later.
 */
package screen.recorder.modules.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import screen.recorder.R;
import screen.recorder.common.util.ErrorRecorder;
import screen.recorder.common.util.PrefUtils;

/**
 * The feedback / error report: what ErrorRecorder saved (device, versions, last recorder
 * settings) plus the user's words, sent through the share chooser.
 */
public class ReportErrorInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_error);
        String saved = (String) PrefUtils.get(getApplicationContext(), "pref_error_info", "");
        // An empty stored report triggers ErrorRecorder.save, then the same key is read again, so
        // the shown text is whatever save left there.
        if (TextUtils.isEmpty(saved)) {
            ErrorRecorder.getInstance(this).save();
            saved = (String) PrefUtils.get(getApplicationContext(), "pref_error_info", "");
        }
        final String errorInfo = saved;
        ((TextView) findViewById(R.id.tv_error_info)).setText(errorInfo);
        final EditText feedback = (EditText) findViewById(R.id.et_feedback);
        findViewById(R.id.tv_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_error_title));
                // Feedback comes first, then a blank line, then the report; e.g. typing "crash on
                // start" gives "crash on start", two newlines, and the report.
                intent.putExtra(Intent.EXTRA_TEXT, feedback.getText() + "\n\n" + errorInfo);
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.report_error_send)));
                    // The screen closes only after the chooser starts; if no app handles the send,
                    // it stays open with the typed text intact.
                    finish();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
