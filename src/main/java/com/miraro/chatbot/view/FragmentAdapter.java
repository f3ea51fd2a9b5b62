/*
 * Feeds pages and titles to a pager from two parallel lists, and on each primary-item change sets
 * the chat fragment's conversation and FAQ-list buttons. Two static fields hold state across calls
 * and adapter instances. isBotView tells whether the current page is the chat fragment.
 * showContactUs records, when the chat page was left, whether the conversation check passed (0) or
 * failed (1). Coming back to the chat page, 0 makes the code check the conversation condition
 * again, while 1 always passes false.
 */
package com.miraro.chatbot.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;

import java.util.List;

/**
 * ViewPager+Fragment adapter class
 */
public class FragmentAdapter extends FragmentPagerAdapter {
	/**
	 * Must be as long as the title list, since a page's title is read at the same index.
	 */
	private List<Fragment> mFragments;
	private List<String> mTitles;

	/**
	 * Starts at 0, so the first visit to the chat page runs the conversation check.
	 */
	public static int showContactUs = 0;
	public static boolean isBotView = false;

	public FragmentAdapter(FragmentManager fm, List<Fragment> fragments,List<String> titles) {
		super(fm);
		mFragments = fragments;
		mTitles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position);
	}

	/**
	 * 设置当前页时,
	 * 处理ChatMainFragment与其他页切换时按钮的显示隐藏
	 */
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Every page must be a BackHandledFragment, or this cast throws.
		BackHandledFragment mCurrentFragment = (BackHandledFragment) object;
		if (mCurrentFragment != null
				&& mCurrentFragment.mBackHandledInterface != null) {
			mCurrentFragment.mBackHandledInterface
					.setSelectedFragment(mCurrentFragment);
			Log.o().out1(" ChatMainFragment setPrimaryItem position" + position);
		}

		if (!(object instanceof ChatMainFragment)) {
			isBotView = false;
			if (ChatServiceActivity.getChatFragment() != null) {
				if (ChatServiceActivity.getChatFragment().isShowConversationBtn
						|| CommonUtils.isShowConversation()) {
					// The conversation flag on the fragment or CommonUtils.isShowConversation() is
					// set.
					showContactUs = 0;
				} else {
					showContactUs = 1;
				}
				ChatServiceActivity.getChatFragment().hideConversationShowButton(
						false);
				ChatServiceActivity.getChatFragment().hideFaqlistButton(true);
			}

		} else {
			isBotView = true;
			if (ChatServiceActivity.getChatFragment() != null) {
				// A value of 1 means the condition was false when the chat page was left, so it is
				// not checked again.
				if (showContactUs == 0) {
					if (ChatServiceActivity.getChatFragment().isShowConversationBtn
							|| CommonUtils.isShowConversation()) {
						ChatServiceActivity.getChatFragment().hideConversationShowButton(
								true);
					} else {
						ChatServiceActivity.getChatFragment().hideConversationShowButton(
								false);
					}
					ChatServiceActivity.getChatFragment().hideFaqlistButton(false);
				} else {
					ChatServiceActivity.getChatFragment().hideConversationShowButton(
							false);
					ChatServiceActivity.getChatFragment().hideFaqlistButton(false);
				}
			}
		}
		// Lets the base adapter update the fragments' menu visibility and user-visible hint.
		super.setPrimaryItem(container, position, object);
	}
}
