/*
 * Shows the recording screen and offers About from the options menu. On first creation it places a
 * CreateFragment in the layout's fragment container. The inflated menu's About item opens
 * AboutAppActivity, and every other item falls through to the default handling.
 */
package nl.velnono.soundbites.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import nl.velnono.soundbites.R;
import nl.velnono.soundbites.ui.fragments.CreateFragment;

/**
 * Hosts the recording screen and leads to About through its options menu.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, CreateFragment.newInstance(0))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the About tap as handled. Any other item, such as the up arrow,
        // goes to the superclass.
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
