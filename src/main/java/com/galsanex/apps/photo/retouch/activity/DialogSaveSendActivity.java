/*
 * Shows the Intent's save_items as a plain list, titled with the picture's width and height, and
 * reports the tapped row through a static field. The result Intent carries no data, so a caller
 * must read selectedItem after RESULT_OK.
 */
package com.galsanex.apps.photo.retouch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galsanex.apps.photo.retouch.R;

/**
 * Offers the save items under the picture's size. A tap leaves the item's position in
 * selectedItem, which TouchRetouchActivity reads, and finishes with RESULT_OK.
 */
public class DialogSaveSendActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Static, so it outlives this screen; it keeps its previous value when the screen is left
     * without a tap.
     */
    public static int selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing width or height extras show as 0, giving a title ending in (0x0).
        setTitle(getString(R.string.select_save_dialog_title) + " (" +
                getIntent().getIntExtra("width", 0) + "x" +
                getIntent().getIntExtra("height", 0) + ")");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getIntent().getStringArrayListExtra("save_items")));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Zero-based, in the order of save_items.
        selectedItem = position;
        setResult(RESULT_OK);
        finish();
    }
}
