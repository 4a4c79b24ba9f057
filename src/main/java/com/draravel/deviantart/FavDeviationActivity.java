/*
 * Shows the favourite deviations from the local database in a grid owned by FavDeviationFragment,
 * and adds multi-selection with deletion on top of it. onCreate finds the fragment and, only when
 * its grid and adapter exist, loads the data and installs long-tap and tap listeners plus a
 * MediaSelectDetector. A long tap opens a support action mode. Inside that mode, taps toggle items
 * in selectedItems, which the detector exposes to the adapter for drawing. The mode's menu deletes
 * the selected items through DeviantDAO or toggles select-all, and ending the mode clears the
 * selection.
 */
package com.draravel.deviantart;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ActionMode.Callback;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.TextView;

import com.draravel.deviantart.core.MediaSelectDetector;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.fragment.FavDeviationFragment;
import com.draravel.deviantart.model.MediaItem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class FavDeviationActivity extends AdActionBarActivity {
    private FavDeviationFragment favFragment;

    private SQLiteOpenHelper helper;
    
    private ActionMode mActionMode;
    
    private List<MediaItem> selectedItems = new ArrayList<MediaItem>();

    @Override
    protected int getLayoutRes() {
	return R.layout.deviation_main;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	// Reloads the fragment's data on every returned result, whatever the codes.
	if (favFragment != null) {
	    favFragment.loadData();
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	helper = new DeviantDBHelper(this);

	((TextView) findViewById(R.id.favTitle)).setText(R.string.favDeviations);

	favFragment = (FavDeviationFragment) getSupportFragmentManager().findFragmentById(R.id.favFragment);
	// If the fragment, its grid or its adapter is missing, no listeners are set and selection mode
	// can never start.
	if (favFragment != null && favFragment.getGridView() != null && favFragment.getAdapter() != null) {
	    favFragment.loadData();
	    
	    favFragment.getGridView().setLongClickable(true);
	    favFragment.getGridView().setOnItemLongClickListener(new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		    // A long tap while a mode is open is left unhandled, and the current selection is
		    // kept.
		    if (mActionMode != null) {
			return false;
		    }
		    
		    mActionMode = startSupportActionMode(selectionModeActionCallBack);
		    // The tapped cell's title and description turn yellow at once; the detector keeps
		    // later redraws consistent with the selection.
		    TextView titleView = (TextView) view.findViewById(R.id.title);
		    titleView.setTextColor(Color.YELLOW);
		    
		    TextView descView = (TextView) view.findViewById(R.id.description);
		    descView.setTextColor(Color.YELLOW);
		    
		    mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(1)));
		    
		    MediaItem item = (MediaItem) parent.getItemAtPosition(position);
		    selectedItems.add(item);
		    
		    return true;
		}
	    });
	    
	    favFragment.getGridView().setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    // Outside selection mode the tap goes to the fragment's own handling.
		    if (mActionMode == null) {
			favFragment.handleItemClick(parent, position);
		    } else {
			MediaItem item = (MediaItem) parent.getItemAtPosition(position);
			boolean wasSelected = selectedItems.contains(item);
			if (wasSelected) {
			    selectedItems.remove(item);
			} else {
			    selectedItems.add(item);
			}
			
			TextView titleView = (TextView) view.findViewById(R.id.title);
			// A deselected cell goes back to white, and a newly selected one turns yellow.
			titleView.setTextColor(wasSelected ? Color.WHITE : Color.YELLOW);
			
			TextView descView = (TextView) view.findViewById(R.id.description);
			descView.setTextColor(wasSelected ? Color.WHITE : Color.YELLOW);
			
			int selected = selectedItems.size();
			mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(selected)));
		    }
		}
	    });
	    
	    favFragment.getAdapter().setMediaSelectDetector(new MediaSelectDetector() {
		@Override
		public boolean isSelected(MediaItem item) {
		    // Outside selection mode no item reports as selected, so the adapter draws every item
		    // unselected.
		    if (mActionMode == null) {
			return false;
		    } else {
			return selectedItems.contains(item);
		    }
		}
	    });
	}
    }

    @Override
    protected void onDestroy() {
	if (helper != null)
	    helper.close();
	super.onDestroy();
    }
    
    private Callback selectionModeActionCallBack = new Callback() {
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    return false;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
	    mActionMode = null;
	    selectedItems.clear();
	    
	    // Notifying after the clear makes the detector report false for every cell, so all
	    // highlights go away.
	    if (favFragment != null && favFragment.getAdapter() != null) {
		favFragment.getAdapter().notifyDataSetChanged();
	    }
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    MenuInflater inflater = mode.getMenuInflater();
	    inflater.inflate(R.menu.fav_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    switch (item.getItemId()) {
		case R.id.menu_delete: {
		    if (favFragment == null || favFragment.getAdapter() == null || selectedItems.size() == 0) {
			break;
		    }
		    
		    List<MediaItem> items = favFragment.getAdapter().getItems();
		    // Each selected item is deleted from the database and removed from the adapter's list,
		    // so the grid updates without reloading; the mode stays open and shows 0.
		    for (MediaItem mediaItem : selectedItems) {
			DeviantDAO.deleteMediaItem(helper, mediaItem);
			items.remove(mediaItem);
		    }
		    
		    selectedItems.clear();
		    favFragment.getAdapter().notifyDataSetChanged();
		    
		    mode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(0)));
		    break;
		}
		case R.id.menu_select: {
		    if (favFragment == null || favFragment.getAdapter() == null) {
			break;
		    }
		    
		    List<MediaItem> items = favFragment.getAdapter().getItems();
		    int size = items.size();
		    
		    if (size > 0) {
			// Toggles select-all: 4 items with 2 selected become 4 selected, and 4 of 4 become 0.
			// An empty grid changes nothing.
			if (selectedItems.size() < size) {
			    selectedItems.clear();
			    selectedItems.addAll(items);
			} else {
			    selectedItems.clear();
			}
			
			favFragment.getAdapter().notifyDataSetChanged();
			mode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(selectedItems.size())));
		    }
		    
		    break;
		}
	    }

	    // Every menu item is reported as handled, even one that did nothing.
	    return true;
	}
    };
}
