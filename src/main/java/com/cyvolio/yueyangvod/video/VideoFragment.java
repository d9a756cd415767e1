/*
 * Builds a TV screen with a category list, a child video-list fragment, a child player fragment
 * and an almanac date panel. On view creation it reads the target category id from the arguments
 * and binds the views. It then adds the player and list child fragments and starts two Rx requests
 * that run on the io scheduler and deliver on the main thread. Subcategory results fill the shared
 * mCategorys list, which the adapter reads, and go to the list fragment with the first id made
 * current. The host activity must forward keys to dispatchKeyEvent, which handles full-screen mode
 * and D-pad moves between the columns.
 */
package com.cyvolio.yueyangvod.video;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.cyvolio.yueyangvod.R;
import com.cyvolio.yueyangvod.base.BaseFragment;
import com.cyvolio.yueyangvod.net.request.QueryAlmanacRequest;
import com.cyvolio.yueyangvod.net.request.QuerySubCategory;
import com.cyvolio.yueyangvod.net.response.AlmanacData;
import com.cyvolio.yueyangvod.net.response.SubCategoryData;
import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.view.FocusLayout;
import com.cyvolio.yueyangvod.vodplayer.IVideoPlay;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerFragment;
import com.cyvolio.yueyangvod.vodplayer.customplayer.listener.OnVodInfoListener;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment {

    private static final String TAG = VideoFragment.class.getSimpleName();

    private RelativeLayout mRlDate;
    private TextView mTvDate;
    private TextView mTvDatenl;
    private TextView mTvShoulddo;
    private ListView mLvCategory;
    private RelativeLayout mRlPlayerTop;
    private FrameLayout mFlPlayer;
    private ImageButton mIbFullScreen;
    private FocusLayout mFclPlayer;
    private RelativeLayout mRlFullScreen;
    private View mVLeftMargin;
    private View mVRightMargin;
    private View mVAdv;
    private FrameLayout mFlVideoList;

    /**
     * Focusable overlay on the player; its visibility also serves as the full-screen flag read by
     * isFullScreen.
     */
    private View mMask;
    private VideoCategoryActivity mActivity;
    /**
     * Shared between the adapter, the selection listener and the list fragment; handleSubCategorys
     * swaps it for the response's list.
     */
    private List<SubCategoryData.SubData> mCategorys;
    /**
     * Starts as the parent category id from the arguments, used for the subcategory query, then
     * becomes the first subcategory's id.
     */
    private String mCurrentCategoryId;
    private CategoryAdapter mCategoryAdapter;
    private OnVodInfoListener mVodInfoListener;
    private static final String TARGET_CATEGORY_ID = "target_category_id";
    private static final String TARGET_CATEGORY_NAME = "target_category_name";

    private VideoListFragment mVideoListFragment;
    private CustomVideoPlayerFragment mPlayerFragment;

    private IVideoPlay mVideoPlay;
    private Subscription mAlmanacSubscription;
    private Subscription mSubCategorySubscription;
    private static final int LEFT_TO_MIDDLE = 1;
    private static final int RIGHT_TO_LEFT = 2;
    private static final int RIGHT_TO_MIDDLE = 3;

    /**
     * Null or empty values are not stored, so the later getString returns null for them and the
     * query then runs with a null id.
     */
    public static VideoFragment newInstance(String targetCategoryId, String targetCategoryName) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(targetCategoryId)) {
            args.putString(TARGET_CATEGORY_ID, targetCategoryId);
        }
        if (!TextUtils.isEmpty(targetCategoryName)) {
            args.putString(TARGET_CATEGORY_NAME, targetCategoryName);
        }
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a VideoCategoryActivity, otherwise attaching throws
        // ClassCastException; the adapter uses it for inflating rows and checking player focus.
        mActivity = (VideoCategoryActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // Arguments always exist when the fragment is built through newInstance, which always
        // calls setArguments.
        mCurrentCategoryId = getArguments().getString(TARGET_CATEGORY_ID);
        initUI(view);
        // Runs after initUI because the request callbacks write into views and the list fragment
        // that initUI creates.
        initData();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing stops late network callbacks from writing into views after they are
        // destroyed.
        if (mAlmanacSubscription != null) {
            mAlmanacSubscription.unsubscribe();
        }
        if (mSubCategorySubscription != null) {
            mSubCategorySubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * Only ACTION_DOWN moves focus, so one press moves one column and the matching ACTION_UP
     * returns false. Right from the category list goes to the video list. Left from the player
     * mask or the full-screen button goes to the video list. Left from the video list goes to the
     * category list. True means the event was consumed.
     */
    private boolean shouldInterceptKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && mLvCategory.isFocused()) {
            XLLogVod.d(TAG, "从分类栏目到视频llist栏目");
            mVideoListFragment.listGetFocused();
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (isPlayerFocused() || isFullScreenFocused()) {
                XLLogVod.d(TAG, "从播放器到视频list栏目");
                mVideoListFragment.listGetFocused();
                return true;
            } else if (mVideoListFragment.isVideoListFocused()) {
                XLLogVod.d(TAG, "从视频list到分类栏目");
                categoryGetFocused();
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the host rather than by the framework. In full screen, BACK on both down and up
     * calls fullScreen(false) and is consumed, and every other key goes to the player with its
     * result returned. Otherwise column moves are tried first, then CENTER or ENTER on the focused
     * mask goes to the player. Example: DPAD_LEFT down with the mask focused, not full screen,
     * moves focus to the video list and returns true. False lets the host apply its normal
     * handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isFullScreen()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                fullScreen(false);
            } else {
                return mPlayerFragment.dispatchKeyEvent(event);
            }

            return true;
        }
        if (shouldInterceptKeyEvent(event)) {
            return true;
        }

        if (isPlayerFocused()) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                return mPlayerFragment.dispatchKeyEvent(event);
            }
        }
        return false;
    }

    /**
     * The player counts as focused when its mask overlay holds focus, not the views inside the
     * player fragment.
     */
    public boolean isPlayerFocused() {
        return mMask.isFocused();
    }

    public boolean isFullScreenFocused() {
        return mIbFullScreen.isFocused();
    }

    private void initUI(View view) {
        mRlDate = (RelativeLayout) view.findViewById(R.id.rl_date);
        mTvDate = (TextView) view.findViewById(R.id.tv_date);
        mTvDatenl = (TextView) view.findViewById(R.id.tv_date_nl);
        mTvShoulddo = (TextView) view.findViewById(R.id.tv_should_do);
        mLvCategory = (ListView) view.findViewById(R.id.lv_category);
        mCategoryAdapter = new CategoryAdapter();
        mLvCategory.setAdapter(mCategoryAdapter);
        mLvCategory.setOnItemClickListener(mCategoryClick);
        mLvCategory.setOnItemSelectedListener(mCategorySelected);

        mRlPlayerTop = (RelativeLayout) view.findViewById(R.id.rl_player_top);
        mFlVideoList = (FrameLayout) view.findViewById(R.id.fl_video_list_container);
        mFlPlayer = (FrameLayout) view.findViewById(R.id.fl_player_container);
        mIbFullScreen = (ImageButton) view.findViewById(R.id.ib_full_screen);
        mIbFullScreen.setOnClickListener(mFullScreenClick);
        mFclPlayer = (FocusLayout) view.findViewById(R.id.fcl_player_container);
        mRlFullScreen = (RelativeLayout) view.findViewById(R.id.rl_full_screen);
        mVLeftMargin = view.findViewById(R.id.v_left_margin);
        mVRightMargin = view.findViewById(R.id.v_right_margin);
        mVAdv = view.findViewById(R.id.v_adv);

        // The player must be created first, because initVideoListFragemnt calls
        // setCurrentVideoPlay, which dereferences mPlayerFragment.
        initVideoPlayerFragment();
        initVideoListFragemnt();

        mMask = view.findViewById(R.id.video_mask);
        // Clicking either the mask or the full-screen button enters full screen.
        mMask.setOnClickListener(mFullScreenClick);
        mIbFullScreen.setOnClickListener(mFullScreenClick);

        // Mask focus drives the highlight frame drawn by the FocusLayout around the player.
        mMask.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    mFclPlayer.onFocused();
                    return;
                }
                mFclPlayer.onUnFocused();
            }
        });

        mFclPlayer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    XLLogVod.d(TAG, "mFclPlayer " + hasFocus);
                }
            }
        });

        // Gives the framework's own focus search a target in the video-list column, alongside the
        // explicit key handling in shouldInterceptKeyEvent.
        mLvCategory.setNextFocusRightId(R.id.lv_videogroups);
        mMask.setNextFocusLeftId(R.id.lv_videogroups);
    }


    /**
     * Hiding mMask is what makes isFullScreen true, which sends later keys to the player. Entering
     * removes the frame highlight and the 5-pixel padding so the player fills the container.
     * Leaving restores both and puts focus back on the player frame.
     */
    private void fullScreen(boolean isFullScreen) {
        XLLogVod.d(TAG, "点击切换全屏");
        if (isFullScreen) {
            mVAdv.setVisibility(View.GONE);
            mRlDate.setVisibility(View.GONE);
            mRlPlayerTop.setVisibility(View.GONE);
            mLvCategory.setVisibility(View.GONE);
            mFlVideoList.setVisibility(View.GONE);
            mRlFullScreen.setVisibility(View.GONE);
            mMask.setVisibility(View.GONE);
            mVLeftMargin.setVisibility(View.GONE);
            mVRightMargin.setVisibility(View.GONE);
            mFclPlayer.onUnFocused();
            mFclPlayer.setPadding(0, 0, 0, 0);
        } else {
            mVAdv.setVisibility(View.VISIBLE);
            mRlDate.setVisibility(View.VISIBLE);
            mRlPlayerTop.setVisibility(View.VISIBLE);
            mLvCategory.setVisibility(View.VISIBLE);
            mFlVideoList.setVisibility(View.VISIBLE);
            mRlFullScreen.setVisibility(View.VISIBLE);
            mMask.setVisibility(View.VISIBLE);
            mVLeftMargin.setVisibility(View.VISIBLE);
            mVRightMargin.setVisibility(View.VISIBLE);
            mFclPlayer.setPadding(5, 5, 5, 5);
            mFclPlayer.requestFocus();
        }
    }

    private View.OnClickListener mFullScreenClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fullScreen(true);
        }
    };

    /**
     * The mask is visible only when not in full screen, so no separate flag is kept.
     */
    private boolean isFullScreen() {
        return mMask.getVisibility() != View.VISIBLE;
    }

    /**
     * Row drawn highlighted by getView, or -1 for none; lastPosition holds the row while the list
     * lacks focus so it can be restored.
     */
    private int selectedPosition = -1;
    private int lastPosition = -1;
    private AdapterView.OnItemSelectedListener mCategorySelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            XLLogVod.d(TAG, "onItemSelected i = " + position + " l = " + id);
            selectedPosition = position;
            mCategoryAdapter.notifyDataSetChanged();
            switchCategory(mCategorys.get(selectedPosition).getId());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            XLLogVod.d(TAG, "mLvCategory onNothingSelected");
            selectedPosition = -1;
        }

    };

    private AdapterView.OnItemClickListener mCategoryClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    /**
     * Changing the category is delegated entirely to the list fragment.
     */
    private void switchCategory(String categoryId) {
        mVideoListFragment.setCurrentCategoryId(categoryId);

    }

    public void categoryGetFocused() {
        mLvCategory.requestFocus();
    }

    /**
     * Fills the three almanac text views on success; errors are only logged, so the views keep
     * their layout text.
     */
    private void initDate() {
        mAlmanacSubscription = new QueryAlmanacRequest().getObservable(AlmanacData.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AlmanacData>() {

                    @Override
                    public void call(AlmanacData response) {
                        XLLogVod.d(TAG, "QueryAlmanacRequest 请求成功");
                        mTvDate.setText(response.getGong_li());
                        mTvDatenl.setText(response.getNong_li());
                        mTvShoulddo.setText(response.getBeneficial());
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        XLLogVod.d(TAG, "QueryAlmanacRequest Exception = " + throwable);
                    }
                });

    }

    private void initVideoListFragemnt() {
        mVideoListFragment = VideoListFragment.newInstance();
        // The list is added through this fragment's child fragment manager. commit() is asynchronous, so
        // the fragment's view does not exist yet when the listener and player link are set just
        // below.
        final FragmentManager childFragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.add(R.id.fl_video_list_container, mVideoListFragment);

        transaction.commit();

        // Hands over the field's current value; later changes to the field are not forwarded.
        mVideoListFragment.setVodInfoListener(mVodInfoListener);
        // The list fragment itself acts as the IVideoPlay that the player fragment is given.
        setCurrentVideoPlay(mVideoListFragment);

    }

    private void initVideoPlayerFragment() {
        final FragmentManager childFragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = childFragmentManager.beginTransaction();
        mPlayerFragment = CustomVideoPlayerFragment.newInstanceVideoList();
        transaction.add(R.id.fl_player_container, mPlayerFragment);

        transaction.commit();
    }

    private void setVodInfoListener(OnVodInfoListener listener) {
        mVodInfoListener = listener;
    }

    private void setCurrentVideoPlay(IVideoPlay videoPlay) {
        mVideoPlay = videoPlay;
        mPlayerFragment.setVideoPlay(mVideoPlay);
    }

    /**
     * Used both as the initial list capacity and as the third argument of the subcategory query.
     */
    private static final int CATEGORY_CAPACITY = 50;

    private void initData() {
        initDate();
        // Created empty before the request so the adapter reports 0 rows and clear() in
        // handleSubCategorys has a list to act on.
        mCategorys = new ArrayList<>(CATEGORY_CAPACITY);
        querySubCategoryData();
    }

    private void querySubCategoryData() {
        XLLogVod.d(TAG, "请求主分类下的子分类：" + mCurrentCategoryId);

        mSubCategorySubscription = new QuerySubCategory(mCurrentCategoryId, 1, CATEGORY_CAPACITY)
                .getObservable(SubCategoryData.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SubCategoryData>() {

                    @Override
                    public void call(SubCategoryData response) {
                        XLLogVod.d(TAG, "querySubCategoryData 请求成功");
                        // A null response or a non-zero code is dropped silently and the category
                        // list stays as it was.
                        if (response == null || response.getCode() != 0) {
                            return;
                        }
                        handleSubCategorys(response);
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        XLLogVod.d(TAG, "querySubCategoryData Exception = " + throwable);
                    }
                });
    }

    private void handleSubCategorys(SubCategoryData response) {
        // Empties the old list object before the field is pointed at the response's list, which is
        // then shared with the list fragment.
        mCategorys.clear();
        mCategorys = response.getData();
        // Null or empty data returns before the adapter or the list fragment hear about it.
        if (mCategorys == null || mCategorys.isEmpty()) {
            return;
        }
        mCategoryAdapter.notifyDataSetChanged();
        // The first subcategory becomes current; for data [A, B], A's id is set on the list
        // fragment.
        mCurrentCategoryId = mCategorys.get(0).getId();
        mVideoListFragment.initCategoryData(mCategorys);

        mVideoListFragment.setCurrentCategoryId(mCurrentCategoryId);
    }

    public class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null or empty list gives 0 rows, so the list view never indexes into it.
            return (mCategorys == null || mCategorys.isEmpty()) ? 0 : mCategorys.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategorys.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, which the selection listener logs as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final ViewHolder vh;
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.item_category_title, parent, false);
                vh = new ViewHolder();
                vh.rlRoot = (RelativeLayout) convertView.findViewById(R.id.rl_root);
                vh.focusLayout = (FocusLayout) convertView.findViewById(R.id.fl_focus);
                vh.title = (TextView) convertView.findViewById(R.id.text_title);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Replaced on every getView call, so only the latest listener is active. On focus gain
            // it restores the remembered row, or row 0 if none, redraws and marks that child
            // selected. On loss it remembers the row and clears the highlight.
            parent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    XLLogVod.d(TAG, "category listview onFocusChange = " + hasFocus);
                    if (hasFocus) {
                        selectedPosition = lastPosition;
                        notifyDataSetChanged();
                        if (selectedPosition < 0) {
                            selectedPosition = 0;
                        }
                        // the child may be scrolled out of view or the list may be empty
                        View child = parent.getChildAt(selectedPosition - ((AdapterView<?>) parent).getFirstVisiblePosition());
                        // Child index is the position minus the first visible one; for row 7 with
                        // row 5 first visible it reads child 2.
                        if (child != null) {
                            child.setSelected(true);
                        }

                    } else {
                        lastPosition = selectedPosition;
                        selectedPosition = -1;
                        notifyDataSetChanged();
                    }
                }
            });
            vh.title.setText(mCategorys.get(position).getName());
            FocusLayout focus = vh.focusLayout;
            if (selectedPosition == position) {
                // While the player has focus the selected row is not drawn highlighted, so only
                // one column shows focus.
                if (!mActivity.isPlayerFocused()) {
                    focus.onFocused();
                    vh.title.setBackgroundResource(R.color.category_bkg_focus);
                }
            } else {
                focus.onUnFocused();
                vh.title.setBackgroundResource(R.color.transparent);
            }
            return convertView;
        }

        /**
         * Cached on the row via setTag so recycled rows skip findViewById.
         */
        class ViewHolder {
            RelativeLayout rlRoot;
            FocusLayout focusLayout;
            TextView title;
        }
    }

}
