/*
 * Shows the tag list and keeps a selection of several tags. It hands that selection either to a
 * links pane in the same layout or, in single-pane layouts, to the links activity by intent. Every
 * change of search text or selection goes through update(), which reloads tags from the
 * application database, rebuilds the adapter with the old selection and pushes the selection to
 * the links pane. Selecting tags starts a contextual action mode whose menu offers forward,
 * rename, delete and, in two-pane layouts, a link search box. Rename and delete run as services
 * started by intent, and the scroll position saved before leaving is restored in onResume.
 */
package com.galroria.droidicious.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.galroria.droidicious.Droidicious;
import com.galroria.droidicious.R;
import com.galroria.droidicious.adapters.TagAdapter;
import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.model.Tag;
import com.galroria.droidicious.services.DeleteTagService;
import com.galroria.droidicious.services.RenameTagService;

import java.util.List;

/**
 * @class TagsFragment
 * 
 * Fragment which manages the Contextual Action Bar
 * and the Search Widget
 * 
 */
public class TagsFragment extends SherlockFragment {

    // User preferences
    private String mTagSort;
    /**
     * Read only in onResume; when true, each keystroke in the action-mode search box filters the
     * links, otherwise only submitting or clearing the query does.
     */
    private boolean mSearchOnKeyPress;
    /**
     * When true (the default), a tap with nothing selected in a single-pane layout opens the links
     * for that tag instead of selecting it.
     */
    private boolean mLongClickToSelect = true;

    // Components
    private ListView mList;
    private EditText mSearch;
    /**
     * The current contextual action mode, or null when none is shown; updateCAB creates it lazily
     * and onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;

    // Selected entry position on scroll view
    private int mCurrentIndex = 0;
    /**
     * Pixel offset of the first visible row's top, which is negative when that row is partly
     * scrolled off; restored together with mCurrentIndex in onResume.
     */
    private int mCurrentTop = 0;

    /**
     * Inflate the tags page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tags_fragment, container, false);
        
        return view;
    }

    /**
     * Bind internal listeners and populate the list of tags according user
     * preferences
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Maps the tag_sort preference to an ordering clause for getAllTags: "alpha" sorts by name
        // ignoring case, and any other value sorts by usage count descending, then by name.
        mTagSort = prefs.getString("tag_sort", "number");

        if (mTagSort.equals("alpha")) {
            mTagSort = "name COLLATE NOCASE";
        } else {
            mTagSort = "COUNT(*) DESC, name COLLATE NOCASE";
        }
        
        mLongClickToSelect = prefs.getBoolean("long_click_to_select", true);

        mList = (ListView) getView().findViewById(R.id.tags_list);
        mSearch = (EditText) getView().findViewById(R.id.tags_search);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // First load uses an empty search and no selection, so it shows every tag the database
        // returns, in the chosen order.
        List<Tag> tags = ((Droidicious) getActivity().getApplication()).getDatabase().getAllTags("", new String[0], mTagSort);

        Tag[] values = tags.toArray(new Tag[0]);

        mList.setAdapter(new TagAdapter(getActivity(), values));

        // Only afterTextChanged reacts, so each edit, including setText("") from code, reruns
        // update() and the list follows the search box.
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                update();
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TagAdapter adapter = (TagAdapter) mList.getAdapter();
                // Found and in the layout only in two-pane mode; null or not in the layout means
                // links are shown by a separate activity.
                LinksFragment linksFragment = (LinksFragment) getFragmentManager().findFragmentById(R.id.links_fragment);

                Tag clicked = adapter.getItem(position);
                adapter.select(clicked);
            
                if (linksFragment != null && linksFragment.isInLayout()) {
                    // The links pane gets the new selection together with an empty search term.
                    linksFragment.update("", adapter.getSelectedNames());
                }
                
                // Clearing the search box resets the tag filter once a tag has been chosen; the
                // text watcher refreshes the list as well.
                mSearch.setText("");
                
                update();
                
                // Starts the action mode on the first selection, otherwise redraws its menu and
                // title.
                updateCAB();
                
                return true;
            }

        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TagAdapter adapter = (TagAdapter) mList.getAdapter();
                LinksFragment linksFragment = (LinksFragment) getFragmentManager().findFragmentById(R.id.links_fragment);
                
                Tag clicked = adapter.getItem(position);

                // A tap opens the links for a single tag only when long-click selection is on,
                // nothing is selected yet and there is no links pane; for example, with one tag
                // already selected, a tap adds to the selection instead.
                if (mLongClickToSelect && adapter.getSelectedCount() == 0 && (linksFragment == null || !linksFragment.isInLayout())) {
                    
                    // Saves the scroll position so onResume can put the list back at the same
                    // place when the user returns from the links activity.
                    mCurrentIndex = mList.getFirstVisiblePosition();
           
                    // Get the top offset of the current view
                    View currentView = mList.getChildAt(0);
                    mCurrentTop = (currentView == null) ? 0 : (currentView.getTop());
                    
                    Intent intent = new Intent(getActivity().getApplicationContext(), ((Droidicious) getSherlockActivity().getApplicationContext()).getLinksActivityClass());
                    // The extra is a one-element array so the receiver reads the same type that
                    // the multi-tag forward action sends.
                    intent.putExtra("com.galroria.droidicious.selected", new String[]{clicked.getName()});
                    startActivity(intent);
                }
                else {
                    adapter.select(clicked);
                           
                    if (linksFragment != null && linksFragment.isInLayout()) {
                        linksFragment.update("", adapter.getSelectedNames());
                    }
                    
                    mSearch.setText("");
                    
                    update();
                    
                    updateCAB();
                }
            }
        });

        update();
    }
    
    /**
     * Create or invalidate the CAB
     */
    private void updateCAB() {

        if (this.mActionMode == null) {
            // Only one action mode is kept: the first call starts it, and later calls just
            // invalidate it, which reruns onPrepareActionMode.
            this.mActionMode = getSherlockActivity().startActionMode(this.mContextualCallback);
        }
        
        this.mActionMode.invalidate();
    }
    
