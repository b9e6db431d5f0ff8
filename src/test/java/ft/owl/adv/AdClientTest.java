/*
 * Runs AdClient end to end inside MicroEmulator against the local ad server in stubs/adserver.
 * Each test installs empty in-memory record stores and starts a server on a free port. It then
 * fetches ads through updateAds and reads the three repositories directly to check what the client
 * wrote. Serve, click and delete calls are then checked against those stored records.
 */
package ft.owl.adv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

import adserver.AdServer;

/**
 * AdClient's jobs in MicroEmulator, with empty record stores in memory, against the ad server
 * stand-in on a free port of this machine.
 */
public class AdClientTest {

	/**
	 * Holds ads.txt and the banner files; the server reads its banner list here, and fileBytes
	 * compares stored images against these files.
	 */
	static final File STAND_IN = new File("stubs/adserver");
	static final String EMAIL = "reader@example.com";

	AdServer server;
	String adUrl;
	String clickUrl;
	AdClient client = new AdClient();
	AdsLocalRepository ads = new AdsLocalRepository();
	AdsImageRepository images = new AdsImageRepository();
	AdsUserRepository users = new AdsUserRepository();

	@Before
	public void startHostAndServer() throws Exception {
		// A fresh memory record store manager for each test keeps records from leaking between
		// tests.
		new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
		// Port 0 lets the system choose a free port, and getPort reads it back so both URLs point
		// at it.
		server = new AdServer(0, STAND_IN);
		adUrl = "http://127.0.0.1:" + server.getPort() + "/ad";
		clickUrl = "http://127.0.0.1:" + server.getPort() + "/click";
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Fetches one ad, a moment after the one before so that ads sort by their time. */
	AdsRemoteResponse fetch(String url, String zone) throws InterruptedException {
		// The serve-order test relies on this gap: it expects the ad fetched first to be served
		// first.
		Thread.sleep(5);
		return client.updateAds(url, EMAIL, zone);
	}

	static byte[] fileBytes(String name) throws Exception {
		return Files.readAllBytes(new File(STAND_IN, name).toPath());
	}

	@Test
	public void fetchFollowsRedirectAndStoresUserImageAndAd() throws Exception {
		// The ad URL answers 302 to /image; the 200 and file name come from the image after the
		// redirect is followed.
		AdsRemoteResponse response = fetch(adUrl, "2");
		assertEquals(200, response.getResponseCode());
		assertEquals("banner3.gif", response.getFileName());

		assertEquals(1, users.getNumberOfAdUsers());
		AdUser user = (AdUser) users.getAllUsers().elementAt(0);
		assertEquals(EMAIL, user.getEmailAddress());
		// This eight-character id is what the server echoes back as the uid cookie, checked below.
		assertEquals(8, user.getCbIdentifier().length());

		Vector stored = images.getAllImages();
		assertEquals(1, stored.size());
		assertEquals("banner3.gif", ((PubImage) stored.elementAt(0)).getFilename());
		assertArrayEquals(fileBytes("banner3.gif"), ((PubImage) stored.elementAt(0)).getContent());

		Pub ad = (Pub) ads.getAllAds().elementAt(0);
		assertEquals("banner3.gif", ad.getName());
		assertEquals(user.getCbIdentifier(), ad.getUserId());
		assertEquals("2", ad.getZoneId());
		assertEquals(8, ad.getIdentifier().length());
		assertEquals("uid=" + user.getCbIdentifier() + ";", ad.getCookie());

		// The same banner again: a new ad for the same user, the image stored once
		assertEquals(302, fetch(adUrl, "2").getResponseCode());
		assertEquals(2, ads.getNumberOfAds());
		assertEquals(1, images.getNumberOfImages());
		assertEquals(1, users.getNumberOfAdUsers());

		// A zone with no banner stores nothing
		assertEquals(0, fetch(adUrl, "9").getResponseCode());
		assertEquals(2, ads.getNumberOfAds());
		assertEquals(1, images.getNumberOfImages());

		// A banner whose image is not sent stores no ad either
		assertNull(fetch(adUrl, "3"));
		assertEquals(2, ads.getNumberOfAds());
	}

	@Test
	public void fetchStoresAnImageThatTheServerSendsAtOnce() throws Exception {
		// Requesting the image path directly skips the /ad redirect; the server answers 200 with
		// the bytes and the uid cookie at once.
		String imageUrl = "http://127.0.0.1:" + server.getPort() + "/banner1.gif";
		assertEquals(200, fetch(imageUrl, "1").getResponseCode());
		assertEquals(1, ads.getNumberOfAds());
		assertEquals(1, images.getNumberOfImages());

		Pub served = client.serveAd(EMAIL, "1");
		assertArrayEquals(fileBytes("banner1.gif"), served.getPubImage().getContent());
	}

	@Test
	public void serveGivesTheOldestUndisplayedAdOfUserAndZone() throws Exception {
		fetch(adUrl, "1");
		fetch(adUrl, "2");
		fetch(adUrl, "1");
		// An address with no stored user gets no ad.
		assertNull(client.serveAd("stranger@example.com", "1"));

		// Zone 1 was fetched first and third, so its ads are banner1 then banner2; the zone-2 ad
		// in between is never served here.
		Pub first = client.serveAd(EMAIL, "1");
		assertEquals("banner1.gif", first.getName());
		assertArrayEquals(fileBytes("banner1.gif"), first.getPubImage().getContent());
		assertEquals("banner2.gif", client.serveAd(EMAIL, "1").getName());
		assertNull(client.serveAd(EMAIL, "1"));
		assertNull(ads.getNextAd((AdUser) users.getAllUsers().elementAt(0), "1"));

		Pub searched = new Pub();
		searched.setIdentifier(first.getIdentifier());
		// serveAd writes the displayed flag back to the store, so a search by identifier sees it.
		assertEquals(true, ((Pub) ads.searchAd(searched).elementAt(0)).isImageDisplayed());
	}

	@Test
	public void clickGivesTheDestinationOfTheServedBanner() throws Exception {
		fetch(adUrl, "2");
		// Nothing has been served yet, so there is no ad to click.
		assertNull(client.clickToUrl(clickUrl, EMAIL));

		client.serveAd(EMAIL, "2");
		// The server redirects the click to the banner's destination only when the cookie carries
		// the matching uid.
		assertEquals("http://www.example.com/games", client.clickToUrl(clickUrl, EMAIL));
		assertNull(client.clickToUrl(clickUrl, "stranger@example.com"));
	}

	@Test
	public void reclaimDeletesDisplayedAdsAndTheirLastImage() throws Exception {
		fetch(adUrl, "2");
		fetch(adUrl, "2");
		fetch(adUrl, "1");

		client.serveAd(EMAIL, "2");
		// The first displayed zone-2 ad goes, but banner3.gif stays because the second zone-2 ad
		// still uses it.
		client.deleteDisplayedAd();
		assertEquals(2, ads.getNumberOfAds());
		assertEquals(2, images.getNumberOfImages());

		client.serveAd(EMAIL, "2");
		// Now the last ad using banner3.gif is gone, so its image is deleted too.
		client.deleteDisplayedAd();
		assertEquals(1, ads.getNumberOfAds());
		assertEquals("banner1.gif", ((Pub) ads.getAllAds().elementAt(0)).getName());
		assertEquals(1, images.getNumberOfImages());
		assertEquals("banner1.gif", ((PubImage) images.getAllImages().elementAt(0)).getFilename());
	}

	@Test
	public void deleteCallsEmptyTheirStores() throws Exception {
		fetch(adUrl, "1");
		fetch(adUrl, "1");
		// Two zone-1 fetches store two different banners, so one image left means deleteAd also
		// removed that ad's image.
		client.deleteAd((Pub) ads.getAllAds().elementAt(0));
		assertEquals(1, ads.getNumberOfAds());
		assertEquals(1, images.getNumberOfImages());

		client.deleteImage((PubImage) images.getAllImages().elementAt(0));
		assertEquals(0, images.getNumberOfImages());
		client.deleteUser((AdUser) users.getAllUsers().elementAt(0));
		assertEquals(0, users.getNumberOfAdUsers());

		fetch(adUrl, "2");
		// deleteAllAds empties the image store as well.
		client.deleteAllAds();
		assertEquals(0, ads.getNumberOfAds());
		assertEquals(0, images.getNumberOfImages());

		fetch(adUrl, "2");
		// Deleting all images and users leaves the ad record in place.
		client.deleteAllImages();
		client.deleteAllUsers();
		assertEquals(0, images.getNumberOfImages());
		assertEquals(0, users.getNumberOfAdUsers());
		assertEquals(1, ads.getNumberOfAds());
	}

	@Test
	public void repositoriesSearchAndUpdateStoredRecords() throws Exception {
		fetch(adUrl, "1");
		fetch(adUrl, "2");
		fetch(adUrl, "1");
		assertEquals(3, ads.getAllAds().size());
		AdUser user = new AdUser();
		user.setEmailAddress("READER@example.com");
		// The lookup matches the stored lower-case address, so email matching ignores case.
		user = users.searchUser(user);
		assertNotNull(user);

		// One to four criteria: the name ignoring case, then user and zone, then all of them
		Pub criteria = new Pub();
		criteria.setName("BANNER3.GIF");
		assertEquals(1, ads.searchAd(criteria).size());
		Pub stored = (Pub) ads.searchAd(criteria).elementAt(0);
		criteria = new Pub();
		criteria.setUserId(user.getCbIdentifier());
		criteria.setZoneId("1");
		assertEquals(2, ads.searchAd(criteria).size());
		criteria.setName("banner2.gif");
		assertEquals(1, ads.searchAd(criteria).size());
		// Criteria are combined; the zone-2 ad's identifier cannot also match zone 1, so nothing
		// is found.
		criteria.setIdentifier(stored.getIdentifier());
		assertEquals(0, ads.searchAd(criteria).size());

		stored.setImageDisplayed(true);
		// updateAd persists the flag, so the only zone-2 ad is no longer served.
		ads.updateAd(stored);
		assertNull(client.serveAd(EMAIL, "2"));

		PubImage image = new PubImage();
		image.setFilename("banner3.gif");
		image.setContent(new byte[] { 1, 2, 3 });
		// The image is matched by file name and its bytes are replaced; the count stays at three.
		images.updateImage(image);
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((PubImage) images.searchImage(image).elementAt(0)).getContent());
		assertEquals(3, images.getNumberOfImages());

		user.setCbIdentifier("0000beef");
		// The user is found by email, so changing the identifier still finds and updates the same
		// record.
		users.updateUser(user);
		assertEquals("0000beef", users.searchUser(user).getCbIdentifier());
	}
}
