/*
 * Shows a portrait-only instructions screen whose padding and text sizes scale with the shorter
 * screen side, with the body rendered from an HTML string resource.
 */
package com.pelnetia.dragonboll;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InstructionActivity extends Activity {

	private int mScreenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instruction);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		initView();
	}

	private void initView() {
		// From the shorter side: 1080 px gives 36 px padding, 108 px title and 54 px body, the
		// text sizes converted to sp.
		int padding = mScreenWidth / 30;
		LinearLayout instructionLayout = findViewById(R.id.instruction_layout);
		instructionLayout.setPadding(padding, padding, padding, padding);

		TextView instructionTitleTxt = findViewById(R.id.instruction_title);
		instructionTitleTxt.setTextSize(pixelsToSp(mScreenWidth / 10));
		instructionTitleTxt.setText("Instructions");

		TextView instructionContentTxt = findViewById(R.id.instruction_content);
		instructionContentTxt.setTextSize(pixelsToSp(mScreenWidth / 20));
		instructionContentTxt.setText(Html.fromHtml(getString(R.string.instruction_content)));

	}

	/**
	 * This method converts pixels to sp unit as per the device's scale density
	 * 
	 * @param px size in pixels
	 * @return size in sp
	 */
	private float pixelsToSp(float px) {
		// setTextSize takes sp and multiplies by scaledDensity, so dividing here makes the text
		// come out at the requested pixel size.
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}

}
