/*
 * Deprecated search screen that swaps one container between a history fragment and a result
 * fragment. The searching flag records which one is shown. Searches start from the keyboard
 * action, the search icon, a history entry or an initial word in the intent, and all of them go
 * through search(). Clearing the input switches back to history and resets the flag, so the next
 * search installs the result fragment again.
 */
package com.welnora.minecloud.ui.activity;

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
import com.welnora.minecloud.ui.cloud.search.SearchHistoryFragment;
import com.welnora.minecloud.ui.cloud.search.SearchResultFragment;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

@Deprecated
public class FileSearchActivity extends BaseActivity {
    /**
     * Search type codes passed to the result fragment; SEARCH_TYPE_ALL is also the default when
     * the intent has none.
     */
    public static final int SEARCH_TYPE_ALL = 0;
    public static final int SEARCH_TYPE_DOCUMENT = 1;
    public static final int SEARCH_TYPE_IMAGE = 2;
    public static final int SEARCH_TYPE_VIDEO = 3;
    public static final int SEARCH_TYPE_AUDIO = 4;

    private int searchType;
    private String searchWord;
    private EditText searchInput;
    private ImageView clearButton;
    private SearchHistoryFragment historyFragment;
    private SearchResultFragment resultFragment;
    /**
     * True while the result fragment is in the container; search() reads it to decide whether to
     * replace the fragment first.
     */
    private boolean searching = false;

    public static void start(Activity context, int searchType, String searchWord) {
        Intent intent = new Intent(context, FileSearchActivity.class);
        intent.putExtra("searchType", searchType);
        intent.putExtra("searchWord", searchWord);
        context.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_file_search);
        loadIntentArgs();
        bindViews();
        setupFragments();
    }

    private void loadIntentArgs() {
        if (getIntent() != null) {
            searchType = getIntent().getIntExtra("searchType", SEARCH_TYPE_ALL);
            searchWord = getIntent().getStringExtra("searchWord");
        }
    }

    private void bindViews() {
        searchInput = (EditText) findViewById(R.id.et_search_content);
        clearButton = (ImageView) findViewById(R.id.iv_clear_text);

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an empty input switches to history. Typing alone never starts a search.
                if (s != null && s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_search, historyFragment).commit();
                    searching = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.iv_search_icon).setOnClickListener(this);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the unspecified or search action triggers a search. The key-event check
                // ignores the key-up half, so a hardware Enter does not search twice.
                if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH)
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) { // 軟鍵盤的搜索按鈕點擊
                    searchWord = searchInput.getText().toString();
                    search(searchType, searchWord);
                }
                // Returning true consumes every editor action, including ones that do not start a
                // search.
                return true;
            }
        });
    }

    private void setupFragments() {
        // Both fragments are created once and reused by every later swap and search. The history
        // fragment gets this activity.
        historyFragment = SearchHistoryFragment.newInstance(this);
        resultFragment = SearchResultFragment.newInstance(searchType);
        if (TextUtils.isEmpty(searchWord)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_search, historyFragment).commit();
        } else { // 显示搜索结果
            // An initial word skips history and shows results directly.
            search(searchType, searchWord);
        }
    }

    public void search(final int searchType, final String searchWord) {
        if (!TextUtils.isEmpty(searchWord)) {
            // Puts the word in the box when the search comes from history or the intent, and moves
            // the cursor to its end.
            searchInput.setText(searchWord);
            searchInput.setSelection(searchWord.length());
            XLLog.d(TAG, "startSearch searchType=" + searchType + " searchWord=" + searchWord);
            if (!searching) {
                // commit() is asynchronous, so the search call is delayed 100 ms to give the
                // result fragment time to attach first.
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_search, resultFragment).commit();
                searching = true;
                searchInput.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        resultFragment.search(searchType, searchWord);
                    }
                }, 100);
            } else {
                // The result fragment is already showing, so it searches at once.
                resultFragment.search(searchType, searchWord);
            }
        } else {
            // An empty or null word only shows a toast and changes no state.
            ToastUtil2.show("搜索的关键词不能为空");
        }
    }

    public void searchFromHistory(String word) {
        // Runs a chosen history word with the screen's current search type.
        search(searchType, word);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.iv_clear_text:
                // Setting empty text fires the watcher, which switches back to history and resets
                // searching.
                searchInput.setText("");
                break;
            case R.id.iv_search_icon:
                searchWord = searchInput.getText().toString();
                search(searchType, searchWord);
                break;
            default:
                break;
        }
    }
}
