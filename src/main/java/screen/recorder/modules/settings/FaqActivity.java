/*
 * A static question-and-answer screen whose only logic is the back control closing it.
 */
package screen.recorder.modules.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import screen.recorder.R;

/** Questions and answers about recording. */
public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All questions and answers come from the layout; nothing is loaded in code.
        setContentView(R.layout.activity_faq);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
