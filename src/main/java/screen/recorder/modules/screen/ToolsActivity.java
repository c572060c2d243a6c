package screen.recorder.modules.screen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import screen.recorder.R;
import screen.recorder.modules.main.MainFragment;
import screen.recorder.modules.main.ToolsFragment;

/** The tools page on its own, opened from the float menu and the notification. */
public class ToolsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.tools_container,
                    ToolsFragment.newInstance(MainFragment.CurrentPage.TOOLS_PAGE,
                            getString(R.string.tools_title), R.drawable.bottom_tools, null)).commit();
        }
    }
}
