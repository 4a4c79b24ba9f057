/*
 * Shows one author's page: the name, the icon (an animated GIF view or a static image loaded
 * through Universal Image Loader), and a URIFragment listing that author's works. The author name
 * and icon come from the saved instance state when both are present, and otherwise from the
 * launching intent. A bookmark action adds or removes the author in the local database through
 * DeviantDAO, and a cached `exists` flag drives both the toast and the menu icon. The sort popup
 * stores the chosen value in default shared preferences and reloads the fragment only when the
 * value changed. The database helper is opened in onCreate and closed in onDestroy.
 */
package com.draravel.deviantart;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.LoadGifTask;
import com.draravel.deviantart.core.PopupMenuFixer;
import com.draravel.deviantart.core.SortHelper;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.fragment.URIFragment;
import com.draravel.deviantart.network.UriConstants;
import com.draravel.deviantart.view.GifMovieView;

public class AuthorActivity extends AdActionBarActivity {

    private String author;
    private String authorIcon;

    private SQLiteOpenHelper helper;
    /**
     * Cached result of checkAuthorExist, read once in onCreate and flipped after each toggle; it
     * is never re-read from the database, so it reflects only changes made on this screen.
     */
    private boolean exists = false;

    /**
     * Kept so onStop can dismiss a popup that is still showing.
     */
    private PopupMenuFixer.IPopupMenuWrapper popupMenu;

    private URIFragment uriFragment;

    @Override
    protected int getLayoutRes() {
        return R.layout.author_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new DeviantDBHelper(this);

        if (savedInstanceState != null) {
            author = savedInstanceState.getString(Constants.AUTHOR);
            authorIcon = savedInstanceState.getString(Constants.AUTHOR_ICON);
        }

        // The intent is used when either saved value is missing, and both values are replaced
        // together, so a saved author is never paired with the intent's icon.
        if (author == null || authorIcon == null) {
            author = getIntent().getStringExtra(Constants.AUTHOR);
            authorIcon = getIntent().getStringExtra(Constants.AUTHOR_ICON);
        }

        // Must be set before the menu is prepared, because onPrepareOptionsMenu picks the bookmark
        // icon from it.
        exists = DeviantDAO.checkAuthorExist(helper, author);

        TextView textView = (TextView) findViewById(R.id.author);
        textView.setText(author);

        ImageView imageView = (ImageView) findViewById(R.id.authorIcon);
        GifMovieView gifView = (GifMovieView) findViewById(R.id.authorGif);
        // For a GIF link the ImageView is hidden and LoadGifTask runs on an executor; otherwise
        // the GIF view is hidden and the image is cached on disk.
        if (Utils.isGifLink(authorIcon)) {
            imageView.setVisibility(View.GONE);
            Utils.executeTaskOnExecutor(new LoadGifTask(gifView, authorIcon));
        } else {
            gifView.setVisibility(View.GONE);
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true)
                    .build();
            ImageLoader.getInstance().displayImage(authorIcon, imageView, options);
        }

        // The fragment comes from the layout and is used both here and in the sort listener, so
        // the layout must contain it.
        uriFragment = (URIFragment) getSupportFragmentManager().findFragmentById(R.id.uriFragment);

        // load the default uri
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // DEFAULT_SORT_ALL is the default sort, here and in the popup code below.
        int sortValue = preferences.getInt(Constants.PREF_AUTHOR_SORT, Constants.DEFAULT_SORT_ALL);
        uriFragment.loadUri(UriConstants.getAuthorUri(author, sortValue));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.author_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        if (helper != null) {
            helper.close();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_bookmark: {
                // The order matters: the toast reads the old flag, then the flag flips, then the
                // icon reads the new flag. For example, with exists false the author is added,
                // bookmarkAdded is shown, exists becomes true and act_selected is set.
                if (exists) {
                    DeviantDAO.deleteAuthor(helper, author);
                } else {
                    DeviantDAO.addAuthor(helper, author, authorIcon);
                }
                Toast.makeText(this, exists ? R.string.bookmarkRemoved : R.string.bookmarkAdded,
                        Toast.LENGTH_LONG).show();
                exists = !exists;
                item.setIcon(exists ? R.drawable.act_selected : R.drawable.act_unselected);
            }
            break;
            case R.id.menu_sort: {
                // The popup is anchored to the bookmark item's view, not to the sort item.
                popupMenu = PopupMenuFixer.createPopupMenu(this, findViewById(R.id.menu_bookmark));
                popupMenu.inflate(R.menu.author_sort_menu);

                popupMenu.setOnMenuItemClickListener(new PopupMenuFixer.MenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                                AuthorActivity.this);
                        int oldValue = preferences.getInt(Constants.PREF_AUTHOR_SORT, Constants.DEFAULT_SORT_ALL);
                        int newValue = SortHelper.getSortValue(menuItem.getItemId());
                        // Reselecting the current sort skips both the preference write and the
                        // reload.
                        if (newValue != oldValue) {
                            preferences.edit().putInt(Constants.PREF_AUTHOR_SORT, newValue).commit();
                            uriFragment.loadUri(UriConstants.getAuthorUri(author, newValue));
                        }

                        return true;
                    }
                });
                // The stored sort value is mapped back to a menu item id so the active sort shows
                // as checked; if no item matches, nothing is checked.
                int itemId = SortHelper.getItemId(PreferenceManager.getDefaultSharedPreferences(
                        this).getInt(Constants.PREF_AUTHOR_SORT, Constants.DEFAULT_SORT_ALL));
                MenuItem checked = popupMenu.getMenu().findItem(itemId);

                if (checked != null) {
                    checked.setChecked(true);
                }

                popupMenu.show();
            }
            break;
        }

        // Returns true for every item id, including ones not handled above.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem bookmark = menu.findItem(R.id.menu_bookmark);
        if (bookmark != null) {
            // Keeps the icon in step with `exists` whenever the menu is redrawn.
            bookmark.setIcon(exists ? R.drawable.act_selected : R.drawable.act_unselected);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only when both values are known, matching the check made on restore in onCreate.
        if (author != null && authorIcon != null) {
            outState.putString(Constants.AUTHOR, author);
            outState.putString(Constants.AUTHOR_ICON, authorIcon);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closes the sort popup when the activity stops, so it is not left open on a screen that
        // is no longer visible.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

}
