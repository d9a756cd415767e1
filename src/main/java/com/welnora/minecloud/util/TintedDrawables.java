/*
 * Builds drawables from resources whose color or image changes with the view's pressed or enabled
 * state. Each method loads the resource and wraps it in a StateListDrawable, copying that through
 * its constant state when one exists. It then returns a compat-wrapped, mutated drawable. The
 * three tint methods also attach a ColorStateList whose colors are matched to the same state sets.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

public class TintedDrawables {
	
	public static Drawable createTintedDrawable(Context context,
			@DrawableRes int drawableId, @ColorInt int color) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);

		// An empty state set matches every state, so this one color applies whether or not the
		// view is pressed, enabled or focused.
		int[] stateBackgroundState = new int[0];
		ColorStateList colorStateList = new ColorStateList(
				new int[][] { stateBackgroundState }, new int[] { color });
		
		StateListDrawable stlListDrawable = new StateListDrawable();
		//添加常规状态的颜色
		stlListDrawable.addState(stateBackgroundState, drawable);  

		// getConstantState can return null, and then the list drawable itself is used instead of a
		// fresh copy.
		Drawable.ConstantState state = stlListDrawable.getConstantState();
		if (state != null) {
			drawable = state.newDrawable();
		} else {
			drawable = stlListDrawable;
		}
		 
		// 2.添加颜色
		Drawable wrappedDrawable = DrawableCompat.wrap(drawable)
				.mutate();
		// The wrapper was mutated just above, so this tint stays on the returned object and does
		// not reach other drawables loaded from the same resource.
		DrawableCompat.setTintList(wrappedDrawable, colorStateList);
		return wrappedDrawable;
	}
	
	/**
	 * 状态改变时有颜色变化（从正常状态到按下状态）
	 */
	public static Drawable createStateTintedDrawable(Context context,
			@DrawableRes int drawableId, @ColorInt int color, @ColorInt int pressedColor) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);

		// Colors pair with the state sets by index, and a ColorStateList uses the first set that
		// matches. The empty set must stay last, or it would hide the pressed color.
		int[] stateColors = new int[] { pressedColor, color };
		int[][] stateBackListState = new int[][] {
				new int[] { android.R.attr.state_pressed }, new int[0], };

		ColorStateList colorStateList = new ColorStateList(stateBackListState,
				stateColors);

		// Both states show the same image; only the tint differs between pressed and normal.
		StateListDrawable stlListDrawable = new StateListDrawable();
		// 添加按下状态的颜色
		stlListDrawable.addState(stateBackListState[0], drawable);
		// 添加正常状态的颜色
		stlListDrawable.addState(stateBackListState[1], drawable);

		Drawable.ConstantState state = stlListDrawable.getConstantState();
		if (state != null) {
			drawable = state.newDrawable();
		} else {
			drawable = stlListDrawable;
		}

		Drawable wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
		DrawableCompat.setTintList(wrappedDrawable, colorStateList);

		return wrappedDrawable;
	}

	/**
	 * 鼠标状态 常规颜色，按下颜色，不可点颜色
	 */
	public static Drawable createDisabledPressedTintedDrawable(Context context,
			@DrawableRes int drawableId, @ColorInt int color, @ColorInt int pressedColor, @ColorInt int disabledColor) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);

		// Disabled is listed before pressed, so a disabled view that is pressed still gets
		// disabledColor. -state_enabled matches only when the view is not enabled.
		int[] stateColors = new int[] {disabledColor, pressedColor, color };
		int[][] stateBackListState = new int[][] {
				new int[] { -android.R.attr.state_enabled },new int[] { android.R.attr.state_pressed }, new int[0], };

		ColorStateList colorStateList = new ColorStateList(stateBackListState,
				stateColors);

		StateListDrawable stlListDrawable = new StateListDrawable();
		// 添加不可点击状态的颜色
		stlListDrawable.addState(stateBackListState[0], drawable);
		// 添加按下状态的颜色
		stlListDrawable.addState(stateBackListState[1], drawable);
		// 添加常规状态的颜色
		stlListDrawable.addState(stateBackListState[2], drawable);

		Drawable.ConstantState state = stlListDrawable.getConstantState();
		if (state != null) {
			drawable = state.newDrawable();
		} else {
			drawable = stlListDrawable;
		}

		Drawable wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
		DrawableCompat.setTintList(wrappedDrawable, colorStateList);

		return wrappedDrawable;
	}

	/**
	 * 状态有Drawable变化（从正常状态到按下状态）
	 */
	public static Drawable createPressedStateDrawable(Context context,
			@DrawableRes int drawableId, @DrawableRes int pressedDrawableId) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);
		Drawable pressedDrawable = ContextCompat.getDrawable(context,
				pressedDrawableId);

		// Pressed comes first because a StateListDrawable uses the first matching entry, and the
		// empty set matches everything.
		int[][] stateBackListState = new int[][] {
				new int[] { android.R.attr.state_pressed }, new int[0], };

		StateListDrawable stlListDrawable = new StateListDrawable();
		// 添加按下状态
		stlListDrawable.addState(stateBackListState[0], pressedDrawable);
		// 添加正常状态
		stlListDrawable.addState(stateBackListState[1], drawable);

		Drawable.ConstantState state = stlListDrawable.getConstantState();
		if (state != null) {
			drawable = state.newDrawable();
		} else {
			drawable = stlListDrawable;
		}

		// No tint is set here, so each state shows its own image in its own colors.
		Drawable wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
		return wrappedDrawable;
	}

}
