/*
 * Title bar that inflates its layout into itself and offers setters for a title, a left, right and
 * speed-up button slot, a segmented control, an arrow indicator and a separator line. By default
 * the left slot is shown and closes the hosting Activity when tapped. The right slot, the speed-up
 * slot and the indicator start hidden and are shown by callers. The button text, background and
 * layout setters act on the first child of each slot, while click listeners and visibility act on
 * the slot container itself.
 */
package com.welnora.minecloud.ui2.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;

public class TitleBarView extends LinearLayout {

    private TextView titleText;
    private ViewGroup leftButton;
    private ViewGroup rightButton;
    private ViewGroup speedUpButton;
    private SegmentedControlView segmentedControlView;
    private ImageView indicator;

    public TitleBarView(Context context) {
        this(context, null);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so initViews runs exactly once however the view is
     * created, from code or from XML.
     */
    public TitleBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Assigned in initViews; setSeparateLineVisible checks it for null, so a layout without this
     * id is tolerated there.
     */
    private View separateLine;
    private void initViews() {


        setBackgroundColor(Color.TRANSPARENT);
        // With attachToRoot true the layout's children are added to this view and the returned
        // view is this TitleBarView, so the lookups below search those children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.titlebar_view, this, true);

        titleText = (TextView) view.findViewById(R.id.titleText);

        leftButton = (ViewGroup) view.findViewById(R.id.left_btn);
        leftButton.setVisibility(View.VISIBLE);
        // This default only finishes when the context is an Activity; for any other context a tap
        // does nothing. setLeftButtonOnClickListener replaces it.
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //finish activity default when clicked
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    activity.finish();
                }
            }
        });
        rightButton = (ViewGroup) view.findViewById(R.id.right_btn);
        rightButton.setVisibility(View.GONE);
        speedUpButton = (ViewGroup) view.findViewById(R.id.speed_up_btn);
        speedUpButton.setVisibility(View.GONE);
        indicator = (ImageView) view.findViewById(R.id.indicatorArrow);
        indicator.setVisibility(View.GONE);
        segmentedControlView = (SegmentedControlView) view.findViewById(R.id.segmentControlView);

        // Converts 72 dp to pixels for the current screen, e.g. 144 px at density 2.0.
        int minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
        segmentedControlView.setItemMinWidth(minWidth);

        separateLine = view.findViewById(R.id.separate_line);
    }

    public void hideSegmentedControl() {
        if (segmentedControlView != null) {
            segmentedControlView.setVisibility(View.GONE);
        }
    }

    /**
     * Visibility is set before setItems, so if setItems throws the exception is only printed and
     * the control stays visible with whatever items it held before.
     */
    public void setSegmentedControlItems(String[] ids, String[] texts, int defaultCheckedIndex) {
        try {
            segmentedControlView.setVisibility(View.VISIBLE);
            segmentedControlView.setItems(ids, texts, defaultCheckedIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showIndicator() {
        indicator.setVisibility(View.VISIBLE);
    }

    public void showRightButton() {
        rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * The rotation is absolute rather than added, so repeated calls do not pile up; 180 degrees
     * flips the arrow over a 200 ms animation, and rotateIndicatorUp returns it to 0.
     */
    public void rotateIndicatorDown() {
        indicator.animate().rotation(180).setDuration(200).start();
    }

    public void rotateIndicatorUp() {
        indicator.animate().rotation(0).setDuration(200).start();
    }

    public ImageView getIndicator() {
        return indicator;
    }

    public SegmentedControlView getSegmentedControlView() {
        return segmentedControlView;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public void setLeftButtonBackgroundResource(int backgroundResource) {
        // Styling targets child 0 of the slot container, not the container, so the slot's first
        // child is what changes.
        View leftButton = this.leftButton.getChildAt(0);
        leftButton.setBackgroundResource(backgroundResource);
    }

    public void setLeftButtonLayoutParams(ViewGroup.LayoutParams params) {
        View leftButton = this.leftButton.getChildAt(0);
        leftButton.setLayoutParams(params);
    }

    /**
     * The listener goes on the container and replaces the default finish-Activity behaviour.
     */
    public void setLeftButtonOnClickListener(OnClickListener l) {
        leftButton.setOnClickListener(l);
    }

    public void setLeftButtonText(String text) {
        // The first child of the slot must be a Button, or this cast throws ClassCastException;
        // the same rule holds for the right and speed-up text setters.
        Button leftButton = (Button) this.leftButton.getChildAt(0);
        leftButton.setText(text);
    }

    public void setLeftButtonVisibility(int visibility) {
        leftButton.setVisibility(visibility);
    }

    public void setOnSelectionChangedListener(SegmentedControlView.SelectionListener listener) {
        segmentedControlView.setOnSelectionChangedListener(listener);
    }

    public void setRightButtonBackgroundResource(int backgroundResource) {
        View rightButton = this.rightButton.getChildAt(0);
        rightButton.setBackgroundResource(backgroundResource);
    }

    public void setRightButtonLayoutParams(ViewGroup.LayoutParams params) {
        View rightButton = this.rightButton.getChildAt(0);
        rightButton.setLayoutParams(params);
    }

    public void setRightButtonOnClickListener(OnClickListener l) {
        rightButton.setOnClickListener(l);
    }

    public void setRightButtonText(String text) {
        Button rightButton = (Button) this.rightButton.getChildAt(0);
        rightButton.setText(text);
    }

    public void setRightButtonVisibility(int visibility) {
        rightButton.setVisibility(visibility);
    }

    public void setSeparateLineVisible(boolean visible) {
        if (separateLine != null) {
            separateLine.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setSpeedUpButtonBackgroundResource(int backgroundResource) {
        // Like the left and right slots, styling applies to child 0, while the click listener and
        // visibility apply to the container.
        View speedUpButton = this.speedUpButton.getChildAt(0);
        speedUpButton.setBackgroundResource(backgroundResource);
    }

    public void setSpeedUpButtonLayoutParams(ViewGroup.LayoutParams params) {
        View speedUpButton = this.speedUpButton.getChildAt(0);
        speedUpButton.setLayoutParams(params);
    }

    public void setSpeedUpButtonOnClickListener(OnClickListener l) {
        speedUpButton.setOnClickListener(l);
    }

    public void setSpeedUpButtonText(String text) {
        Button speedUpButton = (Button) this.speedUpButton.getChildAt(0);
        speedUpButton.setText(text);
    }

    public void setSpeedUpButtonVisibility(int visibility) {
        speedUpButton.setVisibility(visibility);
    }

    public void setTitleText(String titleText) {
        // Null or empty text is ignored and the previous title stays, so this method cannot clear
        // the title; use getTitleText for that.
        if (this.titleText != null && !TextUtils.isEmpty(titleText)) {
            this.titleText.setText(titleText);
        }
    }
}
