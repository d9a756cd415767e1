/*
 * Runs a file search screen that shows either a search history fragment or a search result
 * fragment in one container. onCreate reads the search type and word from the intent, sets up the
 * text box, clear icon, cancel button and search icon, and then builds both fragments. It shows
 * history when no word came in and otherwise starts a search. isResultShown tracks which fragment
 * holds the container: emptying the text box puts history back and clears the flag, and
 * startSearch swaps in the result fragment only when the flag is false. The keyboard, the search
 * icon, the intent and the history fragment (through searchFromHistory) all search through
 * startSearch.
 */
package com.welnora.minecloud.ui.storage.search.oldpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;

@Deprecated
public class FileSearchActivity extends BaseActivity {
    /**
     * Search type codes arrive as the "searchType" extra and go unchanged to the result fragment.
     * SEARCH_TYPE_ALL is the value used when the extra is missing.
     */
    public static final int SEARCH_TYPE_ALL = 0;
    public static final int SEARCH_TYPE_DOCUMENT = 1;
    public static final int SEARCH_TYPE_IMAGE = 2;
    public static final int SEARCH_TYPE_VIDEO = 3;
    public static final int SEARCH_TYPE_AUDIO = 4;

    /**
     * Set once from the intent and never changed here, so every search, including one from
     * history, uses the type the screen was opened with.
     */
    private int searchType;
    private String searchWord;
    private EditText searchEditText;
    private ImageView clearTextIcon;
    private SearchHistoryFragment historyFragment;
    private SearchResultFragment resultFragment;
    /**
     * True while the result fragment fills the container. startSearch uses it to choose between
     * replacing the fragment with a delayed search and searching at once.
     */
    private boolean isResultShown = false;

    /**
     * The extra keys "searchType" and "searchWord" must match the keys read back in
     * readExtras().
     */
    public static void start(Activity activity, int searchType, String searchWord) {
        Intent intent = new Intent(activity, FileSearchActivity.class);
        intent.putExtra("searchType", searchType);
        intent.putExtra("searchWord", searchWord);
        activity.startActivity(intent);
    }

    /**
     * With no intent both fields keep their defaults, type 0 and a null word, and initFragments
     * then shows history.
     */
    private void readExtras() {
        if (getIntent() != null) {
            searchType = getIntent().getIntExtra("searchType", SEARCH_TYPE_ALL);
            searchWord = getIntent().getStringExtra("searchWord");
        }
    }

    private void initViews() {
        searchEditText = (EditText) findViewById(R.id.et_search_content);
        clearTextIcon = (ImageView) findViewById(R.id.iv_clear_text);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    clearTextIcon.setVisibility(View.VISIBLE);
                } else {
                    // Emptying the box, by typing or through the clear icon, puts history back
                    // even if it is already shown. Clearing the flag makes the next search add the
                    // result fragment again.
                    clearTextIcon.setVisibility(View.GONE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_search, historyFragment).commit();
                    isResultShown = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearTextIcon.setVisibility(View.GONE);
        clearTextIcon.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.iv_search_icon).setOnClickListener(this);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the hardware Enter key, taken once, on its key down. Returning
                // true consumes every editor action, including ones that start no search.
                if ((actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH)
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // The word is read from the box at the moment of the action, so any edits made
                    // after a history tap are included.
                    searchWord = searchEditText.getText().toString();
                    startSearch(searchType, searchWord);
                }
                return true;
            }
        });
    }

    /**
     * Runs after readExtras and initViews, because the result fragment takes searchType and
     * startSearch writes into searchEditText.
     */
    private void initFragments() {
        historyFragment = SearchHistoryFragment.newInstance(this);
        resultFragment = SearchResultFragment.newInstance(searchType);
        if (TextUtils.isEmpty(searchWord)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_search, historyFragment).commit();
        } else {
            startSearch(searchType, searchWord);
        }
    }

    public void startSearch(final int searchType, final String searchWord) {
        if (!TextUtils.isEmpty(searchWord)) {
            // Writing the word into the box shows a word that came from history or the intent. Its
            // setSelection call puts the cursor at its end. This fires onTextChanged, which for a
            // non-empty word only shows the clear icon.
            searchEditText.setText(searchWord);
            searchEditText.setSelection(searchWord.length());
            XLLog.d(TAG, "startSearch searchType=" + searchType + " searchWord=" + searchWord);
            if (!isResultShown) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_search, resultFragment).commit();
                isResultShown = true;
                // Give the result fragment time to attach before searching
                searchEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses this call's final parameters, which hide the fields, so later field
                        // changes during the 100 ms wait do not affect this search.
                        resultFragment.search(searchType, searchWord);
                    }
                }, 100);
            } else {
                // The result fragment is already in place, so the search runs with no delay.
                resultFragment.search(searchType, searchWord);
            }
        } else {
            // A null or empty word starts no search: a toast appears and the current fragment
            // stays.
            ToastUtil2.show(R.string.key_search_no_null);
        }
    }

    /**
     * Called by the history fragment with a stored word; it always pairs that word with this
     * screen's searchType.
     */
    public void searchFromHistory(String searchWord) {
        startSearch(searchType, searchWord);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_clear_text:
                // An empty text fires onTextChanged's empty branch, which hides the icon and
                // brings history back.
                searchEditText.setText("");
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.iv_search_icon:
                // Same path as the keyboard search action: the current box text goes through
                // startSearch, which rejects an empty word.
                searchWord = searchEditText.getText().toString();
                startSearch(searchType, searchWord);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views, and readExtras must run before
        // initFragments reads searchWord and searchType.
        setContentView(R.layout.activity_cloud_file_search);
        readExtras();
        initViews();
        initFragments();
    }
}
