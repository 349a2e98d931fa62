/*
 * Shows three swipeable pages (vend start at 0, account at 1, history at 2) in a ViewPager fed by
 * a FragmentStatePagerAdapter, with three custom tab views that move between them. The static
 * lastUsedPage outlives any one instance, so a new view reopens on the page last selected and
 * takes its action bar title from it. Selecting a page recolours the tabs, retitles the action
 * bar, shows the activity's refresh item only on the history page and asks the history page to
 * reload. A tab click first empties the back stack, so the pager is on screen again before it
 * switches pages.
 */
package com.zennelio.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zennelio.app.MyAccountActivity;
import com.zennelio.app.R;
import com.zennelio.app.fragment.vend.VendStartFragment;


public class MyAccountFragment extends Fragment implements ActionBar.TabListener {

	SectionsPagerAdapter mSectionsPagerAdapter;
	public ViewPager mViewPager;

	/**
	 * Shared by every instance and written in onPageSelected; it starts at 1, so the first view
	 * opens on the account page.
	 */
	private static int lastUsedPage = 1;
	
	/**
	 * Maps a page index to its title resource; an index outside 0 to 2 yields the empty string.
	 */
	private String getTitle(int position) {
		String title = "";
		switch (position) {
		case 0:
			title = getString(R.string.title_section1);
			break;
		case 1:
			title = getString(R.string.title_section2);
			break;
		case 2:
			title = getString(R.string.title_section3);
			break;
		}
		return title;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any exception thrown while setting the title is swallowed, so attaching never fails
        // here.
        try{
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getTitle(lastUsedPage));
	        getActivity().setTitle(getTitle(lastUsedPage));
	        
        }catch(Exception e){}
        
    }
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		final View root = inflater.inflate(R.layout.activity_main, null);
		setHasOptionsMenu(true);
		
		// The adapter gets this fragment's own fragment manager, the one popStackToMain empties,
		// rather than a child manager.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		mSectionsPagerAdapter.notifyDataSetChanged();
		
		mViewPager = (ViewPager) root.findViewById(R.id.pager);
		// The pages live in the activity's fragment manager; a restored pager state would hand back
		// the pages of the view this one replaces, so the pager starts afresh each time.
		mViewPager.setSaveEnabled(false);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(final int position) {
				lastUsedPage = position;
				
				// Exactly one of the three tabs gets the selected background; for position 1, tab2
				// is selected and tab1 and tab3 are not.
				root.findViewById(R.id.tab1).setBackgroundResource(position == 0 ? R.drawable.tab_selected : R.drawable.tab_unselected);
				root.findViewById(R.id.tab2).setBackgroundResource(position == 1 ? R.drawable.tab_selected : R.drawable.tab_unselected);
				root.findViewById(R.id.tab3).setBackgroundResource(position == 2 ? R.drawable.tab_selected : R.drawable.tab_unselected);
				if (getActivity() != null) {
					((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getTitle(position));
				}
				// The refresh action only applies to the history page
				if (getActivity() != null) {
					// The activity's menu may still be null if the options menu has not been built
					// yet, in which case visibility is left alone.
					if (((MyAccountActivity)getActivity()).menu != null) {
						MenuItem item = ((MyAccountActivity)getActivity()).menu.findItem(R.id.action_refresh);
						if (item != null)
							item.setVisible(position == 2);
					}
				}
				
				// getItem(2) returns the adapter's cached history fragment, which is only told to
				// reload once it is attached to an activity; any exception is ignored.
				try{
					if (position == 2)
					if (mSectionsPagerAdapter.getItem(2).getActivity() != null)
						((HistoryFragment)mSectionsPagerAdapter.getItem(2)).loadTransactions(false);
				}catch(Exception e){
					
				}
			}
		});
		
		// Each tab pops the back stack first, so a screen pushed over the pager is removed before
		// the page changes.
		root.findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popStackToMain();
				mViewPager.setCurrentItem(0, true);
			}
		});
		root.findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popStackToMain();
				mViewPager.setCurrentItem(1, true);
			}
		});
		root.findViewById(R.id.tab3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popStackToMain();
				mViewPager.setCurrentItem(2, true);
			}
		});
		
		// Reopens on the page stored from the last selection, without animation.
		mViewPager.setCurrentItem(lastUsedPage);
		
		mSectionsPagerAdapter.notifyDataSetChanged();
		
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getTitle(lastUsedPage));
		
		return root;
	}
	
	/**
	 * Pops synchronously, one entry at a time, until the back stack count reaches zero.
	 */
	private void popStackToMain() {
		while (getFragmentManager().getBackStackEntryCount() > 0)
			getFragmentManager().popBackStackImmediate();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items go to the cached history fragment only while page 2 is showing; the return
		// value is always the superclass's.
		if (mViewPager.getCurrentItem() == 2)
			mSectionsPagerAdapter.getItem(2).onOptionsItemSelected(item);
		
	    return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Pages 0 and 1 are built fresh on every getItem call, while page 2 is the single cached
	 * history fragment.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		private Fragment historyFrag;
		
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new VendStartFragment();
			case 1:
				return new AccountFragment();
			case 2:
				// Reuse the same history fragment so it can be refreshed from outside
				if (historyFrag == null)
					historyFrag = new HistoryFragment();
				return historyFrag;
			}
			// Reached only for positions outside 0 to 2, which the pager does not ask for while
			// getCount returns 3.
			return new DummyFragment();
		}

		@Override
		public int getCount() {
			return 3;
		}

		/**
		 * These fixed labels are separate from the action bar titles, which come from getTitle.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return "VEND";
			case 1:
				return "ACCOUNT";
			case 2:
				return "HISTORY";
			}
			return null;
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		
	}
}
