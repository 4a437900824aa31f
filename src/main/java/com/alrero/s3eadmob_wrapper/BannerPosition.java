/*
 * Lists the six screen positions a banner can be placed at.
 */
package com.alrero.s3eadmob_wrapper;

enum BannerPosition{
	AdPositionTop,
    AdPositionBottom,
    AdPositionTopLeft,
    AdPositionTopRight,
    AdPositionBottomLeft,
    AdPositionBottomRight
}
