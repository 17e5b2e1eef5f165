package com.nornevik.wp.imageview;

/**
 * Told by ImageViewTouchBase when the picture is swiped: 1 for the next image, -1 for the previous.
 */
public interface MovePic {
	void moveNextOrPrevious(int delta);
}
