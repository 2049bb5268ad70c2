/*
 * A fragment that shows one category's puzzles as a paged grid of previews, along with difficulty,
 * music, sound and back buttons, and an ad banner when the app is not premium. onAttach binds the
 * host as the action listener and retains the instance. onCreateView binds the buttons and builds
 * the banner. onActivityCreated then loads the ad and animations, sizes previews and padding,
 * restores the difficulty, fills the puzzle list from the "category" argument, counts pages and
 * installs the pager adapter through an AsyncTask. The chosen level and page live in static
 * Settings fields, and tapping a preview sends a "play" Bundle to the host.
 */
package com.brinonex.puzzle.nature;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.brinonex.puzzle.nature.classes.Puzzle;
import com.brinonex.puzzle.nature.classes.Settings;
import com.brinonex.puzzle.nature.util.ImageManager;
import com.brinonex.puzzle.nature.util.Util;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class FragmentSelect extends Fragment {

	/**
	 * Sent as the "tag" entry of the play Bundle so the host can tell which fragment the request
	 * came from.
	 */
	public static final String TAG = "FragmentSelect";
			
	/**
	 * The host activity, assigned in onAttach; buttonClick calls it when a preview is tapped.
	 */
	private OnActionListener actionListener;

	/**
	 * Exists only when the app is not premium, so every use checks for null or for IS_PREMIUM
	 * first.
	 */
	private AdView adView;

	private ViewPager mPager;
	
	/**
	 * Equals the number of puzzles divided by six and rounded up; the six puzzles of a category
	 * give one page.
	 */
	private int totalPages;
	
	private int currentPage;
	
	/**
	 * Equals 20dp in pixels, doubled on large screens; each preview gets half of it as a margin on
	 * every side.
	 */
	private int padding;
	
	/**
	 * Side of the square preview bitmaps in pixels: one third of the shorter screen side, so
	 * 800x480 gives 160.
	 */
	private int previewSize;
	
	/**
	 * Read from the "category" argument; it selects the puzzle list and prefixes the preview cache
	 * keys.
	 */
	private String category;
	
	private ArrayList<Puzzle> puzzles;
	
	private ImageButton btnEasy;
	private ImageButton btnMedium;
	private ImageButton btnHard;
	private ImageButton btnVeryHard;
	private ImageButton btnMusic;
	private ImageButton btnSound;
	private ImageButton btnBack;
		
    private Animation animZoomIn;
    private Animation animZoomOut;
	
	/**
	 * pageChange expects one ImageView child here for each page index.
	 */
	private LinearLayout layoutDots;
	        
	/**
	 * The host must implement this; all requests from the fragment reach it as a Bundle.
	 */
	public interface OnActionListener {
		public void OnAction(Bundle args);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
                
        try {
            // A host that does not implement the interface fails here with a ClassCastException.
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener"); 
        }
        
        // The retained fragment keeps its fields, such as adView and puzzles, across configuration
        // changes, while onCreateView still runs again for each new view.
        this.setRetainInstance(true);        
    }
                
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.select, container, false);
		
		ImageView bg = (ImageView)v.findViewById(R.id.bg);
		bg.setImageBitmap(ImageManager.getInstance().getBitmap("background"));

		mPager = (ViewPager)v.findViewById(R.id.pager);		
		mPager.setOnPageChangeListener(pageChange);
		
		layoutDots =  (LinearLayout)v.findViewById(R.id.layoutDots);

		btnEasy = (ImageButton)v.findViewById(R.id.btnEasy);
		btnEasy.setOnClickListener(buttonClick);
		btnEasy.setOnTouchListener(buttonTouch);

		btnHard = (ImageButton)v.findViewById(R.id.btnHard);
		btnHard.setOnClickListener(buttonClick);
		btnHard.setOnTouchListener(buttonTouch);

		btnMedium = (ImageButton)v.findViewById(R.id.btnMedium);
		btnMedium.setOnClickListener(buttonClick);
		btnMedium.setOnTouchListener(buttonTouch);
		
		btnVeryHard = (ImageButton)v.findViewById(R.id.btnVeryHard);
		// Some layouts have no very-hard button, so this button and setModeLevel both allow it to
		// be null.
		if (btnVeryHard != null) {
			btnVeryHard.setOnClickListener(buttonClick);
			btnVeryHard.setOnTouchListener(buttonTouch);
		}
		
		btnMusic = (ImageButton)v.findViewById(R.id.btnMusic);
		btnMusic.setOnClickListener(buttonClick);
		btnMusic.setOnTouchListener(buttonTouch);
		// The icon reflects the stored setting; buttonClick keeps it in step when the user
		// toggles.
		btnMusic.setImageResource(Settings.MUSIC_ENABLED ? R.drawable.ic_music_on : R.drawable.ic_music_off);

		btnSound = (ImageButton)v.findViewById(R.id.btnSound);
		btnSound.setOnClickListener(buttonClick);
		btnSound.setOnTouchListener(buttonTouch);
		btnSound.setImageResource(Settings.SOUND_ENABLED ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
		
		btnBack = (ImageButton)v.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(buttonClick);
		btnBack.setOnTouchListener(buttonTouch);
		
		
		
		if (!Settings.IS_PREMIUM) {
			AdSize adSize = AdSize.BANNER;
			// Tablets get the wider leaderboard size instead of the phone banner.
			if (Util.isTablet(getActivity())) {
				adSize = AdSize.IAB_LEADERBOARD;
			}
			// The retained fragment makes a new view each time, so the banner of the old one goes.
			if (adView != null) {
				adView.destroy();
			}
			adView = new AdView(getActivity(), adSize, "YOUR_ADMOB_PUBLISHER_ID");
			
			LinearLayout layoutContent  = (LinearLayout)v.findViewById(R.id.layoutContent);
			// Index 0 places the banner before the other children of the content layout.
			layoutContent.addView(adView, 0);
		}

		return v;
    }
                                                                 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	    	
    	if (!Settings.IS_PREMIUM) {
    		// Relies on onCreateView having created adView under the same premium check.
    		adView.loadAd(new AdRequest());
    	}
    	    	    	
    	animZoomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        animZoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
        
        // On large and extra-large screens, scale doubles the padding computed below.
        int scale = 1;
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
        	scale = 2;
		}      
                              
        DisplayMetrics metrics = new DisplayMetrics();                
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                                              
        // Extra-large screens 1024 pixels wide keep the normal padding
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
				&& metrics.widthPixels == 1024) {
			scale = 1;
        }
        
        // Restores the last chosen level so the button icons match it; the buttons must already be
        // bound by onCreateView.
        setModeLevel(Settings.MODE_USUAL_LEVEL);
        
        previewSize = Math.min(metrics.widthPixels, metrics.heightPixels) / 3;
        // Converts 20dp times scale to pixels; at density 1.5 with scale 2 that gives 60.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20 * scale, getResources().getDisplayMetrics());        
        
        // The fragment must be created with arguments that hold "category".
        category = getArguments().getString("category");
        
        // Each category gets six puzzles numbered 1 to 6, and any category not matched below falls
        // through to the "sea" set.
        puzzles = new ArrayList<Puzzle>();
        if (category.equals("flowers")) {
        	puzzles.add(new Puzzle("flower", 1));
        	puzzles.add(new Puzzle("flower", 2));
        	puzzles.add(new Puzzle("flower", 3));
        	puzzles.add(new Puzzle("flower", 4));
        	puzzles.add(new Puzzle("flower", 5));
        	puzzles.add(new Puzzle("flower", 6));
        } else if (category.equals("forest")) {
        	puzzles.add(new Puzzle("forest", 1));
        	puzzles.add(new Puzzle("forest", 2));
        	puzzles.add(new Puzzle("forest", 3));
        	puzzles.add(new Puzzle("forest", 4));
        	puzzles.add(new Puzzle("forest", 5));
        	puzzles.add(new Puzzle("forest", 6));
        }  else if (category.equals("mountains")) {
        	puzzles.add(new Puzzle("mountain", 1));
        	puzzles.add(new Puzzle("mountain", 2));
        	puzzles.add(new Puzzle("mountain", 3));
        	puzzles.add(new Puzzle("mountain", 4));
        	puzzles.add(new Puzzle("mountain", 5));
        	puzzles.add(new Puzzle("mountain", 6));
        } else {
        	puzzles.add(new Puzzle("sea", 1));
        	puzzles.add(new Puzzle("sea", 2));
        	puzzles.add(new Puzzle("sea", 3));
        	puzzles.add(new Puzzle("sea", 4));
        	puzzles.add(new Puzzle("sea", 5));
        	puzzles.add(new Puzzle("sea", 6));
        }
                
        // Rounds up, so 6 puzzles give 1 page and 7 would give 2.
        totalPages = puzzles.size() % 6 == 0 ? puzzles.size() / 6 : (puzzles.size() / 6) + 1;
                
        // The task does no background work; its onPostExecute sets the adapter on the main thread
        // once the current callback has returned.
        new setAdapterTask().execute();
    }
        
	@Override
	public void onResume() {
		super.onResume();
		
		// Forces landscape each time the fragment resumes.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
	}

	@Override
	public void onDestroy() {
		// adView is null for premium users, so only a real banner is released.
		if (adView != null) {
			adView.destroy();
		}
	
		super.onDestroy();	
	}
	
	/**
	 * Caches each preview in ImageManager under category plus index, for example "forest3". The
	 * first call decodes the asset scaled to previewSize square, and later calls reuse the stored
	 * bitmap.
	 */
	private Bitmap getPreview(int position) {
		Bitmap bitmap;
		
		if (!ImageManager.getInstance().containsImage(category + position)) {
			bitmap = ImageManager.getInstance().getAssetImage(getActivity(), previewSize, previewSize, puzzles.get(position).preview);
			ImageManager.getInstance().put(category + position, bitmap);      
		} else {
			bitmap = ImageManager.getInstance().getBitmap(category + position);
		}
		
		return bitmap;
	}
    
	/**
	 * Saves the page in Settings.PAGE_LEVEL2 so that setAdapterTask reopens the pager on it, and
	 * marks the dot for that page as selected.
	 */
	private OnPageChangeListener pageChange = new OnPageChangeListener() {
		
		public void onPageSelected(int position) {		
			currentPage = position;
			
			Settings.PAGE_LEVEL2 = position;
			
			for(int i = 0; i < totalPages; i++) {
				if (i == currentPage) {
					((ImageView)layoutDots.getChildAt(i)).setImageResource(R.drawable.dot_selected);
				} else {
					((ImageView)layoutDots.getChildAt(i)).setImageResource(R.drawable.dot);
				}
			}
		}
		
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	private View.OnClickListener buttonClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The difficulty, music, sound and back buttons carry string tags. Any other tag is
			// taken to be a preview index, which the adapter sets as an Integer.
			String action = v.getTag().toString();
			
			if (action.equals("easy")) {
				setModeLevel(0);	
				
				// Click
				Main.getInstance().playClick(R.raw.click2);
			} else if(action.equals("medium")) {
				setModeLevel(1);
				
				// Click
				Main.getInstance().playClick(R.raw.click2);
			} else if(action.equals("hard")) {
				setModeLevel(2);
				
				// Click
				Main.getInstance().playClick(R.raw.click2);
			} else if(action.equals("veryhard")) {
				setModeLevel(3);
				
				// Click
				Main.getInstance().playClick(R.raw.click2);
			} else if(action.equals("back")) {
				
				// Click
				Main.getInstance().playClick(R.raw.click2);
				
				getActivity().onBackPressed();
			} else if (action.equals("music")) {
				
				// Toggles the flag, updates the icon, persists the value and then starts or stops
				// the music through Main.
				Settings.MUSIC_ENABLED = !Settings.MUSIC_ENABLED;
				btnMusic.setImageResource(Settings.MUSIC_ENABLED ? R.drawable.ic_music_on : R.drawable.ic_music_off);
				
				Main.getInstance().saveSettings(Settings.MUSIC_SETTINGS, Settings.MUSIC_ENABLED);
				
				// Click
				Main.getInstance().playClick(R.raw.click2);
				
				// Music start/stop
				Main.getInstance().musicStartStop();
			} else if (action.equals("sound")) {						
				
				Settings.SOUND_ENABLED = !Settings.SOUND_ENABLED;
				btnSound.setImageResource(Settings.SOUND_ENABLED ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
				
				Main.getInstance().saveSettings(Settings.SOUND_SETTINGS, Settings.SOUND_ENABLED);
				
				// Click
				Main.getInstance().playClick(R.raw.click2);
			} else {
				
				// Click
				Main.getInstance().playClick(R.raw.click1);
				
				// The tag is the Integer index set in instantiateItem, so the text parses back to
				// the same number.
				int index = Integer.parseInt(v.getTag().toString());
				
				Bundle sendOptions = new Bundle();
				
				sendOptions.putString("action", "play");
				sendOptions.putString("file", puzzles.get(index).image);
				// The index sent is one-based, so the first puzzle is sent as 1.
				sendOptions.putInt("imageIndex", index + 1);
				// Carries the difficulty last stored by setModeLevel.
				sendOptions.putInt("level", Settings.MODE_USUAL_LEVEL);
				sendOptions.putString("tag", TAG);
				
				actionListener.OnAction(sendOptions);
				
				// Removing the adapter clears the pager's pages once the play request has been
				// sent.
				mPager.setAdapter(null);
			}
		}			
	};
	
	/**
	 * Zooms a button in on press and out on release or cancel; returning false lets the click
	 * listener still run.
	 */
	private OnTouchListener buttonTouch = new OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.startAnimation(animZoomIn);
	        }

	        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	            v.startAnimation(animZoomOut);   
	        }

			return false;
		}
	};
	
	/**
	 * Gives the preview items the same press animation as the buttons, without consuming the
	 * event.
	 */
	private OnTouchListener puzzleTouch = new OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.startAnimation(animZoomIn);
	        }
			        
	        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {	                        
	        	v.startAnimation(animZoomOut);   
	        }

			return false;
		}
	};
	
	/**
	 * Shows the "on" icon for the chosen level and the "off" icon for the rest, then stores the
	 * level in Settings. Any value other than 0, 1 or 2 is treated as very hard.
	 */
	private void setModeLevel(int level) {
		if (level == 0) {
			btnEasy.setImageResource(R.drawable.ic_easy);
			btnMedium.setImageResource(R.drawable.ic_medium_off);
			btnHard.setImageResource(R.drawable.ic_hard_off);					
			if (btnVeryHard != null) {
				btnVeryHard.setImageResource(R.drawable.ic_very_hard_off);
			}
		} else if (level == 1) {
			btnEasy.setImageResource(R.drawable.ic_easy_off);
			btnMedium.setImageResource(R.drawable.ic_medium);
			btnHard.setImageResource(R.drawable.ic_hard_off);	
			if (btnVeryHard != null) {
				btnVeryHard.setImageResource(R.drawable.ic_very_hard_off);
			}
		} else if (level == 2) {
			btnEasy.setImageResource(R.drawable.ic_easy_off);
			btnMedium.setImageResource(R.drawable.ic_medium_off);
			btnHard.setImageResource(R.drawable.ic_hard);		
			if (btnVeryHard != null) {
				btnVeryHard.setImageResource(R.drawable.ic_very_hard_off);
			}
		} else {
			btnEasy.setImageResource(R.drawable.ic_easy_off);
			btnMedium.setImageResource(R.drawable.ic_medium_off);
			btnHard.setImageResource(R.drawable.ic_hard_off);		
			if (btnVeryHard != null) {
				btnVeryHard.setImageResource(R.drawable.ic_very_hard);
			}
		}
		
		 Settings.MODE_USUAL_LEVEL = level;
	}
	
	/**
	 * Defers setting the adapter to a later main-thread step; doInBackground is empty.
	 */
	private class setAdapterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
        	mPager.setAdapter(new PuzzlePagerAdapter());
    		// Jumps without animation to the page saved by pageChange.
    		mPager.setCurrentItem(Settings.PAGE_LEVEL2, false);
        }
	}
	
	/**
	 * Builds each page from up to six previews: three in the top row and three in the bottom row.
	 */
	private class PuzzlePagerAdapter extends PagerAdapter {
		
		public int getCount() {
	        return totalPages;
		}

		/**
		 * For page p, each index i from 6p to 6p+2 goes in the top row and i+3 goes in the bottom
		 * row. With eight puzzles, page 1 gets 6 and 7 on top and an empty bottom row, since 9, 10
		 * and 11 are out of range.
		 */
		public Object instantiateItem(View collection, int position) {
	    	LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_page, null);	
		    
		    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    // Half the padding on every side leaves a full padding between neighbouring previews.
		    params.setMargins(padding / 2, padding / 2, padding / 2, padding / 2);
	    	
	    	LinearLayout layoutRowTop = (LinearLayout)view.findViewById(R.id.layoutRowTop);
	    	LinearLayout layoutRowBottom = (LinearLayout)view.findViewById(R.id.layoutRowBottom);
	    	
			int start = 6 * position;
			
			for (int i = start; i < start + 3; i++) {			
				if (i < puzzles.size()) {
					View item = getActivity().getLayoutInflater().inflate(R.layout.item_image, null);
					item.setOnTouchListener(puzzleTouch);
					item.setOnClickListener(buttonClick);	
					// Stores the zero-based puzzle index, which buttonClick reads back.
					item.setTag(i);
					
					((ImageView)item.findViewById(R.id.image)).setImageBitmap(getPreview(i));	
					layoutRowTop.addView(item, params);			
				}
				
				if ((i + 3) < puzzles.size()) {
					View item = getActivity().getLayoutInflater().inflate(R.layout.item_image, null);
					item.setOnTouchListener(puzzleTouch);
					item.setOnClickListener(buttonClick);
					item.setTag(i + 3);
					
					((ImageView)item.findViewById(R.id.image)).setImageBitmap(getPreview(i + 3));
					layoutRowBottom.addView(item, params);
				}
			}
			
	        ((ViewPager) collection).addView(view, 0);
	        
	        // The page view itself is the key object, which is why isViewFromObject can compare by
	        // identity.
	        return view;
	    }

	    @Override
	    public void destroyItem(View collection, int position, Object view) {
	        ((ViewPager) collection).removeView((View) view);
	    }

	    @Override
	    public void finishUpdate(View arg0) {
	    }

	    @Override
	    public void startUpdate(View arg0) {
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // True only for the view returned by instantiateItem for that page.
	        return view == object;
	    }
	}
}
