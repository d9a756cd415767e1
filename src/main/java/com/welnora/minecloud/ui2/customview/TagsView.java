/*
 * A wrapping row of tag chips, each built from a MyTagInfo, with an optional close icon per chip,
 * an optional text field for creating tags, an autocomplete popup and a trailing "more" button.
 * selectedTags holds the tag data and tagViews holds the chip root views, in the same order.
 * addTag and setTags insert each new chip right after the last chip, so the input field and "more"
 * button, which are appended, stay at the end. Taps, editor actions and text changes reach the
 * handlers below through the listener interfaces this view implements. Removal and renaming call
 * worker callbacks on an RxJava io thread and apply the result on the main thread.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import rx.functions.Func1;
import rx.Observable;

import butterknife.ButterKnife;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.ui2.dialog.EditTextDialog;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.TintedDrawables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The view registers itself as the click, focus, text and editor listener of the child views it
 * builds, and tells them apart by view id.
 */
public final class TagsView extends FlexboxLayout implements TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener, View.OnLongClickListener, TextView.OnEditorActionListener {

    /**
     * Result codes that RenameTagWorker.onRenameTag returns, read by the switch in
     * showRenameDialog.
     */
    public @interface RenameResult {
        /**
         * Handled the same way as RESULT_UPDATED: the chip and its selectedTags entry are renamed
         * in place.
         */
        int RESULT_KEEP = 0;
        /**
         * 重新弹出重命名对话框
         */
        int RESULT_UPDATE = 1;
        /**
         * 移除原标签并选中新名称的标签
         */
        int RESULT_REENTER = 2;
        /**
         * 更新标签显示的名称
         */
        int RESULT_UPDATED = 3;
        /**
         * Leaves the chip unchanged, as do RESULT_CANCEL and any unlisted value.
         */
        int RESULT_FAILED = 4;
        /**
         * 未设置重命名处理器
         */
        int RESULT_CANCEL = 5;
    }

    private static final int TEXT_SIZE_SP = 12;
    private static final int TEXT_COLOR = 0xff333333;
    private static final int ACCENT_COLOR = 0xff3ca8ff;

    /**
     * Height of one chip row. setMaxLines multiplies it by the line count, so 2 lines give 66dp.
     */
    private static final int TAG_ROW_HEIGHT_DP = 33;
    /**
     * Also reused as a dp value for inputHeight in initLayout (25dp), which equals
     * TAG_ROW_HEIGHT_DP minus VERTICAL_PADDING_DP (33 - 8).
     */
    private static final int TAG_NAME_LIMIT = 25;
    private static final float VERTICAL_PADDING_DP = 8;
    private static final float HORIZONTAL_PADDING_DP = 10;
    /**
     * Character limit applied both to the create field's LengthFilter and to the rename dialog.
     */
    private static final int INPUT_MAX_LENGTH = TAG_NAME_LIMIT;


    /** 标签文字的水平内边距 */
    private int horizontalPadding;
    /** 最小的标签宽度 */
    private int minTagWidth;
    /** 标签之间的纵向间距 */
    private int verticalPadding;

    /**
     * Pixel size of the close icon, used for its drawable bounds and its width in the chip.
     */
    private int closeIconSize;
    /** 单个标签的高度 */
    private int tagHeight;
    /**
     * Height of each chip body and of the create field's background, in px. With the 8dp top
     * padding it fills the 33dp chip row exactly.
     */
    private int inputHeight;
    /** 输入标签的最小宽度 */
    private int inputMinWidth;

    /**
     * Size of the "delete" popup that showDeletePopup anchors above a chip.
     */
    private int deleteButtonWidth;
    private int deleteButtonHeight;


    private OnTagClickListener tagClickListener;
    private OnTagRemovedListener tagRemovedListener;
    private RemoveTagWorker removeTagWorker;
    private OnCreateTagListener createTagWorker;
    private RenameTagWorker renameTagWorker;
    /**
     * Non-null only after setCreateTagWorker has received a listener. Several handlers test it to
     * tell "create" mode from plain display.
     */
    private EditText inputField;
    /**
     * Attached only when the input field is created, so setTextWatcher must be called before
     * setCreateTagWorker to take effect.
     */
    private TextWatcher extraTextWatcher;

    /**
     * Created lazily by updateDropdown and set back to null by its own dismiss listener, so the
     * next non-empty match list builds a fresh popup.
     */
    private PopupWindow dropdownWindow;
    private OnAutoCompleteDropdownListener dropdownListener;

    private OnAutoCompleteTagSelectedListener autoCompleteSelectedListener;
    /**
     * Carries id text2, which onClick uses to recognise it.
     */
    private TextView moreButton;
    private OnMoreClickListener moreClickListener;

    /**
     * Stays null until setTags or addTag first runs. Membership checks use MyTagInfo.equals, so
     * the name-only overloads find a tag only if equals matches such an instance.
     */
    private List<DevGetTagListRequest.MyResponse.MyTagInfo> selectedTags;
    /**
     * A private copy made by setAutoCompleteTags; afterTextChanged filters it.
     */
    private List<DevGetTagListRequest.MyResponse.MyTagInfo> autoCompleteSource;
    /**
     * Chip root views in display order. Each is tagged with its MyTagInfo, which the lookups
     * compare with equals.
     */
    private List<View> tagViews;

    /**
     * Decides whether close icons show and whether tapping a chip renames it.
     */
    private boolean editable;

