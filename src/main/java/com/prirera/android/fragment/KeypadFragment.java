/*
 * Shows a numeric keypad that takes up to eight digits and hands the entered PIN to the hosting
 * activity through KeypadListener. The host creates it with newInstance, which stores the
 * container height in the arguments; onCreate reads that height back, and a runnable posted from
 * onViewCreated later uses it to size the keypad width. onCreateView inflates the layout and wires
 * the digit, back and enter buttons. Digit presses fill eight key slots in order through addKey,
 * back empties them from the end through removeKey, and numKeys is the cursor both share. Enter
 * joins the slots, validates them with Comunes, and on success calls the listener and clears every
 * slot.
 */
package com.prirera.android.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prirera.android.Comunes;
import com.prirera.android.R;
import com.prirera.android.utils.MyLog;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;

/*
 * This is a numeric keypad 
 */

public class KeypadFragment extends Fragment{
	
	/** Logging tag */
	private static final String LOG_TAG = KeypadFragment.class.getSimpleName();
	
	/**
	 * Bundle key under which newInstance stores the container height and onCreate reads it back.
	 */
	private static final String TAG_CONTAINER_HEIGHT = "containerHeight";
	
	/** The fragment's containing activity, to trigger callback */
	private KeypadListener mCallback;

	/** This activities' layout. */
	private View	mView;
	
	/**
	 * Container of the keys whose width adjustKeyboard replaces once the view has been laid out.
	 */
	private View keypadLayout;
	/** Numeric UI buttons */
	private Button 	button_0,
					button_1,
					button_2,
					button_3,
					button_4,
					button_5,
					button_6,
					button_7,
					button_8,
					button_9,
					enterButton,
					backButton;
	
	/** Title text */
	private TextView title;
	
	/** Asterisks */
	private View	firstAsterisk,
					secondAsterisk,
					thirdAsterisk,
					forthAsterisk,
					fifthAsterisk,
					sixthAsterisk,
					seventhAsterisk,
					eighthAsterisk;
	
	/** Number of keys touched by the user so far */
	private int numKeys;
	
	/** Values on every key */
	private String firstKey,
					secondKey,
					thirdKey,
					forthKey,
					fifthKey,
					sixthKey,
					seventhKey,
					eighthKey;
	
	/**
	 * Static, so the typeface is loaded from assets once and then shared by every instance of this
	 * fragment in the process.
	 */
	private static Typeface typeAvenirReg = null;
	
	/** The containing activity must implement this interface to receive the numeric password */
	public interface KeypadListener {
		/**
		 * Called only after the joined digits pass Comunes.checkPasswordIsPin; the slots are
		 * cleared right after this returns.
		 */
		public void numericPasswordEntered(String numericPassword);
	}
	
	/**
	 * Height passed to newInstance; adjustKeyboard derives the keypad size from it.
	 */
	private int containerHeight;
	
