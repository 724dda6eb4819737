/*
 * Builds the launcher list from SCREENS. Each class's simple name plus "_activity_title" is looked
 * up as a string resource for its row label, and a tap starts the class at the same index. The
 * array order is therefore both the list order and the click mapping.
 */
package com.obmelix.nada.adzan.kids;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The app's start: lists every audio screen by its title and opens the one tapped
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Order here is the on-screen order; each class needs a string resource named after it, e.g.
     * Audio209666_activity_title, since getIdentifier returns 0 for a missing name and
     * getString(0) throws.
     */
    static final Class<?>[] SCREENS = {
        Audio209666.class,
        Audio209669.class,
        Audio209671.class,
        Audio209675.class,
        Audio209676.class,
        Audio209678.class,
        Audio209682.class,
        Audio209683.class,
        Audio209684.class,
        Audio209693.class,
        Audio209694.class,
        Audio209699.class,
        Audio209701.class,
        Audio209706.class,
        Audio209708.class,
        Audio209711.class,
        Audio209732.class,
        Audio210612.class,
        Audio210613.class,
        Audio210697.class,
        Audio213727.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // The resource is found by name at run time, e.g. "Audio209671" + "_activity_title" in
            // this package's string type.
            titles[i] = getString(getResources().getIdentifier(SCREENS[i].getSimpleName() + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        // Giving the list an id lets the framework save and restore its view state when the
        // activity is recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes SCREENS directly, matching the titles array built in onCreate.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
