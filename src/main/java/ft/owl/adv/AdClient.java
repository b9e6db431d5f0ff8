package ft.owl.adv;

import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Facade over the ad, user and image record stores and the remote ad server; each repository call
 * opens and closes its own store.
 */
public class AdClient {

	private AdsLocalRepository adsLocalRepository;

	private AdsRemoteAccess adsRemoteAccess;

	private AdsUserRepository adsUserRepository;

	private AdsImageRepository adsImageRepository;
	
	/**
	 * Set only by serveAd after the ad is marked displayed, and cleared at the start of each
	 * serveAd call, so a failed serve leaves clickToUrl returning null.
	 */
	private Pub lastAdServed; // last ad served, kept locally to validate redirect call to click url

	public AdClient() {
		adsLocalRepository = new AdsLocalRepository();
		adsRemoteAccess = new AdsRemoteAccess();
		adsUserRepository = new AdsUserRepository();
		adsImageRepository = new AdsImageRepository();

	}

	/**
	 * This method will delete all ads that have already been displayed and thus making space, it's called usually by the remaining methods
	 * when they realize that space is low
	 */
	public void deleteDisplayedAd() {
		Vector adsDisplayed = adsLocalRepository.getDiplayedAds();
		if (adsDisplayed != null) {
			// Each deleteAd call looks up other ads by name, so an image shared by several
			// displayed ads is kept until only one ad still refers to it.
			for (int i = 0; i < adsDisplayed.size(); i++) {
				deleteAd((Pub) adsDisplayed.elementAt(i));
			}
		}
	}

	/**
	 * Will delete an image from the image repository
	 * 
	 * @param image
	 */
	public void deleteImage(PubImage image) {
		if (image != null) {
			adsImageRepository.delete(image);
		}
	}

	/**
	 * Empties the image repository
	 * 
	 */
	public void deleteAllImages() {
		adsImageRepository.deleteRecStore();
	}

	/**
	 * Will delete an ad from the ads repository, and the corresponding image
	 * 
	 * @param ad
	 */
	public void deleteAd(Pub ad) {
		if (ad != null) {

			/* Find pub with that name, if there are no pubs with the same name 
			 * delete the img as well
			 */
			Pub pubToBeSearched = new Pub();
			pubToBeSearched.setName(ad.getName());			
			Vector adsFound = adsLocalRepository.searchAd(pubToBeSearched);
			// The image is removed only when this ad is the sole ad carrying its name, since ads
			// share images by file name.
			if (adsFound != null && adsFound.size() == 1){			
				/*Ads is the only pub found using that image, delete the image*/
				PubImage pubImageToBeSearched = new PubImage();
				pubImageToBeSearched.setFilename(ad.getName());
				Vector imageFound = adsImageRepository.searchImage(pubImageToBeSearched);
				if (imageFound != null && imageFound.size() == 1){
					adsImageRepository.delete((PubImage)imageFound.elementAt(0));
				}						
			}
			// The ad record is deleted after the image check, so the search above still counts
			// this ad among the matches.
			adsLocalRepository.delete(ad);
		}
	}

	/**
	 * Will empty the ads repository
	 * 
	 */
	public void deleteAllAds() {
		// Images go too, since every stored ad refers to an image by name and none would be left
		// to refer to them.
		adsLocalRepository.deleteRecStore();
		adsImageRepository.deleteRecStore();
	}

	/**
	 * Will delete a user from the user repository
	 * 
	 * @param user
	 */
	public void deleteUser(AdUser user) {
		adsUserRepository.delete(user);
	}

	/**
	 * Will erase the user table
	 * 
	 */
	public void deleteAllUsers() {
		adsUserRepository.deleteRecStore();
	}
	
	/**
	 * Builds the click URL from the last served ad and returns the server's redirect location;
	 * returns null when no ad was served or the ad belongs to another user.
	 */
	public String clickToUrl(String clickUrl, String emailAddress){
		String url = null;
		AdUser userToBeSearched = new AdUser();
		userToBeSearched.setEmailAddress(emailAddress);
		userToBeSearched = adsUserRepository.searchUser(userToBeSearched);
		
		if (lastAdServed == null){
			return null;
		}
		
		if (userToBeSearched != null && userToBeSearched.getCbIdentifier().equals(lastAdServed.getUserId())){
			StringBuffer sb = new StringBuffer();
			sb.append(clickUrl);
			sb.append("?cb=").append(lastAdServed.getUserId());
			sb.append("&n=").append(lastAdServed.getIdentifier());
			AdsRemoteResponse response = adsRemoteAccess.accessUrl(sb.toString(), lastAdServed.getCookie());
			url = response.getRedirectLocation();			
		}else{
			return null;
		}		
		return url;
	}

