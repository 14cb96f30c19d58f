// Stand-in for the ad banner SDK's view, which can't be had: a plain view that keeps the banner
// kinds it is set to and shows no ads.
package ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View {
    int campaignSmallBanner, campaignWebBanner, omikujiSmallBanner, omikujiBackground;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getBannerHeight() {
        return getHeight();
    }

    public void setCampaignSmallBanner(int kind) {
        campaignSmallBanner = kind;
    }

    public void setCampaignWebBanner(int kind) {
        campaignWebBanner = kind;
    }

    public void setOmikujiSmallBanner(int kind) {
        omikujiSmallBanner = kind;
    }

    public void setOmikujiBackground(int kind) {
        omikujiBackground = kind;
    }
}
