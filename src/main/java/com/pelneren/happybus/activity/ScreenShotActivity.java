/*
 * Shows a swipeable pager of screenshots whose addresses arrive as a string array in the launching
 * Intent, opening at a given index. onCreate copies the array into shotMap keyed by position, and
 * the nested adapter reads that map both for the page count and to build one ShotFragment per
 * page.
 */
package com.pelneren.happybus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.fragment.ShotFragment;

import java.util.HashMap;

/**
 * 查看截图，图片地址以字符串数组形式存放在Intent中
 *
 */
public class ScreenShotActivity extends BaseFragmentActivity{
	/**
	 * Intent extra keys: the string array of screenshot addresses and the index of the page to
	 * open first.
	 */
	public static final String SCREEN_SHOT_EXTRA = "screen_shot_extra";
	public static final String SCREEN_SHOT_POSITION = "screen_shot_position";
	
	@ViewInject(id=R.id.screen_shot_pager)ViewPager shotPager;
	ShotFragmetAdapter shotAdapter;
	/**
	 * Maps each page index 0 to n-1 to its address; a missing array leaves it empty and the pager
	 * with no pages.
	 */
	HashMap<Integer,String> shotMap = new HashMap<Integer,String>();
	int curPosition;
	String[] shots;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes itself instead of restoring the pager.
		if(savedInstanceState != null){
			finish();
			return;
		}
		setContentView(R.layout.screen_shot);
		
		Intent intent = this.getIntent();
		
		if(intent !=null){
            // Defaults to the first page when no position is passed.
            curPosition= intent.getIntExtra(SCREEN_SHOT_POSITION,0);
		    shots = intent.getStringArrayExtra(SCREEN_SHOT_EXTRA);
		    if(shots != null){
		    	for(int i=0;i < shots.length;i++)
		    		shotMap.put(i, shots[i]);
		    }
		}
		
		initShotView();
		
	}
	
	
	/**
	 * 从10000起取第一个能被图片数量整除的位置
	 */
	private int getCurrentItem(){
		int num =10000;
		
		while(true){
			if(num%shotMap.size() == 0)
				break;
			num++;
		}
		
		return num;
	}
	
	private void initShotView(){
		shotAdapter = new ShotFragmetAdapter(getSupportFragmentManager());
		shotPager.setAdapter(shotAdapter);
		// Keeps up to three pages on each side of the current one built, so nearby screenshots are
		// ready when swiped to.
		shotPager.setOffscreenPageLimit(3);
	    shotPager.setPageMargin(80);
		// Must follow setAdapter so the pager can move to the requested page.
		shotPager.setCurrentItem(curPosition);
	}
	
	@Override
	public void process(Message msg) {
		
	}

	/**
	 * A state-saving adapter: pages far from the current one have their fragments destroyed and
	 * rebuilt through getItem when revisited.
	 */
	class ShotFragmetAdapter extends FragmentStatePagerAdapter{

		public ShotFragmetAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return shotMap.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a fresh fragment for the address at this index.
			return ShotFragment.newInstance(shotMap.get(position));
		}
		
		
		
	}

	
}
