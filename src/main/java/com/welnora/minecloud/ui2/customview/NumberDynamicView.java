/*
 * Shows a number that changes by sliding to a neighbouring page, like a rolling counter. The pager
 * is rotated 90 degrees and each of its 201 text pages is rotated back, so pages slide vertically
 * while the text stays upright. A Scroller set by reflection makes every slide take
 * mScrollDuration. setNewText writes the new value into the page just below or above the current
 * one and stores that page in mCurrentIndex; a later setCurrentItem on that index animates the
 * change. At startup a delayed message does this slide once, while setNumber cancels that message
 * and slides at once.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.XLLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NumberDynamicView extends ViewPager {
    private static final String TAG = NumberDynamicView.class.getSimpleName();
    /**
     * Pager rotation in degrees; createTextView applies the negative so page text reads upright.
     */
    private static final int rotationAngle = 90;

    /**
     * Message code for the delayed slide; handleMessage, setNumber and onDetachedFromWindow all
     * match on it.
     */
    private static final int updateMessage = 12;

    /**
     * Last value written into a page; setNewText compares the next value with it to pick the slide
     * direction.
     */
    private int mCurrentNumber = 10;
    /**
     * The adapter hands out these same instances, so each position always shows the same TextView
     * and keeps its text.
     */
    private List<View> mTextViews = new ArrayList<>();

    /**
     * Never changed in this class, so the touch overrides below always block user swipes.
     */
    private boolean mTouchLocked = true;
    private int mScrollDuration = 500;

    /**
     * The handler holds the view weakly, so a queued message does not keep the view strongly
     * reachable.
     */
    private MessageHandler mHandler = new MessageHandler(this);
    /**
     * Target page picked by setNewText and read by the handler when it slides.
     */
    private int mCurrentIndex;

    private static class MessageHandler extends Handler {
        private WeakReference<NumberDynamicView> viewRef;

        private MessageHandler(NumberDynamicView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NumberDynamicView view = viewRef.get();
            if (view != null) {
                switch (msg.what) {
                    case updateMessage:
                        // Slides to the page setNewText prepared; if the view is gone, the message
                        // is dropped.
                        view.setCurrentItem(view.mCurrentIndex);
                        break;
                }
            }
        }
    }

    /**
     * Replaces ViewPager's scroller so every animated page change lasts mScrollDuration
     * milliseconds.
     */
    public class DurationScroller extends Scroller {
        public DurationScroller(Context context){
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy){
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration){
            // The requested duration is ignored, so ViewPager's own computed durations also become
            // mScrollDuration.
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }
    }

    public NumberDynamicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setRotation(rotationAngle);

        //reflect to set scroller, control scrolling duration
        try {
            // Looks up the pager's private scroller field; if this fails, the exception is logged
            // and the default timing stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            DurationScroller scroller = new DurationScroller(getContext());
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            XLLog.g(TAG, "initView: " + e.toString());
        }

        // With 201 pages and a start at 100, there are 100 one-page steps of room in each
        // direction.
        for (int i = 0; i < 201; i++) {

            mTextViews.add(createTextView());
        }

        //初始化适配器
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mTextViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return addPage(container, position);
            }

            // Adds the pre-built view for this position; destroyItem removes it, so the same view
            // can be added again later.
            public View addPage(ViewGroup container, int index) {
                View view = mTextViews.get(index);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        //初始化
        setCurrentItem(100);

        //启动定时任务
        scheduleUpdate();
    }

    private TextView createTextView() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        textView.setTextColor(getResources().getColor(R.color.theme_blue));
        textView.setRotation(-rotationAngle);
        return textView;
    }

    /**
     * 设置当前文本,随机设置新的文本,并在延迟后滑动到新文本所在页
     */
    private void scheduleUpdate() {
        ((TextView)mTextViews.get(getCurrentItem())).setText("" + mCurrentNumber);
        // nextInt(20) gives 0 to 19; with mCurrentNumber 10, a 7 goes to page 99 and a 15 to page
        // 101.
        Random random = new Random();
        setNewText(random.nextInt(20));
        //延迟一定时间
        mHandler.sendEmptyMessageDelayed(updateMessage, 500);
    }

    /**
     * 设置新文本,把要设置的文本放在相邻页中,滑动到该页时显示的内容就变成设置后的内容了
     */
    private void setNewText(int number) {
        TextView tv;
        // The search starts from the page on screen, so the new value always lands on an adjacent
        // page; an equal value moves up.
        mCurrentIndex = getCurrentItem();
        XLLog.d(TAG, "setNewText: mCurrentIndex = " + mCurrentIndex);
        try {
            if (number < mCurrentNumber)
                tv = (TextView) mTextViews.get(--mCurrentIndex);//向下翻
            else
                tv = (TextView) mTextViews.get(++mCurrentIndex);//向上翻
        } catch (Exception ex) {
            //索引越界时回退到当前页
            XLLog.g(TAG, "set new number exception: " + ex.toString());
            // If the neighbour would be index -1 or 201, the new value overwrites the current page
            // and shows without a slide.
            mCurrentIndex = getCurrentItem();
            tv = (TextView) mTextViews.get(mCurrentIndex);
        }
        tv.setText(number + "");
        //将设置过的值作为当前值
        mCurrentNumber = number;
    }

    /**
     * 设置数字
     */
    public void setNumber(int number) {
        // Cancels a pending startup slide so it cannot move the pager after this call has picked a
        // different target.
        if (mHandler.hasMessages(updateMessage)) {
            mHandler.removeMessages(updateMessage);
        }

        mCurrentIndex = getCurrentItem();
        setNewText(number);
        // Animated slide, timed by DurationScroller.
        setCurrentItem(mCurrentIndex);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending slide so the handler does not move a detached view.
        if (mHandler.hasMessages(updateMessage)) {
            mHandler.removeMessages(updateMessage);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While mTouchLocked is true this returns false without calling super, so pages change
        // only from code.
        return !mTouchLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mTouchLocked && super.onTouchEvent(ev);
    }
}
