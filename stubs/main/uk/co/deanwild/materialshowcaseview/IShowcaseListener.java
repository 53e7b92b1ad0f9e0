// Stand-in for IShowcaseListener of MaterialShowcaseView (uk.co.deanwild:materialshowcaseview), which no registry
// here serves: told when a showcase is displayed and dismissed.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {

    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
