/*
 * Fills a prebuilt button bar in the host activity's layout from the JSON passed as the
 * "fragmentString" argument. Child 0 of the bar is a text view; children 1 onward are button
 * layouts, each holding a title, an image and a symbol view. Setup runs in onActivityCreated,
 * after the views exist. Each button stores its 1-based position as its tag, and a click on
 * positions 1 to 5 goes to the matching FragmentButtonClickHandler method on the host activity.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ButtonsFragment extends Fragment {

	String myFragmentString = "";
	LinearLayout myLinearLayoutFragmentParent;
	
	/**
	 * Child indexes inside each button layout.
	 */
	int TEXT_VIEW_ITEM_TITLE_POSITION = 0;
	int IMAGE_VIEW_ITEM_IMAGE_POSITION = 1;
	int TEXT_VIEW_ITEM_SYMBOL_POSITION = 2;
	
	private FragmentButtonClickHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_buttons, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Without arguments the string stays empty and initializeFragment changes nothing.
			myFragmentString = bundle.getString("fragmentString", "");
		}

		// the host activity handles the button clicks
		handler = (FragmentButtonClickHandler) getActivity();
		
		// The bar is looked up in the activity's view hierarchy, not in the fragment's own
		// inflated view.
		myLinearLayoutFragmentParent = (LinearLayout) getActivity().findViewById(R.id.linearLayoutFragmentParent);
		initializeFragment(myFragmentString);
	}
	
	void initializeFragment(final String theFragmentString)
	{
		JSONArray fragmentArray;
		JSONObject fragmentObject;
		String myPackageName;
		
		myPackageName = getActivity().getApplicationContext().getPackageName();
		
		if(!theFragmentString.isEmpty())
		{
			try 
			{
				JSONObject myFragmentObject = new JSONObject(theFragmentString);
				
				// The text view is shown only when the value is exactly the string "true".
				String showTextView = CommonUtils.getStringFromJson(myFragmentObject, "ShowTextView", "false");
				
				// Child 0 is assumed to be a TextView; a failed cast is caught below and stops all
				// setup.
				TextView textViewFragment = (TextView) myLinearLayoutFragmentParent.getChildAt(0);
				
				if(showTextView.equals("true"))
				{
					textViewFragment.setVisibility(View.VISIBLE);
					textViewFragment.setText(CommonUtils.getStringFromJson(myFragmentObject, "TextViewString", ""));
				}
				else
				{
						textViewFragment.setVisibility(View.GONE);
				}
						
				// A missing array throws after the text view has been set, leaving every button as
				// it was.
				fragmentArray = myFragmentObject.getJSONArray("BarButtonInitJsonArray");
				
				for(int i = 0; i < fragmentArray.length(); i++)
				{
					fragmentObject = fragmentArray.getJSONObject(i);
					
					// Entry i drives child i+1. Entries beyond the last child get null and are
					// skipped. For example, 3 entries with 5 buttons set children 1 to 3 and leave
					// 4 and 5 untouched.
					RelativeLayout relativeLayoutFragmentView = (RelativeLayout) myLinearLayoutFragmentParent.getChildAt(i+1);
					
					if(relativeLayoutFragmentView != null)
					{
						// The plain tag holds the 1-based position that onClick uses to pick a
						// callback; the keyed tags hold the entry's Id and Tag strings.
						relativeLayoutFragmentView.setTag(i+1);	
						
						String viewId = CommonUtils.getStringFromJson(fragmentObject, "Id", "");
						relativeLayoutFragmentView.setTag(R.string.view_id,viewId);
						
						String click = CommonUtils.getStringFromJson(fragmentObject, "Tag", "");
						relativeLayoutFragmentView.setTag(R.string.view_click,click);
						
						TextView textViewFragmentViewName = (TextView) relativeLayoutFragmentView.getChildAt(TEXT_VIEW_ITEM_TITLE_POSITION);
						ImageView imageViewFragmentView = (ImageView) relativeLayoutFragmentView.getChildAt(IMAGE_VIEW_ITEM_IMAGE_POSITION);
						TextView textViewFragmentView = (TextView) relativeLayoutFragmentView.getChildAt(TEXT_VIEW_ITEM_SYMBOL_POSITION);
						
						//here visible state can be visible, gone or invisible
						if(CommonUtils.getStringFromJson(fragmentObject, "VisibleState", "gone").equals("visible"))
						{
							
							// Only "visible" sets content and a click listener. "invisible" keeps
							// the button's space, and any other value, including a missing one,
							// hides it with GONE.
							relativeLayoutFragmentView.setVisibility(View.VISIBLE);
							String backgroundImage = CommonUtils.getStringFromJson(fragmentObject, "BackgroundImage","");
							
							if(!backgroundImage.isEmpty())
							{
								// The drawable is resolved by name at run time; getIdentifier
								// returns 0 for an unknown name.
								int id = getResources().getIdentifier(myPackageName + ":drawable/" + backgroundImage, null, null);
								relativeLayoutFragmentView.setBackgroundResource(id);
							}
							
							String titleString = CommonUtils.getStringFromJson(fragmentObject, "ButtonTitle", "");
							
							if(titleString.isEmpty())
							{
								textViewFragmentViewName.setVisibility(View.GONE);								
							}
							else
							{
								textViewFragmentViewName.setVisibility(View.VISIBLE);
								textViewFragmentViewName.setText(titleString);
							}
							
							String imageName = CommonUtils.getStringFromJson(fragmentObject, "ButtonImage", "");
							
							// Without an image, the symbol text is shown instead. For example,
							// cuBottomViewHeight 120 gives 20dip and 80 gives 15dip.
							if(imageName.isEmpty())
							{
								imageViewFragmentView.setVisibility(View.GONE);

								textViewFragmentView.setVisibility(View.VISIBLE);
								textViewFragmentView.setText(CommonUtils.getStringFromJson(fragmentObject, "ButtonSymbol", ""));
								
								if(CommonUtils.cuBottomViewHeight >= 100)
								{
									textViewFragmentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
								}
								else
								{
									textViewFragmentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
								}
							}
							else
							{
								int id = getResources().getIdentifier(myPackageName + ":drawable/" + imageName, null, null);
								imageViewFragmentView.setImageResource(id);
								imageViewFragmentView.setVisibility(View.VISIBLE);

								textViewFragmentView.setVisibility(View.GONE);
							}
							
							// The listener reads the position and Id from the clicked view's tags,
							// not from loop variables. Positions above 5 do nothing. The Id value
							// is passed as the callback's button name argument.
							relativeLayoutFragmentView.setOnClickListener(new View.OnClickListener() 
							{
								@Override
								public void onClick(View v) {
									
									String viewId = v.getTag(R.string.view_id).toString();
									if(Integer.parseInt(v.getTag().toString()) == 1)
									{
										handler.FragmentButtonClickOneComplete(theFragmentString, viewId, v);
									}
									else if(Integer.parseInt(v.getTag().toString()) == 2)
									{
										handler.FragmentButtonClickTwoComplete(theFragmentString, viewId , v);
									}
									else if(Integer.parseInt(v.getTag().toString()) == 3)
									{
										handler.FragmentButtonClickThreeComplete(theFragmentString, viewId , v);
									}
									else if(Integer.parseInt(v.getTag().toString()) == 4)
									{
										handler.FragmentButtonClickFourComplete(theFragmentString, viewId, v);
									}
									else if(Integer.parseInt(v.getTag().toString()) == 5)
									{
										handler.FragmentButtonClickFiveComplete(theFragmentString, viewId, v);
									}
								}
							});
						}
						else if(CommonUtils.getStringFromJson(fragmentObject, "VisibleState", "gone").equals("invisible"))
						{
							relativeLayoutFragmentView.setVisibility(View.INVISIBLE);
						}
						else
						{
							relativeLayoutFragmentView.setVisibility(View.GONE);
						}
					}
				}
			} 
			catch (Exception e)
			{
				// Any failure ends the loop early; buttons configured before it keep their setup.
				e.printStackTrace();
			}
		}
	}
	// Callbacks to the host activity for the button clicks
	public interface FragmentButtonClickHandler {
		/**
		 * Each method receives the fragment's full JSON string, the button's Id value and the
		 * clicked view; One to Five match button positions 1 to 5.
		 */
		void FragmentButtonClickOneComplete(String theFragmentString,String theButtonName,View theView);
		void FragmentButtonClickTwoComplete(String theFragmentString,String theButtonName,View theView);
		void FragmentButtonClickThreeComplete(String theFragmentString,String theButtonName,View theView);
		void FragmentButtonClickFourComplete(String theFragmentString,String theButtonName,View theView);
		void FragmentButtonClickFiveComplete(String theFragmentString,String theButtonName,View theView);
	}
}
