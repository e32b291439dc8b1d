/*
 * Shows the about screen, with its toolbar as the action bar and an up button. Tapping the logo
 * image opens the project's README page in a viewer app, and when no app can open it, a toast
 * shows the address instead.
 */
package nl.velnono.soundbites.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.muddzdev.styleabletoast.StyleableToast;

import nl.velnono.soundbites.R;

public class AboutAppActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        //make toolbar the action bar
        setSupportActionBar(toolbar);

        //enable up button
        if (toolbar != null) {
            // The up button is enabled only when the layout has the toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.logo_gihub_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGitHubRepo();
            }
        });
    }

    private void goToGitHubRepo() {
        try {
            // startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for
            // the link, and the catch turns that into the toast.
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://github.com/example-user/SoundBites/blob/master/README.md")
                    )
            );
        } catch (Exception e) {
            StyleableToast.makeText(getBaseContext(), "No browser app available!" +
                            "\n\n Visit github.com/example-user/SoundBites", Toast.LENGTH_LONG,
                    R.style.CustomToastStyle).show();
        }
    }
}
