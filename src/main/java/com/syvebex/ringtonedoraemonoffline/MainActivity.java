/*
 * Builds its menu from the app's own manifest: every declared activity except this one becomes a
 * list row titled with its label, and tapping a row starts that activity by class name. Titles and
 * class names are filled in the same loop, so a row's position indexes both lists.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The start: the app's header image and its sound screens, listed by their titles. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept parallel to the adapter's titles; onItemClick reads it by row position.
     */
    private final List<String> screenClassNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        List<CharSequence> titles = new ArrayList<>();
        try {
            // GET_ACTIVITIES makes the package info carry the activities declared in the manifest.
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Skips this activity so the menu does not list itself.
                if (!info.name.equals(getClass().getName())) {
                    screenClassNames.add(info.name);
                    titles.add(info.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the app's own package is not expected to fail; if it does, onCreate
            // fails at once.
            throw new IllegalStateException(e);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName with this context targets a class inside the app's own package.
        startActivity(new Intent().setClassName(this, screenClassNames.get(position)));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }
}