	public Pub serveAd(String emailAddress, String zoneid) {
		// Cleared first so that every early return leaves no stale ad for clickToUrl.
		lastAdServed = null;
		AdUser user = new AdUser();
		user.setEmailAddress(emailAddress);
		user = adsUserRepository.searchUser(user);
		if (adsUserRepository.getNumberOfAdUsers() != 0 && user != null) {
			/*
			 * Get the next ad for this user and zone from the local repository
			 */
			Pub nextAd = adsLocalRepository.getNextAd(user, zoneid);
			if (nextAd != null) {
				PubImage searchCriteria = new PubImage();
				System.out.println("next ad to be searched: "
						+ ", name: "
						+ nextAd.getName()
						+ ", id: "
						+ nextAd.getIdentifier()
						+ ", user: "
						+ nextAd.getUserId()					
						+ ", zone: "
						+ nextAd.getZoneId()
						+ ", datecreation: "
						+ nextAd.getDateCreation());
				searchCriteria.setFilename(nextAd.getName());
				Vector imagesFound = adsImageRepository
						.searchImage(searchCriteria);
				PubImage image = null;
				// Exactly one image must match the name; zero or several both mean the ad is not
				// served and stays unmarked.
				if (imagesFound != null && imagesFound.size() == 1) {
					image = (PubImage) imagesFound.elementAt(0);
				} else {
					System.out.println("Image not found");
					return null;
				}
				/*
				 * We got the image, let's mark the ad as displayed so no other
				 * ad is returned
				 */
				nextAd.setDateModification(System.currentTimeMillis());
				// Marked displayed and saved before returning, so getNextAd does not hand out the
				// same ad again and deleteDisplayedAd may later reclaim it.
				nextAd.setImageDisplayed(true);
				adsLocalRepository.updateAd(nextAd);
				// The image is attached after updateAd, so the content is not part of what is
				// saved with the ad.
				nextAd.setPubImage(image);
				lastAdServed = nextAd;
			} else {
				System.out.println("There are no available ads.");
			}
			return nextAd;
		} else {
			System.out.println("User not found");
		}
		return null;

	}

	/**
	 * Requests an ad from the remote ad server for the user and zone; if one is
	 * returned, the ad and the corresponding image are added to the
	 * pubRepository and imageRepository. In case the space is low on the ad or
	 * image table we will erase the displayed ads and try to free space in
	 * this way.
	 * 
	 * @param adServerUrl
	 * @param emailAddress
	 * @param zoneid
	 * @return
	 */
	public AdsRemoteResponse updateAds(String adServerUrl,
			String emailAddress, String zoneid) {
		// Thresholds are bytes free per store: 1024 for ads and 3072 for images. The user store
		// limit of 512 is only checked once one of these two is low.
		if (adsLocalRepository.getSpaceAvailable() < 1024
				|| adsImageRepository.getSpaceAvailable() < 3072) {
			System.err
					.println("Ads repository is low on space, deleting displayed ads to free space.");
			deleteDisplayedAd();

			if (adsLocalRepository.getSpaceAvailable() < 1024) {
				System.err.println("Ads repository is low on space, size: "
						+ adsLocalRepository.getSpaceAvailable());
				return null;
			} else if (adsImageRepository.getSpaceAvailable() < 3072) {
				System.err.println("Image repository is low on space, size: "
						+ adsImageRepository.getSpaceAvailable());
				return null;
			} else if (adsUserRepository.getSpaceAvailable() < 512) {
				System.err.println("User repository is low on space, size: "
						+ adsUserRepository.getSpaceAvailable());
				return null;
			}
		}
		AdUser user = new AdUser();
		user.setEmailAddress(emailAddress);
		user = adsUserRepository.searchUser(user);
		// No user registered, create one
		if (adsUserRepository.getNumberOfAdUsers() == 0 || user == null) {
			user = new AdUser();
			String userCookie = createRandomHexa();
			user.setCbIdentifier(userCookie);
			user.setEmailAddress(emailAddress);
			adsUserRepository.insertUser(user);
		}
		// The ad id is generated on the client, sent as n, and stored with the pub so clickToUrl
		// can send the same value back.
		String adId = createRandomHexa();
		adServerUrl = createURL(adServerUrl, zoneid, adId,
				user.getCbIdentifier());
		AdsRemoteResponse remoteResponse = adsRemoteAccess.accessUrl(adServerUrl);

		if (remoteResponse != null) {
			if (remoteResponse.getResponseCode() == HttpConnection.HTTP_OK) {
				/*
				 * Store the image only if no image with that file name is in
				 * the repository yet
				 */
				PubImage image = new PubImage();
				image.setFilename(remoteResponse.getFileName());
				// The count check lets the search be skipped when the store is empty.
				if (adsImageRepository.getNumberOfImages() == 0
						|| adsImageRepository.searchImage(image).size() == 0) {
					image.setContent(remoteResponse.getContent());
					adsImageRepository.insertImage(image);
				}
				
				/* Create the pub and save it to a local repostiory */
				Pub ad = responseToPub(remoteResponse,
						remoteResponse.getFileName(), zoneid, adId, user);
				this.adsLocalRepository.insertAd(ad);

			} else if (remoteResponse.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP) {
				
				String redirectUrl = remoteResponse.getRedirectLocation();
				// Takes the text between "filename=" and the next "&", or the end of the redirect URL,
				// for example ".../img?filename=a.gif&x=1" and ".../img?filename=a.gif" give "a.gif".
				int filenameStart = redirectUrl.indexOf("filename=") + "filename=".length();
				int filenameEnd = redirectUrl.indexOf("&", filenameStart);
				String filename = redirectUrl.substring(filenameStart, filenameEnd < 0 ? redirectUrl.length() : filenameEnd);
				remoteResponse.setFileName(filename);
				String cookie = remoteResponse.getCookie();
				
				PubImage image = new PubImage();
				image.setFilename(remoteResponse.getFileName());									
				
				if (adsImageRepository.getNumberOfImages() == 0 || adsImageRepository.searchImage(image).size() == 0){
					// The image is fetched only when it is not stored yet; otherwise the ad is
					// saved pointing at the existing image by the same name.
					remoteResponse = adsRemoteAccess.accessUrl(remoteResponse.getRedirectLocation(), cookie);				
					if (remoteResponse.getResponseCode() == HttpConnection.HTTP_OK) {
						
						/*
						 * Keep the cookie received with the redirect, it is
						 * stored with the pub
						 */
						remoteResponse.setCookie(cookie);
															
						image.setContent(remoteResponse.getContent());
						adsImageRepository.insertImage(image);
					} else {
						// Without its image the ad could never be served, so it is not stored
						return null;
					}
				}
				
				/* Create the pub and save it to a local repostiory */
				Pub ad = responseToPub(remoteResponse, filename, zoneid,
						adId, user);
				this.adsLocalRepository.insertAd(ad);
				remoteResponse.setFileName(filename);
				
			}
		}

		return remoteResponse;
	}

