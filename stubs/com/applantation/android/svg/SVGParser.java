/*
 * Stand-in for the SVGParser class of the com.applantation.android.svg library, which no registry
 * serves: parsing and drawing are handed on to com.caverock:androidsvg.
 */
package com.applantation.android.svg;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

public class SVGParser {

	public static SVG getSVGFromResource(Resources resources, int resId) {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId).renderToPicture());
		} catch (SVGParseException e) {
			throw new IllegalArgumentException("Bad SVG resource " + resId, e);
		}
	}
}
