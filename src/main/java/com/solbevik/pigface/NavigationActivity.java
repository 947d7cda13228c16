package com.solbevik.pigface;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 主界面: the home, insure and claims tabs under a bottom navigation. The int extra "fragment"
 * holds the id of the tab to open (R.id.navigation_insure or R.id.navigation_claims); without
 * it the home tab opens.
 */
public class NavigationActivity extends BaseAcitivity {

    private BottomNavigationView navView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                return showFragment(item.getItemId());
            }
        });

        // Selecting the item calls the listener above, which puts the tab's fragment in place.
        navView.setSelectedItemId(getIntent().getIntExtra("fragment", R.id.navigation_home));
    }

    /**
     * Replaces the container's fragment with a new one for the tab, so a tab shows fresh data each
     * time it is opened. An unknown id selects nothing.
     */
    private boolean showFragment(int itemId) {
        Fragment fragment;
        if (itemId == R.id.navigation_home) {
            fragment = new HomeFragment();
        } else if (itemId == R.id.navigation_insure) {
            fragment = new InsureFragment();
        } else if (itemId == R.id.navigation_claims) {
            fragment = new ClaimsFragment();
        } else {
            return false;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, fragment)
                .commit();
        return true;
    }
}