	/**
	 * Use this factory rather than the constructor, because onCreate reads the height from the
	 * arguments and getArguments returns null when none were set.
	 */
	public static KeypadFragment newInstance(int containerHeight){		
		KeypadFragment fragment = new KeypadFragment();
		Bundle args = new Bundle();
		args.putInt(TAG_CONTAINER_HEIGHT, containerHeight);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onAttach(Activity activity) {
		
		// Verify that the parent activity implements the callback interface
        try {
            // Fails fast while attaching, so later clicks can call mCallback without a null or
            // type check.
            mCallback = (KeypadListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement KeypadListener");
        }		
        
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The height comes from the arguments, so a fragment recreated by the system gets the same
		// value back.
		containerHeight = getArguments().getInt(TAG_CONTAINER_HEIGHT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_keypad, container, false);

		// mView must already be assigned, because prepareInterface and prepareKeyboard look up
		// every child view through it.
		prepareInterface();

		return mView;
	}
	
	@Override
	public	void			onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs after onCreateView, so keypadLayout has already been found by prepareKeyboard.
		adjustKeyboard();
	}
	 
	/**
	 * Prepares the activity's graphics, listeners and animations.
	 */
	private void prepareInterface() {	

		// Loaded lazily here rather than in a field initializer, because assets need an attached
		// activity.
		if(typeAvenirReg == null){
			typeAvenirReg = Typeface.createFromAsset(getActivity().getAssets(), "Avenir_Regular.ttf");
		}
		
		enterButton = (Button)	mView.findViewById(R.id.login_registered_enter_button);

		title =	(TextView)	mView.findViewById(R.id.login_registered_title);
		title.setVisibility(View.VISIBLE);		
		title.setTypeface(typeAvenirReg);
		
		// Set listener for the Enter Pass button

		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Empty slots hold "", so fewer presses give a shorter string: with keys 1, 2, 3
				// and 4 pressed, pass is "1234". Whether that length is accepted is left to
				// checkPasswordIsPin.
				String pass = firstKey + secondKey + thirdKey + forthKey + 
						  fifthKey + sixthKey + seventhKey + eighthKey;
				
				if( !Comunes.checkPasswordIsPin( pass ) ){
					Comunes.showCustomToast(
							(Activity)getActivity(), 
							R.drawable.icn_check, 
							getResources().getString(R.string.Elpinesincorrecto),
							Toast.LENGTH_SHORT
					);
				}
				else {
					
					// The listener gets the digits before the slots are emptied; removeKeys then
					// hides the asterisks and shows the title again.
					mCallback.numericPasswordEntered( pass );
					
					 //Clean up after stting the password
					removeKeys();

				}		

			}
		});
		
		prepareKeyboard();
		
	}

	/**
	 * Prepares the keyboard with graphics, listeners and animations.
	 */
	private void prepareKeyboard() {		
		// The same two Animation objects are started on several views, so the ten digit buttons
		// fade together.
		Animation alpha = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_animation);
		Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_slow_animation);

		button_1 = (Button) mView.findViewById(R.id.login_button_1);
		button_1.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { addKey( "1" );}	});
		
		button_2 = (Button) mView.findViewById(R.id.login_button_2);
		button_2.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { addKey( "2" );}	});
		
		button_3 = (Button) mView.findViewById(R.id.login_button_3);
		button_3.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { addKey( "3" );}	});
		
		button_4 = (Button) mView.findViewById(R.id.login_button_4);
		button_4.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { addKey( "4" );}	});
		
		button_5 = (Button) mView.findViewById(R.id.login_button_5);
		button_5.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { addKey( "5" );}	});
		
		button_6 = (Button) mView.findViewById(R.id.login_button_6);
		button_6.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { addKey( "6" );}	});
		
		button_7 = (Button) mView.findViewById(R.id.login_button_7);
		button_7.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { addKey( "7" );}	});
		
		button_8 = (Button) mView.findViewById(R.id.login_button_8);
		button_8.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { addKey( "8" );}	});
		
		button_9 = (Button) mView.findViewById(R.id.login_button_9);
		button_9.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { addKey( "9" );}	});
		
		button_0 = (Button) mView.findViewById(R.id.login_button_0);
		button_0.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { addKey( "0" );}	});
		
		
		button_0.startAnimation(alpha);
		button_1.startAnimation(alpha);
		button_2.startAnimation(alpha);
		button_3.startAnimation(alpha);
		button_4.startAnimation(alpha);
		button_5.startAnimation(alpha);
		button_6.startAnimation(alpha);
		button_7.startAnimation(alpha);
		button_8.startAnimation(alpha);
		button_9.startAnimation(alpha);
		enterButton.startAnimation(fadeIn);
		
		backButton = (Button) mView.findViewById(R.id.login_registered_back_button);
		backButton.setOnClickListener(new View.OnClickListener() { 	@Override	public void onClick(View v) { removeKey();  }	});
		
		keypadLayout  = mView.findViewById(R.id.login_registered_keypad_layout);
		
		firstAsterisk 	= mView.findViewById(R.id.login_registered_asterisk_1_view);
		secondAsterisk 	= mView.findViewById(R.id.login_registered_asterisk_2_view);
		thirdAsterisk 	= mView.findViewById(R.id.login_registered_asterisk_3_view);
		forthAsterisk 	= mView.findViewById(R.id.login_registered_asterisk_4_view);
		fifthAsterisk 	= mView.findViewById(R.id.login_registered_asterisk_5_view);
		sixthAsterisk 	= mView.findViewById(R.id.login_registered_asterisk_6_view);
		seventhAsterisk = mView.findViewById(R.id.login_registered_asterisk_7_view);
		eighthAsterisk 	= mView.findViewById(R.id.login_registered_asterisk_8_view);
		
		
		// The slots start as "" rather than null so that the enter handler's concatenation never
		// produces the text "null". This reset runs each time the view is created.
		numKeys = 0;
		firstKey 	= "";
		secondKey 	= "";
		thirdKey 	= "";
		forthKey 	= "";
		fifthKey 	= "";
		sixthKey 	= "";
		seventhKey 	= "";
		eighthKey 	= "";
		
		
		// INVISIBLE rather than GONE keeps the back button's space in the layout while no digit is
		// entered; the asterisks use GONE and collapse.
		backButton.setVisibility(View.INVISIBLE);
		
		firstAsterisk.setVisibility(View.GONE);
		secondAsterisk.setVisibility(View.GONE);
		thirdAsterisk.setVisibility(View.GONE);
		forthAsterisk.setVisibility(View.GONE);
		fifthAsterisk.setVisibility(View.GONE);
		sixthAsterisk.setVisibility(View.GONE);
		seventhAsterisk.setVisibility(View.GONE);
		eighthAsterisk.setVisibility(View.GONE);
		
		button_0.setVisibility(View.VISIBLE);
		button_1.setVisibility(View.VISIBLE);
		button_2.setVisibility(View.VISIBLE);
		button_3.setVisibility(View.VISIBLE);
		button_4.setVisibility(View.VISIBLE);
		button_5.setVisibility(View.VISIBLE);
		button_6.setVisibility(View.VISIBLE);
		button_7.setVisibility(View.VISIBLE);
		button_8.setVisibility(View.VISIBLE);
		button_9.setVisibility(View.VISIBLE);
		enterButton.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Remove values, hide asterisks and change visibility.
	 */
	private void removeKeys() {
		
		// The counter i is separate from numKeys, because each removeKey call decrements numKeys.
		// The loop clears from the last slot to the first.
		for( int i = numKeys; i>0; i-- ){
			
			removeKey();
			
		}
		title.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the new key to the corresponding asterisk.
	 * 
	 * @param key the digit pressed
	 */
	private void addKey( String key ) {

		// numKeys is the index of the next free slot, from 0 to 7. A ninth press reaches default
		// and returns before the counter or any view changes, so input stops at eight digits.
		switch (numKeys) {
			case 0:
				firstKey = key;			
				firstAsterisk.setVisibility(View.VISIBLE);
				break;
			case 1:
				secondKey = key;
				secondAsterisk.setVisibility(View.VISIBLE);
				break;
			case 2:
				thirdKey = key;			
				thirdAsterisk.setVisibility(View.VISIBLE);
				break;
			case 3:
				forthKey = key;			
				forthAsterisk.setVisibility(View.VISIBLE);
				break;
			case 4:
				fifthKey = key;			
				fifthAsterisk.setVisibility(View.VISIBLE);
				break;
			case 5:
				sixthKey = key;			
				sixthAsterisk.setVisibility(View.VISIBLE);
				break;
			case 6:
				seventhKey = key;			
				seventhAsterisk.setVisibility(View.VISIBLE);
				break;
			case 7:
				eighthKey = key;			
				eighthAsterisk.setVisibility(View.VISIBLE);
				break;
			default:
				return;
		}
		
		// Any stored digit makes the back button usable and hides the title; removeKey restores
		// both when the first slot is emptied.
		backButton.setVisibility(View.VISIBLE);
		
		title.setVisibility(View.GONE);

		numKeys += 1;
		
	}

	/**
	 * Remove values, hide asterisks and change visibility.
	 */
	private void removeKey() {
		
		// Back with nothing entered changes no state and only makes sure the title is shown.
		if( numKeys == 0 ){

			title.setVisibility(View.VISIBLE);
			
		}
		else	{
		
			// numKeys is the count of filled slots here, so the case equals the slot being
			// emptied. Case 1 clears the last remaining digit and so also returns the screen to
			// its empty state.
			switch (numKeys) {
			case 1:
				firstKey = "";
				firstAsterisk.setVisibility(View.GONE);
				backButton.setVisibility(View.INVISIBLE);
				
				title.setVisibility(View.VISIBLE);
				break;
			case 2:
				secondKey = "";
				secondAsterisk.setVisibility(View.GONE);
				break;
			case 3:
				thirdKey = "";			
				thirdAsterisk.setVisibility(View.GONE);
				break;
			case 4:
				forthKey = "";			
				forthAsterisk.setVisibility(View.GONE);
				break;
			case 5:
				fifthKey = "";			
				fifthAsterisk.setVisibility(View.GONE);
				break;
			case 6:
				sixthKey = "";			
				sixthAsterisk.setVisibility(View.GONE);
				break;
			case 7:
				seventhKey = "";			
				seventhAsterisk.setVisibility(View.GONE);
				break;
			case 8:
				eighthKey = "";			
				eighthAsterisk.setVisibility(View.GONE);
				break;
			default:
				return;
			}
			
			numKeys -= 1;
		}
	}
	
	/**
	 * Resizes the keypad width in proportion to the container height.
	 */
	private void adjustKeyboard(){
		
		// Posting defers the resize until the view is attached and laid out, so keypadLayout
		// already holds its LinearLayout parameters.
		mView.post(new Runnable() {
			
			@Override
			public void run() {
				MyLog.d(LOG_TAG, "fragment height: " + containerHeight);
				
				// Integer arithmetic with truncation: for a containerHeight of 1370, newHeight is
				// 1100 and newWidth is 1100 * 280 / 320 = 962.
				int newHeight = containerHeight * 1100 / 1370;
				MyLog.d(LOG_TAG, "keypad height: " + newHeight);
				
				int newWidth = newHeight * 280 / 320;
				MyLog.d(LOG_TAG, "keypad desired width: " + newWidth);
				
				// The existing weight is copied because the replacement LayoutParams would
				// otherwise lose it. The cast requires keypadLayout's parent to be a LinearLayout.
				float weight = ((LinearLayout.LayoutParams)keypadLayout.getLayoutParams()).weight;				
				keypadLayout.setLayoutParams(
						new LinearLayout.LayoutParams(
								newWidth,		//width 
								0,				// height (must be set to 0dp to use weight)
								weight			// weight
						)
				);
				
			}
		});
	}
}
