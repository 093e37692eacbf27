// Stand-in for the statistics / ad SDK behind com.solsanix.cgsdk (b.a.a.*, b.b.a.*), which has no published name: only the members this app calls.
package b.b.a;

/** Would take the app info of an ad fetch; AdFetchTask fetches nothing, so it is never answered. */
public class AdInitCallback {

    public AdInitCallback(AdMediator mediator, String channel) {
    }
}
