/*
 * Screen that shows a scan preview. onCreate sets up the toolbar as the action bar with a title,
 * back navigation and a background colour, then adds a PreviewFragment to the container on a fresh
 * start. Back is handled on two paths: the toolbar's navigation click and the home menu item both
 * finish the activity.
 */
package com.scanlibrary;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PreviewActivity extends AppCompatActivity {
    Toolbar toolbar;

    private void addFragment(PreviewFragment fragment) {
        // The fragment gets an empty argument Bundle, so getArguments() inside it returns that
        // bundle instead of null.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The fragment is added only on first creation; on recreation the restored one is kept.
        transaction.add(Ids.container, fragment);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.preview);
        toolbar = (Toolbar) findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(Drawables.navigationIcon);
        getSupportActionBar().setTitle("Preview");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Color.parseColor throws IllegalArgumentException if Colors.actionBar is not a colour
        // string it can parse.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(Colors.actionBar));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // savedInstanceState is null only on a fresh start. After recreation the fragment manager
        // restores the fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            addFragment(new PreviewFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // The super call still runs after finish, so other items get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
