/*
 * Shows the user's stash as a browsable grid of folders and artworks, plus the account's available
 * and total space. onCreate restores the OAuth tokens from shared preferences, wires the grid
 * adapter and click handlers, then starts querySpaces and queryImages. Every stash request first
 * runs checkExpiration, which renews the access token when under a minute remains and saves the
 * new tokens. queryImages pages through the delta endpoint, builds a folder tree and hands its
 * root to setInput, the only method that changes which folder is shown. Edits, uploads, renames
 * and deletions update currentFolder in memory instead of reloading the stash.
 */
package com.draravel.deviantart;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.FolderSelectedListener;
import com.draravel.deviantart.core.LoadGifTask;
import com.draravel.deviantart.core.POJOListAdapter;
import com.draravel.deviantart.core.ProgressTask;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.dialog.RenameDialog;
import com.draravel.deviantart.model.Artwork;
import com.draravel.deviantart.model.ArtworkBase;
import com.draravel.deviantart.model.ArtworkFolder;
import com.draravel.deviantart.model.ArtworkSet;
import com.draravel.deviantart.network.NetworkException;
import com.draravel.deviantart.network.UriConstants;
import com.draravel.deviantart.view.GifMovieView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The layout comes from getLayoutRes, so onCreate can look up views right after calling
 * super.onCreate.
 */
public class StashActivity extends AdActionBarActivity
{
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to choose between
     * replacing an edited artwork and appending a new one.
     */
    private static final int REQUEST_EDIT = 1;
    private static final int REQUEST_CREATE = 2;

    /**
     * Paged listing endpoint: each response carries has_more and, while more remain, a next_offset
     * that the following request sends back.
     */
    private static final String CONTENT_URI = "https://www.deviantart.com/api/oauth2/stash/delta";

    private static final String DELETE_URI = "https://www.deviantart.com/api/oauth2/stash/delete";
    private static final String FOLDER_URI = "https://www.deviantart.com/api/oauth2/stash/folder";

    private static final String SPACE_URI = "https://www.deviantart.com/api/oauth2/stash/space";

    /**
     * No fraction digits in the pattern, so sizes are rounded to whole units with grouping
     * separators, e.g. 1536.4 becomes "1,536".
     */
    private static final NumberFormat sizeFormat = new DecimalFormat("###,###");

    private static final String KB = " KB";
    private static final String MB = " MB";

    /**
     * Fixed 24-hour time in the US locale, appended after the user's own date format in bindView.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Null until the first successful load; only setInput assigns it, and every handler that
     * changes or uploads into a folder works on this one.
     */
    private ArtworkFolder currentFolder;

    private ProgressBar progress;
    private GridView gridView;
    private POJOListAdapter<ArtworkBase> adapter;
    private HorizontalScrollView horizontalView;
    private LinearLayout foldersView;
    private View divider;

    /**
     * Expiry of accessToken in epoch milliseconds. A missing preference reads as 0, which makes
     * the first checkExpiration renew the token.
     */
    private long expiredTime;
    private String refreshToken;
    private String accessToken;

    /**
     * Null until queryImages succeeds; clicks on artworks, the rename menu item and back
     * navigation check it before using the folder tree.
     */
    private ArtworkSet artworkSet;
    private SharedPreferences sp;

    /**
     * Items chosen in selection mode. bindView and the click handler colour these yellow, the
     * delete action consumes them, and onDestroyActionMode clears them.
     */
    private List<ArtworkBase> selectedItems = new ArrayList<ArtworkBase>();

    /**
     * Non-null while selection mode is active; it switches item clicks from opening to toggling
     * selection.
     */
    private ActionMode mActionMode;

    private boolean iAdLoaded = false;