    /**
     * Every constructor runs initLayout, which must happen before any tag is added because it
     * creates tagViews and computes all pixel sizes.
     */
    public TagsView(Context context) {
        super(context);
        initLayout();
    }

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public TagsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    /**
     * Asks the worker on an io thread whether the tag may be removed. Back on the main thread, the
     * chip is removed only if the worker returned true. With a null tag or a null worker nothing
     * happens, so the close icon has no effect until setRemoveTagWorker has been called.
     */
    private void removeTagAsync(final DevGetTagListRequest.MyResponse.MyTagInfo info, final RemoveTagWorker worker) {
        if (info != null && worker != null) {
            Observable.just(worker)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map(new Func1() {
                        public Boolean removeTag(RemoveTagWorker worker) {
                            return worker.onRemoveTag(TagsView.this, info);
                        }

                        @Override
                        public Object call(Object o1) {
                            return removeTag((RemoveTagWorker) o1);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1() {
                        public void onRemoved(Boolean removed) {
                            // A null or false answer keeps the chip.
                            if (removed != null && removed) {
                                removeTag(info);
                            }
                        }

                        @Override
                        public void call(Object o1) {
                            onRemoved((Boolean) o1);
                        }
                    }, new Action1() {
                        public void onError(Throwable throwable) {
                            // An exception from the worker is only printed; the chip stays.
                            throwable.printStackTrace();

                        }

                        @Override
                        public void call(Object o1) {
                            onError((Throwable) o1);
                        }
                    });
        }
    }

    /**
     * The ok text and listener go on the dialog's left button, and the cancel text and listener on
     * the right one.
     */
    private void showConfirmDialog(String content, String okText, String cancelText, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        ConfirmDialog2 dialog = new ConfirmDialog2(getContext());
        dialog.setContentText(content);
        dialog.setLeftButtonText(okText);
        dialog.setRightButtonText(cancelText);
        dialog.setLeftButtonListener(okListener);
        dialog.setRightButtonListener(cancelListener);
        dialog.show();
    }

    /**
     * Shows, refreshes or closes the autocomplete popup for the given matches. A non-empty list
     * either builds the popup or refills its adapter. A null or empty list dismisses any open
     * popup.
     */
    private void updateDropdown(final List<DevGetTagListRequest.MyResponse.MyTagInfo> tags) {
        if (tags != null && !tags.isEmpty()) {
            if (dropdownWindow == null) {
                // Each row is rebuilt in getView so it can highlight the current input and take
                // its own click listener.
                final ArrayAdapter<DevGetTagListRequest.MyResponse.MyTagInfo> arrayAdapter = new ArrayAdapter<DevGetTagListRequest.MyResponse.MyTagInfo>(getContext(), R.layout.support_simple_spinner_dropdown_item, tags) {

                    @Override
                    public
                    @NonNull
                    View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        convertView = super.getView(position, convertView, parent);
                        final TextView view = ButterKnife.findById(convertView, android.R.id.text1);
                        final String text = view.getText().toString();
                        // The filter text is read live from the input field, so rows redraw with
                        // whatever has been typed since the list was built.
                        final String filter = inputField.getText().toString();
                        if (!TextUtils.isEmpty(filter)) {
                            // The input is regex-escaped so characters such as '.' match
                            // literally. An empty input leaves the row text plain.
                            view.setText(ResourceUtils.highlightMatches(text, Pattern.compile(ResourceUtils.escapeRegex(filter)), ACCENT_COLOR));
                        }
                        // A click on the row itself drives selection, which adds the tag, clears
                        // the input, notifies the listener and closes the popup.
                        convertView.setClickable(true);
                        convertView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // position indexes the list this adapter was created with.
                                final DevGetTagListRequest.MyResponse.MyTagInfo selectedTag = tags.get(position);
                                addTag(selectedTag);
                                resetInput();
                                if (autoCompleteSelectedListener != null) {
                                    autoCompleteSelectedListener.onAutoCompleteTagSelected(TagsView.this, selectedTag);
                                }
                                // Checked because the popup's dismiss listener may already have
                                // set the field to null.
                                if (dropdownWindow != null) {
                                    dropdownWindow.dismiss();
                                }
                            }
                        });
                        return convertView;
                    }
                };
                ListView listView = new ListView(getContext());
                listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.common_divider_color)));
                listView.setDividerHeight(1);
                // The list id and the adapter stored as the view's tag let the refresh branch
                // below find both again without keeping extra fields.
                listView.setId(android.R.id.list);
                listView.setAdapter(arrayAdapter);
                listView.setTag(arrayAdapter);
                LinearLayout layout = new LinearLayout(getContext());
                layout.setBackgroundColor(Color.WHITE);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Top and bottom divider lines get their left margin zeroed so they span the full
                // width.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.include_horizontal_divider_line, layout, false);
                if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    params.leftMargin = 0;
                    view.setLayoutParams(params);
                }
                View bottomDivider = LayoutInflater.from(getContext()).inflate(R.layout.include_horizontal_divider_line, layout, false);
                if (bottomDivider.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomDivider.getLayoutParams();
                    params.leftMargin = 0;
                    bottomDivider.setLayoutParams(params);
                }
                layout.addView(view);
                layout.addView(listView);
                layout.addView(bottomDivider);
                // Created non-focusable, so the input field keeps focus and typing continues while
                // the popup is open.
                dropdownWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
                dropdownWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dropdownWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                dropdownWindow.setOutsideTouchable(true);
                dropdownWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        // Runs on every dismissal, including the empty-match case and
                        // dismissDropdown.
                        if (dropdownListener != null) {
                            dropdownListener.onDropdownDismissed(TagsView.this);
                        }
                        dropdownWindow = null;
                    }
                });
                // On API level 24 the popup is placed with screen coordinates just below this
                // view. A view whose top is at y=400 with height 120 gets the popup at y=520.
                // Other levels use showAsDropDown.
                if (Build.VERSION.SDK_INT == 24) {
                    final int[] location = new int[2];
                    getLocationOnScreen(location);
                    final int yPos = location[1] + getHeight();
                    dropdownWindow.showAtLocation(this, Gravity.NO_GRAVITY, 0, yPos);
                } else {
                    dropdownWindow.showAsDropDown(this);
                }
                // Only reported when the popup is first created, not when an open popup is
                // refilled.
                if (dropdownListener != null) {
                    dropdownListener.onDropdownShown(this);
                }
            } else {
                // Refresh path: the adapter stored as the ListView's tag is emptied and refilled
                // in place.
                final ListView listView = ButterKnife.findById(dropdownWindow.getContentView(), android.R.id.list);
                ArrayAdapter<DevGetTagListRequest.MyResponse.MyTagInfo> listAdapter = (ArrayAdapter<DevGetTagListRequest.MyResponse.MyTagInfo>) listView.getTag();
                listAdapter.clear();
                listAdapter.addAll(tags);
                listAdapter.notifyDataSetChanged();
            }
            return;
        } else if (dropdownWindow != null) {
            dropdownWindow.dismiss();
        }
    }

    /**
     * Does nothing for a view that has no parent.
     */
    private void detachView(View view) {
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(view);
        }
    }

    /**
     * Removes the first chip whose tag equals the given info, drops it from selectedTags and
     * tagViews, and notifies tagRemovedListener. Without a matching chip nothing changes and no
     * callback fires.
     */
    private void removeTag(DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo) {
        if (myTagInfo != null && tagViews != null && !tagViews.isEmpty()) {
            Iterator<View> iterator = tagViews.iterator();
            while (iterator.hasNext()) {
                View removeView = iterator.next();
                if (removeView.getTag().equals(myTagInfo)) {
                    selectedTags.remove(myTagInfo);
                    // Removing from the list being iterated is safe only because the method
                    // returns right after, before the iterator advances again.
                    tagViews.remove(removeView);
                    detachView(removeView);
                    if (tagRemovedListener != null) {
                        tagRemovedListener.onTagRemoved(this, myTagInfo);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Builds one chip. The root RelativeLayout, with top padding and a fixed height, holds the
     * body (id content, with a centred text1), a spacer to its right, and a close icon (id
     * closeButton) pinned to the body's right edge. Ids repeat across chips, so every lookup
     * searches inside one chip root.
     */
    private View createTagView(DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo) {
        RelativeLayout rootContainer = new RelativeLayout(getContext());
        rootContainer.setTag(myTagInfo);
        rootContainer.setPadding(0, verticalPadding, 0, 0);
        // Lets the close icon, which is pulled up by a negative margin, draw into the root's
        // padding instead of being clipped.
        rootContainer.setClipToPadding(false);
        rootContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, tagHeight));

        RelativeLayout tagLayout = new RelativeLayout(getContext());
        tagLayout.setMinimumWidth(minTagWidth);
        tagLayout.setTag(myTagInfo);
        tagLayout.setId(android.R.id.content);
        tagLayout.setClickable(true);
        tagLayout.setOnClickListener(this);
        ViewCompat.setBackground(tagLayout, TintedDrawables.createPressedStateDrawable(getContext(), R.drawable.bg_tag, R.drawable.bg_tag_checked));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView contentTextView = new TextView(getContext());
        contentTextView.setId(android.R.id.text1);
        contentTextView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        contentTextView.setSingleLine(true);
        contentTextView.setEllipsize(TextUtils.TruncateAt.END);
        contentTextView.setText(myTagInfo.name);
        contentTextView.setTextColor(TEXT_COLOR);
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        tagLayout.addView(contentTextView, params);

        // With the 8dp top padding, the 25dp body fills the 33dp root exactly.
        rootContainer.addView(tagLayout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, inputHeight));

        // An empty gap to the right of the body, the width of horizontalPadding, that spaces
        // adjacent chips apart.
        RelativeLayout.LayoutParams spacerParams = new RelativeLayout.LayoutParams(horizontalPadding, 0);
        spacerParams.addRule(RelativeLayout.RIGHT_OF, android.R.id.content);
        rootContainer.addView(new Space(getContext()), spacerParams);

        Drawable drawable = TintedDrawables.createPressedStateDrawable(getContext(), R.drawable.ic_tag_close, R.drawable.ic_tag_close_checked);
        drawable.setBounds(0, 0, closeIconSize, closeIconSize);

        RelativeLayout.LayoutParams closeIconParams = new RelativeLayout.LayoutParams(closeIconSize, LayoutParams.MATCH_PARENT);
        closeIconParams.addRule(RelativeLayout.ALIGN_RIGHT, android.R.id.content);
        // Negative margins move the icon up by half the vertical padding and past the right edge
        // by half the horizontal padding. At density 2 (16px and 20px) that is -8px top and -10px
        // right, so the icon overlaps the body's top-right corner.
        closeIconParams.setMargins(0, -verticalPadding / 2, -horizontalPadding / 2, 0);
        ImageView imageView = new ImageView(getContext());
        // Reflects editable at creation time; setEditable updates chips that already exist.
        imageView.setVisibility(editable ? View.VISIBLE : View.GONE);
        imageView.setTag(myTagInfo);
        imageView.setId(android.R.id.closeButton);
        imageView.setClickable(true);
        imageView.setOnClickListener(this);
        // The bottom padding of 1.5 times the vertical padding (24px at density 2) keeps the icon
        // in the top part of its full-height slot.
        imageView.setPadding(0, 0, 0, verticalPadding / 2 + verticalPadding);
        imageView.setImageDrawable(drawable);
        rootContainer.addView(imageView, closeIconParams);
        return rootContainer;
    }

    /**
     * The tap action depends on mode: editable chips open the rename dialog, display-only views
     * report to tagClickListener, and views with a create field show the delete popup.
     */
    private void handleTagClick(DevGetTagListRequest.MyResponse.MyTagInfo tag) {
        if (editable) {
            showRenameDialog(tag);
        } else if (inputField == null) {
            dispatchTagClick(tag);
            return;
        } else {
            showDeletePopup(tag);
        }
    }

    /**
     * Hides the keyboard and clears the text. Clearing re-enters afterTextChanged with empty text,
     * which finds no matches and closes the popup.
     */
    private void resetInput() {
        if (inputField != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
            }
            inputField.setText(null);
            // Turning focusability off clears the field's focus, which makes onFocusChange restore
            // the hint and the idle background. Turning it back on lets the field be tapped again.
            inputField.setFocusableInTouchMode(false);
            inputField.setFocusable(false);
            inputField.setFocusableInTouchMode(true);
            inputField.setFocusable(true);
        }
    }

    /**
     * A long press offers deletion only when the view is not editable and has a create field.
     */
    private void handleTagLongPress(DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo) {
        if (!editable && inputField != null) {
            TagsView.this.showDeletePopup(myTagInfo);
        }
    }

    /**
     * Sets up a left-aligned, wrapping flex row and converts every dp size to px once. Members
     * read these sizes later, so this must run in every constructor.
     */
    private void initLayout() {
        setFlexWrap(FlexWrap.WRAP);
        setAlignItems(AlignItems.CENTER);
        setAlignContent(AlignContent.FLEX_START);
        setFlexDirection(FlexDirection.ROW);
        setJustifyContent(JustifyContent.FLEX_START);

        minTagWidth = ScreenUtils2.dpToPx(42);
        horizontalPadding = ScreenUtils2.dpToPx(HORIZONTAL_PADDING_DP);
        verticalPadding = ScreenUtils2.dpToPx(VERTICAL_PADDING_DP);
        closeIconSize = ScreenUtils2.dpToPx(15);
        tagHeight = ScreenUtils2.dpToPx(TAG_ROW_HEIGHT_DP);
        inputHeight = ScreenUtils2.dpToPx(TAG_NAME_LIMIT);
        inputMinWidth = ScreenUtils2.dpToPx(30);
        deleteButtonWidth = ScreenUtils2.dpToPx(49);
        deleteButtonHeight = ScreenUtils2.dpToPx(38);

        tagViews = new ArrayList<>();
        editable = false;
    }

    /**
     * Highlights the chip and opens a text dialog prefilled with its current name. On confirm, the
     * rename is passed to renameTagWorker off the main thread and the returned RenameResult is
     * applied on the main thread. Without a worker, confirming does nothing.
     */
    private void showRenameDialog(final DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo) {
        if (myTagInfo != null) {
            if (renameTagWorker != null) {
                renameTagWorker.onRenameStarted(TagsView.this);
            }
            resetTagColors();
            // May be null when no chip matches; the in-place rename cases then do nothing.
            final View finalTagView = setTagChecked(myTagInfo, true);
            final EditTextDialog editTextDialog = new EditTextDialog(getContext(), INPUT_MAX_LENGTH);
            editTextDialog.getInputEdit().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    //禁止输入纯空格
                    int length = editTextDialog.getInputEdit().getText().length();
                    // Clears input made only of spaces: "   " trims to "" and is replaced with
                    // nothing. The nested change that follows sees length 0 and stops.
                    if (length > 0) {
                        String msg = editTextDialog.getInputEdit().getText().toString().trim();
                        if (TextUtils.isEmpty(msg)) {
                            editTextDialog.getInputEdit().setText(null);
                        }
                    }
                }
            });
            final String previousVal = myTagInfo.name;
            editTextDialog.showWithInput(getResources().getString(R.string.handle_rename),
                    previousVal,
                    getResources().getString(R.string.please_input_new_tag_name),
                    null,
                    new EditTextDialog.InputConfirmListener() {
                        @Override
                        public void onInputConfirmed(final String newVal) {
                            if (renameTagWorker != null) {
                                // Built with every field of the old tag except the new name; it is
                                // what the worker receives as newVal.
                                Observable.just(new DevGetTagListRequest.MyResponse.MyTagInfo(myTagInfo.tagid, newVal, myTagInfo.time, myTagInfo.depth, myTagInfo.number, myTagInfo.activity, myTagInfo.relation))
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(Schedulers.io())
                                        .map(new Func1() {
                                            public Integer renameTag(DevGetTagListRequest.MyResponse.MyTagInfo renamedTagInfo) {
                                                // Checked again on the io thread, since
                                                // setRenameTagWorker(null) may have run after the
                                                // dialog was confirmed. That path yields
                                                // RESULT_CANCEL, which the switch ignores.
                                                return renameTagWorker == null ? RenameResult.RESULT_CANCEL :
                                                        renameTagWorker.onRenameTag(TagsView.this, myTagInfo.copy(myTagInfo), renamedTagInfo);
                                            }

                                            @Override
                                            public Object call(Object o1) {
                                                return renameTag((DevGetTagListRequest.MyResponse.MyTagInfo) o1);
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1() {
                                            public void onRenameResult(Integer result) {
                                                if (result != null) {
                                                    switch (result) {
                                                        case RenameResult.RESULT_KEEP:
                                                            if (finalTagView != null) {
                                                                // renameSelectedTag looks the entry up with
                                                                // myTagInfo as it stands, so it runs before the name
                                                                // field is changed.
                                                                renameSelectedTag(myTagInfo, newVal);
                                                                myTagInfo.name = newVal;
                                                                ((TextView) ButterKnife.findById(finalTagView, android.R.id.text1)).setText(newVal);
                                                            }
                                                            break;
                                                        case RenameResult.RESULT_UPDATE:
                                                            // Reopens the dialog for the same tag, whose name is
                                                            // still the old one.
                                                            showRenameDialog(myTagInfo);
                                                            break;
                                                        case RenameResult.RESULT_REENTER:
                                                            // Removes the old chip, firing onTagRemoved, then
                                                            // highlights whichever chip matches the new name. If
                                                            // none matches, nothing is highlighted.
                                                            removeTag(myTagInfo);
                                                            setTagChecked(newVal, true);
                                                            break;
                                                        case RenameResult.RESULT_UPDATED:
                                                            if (finalTagView != null) {
                                                                renameSelectedTag(myTagInfo, newVal);
                                                                myTagInfo.name = newVal;
                                                                ((TextView) ButterKnife.findById(finalTagView, android.R.id.text1)).setText(newVal);
                                                            }
                                                            break;
                                                        case RenameResult.RESULT_FAILED:
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    return;
                                                }
                                            }

                                            @Override
                                            public void call(Object o1) {
                                                onRenameResult((Integer) o1);
                                            }
                                        }, new Action1() {
                                            public void onError(Throwable throwable) {
                                                throwable.printStackTrace();

                                            }

                                            @Override
                                            public void call(Object o1) {
                                                onError((Throwable) o1);
                                            }
                                        });
                            }
                            return;
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            return;
        }
    }

    /**
     * Renames the matching entry in selectedTags. Must run before the chip's own info is renamed.
     */
    private void renameSelectedTag(DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo, String newName) {
        if (selectedTags != null) {
            int index = selectedTags.indexOf(myTagInfo);
            if (index >= 0) {
                selectedTags.get(index).name = newName;
            }
        }
    }

    /**
     * Detaches only the chips, leaving the input field and "more" button in place. selectedTags is
     * not touched.
     */
    private void clearTagViews() {
        if (tagViews != null && !tagViews.isEmpty()) {
            for (View view : tagViews) {
                detachView(view);
            }
            tagViews.clear();
        }
    }

    private void dispatchTagClick(DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo) {
        if (myTagInfo != null && tagClickListener != null) {
            tagClickListener.onTagClick(this, myTagInfo);
        }
    }

    /**
     * Highlights the chip and shows a small focusable "delete" popup above it. The popup removes
     * the chip locally through removeTag and does not consult RemoveTagWorker, unlike the close
     * icon. Dismissing the popup un-highlights the chip.
     */
    private void showDeletePopup(final DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo) {
        if (myTagInfo != null) {
            View targetView = null;
            if (tagViews != null && !tagViews.isEmpty()) {
                Iterator<View> iterator = tagViews.iterator();
                while (iterator.hasNext()) {
                    View nextView = iterator.next();
                    if (nextView.getTag().equals(myTagInfo)) {
                        targetView = nextView;
                        break;
                    }
                }
            }
            if (targetView != null) {
                setTagChecked(myTagInfo, true);
                TextView textView = new TextView(getContext());
                textView.setText(R.string.delete);
                textView.setSingleLine(true);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
                textView.setClickable(true);
                final PopupWindow window = new PopupWindow(textView, deleteButtonWidth, deleteButtonHeight, true);
                window.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_popup_delete));
                // The x offset centres the button over the chip: a 100px chip with a 98px button
                // gives 1px. The y offset lifts the popup from below the anchor by chip height
                // plus button height, less half the vertical padding. At density 2 that is -(66 +
                // 76 - 8) = -134px.
                window.showAsDropDown(targetView, (targetView.getWidth() - deleteButtonWidth) / 2, -(targetView.getHeight() + deleteButtonHeight - verticalPadding / 2));
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setTagChecked(myTagInfo, false);

                    }
                });
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing first restores the chip's colours before the chip is removed.
                        window.dismiss();
                        removeTag(myTagInfo);
                    }
                });
            }
        }
    }

    /**
     * Finds the first chip whose tag equals the info. When checked, it gets accent text and fixed
     * checked drawables; otherwise it gets the pressed-state drawables createTagView uses. Returns
     * the chip root, or null when none matches.
     */
    public View setTagChecked(DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo, boolean checked) {
        View findView = null;
        if (tagViews != null && !tagViews.isEmpty()) {
            Iterator<View> iterator = tagViews.iterator();
            while (iterator.hasNext()) {
                View view = iterator.next();
                if (view.getTag().equals(myTagInfo)) {
                    findView = view;
                    break;
                }
            }
        }
        if (findView != null) {
            if (checked) {
                ((TextView) ButterKnife.findById(findView, android.R.id.text1)).setTextColor(ACCENT_COLOR);
                ButterKnife.findById(findView, android.R.id.content).setBackgroundResource(R.drawable.bg_tag_checked);
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_tag_close_checked);
                drawable.setBounds(0, 0, closeIconSize, closeIconSize);
                ((ImageView) ButterKnife.findById(findView, android.R.id.closeButton)).setImageDrawable(drawable);
            } else {
                ((TextView) ButterKnife.findById(findView, android.R.id.text1)).setTextColor(TEXT_COLOR);

                ViewCompat.setBackground(ButterKnife.findById(findView, android.R.id.content), TintedDrawables.createPressedStateDrawable(getContext(), R.drawable.bg_tag, R.drawable.bg_tag_checked));

                Drawable drawable2 = TintedDrawables.createPressedStateDrawable(getContext(), R.drawable.ic_tag_close, R.drawable.ic_tag_close_checked);
                drawable2.setBounds(0, 0, closeIconSize, closeIconSize);
                ((ImageView) ButterKnife.findById(findView, android.R.id.closeButton)).setImageDrawable(drawable2);
            }
        }
        return findView;
    }

    /**
     * Matches through a MyTagInfo built from the name alone.
     */
    public View setTagChecked(String tagName, boolean checked) {
        return setTagChecked(new DevGetTagListRequest.MyResponse.MyTagInfo(tagName), checked);
    }

    /**
     * Fixes the height to maxLines rows before filling; 2 lines give 66dp of height.
     */
    public void setTagsWithMaxLines(List<DevGetTagListRequest.MyResponse.MyTagInfo> list, int maxLines) {
        setMaxLines(maxLines);
        setTags(list);
    }

    /**
     * Adds the "more" button once, wrapped in a padded FrameLayout at the end of the row, or
     * removes it. The title is applied only at creation, so calling again while it is shown keeps
     * the old title.
     */
    public void setMoreButton(boolean isShowMoreButton, String title) {
        if (isShowMoreButton) {
            if (moreButton == null) {
                moreButton = new TextView(getContext());
                moreButton.setId(android.R.id.text2);
                moreButton.setText(title);
                moreButton.setTextColor(ACCENT_COLOR);
                moreButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
                moreButton.setSingleLine(true);
                moreButton.setGravity(Gravity.CENTER);
                moreButton.setCompoundDrawablePadding(ScreenUtils2.dpToPx(4));
                moreButton.setCompoundDrawablesWithIntrinsicBounds(null, null, TintedDrawables.createTintedDrawable(getContext(), R.drawable.arrow, ACCENT_COLOR), null);
                moreButton.setOnClickListener(this);
                moreButton.setClickable(true);
                // Resolves the theme's borderless selectable background to a resource id, then
                // recycles the TypedArray as the API requires.
                int[] attrs = new int[]{R.attr.selectableItemBackgroundBorderless};
                TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
                int backgroundResource = typedArray.getResourceId(0, 0);
                moreButton.setBackgroundResource(backgroundResource);
                typedArray.recycle();
                FrameLayout frameLayout = new FrameLayout(getContext());
                frameLayout.setPadding(0, verticalPadding, 0, 0);
                frameLayout.addView(moreButton);
                addView(frameLayout, getChildCount(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            return;
        } else if (moreButton != null) {
            removeView((View) moreButton.getParent());
            moreButton.setOnClickListener(null);
            moreButton = null;
        }
    }

    /**
     * @return true为添加 false为删除
     */
    public boolean toggleTag(DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo) {
        // A null tag or empty name returns false without changes. A contained tag goes through
        // removeTag, which returns false even if no chip matched.
        if (myTagInfo != null && !TextUtils.isEmpty(myTagInfo.name)) {
            boolean isAdd = false;
            if (selectedTags != null && !selectedTags.isEmpty() && selectedTags.contains(myTagInfo)) {
                removeTag(myTagInfo);
            } else {
                addTag(myTagInfo);
                isAdd = true;
            }
            return isAdd;
        }
        return false;
    }

    public boolean toggleTag(String tagName) {
        if (!TextUtils.isEmpty(tagName)) {
            return toggleTag(new DevGetTagListRequest.MyResponse.MyTagInfo(tagName));
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (inputField != null && inputField.getText().length() > 0) {
            String s = inputField.getText().toString().trim();
            if (TextUtils.isEmpty(s)) {
                // setText re-enters this method with empty text. That pass closes the popup, so
                // this pass returns at once.
                inputField.setText(null);
                return;
            }
        }

        if (autoCompleteSource != null && !autoCompleteSource.isEmpty()) {
            List<DevGetTagListRequest.MyResponse.MyTagInfo> tags = new ArrayList<>();
            for (DevGetTagListRequest.MyResponse.MyTagInfo tag : autoCompleteSource) {
                if (!TextUtils.isEmpty(editable) && (tag.name).toLowerCase().contains(editable.toString().toLowerCase())) {
                    tags.add(tag);
                }
            }
            updateDropdown(tags);
        }
    }

    /**
     * Ignores null, empty-named or already contained tags. selectedTags gets a copy while the chip
     * is tagged with the given object. The chip goes right after the last chip: with children
     * [chipA, chipB, input, more] it lands at index 2, ahead of the input.
     */
    public void addTag(DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo) {
        if (myTagInfo != null && !TextUtils.isEmpty(myTagInfo.name)) {
            if (selectedTags == null) {
                selectedTags = new ArrayList<>();
            }
            if (!selectedTags.contains(myTagInfo)) {
                selectedTags.add(myTagInfo.copy(myTagInfo));
                View view = createTagView(myTagInfo);
                if (tagViews.isEmpty()) {
                    addView(view, 0);
                } else {
                    addView(view, indexOfChild(tagViews.get(tagViews.size() - 1)) + 1);
                }
                tagViews.add(view);
            }
        }
    }

    /**
     * Wraps the name in a new MyTagInfo; empty names are ignored.
     */
    public void addTag(String str) {
        if (!TextUtils.isEmpty(str)) {
            addTag(new DevGetTagListRequest.MyResponse.MyTagInfo(str));
        }
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }


    /**
     * Undoes setMaxLines by returning the height to wrap_content.
     */
    public void resetHeight() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(layoutParams);
    }

    /**
     * Restores every chip to the unchecked look, the same way setTagChecked(..., false) does for
     * one chip.
     */
    public void resetTagColors() {
        if (tagViews != null && !tagViews.isEmpty()) {
            for (View tagView : tagViews) {
                if (tagView != null) {
                    ((TextView) ButterKnife.findById(tagView, android.R.id.text1)).setTextColor(TEXT_COLOR);
                    ViewCompat.setBackground(ButterKnife.findById(tagView, android.R.id.content), TintedDrawables.createPressedStateDrawable(getContext(), R.drawable.bg_tag, R.drawable.bg_tag_checked));

                    Drawable drawable = TintedDrawables.createPressedStateDrawable(getContext(), R.drawable.ic_tag_close, R.drawable.ic_tag_close_checked);
                    drawable.setBounds(0, 0, closeIconSize, closeIconSize);
                    ((ImageView) ButterKnife.findById(tagView, android.R.id.closeButton)).setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Returns true only if a popup was showing. Its dismiss listener then clears the field and
     * notifies dropdownListener.
     */
    public boolean dismissDropdown() {
        boolean isDismissed = false;
        if (dropdownWindow != null && dropdownWindow.isShowing()) {
            dropdownWindow.dismiss();
            isDismissed = true;
        }
        return isDismissed;
    }

    /**
     * Null when there is no create field or it is empty. Otherwise returns the untrimmed text.
     */
    public String getCreatingTag() {
        if (inputField == null || TextUtils.isEmpty(inputField.getText())) {
            return null;
        }
        return inputField.getText().toString();
    }

    /**
     * Returns the live list, not a copy. It is null before any tags are set.
     */
    public List<DevGetTagListRequest.MyResponse.MyTagInfo> getTags() {
        return selectedTags;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case android.R.id.content:
                handleTagClick((DevGetTagListRequest.MyResponse.MyTagInfo) view.getTag());
                return;
            case android.R.id.text2:
                if (moreClickListener != null) {
                    moreClickListener.onMoreClicked(this);
                    return;
                }
                return;
            case android.R.id.closeButton:
                DevGetTagListRequest.MyResponse.MyTagInfo tagInfo = (DevGetTagListRequest.MyResponse.MyTagInfo) view.getTag();
                removeTagAsync(tagInfo, removeTagWorker);
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // 2, 6 and 0 are EditorInfo's IME_ACTION_GO, IME_ACTION_DONE and IME_NULL. The tag is
        // added only if createTagWorker approves it, but the field is cleared either way.
        // Returning false leaves default editor handling in place.
        if (i == 2 || i == 6 || i == 0) {
            String tagName = inputField.getText().toString();
            if (!TextUtils.isEmpty(tagName) && createTagWorker != null && createTagWorker.onCreateTag(TagsView.this, tagName)) {
                addTag(tagName);
            }
            resetInput();
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focused: no hint, left-aligned text, plain tag background and keyboard shown. Unfocused:
        // hint, centred text, the create-tag background and keyboard hidden. The background goes
        // on the field's RelativeLayout parent.
        if (view == inputField) {
            if (hasFocus) {
                inputField.setHint(null);
                inputField.setGravity(Gravity.START);
                ((View) inputField.getParent()).setBackgroundResource(R.drawable.bg_tag);
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(inputField, 0);
                }
            } else {
                inputField.setHint(R.string.add_new_tag);
                inputField.setGravity(Gravity.CENTER);
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.bg_create_tag);
                drawable.setBounds(0, 0, inputMinWidth, inputHeight);
                ViewCompat.setBackground((View) inputField.getParent(), drawable);
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the chip body id is handled. Returns false, leaving the long press unconsumed.
        switch (v.getId()) {
            case android.R.id.content:
                handleTagLongPress((DevGetTagListRequest.MyResponse.MyTagInfo) v.getTag());
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Copies the list so later changes by the caller do not affect filtering. The new source takes
     * effect on the next text change.
     */
    public void setAutoCompleteTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> list) {
        if (list == null) {
            autoCompleteSource = null;
        } else {
            autoCompleteSource = new ArrayList<>(list);
        }
    }

    public void setCreateTagWorker(OnCreateTagListener onCreateTagListener) {
        // A null listener removes the whole input wrapper, the field's grandparent FrameLayout,
        // and stops listening to the field's text.
        if (onCreateTagListener == null && inputField != null) {
            removeView((View) inputField.getParent().getParent());
            inputField.removeTextChangedListener(this);
            inputField = null;
        } else if (onCreateTagListener != null && inputField == null) {
            FrameLayout frameLayout = new FrameLayout(getContext());
            frameLayout.setPadding(0, verticalPadding, 0, 0);

            inputField = new EditText(getContext());
            // Limits typed names to 25 characters.
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(INPUT_MAX_LENGTH)});
            inputField.setHint(R.string.add_new_tag);
            inputField.setHintTextColor(ACCENT_COLOR);
            inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            inputField.setSingleLine(true);
            inputField.setGravity(Gravity.CENTER);
            inputField.setOnEditorActionListener(this);
            inputField.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            inputField.setMinWidth(inputMinWidth);
            inputField.addTextChangedListener(this);
            if (extraTextWatcher != null) {
                inputField.addTextChangedListener(extraTextWatcher);
            }
            inputField.setOnFocusChangeListener(this);
            // The field's own background is removed; its RelativeLayout parent carries the
            // create-tag drawable instead.
            ViewCompat.setBackground(inputField, null);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.bg_create_tag);
            drawable.setBounds(0, 0, inputMinWidth, inputHeight);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            RelativeLayout inputLayout = new RelativeLayout(getContext());
            inputLayout.setMinimumWidth(minTagWidth);
            inputLayout.addView(inputField, params);
            ViewCompat.setBackground(inputLayout, drawable);

            View focusView = new View(getContext());
            focusView.setFocusable(true);
            focusView.setFocusableInTouchMode(true);

            frameLayout.addView(inputLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // A 1x1px focusable view is added beside the input inside the same frame.
            frameLayout.addView(focusView, 1, 1);
            // Appended at the end, after any chips and the "more" button added so far.
            addView(frameLayout, getChildCount(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        createTagWorker = onCreateTagListener;


    }

    /**
     * Only chips that already exist need updating here; createTagView reads the field for new
     * ones.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (tagViews != null && !tagViews.isEmpty()) {
            for (View tag : tagViews) {
                ImageView closeIcon = ButterKnife.findById(tag, android.R.id.closeButton);
                if (closeIcon != null) {
                    closeIcon.setVisibility(editable ? VISIBLE : GONE);
                }
            }
        }
    }


    /**
     * Fixes the height at lines times the row height, so 3 lines give 99dp and 0 gives height 0.
     * Without existing layout params it creates match_parent-width ones.
     */
    public void setMaxLines(int lines) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, lines * tagHeight);
        }
        params.height = lines * tagHeight;
        setLayoutParams(params);

    }

    public void setOnAutoCompleteTagSelectedListener(OnAutoCompleteTagSelectedListener onAutoCompleteTagSelectedListener) {
        autoCompleteSelectedListener = onAutoCompleteTagSelectedListener;
    }

    public void setOnAutoCompleteTagsDropdownListener(OnAutoCompleteDropdownListener onAutoCompleteDropdownListener) {
        dropdownListener = onAutoCompleteDropdownListener;
    }

    public void setOnMoreClickedListener(OnMoreClickListener onMoreClickListener) {
        moreClickListener = onMoreClickListener;
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        tagClickListener = onTagClickListener;
    }

    public void setOnTagRemovedListener(OnTagRemovedListener onTagRemovedListener) {
        tagRemovedListener = onTagRemovedListener;
    }

    /**
     * Without a worker, tapping a close icon does nothing.
     */
    public void setRemoveTagWorker(RemoveTagWorker removeTagWorker) {
        this.removeTagWorker = removeTagWorker;
    }

    /**
     * Without a worker, confirming the rename dialog does nothing.
     */
    public void setRenameTagWorker(RenameTagWorker renameTagWorker) {
        this.renameTagWorker = renameTagWorker;
    }

    /**
     * Replaces all chips. selectedTags becomes a new list holding the same element objects, unlike
     * addTag's copies, and duplicates are not filtered. A null list clears the chips but leaves
     * selectedTags as it was.
     */
    public void setTags(List<DevGetTagListRequest.MyResponse.MyTagInfo> list) {
        clearTagViews();
        if (list != null) {
            selectedTags = new ArrayList<>(list);
            if (!list.isEmpty()) {
                for (DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo : list) {
                    View view = createTagView(myTagInfo);
                    if (tagViews.isEmpty()) {
                        addView(view, 0);
                    } else {
                        addView(view, indexOfChild(tagViews.get(tagViews.size() - 1)) + 1);
                    }
                    tagViews.add(view);
                }
            }
        }
    }

    /**
     * Must be set before setCreateTagWorker, which is the only place the watcher is attached.
     */
    public void setTextWatcher(TextWatcher textWatcher) {
        extraTextWatcher = textWatcher;
    }

    /**
     * Called when the "more" button is tapped.
     */
    public interface OnMoreClickListener {
        void onMoreClicked(TagsView tagsView);
    }

    /**
     * Called when the autocomplete popup is created and each time it is dismissed.
     */
    public interface OnAutoCompleteDropdownListener {
        void onDropdownDismissed(TagsView tagsView);

        void onDropdownShown(TagsView tagsView);
    }

    /**
     * Called after a chip is removed, whether by the close icon, the delete popup, toggleTag or a
     * RESULT_REENTER rename.
     */
    public interface OnTagRemovedListener {
        void onTagRemoved(TagsView tagsView, DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo);
    }

    /**
     * Called after a popup row's tag has been added and the input cleared.
     */
    public interface OnAutoCompleteTagSelectedListener {
        void onAutoCompleteTagSelected(TagsView tagsView, DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo);
    }

    /**
     * Called on chip taps only when the view is neither editable nor has a create field.
     */
    public interface OnTagClickListener {
        void onTagClick(TagsView tagsView, DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo);
    }

    /**
     * Called on the main thread when an editor action submits text; returning true adds the tag.
     * Setting a non-null listener also creates the input field.
     */
    public interface OnCreateTagListener {
        boolean onCreateTag(TagsView tagsView, String tagName);
    }

    /**
     * Called on an io thread; returning true removes the chip on the main thread.
     */
    public interface RemoveTagWorker {
        boolean onRemoveTag(TagsView tagsView, DevGetTagListRequest.MyResponse.MyTagInfo myTagInfo);
    }

    /**
     * onRenameStarted runs on the main thread before the dialog opens. onRenameTag runs on an io
     * thread and returns a RenameResult code.
     */
    public interface RenameTagWorker {
        void onRenameStarted(TagsView tagsView);

        /**
         * previousVal is a copy of the chip's tag; newVal carries the same fields with the new
         * name.
         */
        int onRenameTag(TagsView tagsView, DevGetTagListRequest.MyResponse.MyTagInfo previousVal, DevGetTagListRequest.MyResponse.MyTagInfo newVal);
    }
}
