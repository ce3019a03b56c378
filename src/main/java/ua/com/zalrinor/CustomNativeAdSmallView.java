/*
 * Embeds a small native-ad layout in a FrameLayout and fills it from a Google Mobile Ads NativeAd.
 * Each constructor inflates the layout and caches its NativeAdView. bind then looks up each asset
 * view under that NativeAdView and registers it. It fills the view, or hides it when the ad lacks
 * that asset, and finally hands the ad to the NativeAdView, so bind is called after construction
 * for each ad shown.
 */
package ua.com.zalrinor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class CustomNativeAdSmallView extends FrameLayout {

    /**
     * Root NativeAdView of the inflated layout; bind looks up every asset view beneath it and
     * registers them on it.
     */
    private NativeAdView adView;

    public CustomNativeAdSmallView(Context context) {
        super(context);
        init(context);
    }

    public CustomNativeAdSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true makes this FrameLayout the parent, so findViewById on the next line
        // searches the freshly inflated views.
        LayoutInflater.from(context).inflate(R.layout.custom_native_ad_small, this, true);
        adView = findViewById(R.id.native_ad_view);
    }

    public void bind(NativeAd ad) {
        // Set the headline view
        TextView headlineView = adView.findViewById(R.id.ad_headline);
        adView.setHeadlineView(headlineView);
        // The headline is set with no null check and is never hidden, unlike every other text
        // asset below.
        headlineView.setText(ad.getHeadline());

        // Set body
        TextView bodyView = adView.findViewById(R.id.ad_body);
        adView.setBodyView(bodyView);
        // Optional assets follow one pattern: fill and set VISIBLE when present, GONE when absent;
        // the explicit VISIBLE matters because an earlier bind on this view may have set GONE.
        if (ad.getBody() != null) {
            bodyView.setText(ad.getBody());
            bodyView.setVisibility(VISIBLE);
        } else {
            bodyView.setVisibility(GONE);
        }
        // Set icon
        ImageView iconView = adView.findViewById(R.id.ad_app_icon);
        adView.setIconView(iconView);
        if (ad.getIcon() != null) {
            iconView.setImageDrawable(ad.getIcon().getDrawable());
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
        }

        // Setting the Media View
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);
        if (ad.getMediaContent() != null ) {
            mediaView.setMediaContent(ad.getMediaContent());
            mediaView.setVisibility(VISIBLE);
        } else {
            mediaView.setVisibility(GONE);
        }

        // Set call to action
        Button callToActionView = adView.findViewById(R.id.ad_call_to_action);
        adView.setCallToActionView(callToActionView);
        if (ad.getCallToAction() != null) {
            callToActionView.setText(ad.getCallToAction());
            callToActionView.setVisibility(VISIBLE);
        } else {
            callToActionView.setVisibility(GONE);
        }

        // Set advertiser
        TextView advertiserView = adView.findViewById(R.id.ad_advertiser);
        adView.setAdvertiserView(advertiserView);
        if (ad.getAdvertiser() != null) {
            advertiserView.setText(ad.getAdvertiser());
            advertiserView.setVisibility(VISIBLE);
        } else {
            advertiserView.setVisibility(GONE);
        }

        // Set star rating
        RatingBar starRatingView = adView.findViewById(R.id.ad_rating);
        adView.setStarRatingView(starRatingView);
        if (ad.getStarRating() != null) {
            // getStarRating gives a Double, converted to the float RatingBar takes.
            starRatingView.setRating(ad.getStarRating().floatValue());
            starRatingView.setVisibility(VISIBLE);
        } else {
            starRatingView.setVisibility(GONE);
        }

        // Ad choices
        AdChoicesView adChoicesView = adView.findViewById(R.id.ad_choices_view);
        adView.setAdChoicesView(adChoicesView);
        adChoicesView.setVisibility(VISIBLE);

        // Called after all asset views are registered, so they are already in place when the ad is
        // attached to the NativeAdView.
        adView.setNativeAd(ad);
    }
}
