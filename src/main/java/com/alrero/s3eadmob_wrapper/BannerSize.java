/*
 * Enumerates banner sizes, with smart variants per orientation, a fluid size and an InvalidType
 * sentinel.
 */
package com.alrero.s3eadmob_wrapper;

enum BannerSize{
	BannerType,
    LargeBannerType,
    MediumRectangleType,
    FullBannerType,
    LeaderboardType,
    SkyscraperType,
    SmartBannerPortraitType,
    SmartBannerLandscapeType,
    FluidType,
    InvalidType
}
