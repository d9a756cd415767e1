package com.welnora.minecloud.manager.snackbar;

import android.view.View;

import com.welnora.minecloud.base.ApiResponse;

/**
 * {@link SnackBarManager}下显示SnackBar的消息，可通过{@link SnackBarMessage#displayType}
 * 自定义显示的位置：
 * <p><ul>
 * <li>{@link #POSITION_DEFAULT} - 默认
 * <li>{@link #POSITION_CENTER} - 居中
 * </ul><p>
 */
public class SnackBarMessage extends ApiResponse {

    /**
     * 默认
     */
    public static final int POSITION_DEFAULT = 0x00;

    /**
     * 中间
     */
    public static final int POSITION_CENTER = 0x11;

    /**
     * 消息显示的类型，默认是{@link #POSITION_DEFAULT}
     */
    public int displayType = POSITION_DEFAULT;

    /**
     * 显示的消息
     */
    public String message2;

    /**
     * Action按钮的文字，可为空。
     */
    public String actionText;

    /**
     * 点击SnackBar后的监听
     */
    public OnActionClickListener actionListener;

    /**
     * @param message       显示的文字
     * @param actionText    Action文字 可以为空
     * @param actionListener 点击事件监听 可以为空
     */
    public SnackBarMessage(String message, String actionText,
                           OnActionClickListener actionListener) {
        this.message2 = message;
        this.actionText = actionText;
        this.actionListener = actionListener;
    }

    /**
     * 点击SnackBar后的回调
     */
    public interface OnActionClickListener {
        /**
         * 点击SnackBar后的监听方法
         */
        void onAction(View view, SnackBarManager.SnackBarHost seekBarViewHolder);
    }
}
