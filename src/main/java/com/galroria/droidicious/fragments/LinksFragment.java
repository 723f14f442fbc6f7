package com.galroria.droidicious.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galroria.droidicious.Droidicious;
import com.galroria.droidicious.LinksActivity;
import com.galroria.droidicious.R;
import com.galroria.droidicious.adapters.LinkAdapter;
import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.model.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * @class LinksFragment
 * 
 * Fragment which manages the display of links in both
 * landscape and portrait modes
 * 
 */
public class LinksFragment extends SherlockFragment {

    /**
     * Starts empty rather than null so the no-argument update() can read its length.
     */
    private String[] mSelected = {};

    private String mSearch = "";

    /**
     * Inflate the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.links_fragment, container, false);
        
        return view;
    }
    
    /**
     * Main method which fills the list of links according to the
     * selection and search terms
     * 
     * @param search
     *          Search string
     * @param selected
     *          String array containing the selected tags
     */
    public void update(String search, String[] selected) {
        // Search and selection are stored so the shorter overloads can reuse them; selected must
        // not be null, and the view must already exist because getView() is dereferenced below.
        mSelected = selected;
        mSearch = search;
        String sort;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Any value other than "date" sorts by description.
        String link_sort = prefs.getString("link_sort", "date");
        
        if (link_sort.equals("date")) {
            sort = "timestamp DESC";
        } else {
            sort = "description";
        }

        // With no tags selected, date order is forced whatever the preference says.
        if (mSelected.length == 0) {
            sort = "timestamp DESC";
        }
        
        int link_count;
        String count_string = prefs.getString("link_count", "100");
        
        // The count preference is stored as text; anything non-numeric falls back to 100 links.
        try {
            link_count = Integer.valueOf(count_string);
        } catch (NumberFormatException e) {
            link_count = 100;
        }
        
        List<Link> links = ((Droidicious) getActivity().getApplication()).getDatabase().getAllLinks(mSelected, sort, mSearch, link_count);

        // Get the layout and fill it
        ListView list = (ListView) getView().findViewById(R.id.links_list);
        
        if (this.getSherlockActivity() instanceof LinksActivity) {
            list.setAdapter(new LinkAdapter(getActivity(), links.toArray(new Link[0]),
                   ((Droidicious) this.getSherlockActivity().getApplicationContext()).getAddLinkActivityClass()));
        } else {
            //in landscape mode
            list.setAdapter(new LinkAdapter(getActivity(), links.toArray(new Link[0]),
                ((Droidicious) this.getSherlockActivity().getApplicationContext()).getAddLinkActivityClass()));
        }
    }
    
    /**
     * Update the list of links with the same tags and search terms
     */
    public void update() {
        update(mSearch, mSelected);
    }

    /**
     * Update the list of links according for the new selection
     *  
     * @param selected
     *          String array of the selected tags
     */
    public void update(String[] selected) {
        update(mSearch, selected);     
    }

    /**
     * Update the list of links according for the new search term
     *  
     * @param search
     *          Search term string
     */
    public void update(String search) {
        // Skips the query when the term is unchanged; search must not be null.
        if (!search.equals(mSearch)) {
            update(search, mSelected);
        }
    }
    
    /**
     * Get the currently selected tags
     * 
     * @return The selected tags
     */
    public String[] getSelected() {
        // Returns a copy, so callers cannot change mSelected; a null selection yields an empty
        // array.
        List<String> copy = new ArrayList<String>();
        if (mSelected != null) {
            for (String select : mSelected) {
                copy.add(select);
            }
        }
        return copy.toArray(new String[0]);
    }
    
    /**
     * After the view has been created, apply custom fonts
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Custom font is on unless the preference turns it off.
        boolean customFont = prefs.getBoolean("roboto_font", true);
        if (customFont) {
            FontUtils.setRobotoFont(getActivity(), view);
        }
    }

}