	private Pub responseToPub(AdsRemoteResponse remoteResponse,
			String filename, String zoneId, String adId, AdUser user) {
		Pub ad = null;
		if (remoteResponse != null) {
			ad = new Pub();
			ad.setUserId(user.getCbIdentifier());
			ad.setIdentifier(adId);
			ad.setContentType(remoteResponse.getContentType());
			ad.setDateCreation(remoteResponse.getDateCreation());
			ad.setDateModification(System.currentTimeMillis());
			ad.setName(filename);
			ad.setSize(remoteResponse.getSize());
			ad.setCookie(remoteResponse.getCookie());
			ad.setZoneId(zoneId);
		}
		return ad;
	}

	/* The original URL + the zoneid + the user id + the ad id */
	private String createURL(String adURL, String zoneid, String adId,
			String userCookie) {
		StringBuffer sb = new StringBuffer();

		sb.append(adURL);
		sb.append("?zoneid=").append(zoneid);
		sb.append("&");
		sb.append("cb=").append(userCookie);
		sb.append("&");
		sb.append("n=").append(adId);
		return sb.toString();
	}

	public static final String createRandomHexa() {
		// The longest string that this return will be 8 characters
		/*
		 * Generate a long random, add a timestamp, convert that to hex, and
		 * return it
		 */
		Random random = new Random();
		// Math.abs of Long.MIN_VALUE stays negative, and adding the timestamp may overflow, so the
		// hex string can start with '-'.
		long rand = Math.abs(random.nextLong());
		long timestamp = System.currentTimeMillis();
		rand += timestamp;
		String result = Long.toString(rand, 16);
		if (result.length() < 8) {
			StringBuffer sb = new StringBuffer(result);
			while (sb.length() < 8) {
				sb.append("a");
			}
			return sb.toString();
		} else if (result.length() == 8) {
			return result;
		} else {
			// Keeps the last 8 hex digits, which are the low 32 bits of the sum.
			return result.substring(result.length() - 8, result.length());
		}

	}

	private void getSpaceStatus() {
		System.out.println("Space occupied ads: "
				+ adsLocalRepository.getSpaceOccupied());
		System.out.println("Space occupied user: "
				+ adsUserRepository.getSpaceOccupied());
		System.out.println("Space occupied image: "
				+ adsImageRepository.getSpaceOccupied());

		System.out.println("Space available ads: "
				+ adsLocalRepository.getSpaceAvailable());
		System.out.println("Space available user: "
				+ adsUserRepository.getSpaceAvailable());
		System.out.println("Space available image: "
				+ adsImageRepository.getSpaceAvailable());
	}
}