    /**
     * Method invoked everytime the activity is resumed and applies user preferences
     */
    @Override
    public void onResume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mTagSort = prefs.getString("tag_sort", "number");
        
        // Preferences are read again on each resume, so changes made while the fragment was paused
        // take effect on return.
        if (mTagSort.equals("alpha")) {
            mTagSort = "name COLLATE NOCASE";
        } else {
            mTagSort = "COUNT(*) DESC, name COLLATE NOCASE";
        }
        
        mSearchOnKeyPress = prefs.getBoolean("search_on_keypress", false);
        
        update();
        
        // Restores the row and pixel offset saved before the links activity was launched; both are
        // 0 on the first show.
        mList.setSelectionFromTop(mCurrentIndex, mCurrentTop);
        
        super.onResume();
    }

    /**
     * Called to always ensure that the list of tags match the search term and the current selection
     */
    public void update() {
        EditText search_box = (EditText) getView().findViewById(R.id.tags_search);
        // Selected names are taken from the current adapter before it is replaced, because each
        // update builds a new one.
        String[] selected = ((TagAdapter) mList.getAdapter()).getSelectedNames();
        // The database gets the trimmed search text, the selection and the sort clause, so
        // filtering and ordering both happen in the query.
        List<Tag> tags = ((Droidicious) getActivity().getApplication()).getDatabase().getAllTags(search_box.getText().toString().trim(), selected, mTagSort);
        Tag[] values = tags.toArray(new Tag[0]);
        TagAdapter adapter = new TagAdapter(getActivity(), values);
        // Reapplies the previous selection to the fresh adapter so that rebuilding the list keeps
        // the checked tags.
        adapter.selectAll(selected);
        mList.setAdapter(adapter);

        LinksFragment linksFragment = (LinksFragment) getFragmentManager().findFragmentById(R.id.links_fragment);

        if (linksFragment != null && linksFragment.isInLayout()) {
            // Names are read back from the new adapter so the links pane matches the selection
            // that adapter actually holds.
            selected = adapter.getSelectedNames();
            linksFragment.update(selected);
        }
    }

    /**
     * Helper method to clean the current search term when the back button is pressed
     * 
     * @return true when the search field has been cleared. otherwise false 
     */
    public boolean backPressed() {
        EditText search_box = (EditText) getView().findViewById(R.id.tags_search);

        // Returning true lets the caller consume the back press; setting empty text fires the
        // watcher, which refreshes the list.
        if (search_box.getText().length() > 0) {
            reset();
            return true;
        }

        return false;
    }

    /**
     * Helper method to clean the current search term
     */
    public void reset() {
        mSearch.setText("");
    }

    /**
     * Contextual action mode callback for the selected tags
     */
    private final ActionMode.Callback mContextualCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }
 
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            TagAdapter adapter = (TagAdapter) mList.getAdapter();
            LinksFragment linksFragment = (LinksFragment) getFragmentManager().findFragmentById(R.id.links_fragment);
            
            int count = adapter.getSelectedCount();
 
            // The menu is cleared and reinflated on every invalidate, then trimmed to fit the
            // current selection count and layout.
            menu.clear();

            // Inflate the menu items for use in the action bar
            MenuInflater inflater = mode.getMenuInflater();

            inflater.inflate(R.menu.edit_tag_menu_edit_forward, menu);

            if (count == 0) {
                // With no selection left the mode ends, and onDestroyActionMode then clears the
                // selection and reloads the list.
                mode.finish();
            }
            if (linksFragment == null || !linksFragment.isInLayout()) {
                menu.removeItem(R.id.action_search);
            }

            if (count > 1) {
                // Renaming works on one tag, so edit is hidden when more than one tag is selected.
                menu.removeItem(R.id.action_edit);
            }

            if (linksFragment != null && linksFragment.isInLayout()) {
                // In two-pane mode forward is removed because the links pane already shows the
                // selection, and the search view filters that pane directly.
                menu.removeItem(R.id.action_forward);

                SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

                searchView.setOnQueryTextListener(queryListener);
                searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
                searchView.setQueryHint("Search links...");
            }

            mode.setTitle(adapter.getSelectedName());
            
            return true;
        }
 
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            
            if (item.getItemId() == R.id.action_forward) {
                TagAdapter adapter = (TagAdapter) mList.getAdapter();
                // Same scroll bookkeeping as a single-tag tap, so onResume restores the position
                // after the links activity closes.
                mCurrentIndex = mList.getFirstVisiblePosition();
                
                // Get the top offset of the current view
                View currentView = mList.getChildAt(0);
                mCurrentTop = (currentView == null) ? 0 : (currentView.getTop());
                
                Intent intent = new Intent(getActivity().getApplicationContext(), ((Droidicious) getSherlockActivity().getApplicationContext()).getLinksActivityClass());           
                intent.putExtra("com.galroria.droidicious.selected", adapter.getSelectedNames());
                startActivity(intent);
            }
            
            if (item.getItemId() == R.id.action_edit) {
                final TagAdapter adapter = (TagAdapter) mList.getAdapter();
                // Edit is offered only with one tag selected, so that tag's name pre-fills the
                // text box.
                String tag = adapter.getSelectedName();
                final EditText editTag = new EditText(getActivity());
                editTag.setText(tag);
                
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Rename Tag")
                    .setView(editTag)
                    .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
      
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intentRename = new Intent(getActivity().getApplicationContext(), RenameTagService.class);
                            // The selected name is read again at click time, and the new name is
                            // trimmed before both go to the rename service with its action string.
                            intentRename.putExtra("com.galroria.droidicious.original", adapter.getSelectedName());
                            intentRename.putExtra("com.galroria.droidicious.renamed", editTag.getText().toString().trim());
                            intentRename.setAction("START_RENAME_TAG_ACTION");
                            getActivity().startService(intentRename);
                        }
                     })
                     .setNegativeButton("Cancel", null)
                     .show();
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean customFont = prefs.getBoolean("roboto_font", true);
                if (customFont) {
                    // The font is applied after show(), once the dialog's window holds its views.
                    FontUtils.setRobotoFont(getActivity(), dialog.getWindow().getDecorView());
                }
            }
            
            if (item.getItemId() == R.id.action_delete) {
                final TagAdapter adapter = (TagAdapter) mList.getAdapter();
                String message;
                
                // The confirmation wording is singular for one selected tag and plural otherwise.
                if (adapter.getSelectedCount() == 1) {
                    message = "Are you sure you want to remove this tag from all links?";
                } else {
                    message = "Are you sure you want to remove these tags from all links?";
                }
                
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Delete Tag")
                    .setMessage(message)
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
      
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intentDelete = new Intent(getActivity().getApplicationContext(), DeleteTagService.class);
                            // Every selected tag name is sent to the delete service in a single
                            // intent.
                            intentDelete.putExtra("com.galroria.droidicious.tags", adapter.getSelectedNames());
                            intentDelete.setAction("START_DELETE_TAGS_ACTION");
                            getActivity().startService(intentDelete);
                        }
                     })
                     .setNegativeButton("Cancel", null)
                     .show();
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean customFont = prefs.getBoolean("roboto_font", true);
                if (customFont) {
                    FontUtils.setRobotoFont(getActivity(), dialog.getWindow().getDecorView());
                }
            }

            return false;
        }
 
        public void onDestroyActionMode(ActionMode mode) {
            // Setting the field to null lets the next selection start a fresh action mode;
            // clearing the selection and updating also refreshes the links pane.
            mActionMode = null;
            TagAdapter adapter = (TagAdapter) mList.getAdapter();
            adapter.selectNone();
            update();
        }
    };
    
    /**
     * Listener for query changes
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Text is passed on only for an emptied query or when key-press search is on;
            // otherwise the links wait for submit. LinksFragment.update(String) also skips a term
            // equal to its current one.
            if (newText.equals("") || TagsFragment.this.mSearchOnKeyPress) {
                LinksFragment linksFragment = (LinksFragment) getFragmentManager().findFragmentById(R.id.links_fragment);
                if (linksFragment != null && linksFragment.isInLayout()) {
                    linksFragment.update(newText);
                }
            }
            
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            LinksFragment linksFragment = (LinksFragment) getFragmentManager().findFragmentById(R.id.links_fragment);
            if (linksFragment != null && linksFragment.isInLayout()) {
                // Submitting always forwards the query when a links pane is in the layout.
                linksFragment.update(query);
            }
            
            return true;
        }
    };
    
    /**
     * After the view has been created, apply custom fonts
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The Roboto font preference defaults to on and, when set, is applied to the whole
        // inflated view tree.
        boolean customFont = prefs.getBoolean("roboto_font", true);
        if (customFont) {
            FontUtils.setRobotoFont(getActivity(), view);
        }
    }
}
