/*
 * Lists the four styleable attributes an ActionButton view reads, in order, with constants giving
 * each attribute's position in that array for lookups in the obtained typed array.
 */
package com.zenveren.component.actionbutton;

public final class ActionButtonResources {
	public static final class ActionButtonStyleable {
		public static final int[] ActionButton = {
				R.attr.colorFilter, R.attr.colorFilterPressed, R.attr.colorFilterProgress, R.attr.progressBarStyle
		};
		public static final int ActionButton_colorFilter = 0;
		public static final int ActionButton_colorFilterPressed = 1;
		public static final int ActionButton_colorFilterProgress = 2;
		public static final int ActionButton_progressBarStyle = 3;


	}

}