    /**
     * Runs on background threads before each stash request and renews the token when 60 seconds or
     * less remain. For example, expiredTime = now + 59,000 ms gives 59,000 ≤ 60,000 and triggers a
     * renewal, while now + 61,000 ms does not. A response with error_description throws a
     * NetworkException, and network or JSON failures also propagate to the caller's catch.
     */
    private void checkExpiration() throws Exception
    {
        long current = System.currentTimeMillis();
        if (expiredTime - current <= 60 * 1000)
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("grant_type", "refresh_token"));
            params.add(new BasicNameValuePair("client_id", Constants.CLIENT_ID));
            params.add(new BasicNameValuePair("client_secret", Constants.CLIENT_SECRET));
            params.add(new BasicNameValuePair("refresh_token", refreshToken));

            HttpPost request = new HttpPost(UriConstants.TOKEN_URI);
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse response = Utils.getHttpClient().execute(request);
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject claims = new JSONObject(result);
            if (claims.has("error_description"))
            {
                throw new NetworkException(claims.getString("error_description"));
            }
            else
            {
                // expires_in is in seconds; e.g. 3600 gives expiredTime = current + 3,600,000 ms.
                int expires = claims.getInt("expires_in");
                accessToken = claims.getString("access_token");
                refreshToken = claims.getString("refresh_token");
                expiredTime = current + expires * 1000;

                // Both tokens are saved because the response supplies a new refresh token that is
                // sent on the next renewal. commit writes synchronously, so a later onCreate reads
                // the newest values.
                sp.edit().putString(Constants.PREF_ACCESS_TOKEN, accessToken).putString(Constants.PREF_REFRESH_TOKEN, refreshToken)
                        .putLong(Constants.PREF_EXPIRED_TIME, expiredTime).commit();
            }
        }
    }

    /**
     * Loads the whole stash in the background, one page per request, until has_more is false. It
     * then builds the folder tree and shows its root. The progress bar is visible for the whole
     * run.
     */
    private void queryImages()
    {
        new AsyncTask<Void, Void, Pair<ArtworkSet, Throwable>>()
        {

            // Splits a page's entries by kind. An entry with a stashid becomes an Artwork in
            // items; any other entry becomes an ArtworkFolder added to folders under its folderid.
            // Later pages append to the same set.
            private void parseArtworks(JSONObject claims, ArtworkSet artworkSet) throws Exception
            {
                artworkSet.hasMore = claims.getBoolean("has_more");
                if (artworkSet.hasMore)
                {
                    // next_offset is read only while has_more is true, so the last page leaves the
                    // previous offset in place.
                    artworkSet.offset = claims.getString("next_offset");
                }

                JSONArray entries = (JSONArray) claims.get("entries");
                for (int i = 0; i < entries.length(); i++)
                {
                    JSONObject entry = (JSONObject) entries.get(i);
                    if (entry.has("stashid"))
                    {
                        Artwork artwork = new Artwork();
                        artwork.stashid = entry.getLong("stashid");
                        artwork.folderid = entry.getLong("folderid");

                        JSONObject metadata = entry.getJSONObject("metadata");
                        artwork.title = metadata.getString("title");
                        // An explicit JSON null is mapped to an empty string rather than passed
                        // through getString.
                        if (metadata.get("keywords") == JSONObject.NULL)
                        {
                            artwork.keywords = "";
                        }
                        else
                        {
                            artwork.keywords = metadata.getString("keywords");
                        }
                        artwork.creationTime = metadata.getString("creation_time");
                        artwork.comment = metadata.getString("artist_comments");

                        JSONObject files = metadata.getJSONObject("files");
                        artwork.content = files.getString("original");
                        artwork.thumbnail = files.getString("300W");

                        artworkSet.items.add(artwork);
                    }
                    else
                    {
                        ArtworkFolder folder = new ArtworkFolder();
                        folder.folderid = entry.getLong("folderid");

                        JSONObject metadata = entry.getJSONObject("metadata");
                        folder.size = metadata.getInt("size");
                        folder.title = metadata.getString("title");
                        // parentid is optional, and the field keeps its default when it is absent.
                        if (metadata.has("parentid"))
                        {
                            folder.parentid = metadata.getLong("parentid");
                        }

                        folder.thumbnail = metadata.getString("thumb");
                        artworkSet.folders.append(folder.folderid, folder);
                    }
                }
            }

            @Override
            protected Pair<ArtworkSet, Throwable> doInBackground(Void... args)
            {
                // Doubles as the first-page flag: while it is null, the request carries only the
                // access token; later pages add the stored offset.
                ArtworkSet artworkSet = null;
                Throwable error = null;

                while (true)
                {
                    try
                    {
                        // Checked on every page, so a long paging run can renew the token partway
                        // through.
                        checkExpiration();

                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        if (artworkSet == null)
                        {
                            artworkSet = new ArtworkSet();
                            params.add(new BasicNameValuePair("access_token", accessToken));
                        }
                        else
                        {
                            params.add(new BasicNameValuePair("access_token", accessToken));
                            params.add(new BasicNameValuePair("offset", artworkSet.offset));
                        }

                        HttpPost request = new HttpPost(CONTENT_URI);
                        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                        HttpResponse response = Utils.getHttpClient().execute(request);
                        String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                        JSONObject claims = new JSONObject(result);
                        // A service error stops paging, and the pair carries the error.
                        // onPostExecute then ignores whatever partial set was collected.
                        if (claims.has("error_description"))
                        {
                            error = new NetworkException(claims.getString("error_description"));
                            break;
                        }
                        else
                        {
                            parseArtworks(claims, artworkSet);
                        }

                        // Another round starts as soon as a page reports more; the tree is built
                        // only after the final page, when every entry is known.
                        if (artworkSet.hasMore)
                        {
                            continue;
                        }
                        else
                        {
                            artworkSet.restructureArtworks();
                            break;
                        }
                    }
                    catch (Throwable e)
                    {
                        // Any exception, including one thrown by checkExpiration, ends the loop
                        // and becomes the result's error.
                        error = e;
                        break;
                    }
                }

                // first is the loaded set, and second is non-null only on failure; onPostExecute
                // branches on second.
                return new Pair<ArtworkSet, Throwable>(artworkSet, error);
            }

            @Override
            protected void onPostExecute(Pair<ArtworkSet, Throwable> result)
            {
                // Hidden on both success and failure, balancing onPreExecute.
                progress.setVisibility(View.GONE);

                Throwable error = result.second;
                if (error != null)
                {
                    Utils.ToastError(StashActivity.this, R.string.operation_failed, result.second);
                }
                else
                {
                    // The field is replaced only on success; after a failed first load it stays
                    // null, so folder navigation and menus stay inert.
                    artworkSet = result.first;
                    setInput(artworkSet.root);
                }
            }

            @Override
            protected void onPreExecute()
            {
                progress.setVisibility(View.VISIBLE);
            }
        }.execute();

    }

    /**
     * Fetches the account's available and total space and shows them in the header. It runs
     * independently of queryImages.
     */
    private void querySpaces()
    {
        new AsyncTask<Void, Void, Map<String, Object>>()
        {

            // Converts bytes to KB and switches to MB at 1000 KB. For example, 512,000 bytes is
            // 500 KB, giving "500 KB". 5,242,880 bytes is 5120 KB, which is at least 1000, so it
            // becomes 5 MB, giving "5 MB". 1,048,000 bytes is about 1023.4 KB, shown as "1 MB"
            // after rounding.
            private String lengthToSize(long size)
            {
                double kb = size / (double) 1024;
                if (kb < 1000)
                {
                    return sizeFormat.format(kb) + KB;
                }
                else
                {
                    double mb = kb / 1024;
                    return sizeFormat.format(mb) + MB;
                }
            }

            @Override
            protected Map<String, Object> doInBackground(Void... args)
            {
                // The map holds either an "error" entry or both space values; onPostExecute checks
                // for "error" first.
                Map<String, Object> param = new HashMap<String, Object>();
                try
                {
                    checkExpiration();

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("access_token", accessToken));

                    HttpPost request = new HttpPost(SPACE_URI);
                    request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                    HttpResponse response = Utils.getHttpClient().execute(request);
                    String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    JSONObject claims = new JSONObject(result);
                    if (claims.has("error_description"))
                    {
                        param.put("error", new NetworkException(claims.getString("error_description")));
                    }
                    else
                    {
                        // Stored as boxed Long, matching the casts in onPostExecute.
                        param.put("available_space", claims.getLong("available_space"));
                        param.put("total_space", claims.getLong("total_space"));
                    }

                }
                catch (Throwable e)
                {
                    param.put("error", e);
                }

                return param;
            }

            @Override
            protected void onPostExecute(Map<String, Object> space)
            {
                if (space.containsKey("error"))
                {
                    Utils.ToastError(StashActivity.this, R.string.operation_failed, (Throwable) space.get("error"));
                }
                else
                {
                    TextView textView = (TextView) findViewById(R.id.availSpace);
                    textView.setText(lengthToSize((Long) space.get("available_space")));

                    textView = (TextView) findViewById(R.id.totalSpace);
                    textView.setText(lengthToSize((Long) space.get("total_space")));
                }
            }
        }.execute();
    }

    /**
     * Makes input the shown folder: it updates currentFolder, refreshes the menu, redraws the
     * breadcrumb strip and re-sorts and rebinds the grid. A null input leaves everything as it is.
     */
    private void setInput(ArtworkFolder input)
    {
        if (input != null)
        {
            currentFolder = input;
            // Re-runs onPrepareOptionsMenu so the rename item follows whether the new folder is
            // the root.
            supportInvalidateOptionsMenu();

            // The root needs no breadcrumb, so the strip and its divider are hidden there.
            if (artworkSet.isRoot(input))
            {
                horizontalView.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
            else
            {
                horizontalView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);

                // Each breadcrumb entry calls back into setInput, so tapping one jumps straight to
                // that ancestor.
                artworkSet.buildFoldersView(LayoutInflater.from(this), foldersView, input, new FolderSelectedListener()
                {
                    @Override
                    public void onSelected(ArtworkFolder folder)
                    {
                        setInput(folder);
                    }
                });

                // after add new tab, need scroll to right side, do it after a delay
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        horizontalView.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 100);
            }

            // Sorting acts on the folder's own contents list, so its stored order changes too.
            // Items added later by onActivityResult are placed correctly by the next call here.
            List<ArtworkBase> artworks = input.contents;

            // first folder, second file, ignore case
            Collections.sort(artworks, new Comparator<ArtworkBase>()
            {

                // Folders come before artworks, then titles are compared case-insensitively. For
                // example, artwork "b.png", folder "Zed" and artwork "A.png" sort as Zed, A.png,
                // b.png.
                @Override
                public int compare(ArtworkBase lhs, ArtworkBase rhs)
                {
                    final boolean lhsFolder = lhs instanceof ArtworkFolder;
                    final boolean rhsFolder = rhs instanceof ArtworkFolder;
                    if (lhsFolder && !rhsFolder)
                    {
                        return -1;
                    }
                    else if (rhsFolder && !lhsFolder)
                    {
                        return 1;
                    }
                    else
                    {
                        return String.CASE_INSENSITIVE_ORDER.compare(lhs.title, rhs.title);
                    }
                }
            });

            // The adapter gets the sorted list, and the notify call redraws the grid for it.
            adapter.setInput(artworks);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.stash;
    }

    /**
     * Only a RESULT_OK with data is applied. The change goes into currentFolder, which is the
     * folder shown when the result returns, and setInput then re-sorts and redraws.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            switch (requestCode)
            {
            case REQUEST_CREATE:
                // A newly uploaded artwork is appended, and setInput moves it into title order.
                Artwork newArtwork = data.getParcelableExtra(Constants.MEDIA);
                if (newArtwork != null && currentFolder != null)
                {
                    currentFolder.contents.add(newArtwork);
                    setInput(currentFolder);
                }
                break;
            case REQUEST_EDIT:
                // The edited artwork replaces the entry with the same stashid, found by a linear
                // scan over artworks only. If no match is found, nothing changes.
                Artwork modified = data.getParcelableExtra(Constants.MEDIA);
                if (modified != null && currentFolder != null)
                {
                    long stashId = modified.stashid;
                    int index = -1;
                    for (int i = 0; i < currentFolder.contents.size(); i++)
                    {
                        ArtworkBase origin = currentFolder.contents.get(i);
                        if (origin instanceof Artwork)
                        {
                            if (stashId == ((Artwork) origin).stashid)
                            {
                                index = i;
                                break;
                            }
                        }
                    }

                    if (index != -1)
                    {
                        currentFolder.contents.set(index, modified);
                        setInput(currentFolder);
                    }
                }
                break;
            }
        }
    }

    /**
     * Recomputes the column count from the new configuration. The null check covers a call before
     * onCreate has assigned the grid.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (gridView != null)
        {
            gridView.setNumColumns(Utils.getGridDynamicColumnNumber(newConfig));
        }
    }

    /**
     * Fills the user header and restores the tokens, then builds the grid adapter and listeners.
     * It starts both network loads last, once every view they touch has been assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        String iconURL = sp.getString(Constants.PREF_USER_ICON, null);
        if (iconURL != null)
        {
            ImageView imageView = (ImageView) findViewById(R.id.icon);
            GifMovieView gifView = (GifMovieView) findViewById(R.id.gif);

            // A GIF icon is played through GifMovieView on the task executor, and any other icon
            // goes to the image loader; the unused view is hidden in each case.
            if (Utils.isGifLink(iconURL))
            {
                imageView.setVisibility(View.GONE);

                LoadGifTask task = new LoadGifTask(gifView, iconURL);
                Utils.executeTaskOnExecutor(task);
            }
            else
            {
                gifView.setVisibility(View.GONE);

                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
                ImageLoader.getInstance().displayImage(iconURL, imageView, options);
            }
        }

        String name = sp.getString(Constants.PREF_USER, null);
        if (name != null)
        {
            ((TextView) findViewById(R.id.name)).setText(name);
        }

        // Missing preferences give 0 and nulls. The zero expiry forces checkExpiration to renew
        // the token before the first request.
        expiredTime = sp.getLong(Constants.PREF_EXPIRED_TIME, 0);
        refreshToken = sp.getString(Constants.PREF_REFRESH_TOKEN, null);
        accessToken = sp.getString(Constants.PREF_ACCESS_TOKEN, null);

        horizontalView = (HorizontalScrollView) findViewById(R.id.horizontalView);
        foldersView = (LinearLayout) findViewById(R.id.folders);
        divider = findViewById(R.id.divider);

        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setNumColumns(Utils.getGridDynamicColumnNumber(getResources().getConfiguration()));

        // newView builds a ViewHolder once per view and keeps it in the view tag. bindView reuses
        // it for each item the recycled view shows.
        adapter = new POJOListAdapter<ArtworkBase>(this, R.layout.artwork)
        {
            @Override
            protected View newView(ViewGroup parent, int viewType)
            {
                View view = super.newView(parent, viewType);

                ViewHolder holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.title);
                holder.descText = (TextView) view.findViewById(R.id.description);
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);

                view.setTag(holder);
                return view;
            }

            @Override
            protected void bindView(View view, Context context, final ArtworkBase item)
            {
                ViewHolder holder = (ViewHolder) view.getTag();

                String thumbURL = item.thumbnail;
                // The image view's tag remembers which thumbnail URL it holds. A recycled view
                // showing the same URL skips the reload; otherwise the old bitmap is cleared so a
                // stale thumbnail is not seen while loading.
                if (!thumbURL.equals(holder.imageView.getTag()))
                {
                    holder.imageView.setTag(thumbURL);
                    holder.imageView.setImageDrawable(null);

                    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).displayer(new FadeInBitmapDisplayer(Constants.FADEIN_INTERVAL)).build();
                    try
                    {
                        ImageLoader.getInstance().displayImage(thumbURL, holder.imageView, options, new SimpleImageLoadingListener()
                        {
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                            {
                                // When a load fails from running out of memory, a garbage
                                // collection is requested; in every failure case the error
                                // drawable is shown.
                                if (failReason != null && failReason.getCause() instanceof OutOfMemoryError)
                                {
                                    System.gc();
                                }
                                try
                                {
                                    if (view instanceof ImageView)
                                    {
                                        ((ImageView) view).setImageResource(R.drawable.loaderror);
                                    }
                                }
                                catch (Throwable e)
                                {

                                }
                            }
                        });
                    }
                    catch (OutOfMemoryError e)
                    {
                        System.gc();
                        try
                        {
                            holder.imageView.setImageResource(R.drawable.loaderror);
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                }

                // Colour is recomputed from selectedItems on every bind, because recycled views
                // would otherwise keep another item's highlight.
                final int color = selectedItems.contains(item) ? Color.YELLOW : Color.WHITE;
                holder.nameText.setTextColor(color);
                holder.descText.setTextColor(color);

                if (item instanceof ArtworkFolder)
                {
                    // Folders show their item count after the title, e.g. "Sketches (12)", and use
                    // the folder icon instead of a date line.
                    holder.nameText.setText(item.title + " (" + ((ArtworkFolder) item).size + ")");

                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.descText.setVisibility(View.GONE);
                }
                else
                {
                    holder.nameText.setText(item.title);

                    holder.iconView.setVisibility(View.GONE);
                    holder.descText.setVisibility(View.VISIBLE);

                    // creationTime is a string of seconds since the epoch, so it is parsed and
                    // multiplied by 1000 to get the milliseconds that Date expects.
                    Date date = new Date(Long.parseLong(((Artwork) item).creationTime) * 1000L);
                    // The date part follows the device's chosen date format, and the time part
                    // always uses timeFormat.
                    DateFormat dateFormat = Utils.getDateFormat(getContentResolver());
                    holder.descText.setText(dateFormat.format(date) + " " + timeFormat.format(date));
                }
            }

            // Caches the four child views so bindView avoids repeated lookups.
            final class ViewHolder
            {
                TextView nameText;
                TextView descText;
                ImageView imageView;
                ImageView iconView;
            }

        };
        gridView.setAdapter(adapter);
        // Outside selection mode, a folder opens in place and an artwork opens ArtworkActivity for
        // editing, with REQUEST_EDIT bringing changes back. Inside selection mode, a tap toggles
        // the item.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ArtworkBase item = (ArtworkBase) parent.getItemAtPosition(position);

                if (mActionMode == null)
                {
                    if (item instanceof ArtworkFolder)
                    {
                        setInput((ArtworkFolder) item);
                    }
                    else if (item instanceof Artwork)
                    {
                        // Editing needs the folder path from the loaded tree, so artwork taps do
                        // nothing before the stash has loaded.
                        if (currentFolder != null && artworkSet != null)
                        {
                            Intent intent = new Intent(StashActivity.this, ArtworkActivity.class);
                            intent.putExtra(Constants.MEDIA, (Artwork) item);
                            intent.putExtra(Constants.FOLDER_PATH, artworkSet.getFolderPath(currentFolder));
                            StashActivity.this.startActivityForResult(intent, REQUEST_EDIT);
                        }
                    }
                }
                else
                {
                    boolean selected = selectedItems.contains(item);
                    if (selected)
                    {
                        selectedItems.remove(item);
                    }
                    else
                    {
                        selectedItems.add(item);
                    }

                    // The colour follows the state before the toggle: an item that was selected
                    // turns white, and one that was not turns yellow.
                    int color = selected ? Color.WHITE : Color.YELLOW;
                    ((TextView) view.findViewById(R.id.title)).setTextColor(color);
                    ((TextView) view.findViewById(R.id.description)).setTextColor(color);

                    int size = selectedItems.size();
                    // The action bar title shows the selection count formatted into the
                    // num_selected string.
                    mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(size)));
                }
            }
        });

        // A long press starts selection mode with the pressed item as its first selection.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (mActionMode != null)
                {
                    // Returns false while selection mode is already active, so the long press is
                    // not consumed.
                    return false;
                }

                // Starting the mode inflates the selection menu through
                // selectionModeActionCallBack; the pressed item's text turns yellow and the count
                // starts at one.
                mActionMode = startSupportActionMode(selectionModeActionCallBack);

                ((TextView) view.findViewById(R.id.title)).setTextColor(Color.YELLOW);
                ((TextView) view.findViewById(R.id.description)).setTextColor(Color.YELLOW);
                int count = 1;
                mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(count)));

                ArtworkBase item = (ArtworkBase) parent.getItemAtPosition(position);
                selectedItems.add(item);

                return true;
            }
        });

        // GridView shows this view whenever the adapter is empty; it starts hidden so the text
        // does not flash before the first load.
        TextView noImage = (TextView) findViewById(R.id.emptyView);
        noImage.setText(R.string.noImage);
        gridView.setEmptyView(noImage);
        noImage.setVisibility(View.GONE);

        // Must be assigned before queryImages, whose onPreExecute shows this bar immediately.
        progress = (ProgressBar) findViewById(R.id.progress);

        querySpaces();
        queryImages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.stash_menu, menu);
        return true;
    }

    /**
     * Back moves up one folder. At the root, or before the stash has loaded, getParent is not
     * reached or returns null, and the activity finishes. The key is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            ArtworkFolder parentFolder = null;
            if (artworkSet != null && currentFolder != null)
            {
                parentFolder = artworkSet.getParent(currentFolder);
            }

            if (parentFolder == null)
            {
                finish();
            }
            else
            {
                setInput(parentFolder);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the home button, renaming of the current folder and uploading into it. Each item
     * returns true, whether or not its preconditions were met.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_rename:
            if (currentFolder != null)
            {
                // The dialog starts with the folder's current title. Its confirm handler posts the
                // new name in the background, and only a successful reply changes the local title.
                RenameDialog folderDialog = new RenameDialog(this, currentFolder.title, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RenameDialog renameDialog = (RenameDialog) dialog;
                        final String newName = renameDialog.getNewName();

                        new ProgressTask<String, Map<String, Object>>(StashActivity.this, false)
                        {

                            @Override
                            protected Map<String, Object> doInBackground(String... args)
                            {
                                Map<String, Object> param = new HashMap<String, Object>();
                                try
                                {
                                    checkExpiration();

                                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                                    params.add(new BasicNameValuePair("access_token", accessToken));
                                    // The new name is sent as "folder", with "folderid" naming
                                    // which folder to rename.
                                    params.add(new BasicNameValuePair("folder", args[0]));
                                    params.add(new BasicNameValuePair("folderid", Long.toString(currentFolder.folderid)));

                                    HttpPost request = new HttpPost(FOLDER_URI);
                                    request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                                    HttpResponse response = Utils.getHttpClient().execute(request);
                                    String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                                    JSONObject claims = new JSONObject(result);
                                    if (claims.has("error_description"))
                                    {
                                        throw new NetworkException(claims.getString("error_description"));
                                    }
                                    else
                                    {
                                        // Storing the name doubles as the success marker that
                                        // doPostExecute checks against "error".
                                        param.put("folder", args[0]);
                                    }
                                }
                                catch (Throwable e)
                                {
                                    param.put("error", e);
                                }

                                return param;
                            }

                            @Override
                            protected void doPostExecute(Map<String, Object> param)
                            {
                                if (param.containsKey("error"))
                                {
                                    Utils.ToastError(StashActivity.this, R.string.operation_failed, (Throwable) param.get("error"));
                                }
                                else
                                {
                                    // The title is updated locally and setInput redraws the
                                    // breadcrumb strip and menu; the tree is not reloaded.
                                    currentFolder.title = (String) param.get("folder");
                                    setInput(currentFolder);
                                }
                            }
                        }.execute(newName);
                    }
                });
                folderDialog.show();
            }
            break;
        case R.id.menu_upload:
            // Uploading needs the folder path and id from the loaded tree. No MEDIA extra is sent,
            // and the returned artwork comes back through REQUEST_CREATE.
            if (currentFolder != null && artworkSet != null)
            {
                Intent intent = new Intent(this, ArtworkActivity.class);
                intent.putExtra(Constants.FOLDER_PATH, artworkSet.getFolderPath(currentFolder));
                intent.putExtra(Constants.FOLDER_ID, currentFolder.folderid);
                startActivityForResult(intent, REQUEST_CREATE);
            }
            break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The rename item is shown only for a non-root folder once the stash has loaded.
        MenuItem renameItem = menu.findItem(R.id.menu_rename);
        if (artworkSet != null && currentFolder != null && !artworkSet.isRoot(currentFolder))
        {
            renameItem.setVisible(true);
        }
        else
        {
            renameItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Drives selection mode: it supplies the delete menu, runs deletions and resets selection
     * state when the mode ends.
     */
    private ActionMode.Callback selectionModeActionCallBack = new ActionMode.Callback()
    {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.stash_select_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
            case R.id.menu_delete:
                // Deletes the selected items in the background, then redraws the current folder
                // and updates the remaining count.
                new ProgressTask<Void, Throwable>(StashActivity.this, false)
                {

                    // Recursion reaches every artwork inside a folder, nested folders included,
                    // and sends one delete request per artwork. A folder itself gets no request of
                    // its own. Any service error throws and stops the whole batch.
                    private void deleteArtwork(ArtworkBase item) throws Throwable
                    {
                        if (item instanceof ArtworkFolder)
                        {
                            ArtworkFolder folder = (ArtworkFolder) item;
                            for (ArtworkBase subItem : folder.contents)
                            {
                                deleteArtwork(subItem);
                            }
                        }
                        else if (item instanceof Artwork)
                        {
                            checkExpiration();

                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("access_token", accessToken));
                            params.add(new BasicNameValuePair("stashid", Long.toString(((Artwork) item).stashid)));

                            HttpPost request = new HttpPost(DELETE_URI);
                            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                            HttpResponse response = Utils.getHttpClient().execute(request);
                            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                            JSONObject claims = new JSONObject(result);
                            if (claims.has("error_description"))
                            {
                                throw new NetworkException(claims.getString("error_description"));
                            }
                        }
                    }

                    @Override
                    protected Throwable doInBackground(Void... args)
                    {
                        Throwable err = null;
                        try
                        {
                            // Each item leaves selectedItems and currentFolder only after its
                            // delete succeeds. After a failure, the failed item and all later ones
                            // stay selected and shown.
                            Iterator<ArtworkBase> iterator = selectedItems.iterator();
                            while (iterator.hasNext())
                            {
                                ArtworkBase item = iterator.next();
                                deleteArtwork(item);
                                iterator.remove();

                                if (currentFolder != null)
                                {
                                    currentFolder.contents.remove(item);
                                }
                            }
                        }
                        catch (Throwable e)
                        {
                            err = e;
                        }

                        return err;
                    }

                    @Override
                    protected void doPostExecute(Throwable err)
                    {
                        // The folder is redrawn even after an error, so items deleted before the
                        // failure disappear.
                        if (err != null)
                        {
                            Utils.ToastError(StashActivity.this, R.string.operation_failed, err);
                        }

                        setInput(currentFolder);

                        // The title shows what is left. For example, if three items are selected
                        // and the second fails, one is removed and the title reads two.
                        if (mActionMode != null)
                        {
                            mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(selectedItems.size())));
                        }
                    }
                }.execute();

                break;
            }

            return true;
        }

        // Ending the mode, by the user or the system, clears selection state; notifyDataSetChanged
        // rebinds the grid so every yellow highlight returns to white.
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            mActionMode = null;
            selectedItems.clear();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    };

}
