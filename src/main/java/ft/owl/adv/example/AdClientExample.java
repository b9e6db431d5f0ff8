package ft.owl.adv.example;

import javax.microedition.midlet.MIDlet;

import ft.owl.adv.AdClient;
import ft.owl.adv.AdsRemoteResponse;
import ft.owl.adv.Pub;

/**
 * Example MIDlet: fetches an ad for the user and zone set in its descriptor, serves it and
 * follows its click, printing each result, then ends.
 */
public class AdClientExample extends MIDlet {

	protected void startApp() {
		String emailAddress = getAppProperty("Ad-User-Email");
		String zoneId = getAppProperty("Ad-Zone-Id");
		AdClient adClient = new AdClient();

		// Fetching first gives serveAd below an ad to find for this user and zone.
		AdsRemoteResponse response = adClient.updateAds(getAppProperty("Ad-Server-Url"), emailAddress, zoneId);
		if (response != null) {
			System.out.println("Ad server answered: " + response.getResponseCode() + ", file name: "
					+ response.getFileName());
		} else {
			System.out.println("No ad was stored");
		}

		Pub ad = adClient.serveAd(emailAddress, zoneId);
		if (ad != null) {
			System.out.println("Served ad: " + ad.getName() + ", ad id: " + ad.getIdentifier() + ", image: "
					+ ad.getPubImage().getContent().length + " bytes");
		} else {
			System.out.println("No ad was served");
		}

		// Prints null unless serveAd above has served this user an ad.
		System.out.println("Click goes to: " + adClient.clickToUrl(getAppProperty("Ad-Click-Url"), emailAddress));
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
