/*
 * Turns a flat list of search hits into a sectioned list grouped by model class. setResults adds
 * an invisible placeholder for each of the five classes that had no hits. It then reorders the
 * groups so the class matching the current top fragment comes first, and rebuilds the map from
 * each class to its row positions. getView uses that map to put a header on the first row of each
 * class, showing either a result count or a no-results line for placeholders. setSearchTop only
 * affects the next setResults call.
 */
package com.ralvelor.britetix.music.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.fragments.AlbumsFragment;
import com.ralvelor.britetix.music.fragments.ArtistsFragment;
import com.ralvelor.britetix.music.fragments.GenreFragment;
import com.ralvelor.britetix.music.fragments.PlaylistsFragment;
import com.ralvelor.britetix.music.fragments.SongsFragment;
import com.ralvelor.britetix.music.model.Album;
import com.ralvelor.britetix.music.model.Artist;
import com.ralvelor.britetix.music.model.Genre;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.Searchable;
import com.ralvelor.britetix.music.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchResultAdapter extends BaseAdapter {

    private static final String TAG = "SearchResultAdapter";

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * The same list object passed to setResults, which is then edited in place.
     */
    private List<Searchable> mResults = new ArrayList<Searchable>();

    /**
     * Header labels keyed by exact model class, filled once in the constructor.
     */
    private Map<Class, String> mHeaderMap = new HashMap<Class, String>();
    /**
     * Starts as one invisible placeholder per class; buildSectionMap removes each class that has a
     * row, leaving only the classes that need a placeholder.
     */
    private Map<Class, Searchable> mMissingSections = new HashMap<Class, Searchable>();
    /**
     * Maps each class to the positions of its rows, e.g. {Album=[0,1], Artist=[2]}; the smallest
     * position in a set gets the header.
     */
    private Map<Class, Set<Integer>> mSectionMap = new HashMap<Class, Set<Integer>>();

    /**
     * Class of the fragment whose kind of result should lead; null or any other class falls back
     * to the album-first order.
     */
    private Class topResultsClass;

    public SearchResultAdapter(Context context, Class searchTop) {
        this.topResultsClass = searchTop;

        mContext = context;
        mInflater = LayoutInflater.from(mContext);

        mHeaderMap = new HashMap<Class, String>();
        mHeaderMap.put(Artist.class, mContext.getString(R.string.artists));
        mHeaderMap.put(Album.class, mContext.getString(R.string.albums));
        mHeaderMap.put(Genre.class, mContext.getString(R.string.genres));
        mHeaderMap.put(Track.class, mContext.getString(R.string.songs));
        mHeaderMap.put(Playlist.class, mContext.getString(R.string.playlists));
    }

    public void setSearchTop(Class searchTop) {
        topResultsClass = searchTop;
    }

    private void populateMissingSections() {
        mMissingSections.clear();

        // Each placeholder is a blank instance marked invisible, so getView hides its name and
        // shows only the no-results header.
        Searchable album = new Album();
        album.setVisible(false);
        mMissingSections.put(Album.class, album);

        Searchable artist = new Artist();
        artist.setVisible(false);
        mMissingSections.put(Artist.class, artist);

        Searchable genre = new Genre();
        genre.setVisible(false);
        mMissingSections.put(Genre.class, genre);

        Searchable track = new Track();
        track.setVisible(false);
        mMissingSections.put(Track.class, track);

        Searchable playlist = new Playlist();
        playlist.setVisible(false);
        mMissingSections.put(Playlist.class, playlist);
    }

    /**
     * Order matters: the first buildSectionMap strips present classes from the placeholders, the
     * rest are injected, groups are reordered, and the second buildSectionMap records the final
     * positions. Hits [Track t1, Album a1] with no top class end as [a1, Artist placeholder, Genre
     * placeholder, t1, Playlist placeholder].
     */
    public void setResults(List<Searchable> results) {
        mResults = results;

        populateMissingSections();

        buildSectionMap();

        Log.i(TAG, "Missing sections: " + mMissingSections);
        injectMissingSections();

        orderResults();

        buildSectionMap();

        notifyDataSetChanged();
    }

    /**
     * Buckets items by instanceof; an item of any other Searchable type fits no bucket and is
     * dropped when the list is cleared. Clearing is only possible because the buckets already hold
     * every kept item.
     */
    private void orderResults() {
        List<Searchable> albumResults = new ArrayList<Searchable>();
        List<Searchable> artistResults = new ArrayList<Searchable>();
        List<Searchable> genreResults = new ArrayList<Searchable>();
        List<Searchable> trackResults = new ArrayList<Searchable>();
        List<Searchable> playlistResults = new ArrayList<Searchable>();

        for (Searchable searchable : mResults) {
            if (searchable instanceof Album) {
                albumResults.add(searchable);
            } 
            else if (searchable instanceof Artist) {
                artistResults.add(searchable);
            }
            else if (searchable instanceof Genre) {
                genreResults.add(searchable);
            }
            else if (searchable instanceof Track) {
                trackResults.add(searchable);
            }
            else if (searchable instanceof Playlist) {
                playlistResults.add(searchable);
            }
        }
        
        mResults.clear();

        if (topResultsClass != null) {
            if (topResultsClass.equals(ArtistsFragment.class)) {
                mResults.addAll(artistResults);
                mResults.addAll(albumResults);
                mResults.addAll(genreResults);
                mResults.addAll(trackResults);
                mResults.addAll(playlistResults);
            } 
            else if (topResultsClass.equals(AlbumsFragment.class)) {
                mResults.addAll(albumResults);
                mResults.addAll(artistResults);
                mResults.addAll(genreResults);
                mResults.addAll(trackResults);
                mResults.addAll(playlistResults);
            } 
            else if (topResultsClass.equals(GenreFragment.class)) {
                mResults.addAll(genreResults);
                mResults.addAll(albumResults);
                mResults.addAll(artistResults);
                mResults.addAll(trackResults);
                mResults.addAll(playlistResults);
            } 
            else if (topResultsClass.equals(SongsFragment.class)) {
                mResults.addAll(trackResults);
                mResults.addAll(albumResults);
                mResults.addAll(artistResults);
                mResults.addAll(genreResults);
                mResults.addAll(playlistResults);
            } 
            else if (topResultsClass.equals(PlaylistsFragment.class)) {
                mResults.addAll(playlistResults);
                mResults.addAll(albumResults);
                mResults.addAll(artistResults);
                mResults.addAll(genreResults);
                mResults.addAll(trackResults);
            }
        }
        // A null or unknown top class lists albums first, as the search screen does by default.
        if (mResults.isEmpty()) {
            mResults.addAll(albumResults);
            mResults.addAll(artistResults);
            mResults.addAll(genreResults);
            mResults.addAll(trackResults);
            mResults.addAll(playlistResults);
        }
    }

    /**
     * Placeholders are appended in HashMap iteration order; orderResults then moves each into its
     * class group.
     */
    private void injectMissingSections() {
        for (Map.Entry<Class, Searchable> entry : mMissingSections.entrySet()) {
            mResults.add(entry.getValue());
        }
    }

    /**
     * Groups positions by runtime class, so each set holds every index where that class appears;
     * both branches also drop the class from mMissingSections.
     */
    private void buildSectionMap() {
        int position = 0;

        mSectionMap = new HashMap<Class, Set<Integer>>();

        for (Searchable s : mResults) {
            if (mSectionMap.get(s.getClass()) != null) {
                mMissingSections.remove(s.getClass());

                Set<Integer> set = mSectionMap.get(s.getClass());
                set.add(position);
            } 
            else {
                Set<Integer> set = new HashSet<Integer>();
                set.add(position);

                mSectionMap.put(s.getClass(), set);
                mMissingSections.remove(s.getClass());
            }

            position++;
        }
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Searchable getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever setResults reorders the list.
        return position;
    }

    static class ViewHolder {
        private TextView name;
        private TextView sectionHeader;
    }

    /**
     * True only for the lowest index in the item's class set; with Album at {0,1}, position 0 gets
     * a header and position 1 does not.
     */
    private boolean showHeader(Integer position) {
        if (mSectionMap != null && mSectionMap.size() > 0) {
            Searchable s = mResults.get(position);
            Set<Integer> set = mSectionMap.get(s.getClass());

            if (set != null) {
                if (Collections.min(set).compareTo(position) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private String buildSectionString(Searchable s) {
        String sectionString;

        // A placeholder yields the class label, a space and the no_results string.
        if (!s.isVisible()) {
            sectionString = new StringBuilder().append(
                    mHeaderMap.get(s.getClass())).append(" ").append(
                    mContext.getString(R.string.no_results)).toString();
        } 
        else {
            StringBuilder sb = new StringBuilder();
            // The set for a visible row always contains that row, so size is at least 1. A size of
            // 1 uses the singular result string and more uses the plural; three albums give the
            // albums label, " (3 ", the results string and ")".
            int size = mSectionMap.get(s.getClass()).size();

            sb.append(new StringBuilder().append(mHeaderMap.get(s.getClass()))
                    .append(" (").append(size).append(" ").toString());

            if (size > 1) {
                sb.append(mContext.getString(R.string.results));
            } 
            else {
                sb.append(mContext.getString(R.string.result));
            }

            sb.append(")");

            sectionString = sb.toString();
        }
        return sectionString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.row_search_result, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) row.findViewById(R.id.row_name);
            viewHolder.sectionHeader = (TextView) row
                    .findViewById(R.id.row_section_header);
            row.setTag(viewHolder);
        }

        Searchable result = getItem(position);
        if (result != null) {
            ViewHolder viewHolder = (ViewHolder) row.getTag();
            // Name text is set even for placeholders, whose name is then hidden below.
            viewHolder.name.setText(result.getSearchString());

            // Header and name visibility are each set both ways because recycled rows keep their
            // old state.
            if (showHeader(position)) {
                viewHolder.sectionHeader.setVisibility(View.VISIBLE);
                viewHolder.sectionHeader.setText(buildSectionString(result));
            } 
            else {
                viewHolder.sectionHeader.setVisibility(View.GONE);
            }
            if (!result.isVisible()) {
                viewHolder.name.setVisibility(View.GONE);
            } 
            else {
                viewHolder.name.setVisibility(View.VISIBLE);
            }
        }
        return row;
    }

}
