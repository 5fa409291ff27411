// Stand-in for com.applantation.android.svg.SVG (svg-android): the type of a menu item's icon; the
// project calls none of its members.
package com.applantation.android.svg;

public class SVG {
}
