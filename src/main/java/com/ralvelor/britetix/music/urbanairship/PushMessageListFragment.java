package com.ralvelor.britetix.music.urbanairship;

import com.ralvelor.britetix.music.fragments.BaseFragment;

public class PushMessageListFragment extends BaseFragment {

	
}
