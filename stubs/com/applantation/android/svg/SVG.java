/*
 * Stand-in for the SVG class of the com.applantation.android.svg library, which no registry
 * serves: it holds the picture that SVGParser drew with com.caverock:androidsvg.
 */
package com.applantation.android.svg;

import android.graphics.Picture;

public class SVG {

	private final Picture picture;

	SVG(Picture picture) {
		this.picture = picture;
	}

	public Picture getPicture() {
		return picture;
	}
}
