/*
 * Lists the favourite authors saved in the local database, and lets the user open one or pick
 * several to delete. onCreate reads the authors through DeviantDAO and binds them to the list with
 * an inline adapter. A plain tap opens AuthorActivity, and a long tap starts a support action
 * mode. While that mode is open, taps toggle authors in selectedItems, which bindView also reads
 * to colour rows, and the mode's menu deletes or selects all. onActivityResult reads the database
 * again, and onDestroy closes the helper that every DAO call here uses.
 */
package com.draravel.deviantart;

import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.POJOListAdapter;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.model.Author;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class FavDeviantActivity extends AdActionBarActivity {

    private POJOListAdapter<Author> adapter;

    private SQLiteOpenHelper helper;
    
    /**
     * Non-null only while the selection mode is open; it decides whether a tap opens an author or
     * toggles its selection, and onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    
    /**
     * Authors picked in selection mode; membership is tested with contains, so matching follows
     * Author's equals.
     */
    private List<Author> selectedItems = new ArrayList<Author>();

    @Override
    protected int getLayoutRes() {
	return R.layout.deviant_main;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// The list is read from the database again on every returned result, whatever the request or
	// result code, so changes made in the started activity show up here.
	List<Author> list = DeviantDAO.queryAuthors(helper);
	adapter.setInput(list);
	adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	helper = new DeviantDBHelper(this);

	TextView titleText = (TextView) findViewById(R.id.favTitle);
	titleText.setText(R.string.favDeviants);

	ListView listView = (ListView) findViewById(R.id.listview);
	List<Author> list = DeviantDAO.queryAuthors(helper);

	adapter = new POJOListAdapter<Author>(this, R.layout.deviant_entry, list) {

	    @Override
	    protected void bindView(View entry, Context context, Author author) {
		// The tag is the ViewHolder set in newView, so every row passed here must have been built
		// by newView.
		ViewHolder holder = (ViewHolder) entry.getTag();
		holder.nameText.setText(author.name);
		
		// The colour comes from selectedItems rather than from the row view, so a recycled row
		// repaints correctly after notifyDataSetChanged.
		if (selectedItems.contains(author)) {
		    holder.nameText.setTextColor(Color.BLUE);
		} else {
		    holder.nameText.setTextColor(FavDeviantActivity.this.getResources().getColor(R.color.textColor));
		}
		
		// When iconLink is null, no image request is made for this row, and a recycled row's
		// icon and pending request are cleared.
		if (author.iconLink != null) {
		    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
		    ImageLoader.getInstance().displayImage(author.iconLink, holder.iconView, options);
		} else {
		    ImageLoader.getInstance().cancelDisplayTask(holder.iconView);
		    holder.iconView.setImageDrawable(null);
		}
	    }

	    @Override
	    protected View newView(ViewGroup parent, int position) {
		View convertView = super.newView(parent, position);
		ViewHolder holder = new ViewHolder();
		holder.nameText = (TextView) convertView.findViewById(R.id.name);
		holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
		convertView.setTag(holder);
		return convertView;
	    }

	    final class ViewHolder {
		ImageView iconView;
		TextView nameText;
	    }
	};
	listView.setAdapter(adapter);

	listView.setOnItemClickListener(new OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Author item = (Author) parent.getItemAtPosition(position);
		if (item != null) {
		    // Outside selection mode the tap opens AuthorActivity with the author's name and icon
		    // link as extras.
		    if (mActionMode == null) {
			Intent intent = new Intent();
			intent.setClass(FavDeviantActivity.this, AuthorActivity.class);
			intent.putExtra(Constants.AUTHOR, item.name);
			intent.putExtra(Constants.AUTHOR_ICON, item.iconLink);
			startActivity(intent);
		    } else {
			boolean wasSelected = selectedItems.contains(item);
			if (wasSelected) {
			    selectedItems.remove(item);
			} else {
			    selectedItems.add(item);
			}
			
			TextView nameText = (TextView)view.findViewById(R.id.name);
			// A row that was selected goes back to the theme text colour; a row that was not
			// selected turns blue.
			int color = wasSelected ? getResources().getColor(R.color.textColor) : Color.BLUE;
			nameText.setTextColor(color);
			
			int selected = selectedItems.size();
			// The title shows the count after the toggle; for example, with two authors selected,
			// a tap on a third passes "3" to the num_selected pattern.
			mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(selected)));
		    }
		}
	    }

	});
	
	listView.setOnItemLongClickListener(new OnItemLongClickListener() {
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// While a mode is already open, the long tap is left unhandled and the selection is kept.
		if (mActionMode != null) {
		    return false;
		}
		
		// The long-tapped row becomes the first selection, so the title starts at 1.
		mActionMode = startSupportActionMode(selectionModeActionCallBack);
		TextView nameText = (TextView)view.findViewById(R.id.name);
		nameText.setTextColor(Color.BLUE);
		mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(1)));
		
		Author selected = (Author) parent.getItemAtPosition(position);
		selectedItems.add(selected);
		return true;
	    }
	});
	
	listView.setEmptyView(findViewById(R.id.emptyView));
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
	    // Returning false tells the mode that the menu inflated in onCreateActionMode needs no
	    // update.
	    return false;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
	    mActionMode = null;
	    // Clearing the selection and then notifying the adapter repaints every row in the normal
	    // colour when the mode ends.
	    selectedItems.clear();
	    
	    if (adapter != null) {
		adapter.notifyDataSetChanged();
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
		    // With nothing selected, delete does nothing and the mode stays open.
		    if (adapter == null || selectedItems.size() == 0) {
			break;
		    }
		    
		    List<Author> items = adapter.getItems();
		    // Each author is deleted from the database by name and removed from the adapter's
		    // list, so the screen matches the table without a new query; the mode stays open with
		    // a count of 0.
		    for (Author author : selectedItems) {
			DeviantDAO.deleteAuthor(helper, author.name);
			items.remove(author);
		    }
		    
		    selectedItems.clear();
		    adapter.notifyDataSetChanged();
		    
		    mode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(0)));
		    break;
		}
		case R.id.menu_select: {
		    if (adapter == null) {
			break;
		    }
		    
		    List<Author> items = adapter.getItems();
		    int size = items.size();
		    
		    if (size > 0) {
			// Works as a toggle: with 3 rows and 1 selected, all 3 become selected; with all 3
			// selected, the selection empties. An empty list leaves the title unchanged.
			if (selectedItems.size() < size) {
			    selectedItems.clear();
			    selectedItems.addAll(items);
			} else {
			    selectedItems.clear();
			}
			
			adapter.notifyDataSetChanged();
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
