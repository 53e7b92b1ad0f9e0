// Stand-in for ShowcaseConfig of MaterialShowcaseView (uk.co.deanwild:materialshowcaseview), which no registry
// here serves: the settings the app's AppShowcaseConfig extends.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    private boolean renderOverNavigationBar;
    private int maskColor = 0xDD000000;

    public boolean getRenderOverNavigationBar() {
        return renderOverNavigationBar;
    }

    public void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
        this.renderOverNavigationBar = renderOverNavigationBar;
    }

    public int getMaskColor() {
        return maskColor;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }
}
