/*
 * A support-library Fragment base whose onCreate only calls the parent, so subclasses get plain
 * Fragment behaviour.
 */
package com.cyvolio.yueyangvod.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
