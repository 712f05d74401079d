/*
 * Sets up a screen that only shows the activity_retweets_and_favorites layout.
 */
package net.galnoren.android.tweecha.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import net.galnoren.android.tweecha.core.R;

public class RetweetsAndFavoritesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retweets_and_favorites);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu with no entries.
        return true;
    }

}
