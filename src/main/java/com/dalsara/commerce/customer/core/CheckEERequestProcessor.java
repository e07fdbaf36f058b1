/*
 * Decides on each request, after the base processor accepts it, whether the requested host may use
 * the Enterprise features, and records the outcome as Boolean and string flags in a HashMap. The
 * main path caches one such map per server name in the application attribute "lKMs" and rebuilds
 * it when the cached result is not true, when its recheck time has passed, or when no cache
 * exists. A rebuild picks the configured key for the host, checks its hash, type and expiration,
 * and stores the map in request and application scope. When the host is not licensed, the request
 * gets a settings copy with those features switched off and the session layout is reset to the
 * default. The legacy method keeps a single application-wide map and flag instead, also checks the
 * customer URL hosts, and swaps the application-wide settings.
 */
package com.dalsara.commerce.customer.core;

import com.dalsara.commerce.businessobjects.core.BusinessObjectFactory;
import com.dalsara.commerce.businessobjects.core.Settings;
import com.dalsara.commerce.daos.core.DAOFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;

public class CheckEERequestProcessor extends BaseRequestProcessor
{

        /**
         * Returns false only when the base processor does; otherwise it always returns true, so
         * the license result affects only request, session and application attributes, never
         * whether the request continues.
         */
        @Override
public boolean sscOnPreRequestEnd(HttpServletRequest request, HttpServletResponse response)
{
	if (!super.sscOnPreRequestEnd(request, response))
		return false;
	
	int recheck=0;
	Calendar recheckAfter=null;
	Boolean ssvalid=null;
	String serverName=request.getServerName();
	HashMap lKMs;
	HashMap lKM;
	// Results are keyed by the request's server name, so each host served by the same application
	// keeps its own cached outcome.
	if ((lKMs=(HashMap)request.getSession().getServletContext().getAttribute("lKMs"))!=null) {
		if ((lKM=(HashMap)lKMs.get(serverName))!=null) {
			Calendar now=Calendar.getInstance();
			// recheckAfter is written by checkLicenseExpiration as 30 days before expiry; once now
			// passes it, a cached valid result is rebuilt on every request until the key is
			// replaced.
			if ((recheckAfter=(Calendar)lKM.get("recheckAfter"))!=null) {
				if (now.after(recheckAfter))  {
					recheck=1;
				}
			}
			// The cached map is exposed to the request even when it is about to be rebuilt; a
			// rebuild overwrites this attribute.
			request.setAttribute("lKM", lKM);
			ssvalid=(Boolean)lKM.get("licenseKeyValid");
		}
	}
	Boolean alreadyProcessedInRequest=(Boolean)request.getAttribute("alreadyProcessedInRequest");
	Settings defaultSettings=(Settings)request.getSession().getServletContext().getAttribute("settings");
	boolean skipCheck;
	// Skips when a cached true result is not yet due for recheck, when this request already ran
	// the check (the flag set below), or when no settings exist, since the rebuild reads the same
	// attribute and calls methods on it. A cached false or missing result is rebuilt on every
	// request.
	if ((recheck==0 && ssvalid!=null && ssvalid.booleanValue())||(alreadyProcessedInRequest!=null && alreadyProcessedInRequest.booleanValue()) || (defaultSettings==null)) {
		skipCheck=true;
	} else {
		skipCheck=false;
	}
	if (!skipCheck) {
		// Set before any work so that a second call within the same request takes the skip branch.
		request.setAttribute("alreadyProcessedInRequest", new Boolean(true));
		lKM = new HashMap();

		// Same application attribute as defaultSettings, which the skip test has already shown to
		// be non-null.
		Settings settings=(Settings)request.getSession().getServletContext().getAttribute("settings");
		boolean licenseEnterpriseEdition=false;
		String licenseKeys=null;
		String licenseKey=null;
		// With no key configured, the format counts as valid but licenseEnterpriseEdition stays
		// false, so the features are still disabled.
		if (isNullOrEmpty((licenseKeys=settings.getValue("licenseKey")))) {
			lKM.put("licenseValidFormat", new Boolean(true));
		} else if (isNullOrEmpty((licenseKey=selectLicenseKeyForServer(licenseKeys, serverName)))) {
			lKM.put("licenseValidFormat", new Boolean(false));
		} else {
			// selectLicenseKeyForServer only returns keys with exactly five pipe-separated fields,
			// so indexes 0 to 4 below are in range: hash, domain, staging domain, type and
			// expiration.
			String[] keyStr=licenseKey.split("\\|");
			String[] ksp=null;
			String licenseKeyHash=(ksp=licenseKey.split("\\|"))[0];
			// hashed key = MD5(SHA-256(string-to-hash))
			// string-to-hash=(domain|staging-domain|type|expiration|salt)
			String stringToHash=ksp[1]+"|"+ksp[2]+"|"+ksp[3]+"|"+ksp[4]+"|"+"c"+"-"+"aYUWacr"+"*"+"daZ5cHAgUs";
			String hashedKey=null;
			// md5Hex is applied to the hex text of the SHA-256 digest, not to its raw bytes; the
			// result is compared with field 0 ignoring case.
			hashedKey=new String(DigestUtils.md5Hex(DigestUtils.sha256Hex(stringToHash)));
			// test for Enterprise edition, and if the hash matches
			boolean validLicenseKey = ksp[3].equalsIgnoreCase("E") && licenseKeyHash.equalsIgnoreCase(hashedKey);
			lKM.put("licenseCheck", hashedKey);
			lKM.put("licenseType", ksp[3]);
			lKM.put("licenseValidFormat", new Boolean(validLicenseKey));
			// check the expiration date
			boolean validExpiration = checkLicenseExpiration(keyStr[4], lKM);
			// Both the hash/type test and the date test must pass; an expired key with a correct
			// hash is still not Enterprise.
			licenseEnterpriseEdition = (validLicenseKey) && (validExpiration);
			lKM.put("licenseEnterpriseEdition", new Boolean(licenseEnterpriseEdition));
		}
		
        // Only records whether the enterprise classes are present; the result does not change
        // licenseEnterpriseEdition here.
        checkEnterpriseArtifacts(lKM);
		if (!licenseEnterpriseEdition) {
			// disable the enterprise features for this request
			lKM.put("licenseKeyValid", new Boolean(false));
			// Only this request sees the altered settings; the application-wide settings object is
			// left in place.
			disableSettingsInRequestScope(request);
			Settings newSettings=null;
			// defaultLayout is read from the application settings, which the request-scoped copy
			// does not alter for this key.
			String dL=(newSettings=(Settings)request.getSession().getServletContext().getAttribute("settings")).getValue("defaultLayout");
			synchronized(request.getSession()) {
				request.getSession().setAttribute("currentLayout", dL);
			}
		} else if (!isLocalHost(request.getServerName())) {
			// all is good
			synchronized(request.getSession().getServletContext()) {
				// A licensed key on a local host reaches neither branch, so licenseKeyValid stays
				// unset and the skip test fails, rebuilding the map on every request from that
				// host.
				lKM.put("licenseKeyValid", new Boolean(true));
			}
		}
		// The shared map is read, updated and written back under the context lock, so concurrent
		// requests for different hosts do not lose each other's entries; the entry for this host
		// is replaced.
		synchronized(request.getSession().getServletContext()) {
			lKMs=null;
			if ((lKMs=(HashMap)request.getSession().getServletContext().getAttribute("lKMs"))==null) {
				lKMs=new HashMap();
			}
			lKMs.put(request.getServerName(), lKM);
			request.getSession().getServletContext().setAttribute("lKMs", lKMs);
		}
		request.setAttribute("lKM", lKM);

	}
	
	return true;
}
	/**
	From among the whitespace-separated license keys, pick the one with the latest expiration date
	that was generated for this server. If the server name is local, any key qualifies.
	@return the matching key with the latest expiration date, or an empty string
	*/
	private String selectLicenseKeyForServer(String licenseKeys, String serverName) {
		// Lets any key qualify on a local host, and otherwise only a key whose domain or staging
		// domain field equals serverName exactly.
		if (licenseKeys==null || licenseKeys.length()<=0) {
			return "";
		}
		String bestKey = "";
		boolean localhost=isLocalHost(serverName);
		// Starts empty, so the first qualifying key with a non-empty expiration field always wins
		// the first comparison.
		String bestKeyExpiration="";
		String[] licenseKeyArr=licenseKeys.split("\\s+");
		for (int i=0; i<licenseKeyArr.length;i++) {
			boolean validLicense=false;
			String cL=licenseKeyArr[i];
			// Tokens without exactly five fields are ignored, which is what makes the indexing
			// below safe.
			if (!isNullOrEmpty(cL) && cL.split("\\|").length==5) {
				validLicense=true;
			}
			if (validLicense) {
				String[] xL=licenseKeyArr[i].split("\\|");
				// Expirations are compared as strings; for fixed-width yyyyMMdd text this matches
				// date order. The test is strictly greater, so among keys with equal dates the
				// earliest listed is kept.
				if (localhost && xL[4].compareTo(bestKeyExpiration)>0) {
					bestKey=licenseKeyArr[i];
					bestKeyExpiration=xL[4];
				} else if ((serverName.equals(xL[1]) || serverName.equals(xL[2])) && xL[4].compareTo(bestKeyExpiration)>0) {
					// the license key was generated for this server
					bestKey=licenseKeyArr[i];
					bestKeyExpiration=xL[4];
				}
			}
		}
		return bestKey;
	}
	private static boolean isNullOrEmpty(String str) {
		if (str==null || str.length()==0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the raw expiration and the resulting flags into lKM and returns whether the date
	 * still allows Enterprise use. Past expiry plus 30 days the license is expired; between expiry
	 * and that point it is in a grace period but valid; within the 30 days before expiry it is
	 * about to expire but valid; before that it is valid. An unparsable date returns false and
	 * stores no recheckAfter.
	 */
	private static boolean checkLicenseExpiration(String expirationDate, HashMap lKM) {
		lKM.put("licenseExpiration", expirationDate);
		boolean validExpiration = false;
		try {
			Calendar licenseExpiration=null;
			Calendar recheckAfter=null;
			Calendar gracePeriod=null;
			// The parsed date is midnight at the start of that day in the default time zone, so a
			// request at noon on the expiry day already falls in the grace period.
			Date x = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(expirationDate);
			Calendar now	= Calendar.getInstance();
			// Cloning now gives a calendar with the default zone and settings; setTimeInMillis
			// then replaces only its time.
			licenseExpiration=(Calendar)now.clone();
			licenseExpiration.setTimeInMillis(x.getTime());

			recheckAfter=(Calendar)licenseExpiration.clone();
			recheckAfter.add(Calendar.DATE, -30); // 30 days before expiration
			gracePeriod=(Calendar)licenseExpiration.clone();
			gracePeriod.add(Calendar.DATE, 30); // 30 day grace period
			if (now.after(gracePeriod)) {
				// eliminate Enterprise features once the grace period is over
				lKM.put("licenseExpired", new Boolean(true));
			} else if (now.after(licenseExpiration)) {
				lKM.put("licenseGracePeriod", new Boolean(true));
				validExpiration = true;
			} else if (now.after(recheckAfter)){
				// about to expire
				lKM.put("licenseAboutToExpire", new Boolean(true));
				validExpiration = true;
			} else {
				validExpiration = true;
			}
			// Stored even for an expired key; that time is then in the past, so the caller's
			// recheck test is always true for it.
			lKM.put("recheckAfter", recheckAfter);
		} catch (ParseException pe) {
			// invalid date
			lKM.put("licenseExpirationValidFormat", new Boolean(false));
		}
		lKM.put("licenseValidExpiration", new Boolean(validExpiration));
		return (validExpiration);
	}

    /**
     * Class.forName loads the named class through the caller's class loader; its absence is
     * recorded as enterpriseArtifactsExist false.
     */
    private static boolean checkEnterpriseArtifacts(HashMap lKM) {
        boolean em=true;
        try {
                Class.forName("com.dalsara.commerce.businessobjects.order.BasicInventoryProcessor");
        } catch (ClassNotFoundException e) {
                em=false;
        }
        lKM.put("enterpriseArtifactsExist", new Boolean(em));
        return em;
    }

	
	/**
	 * Builds overrides that turn the Enterprise features off, applies them to a copy of the
	 * application settings, and installs the copy under the request's settings, settingsBean and
	 * businessObjectFactory. The application-wide settings object is only read.
	 */
	protected void disableSettingsInRequestScope(HttpServletRequest request) {
		HashMap defaultSettings=new HashMap();
		defaultSettings.put("trackInventory", "0");
		defaultSettings.put("advancedSearchOn", "0");
		defaultSettings.put("advancedSearchCategory", "0");
		defaultSettings.put("advancedSearchManufacturer", "0");
		defaultSettings.put("advancedSearchProductList", "0");
		defaultSettings.put("allowSavedCarts", "0");
		defaultSettings.put("allowReorders", "0");
		defaultSettings.put("allowCustomerWishLists", "0");
		defaultSettings.put("enableProductReviews", "0");
		defaultSettings.put("displayEstimatedShippingOnCartPage", "0");
		defaultSettings.put("logRequestsToDatabase", "0");
		// Blank rather than "0", unlike the other overrides.
		defaultSettings.put("giftCertificateAmountAttributeCode", "");
		defaultSettings.put("recordEmailsInDatabase", "0");
		defaultSettings.put("useSendGrid", "0");
		// The context lock is held while the shared settings are read and copied.
		synchronized(request.getSession().getServletContext()) {
			Settings defSettings=(Settings)request.getSession().getServletContext().getAttribute("settings");
			try {
				Settings newSettings=null;
				newSettings=defSettings.copyAndAlter(defaultSettings);
				// The override map itself is exposed so that pages can tell which settings were
				// altered.
				request.setAttribute("alteredSettings", defaultSettings);
				request.setAttribute("settings",newSettings);
				request.setAttribute("settingsBean",newSettings);
				BusinessObjectFactory bof=(BusinessObjectFactory)request.getAttribute("businessObjectFactory");
				bof.setSettings(newSettings);
			} catch (Exception me) {
				
			}
		}
	}
	
	private static boolean isLocalHost(String serverName) {
		if (serverName!=null && (serverName.indexOf(".")==-1 ||  serverName.startsWith("192.168.") || serverName.startsWith("10.") || serverName.equals("127.0.0.1"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces the settings application-wide under both attribute names and in the DAO factory,
	 * then in the request and its business object factory. Only the legacy method calls it, and
	 * only while holding the context lock.
	 */
	private static void applySettings(Settings newSettings, HttpServletRequest request) {
		request.getSession().getServletContext().setAttribute("settingsBean", newSettings);
		request.getSession().getServletContext().setAttribute("settings", newSettings);
		DAOFactory dAoFactory=(DAOFactory)request.getSession().getServletContext().getAttribute("daoFactory");
		dAoFactory.setSettings(newSettings);
		request.setAttribute("settings", newSettings);
		BusinessObjectFactory bofX=(BusinessObjectFactory)request.getAttribute("businessObjectFactory");
		bofX.setSettings(newSettings);
	}

    /**
     * Keeps one application-wide result map "lKM" and a Boolean flag in application scope instead
     * of per-host entries. It rechecks when the flag is missing or false or when recheckAfter has
     * passed, at most once per request, and unlike the main path it requires the server name and
     * both customer URL hosts to match the key's domains.
     */
    public boolean sscOnPreRequestEndLegacy(HttpServletRequest r, HttpServletResponse response)
    {
        if (!super.sscOnPreRequestEnd(r, response))
            return false;
        Calendar recheckAfter=null;
        HashMap lKM;
        int recheck=0;
        if ((lKM=(HashMap)r.getSession().getServletContext().getAttribute("lKM"))!=null) {
            Calendar now=Calendar.getInstance();
            if ((recheckAfter=(Calendar)lKM.get("recheckAfter"))!=null) {
                if (now.after(recheckAfter))  {
                    recheck=1;
                }
            }
        }
        String serverName=r.getServerName();
        String licenseKey=null;
        String licenseFlagAttribute="daZ5cHAgUs";
        Boolean xg2=(Boolean)r.getSession().getServletContext().getAttribute(licenseFlagAttribute);
        // A true flag with recheckAfter still in the future skips all work, for every host.
        if ( recheck!=0 || xg2==null || xg2.booleanValue()!=true) {
            lKM = new HashMap();

            Settings settings=(Settings)r.getSession().getServletContext().getAttribute("settings");
            Boolean fpM=(Boolean)r.getAttribute("T3juSer");
            // With no settings nothing is recorded, yet the method still returns true.
            if ((fpM==null || fpM.booleanValue()!=true) && settings!=null) {
                r.setAttribute("T3juSer", new Boolean(true));
                boolean licenseEnterpriseEdition=false;
                boolean validLicenseKey=true;
                // An empty or missing key leaves validLicenseKey true but licenseEnterpriseEdition
                // false.
                if ((licenseKey=settings.getValue("licenseKey"))!=null && licenseKey.length()>0) {
                    String[] keyStr=licenseKey.split("\\|");
                    // Here a single key is read whole, so a wrong field count is caught directly
                    // instead of being filtered out.
                    if (keyStr.length!=5) {
                        validLicenseKey=false;
                    } else {
                        String licenseKeyHash=keyStr[0];
                        // hashed key = MD5(SHA-256(string-to-hash))
                        // string-to-hash=(domain|staging-domain|type|expiration|salt)
                        String stringToHash=keyStr[1]+"|"+keyStr[2]+"|"+keyStr[3]+"|"+keyStr[4]+"|"+"c"+
                                "-"+
                                "aYUWacr"+
                                "*"+
                                "daZ5cHAgUs";
                        String hashedKey=null;
                        hashedKey=new String(DigestUtils.md5Hex(DigestUtils.sha256Hex(stringToHash)));
                        // test for Enterprise edition, and if the hash matches
                        validLicenseKey = keyStr[3].equalsIgnoreCase("E") && licenseKeyHash.equalsIgnoreCase(hashedKey);
                        lKM.put("licenseCheck", hashedKey);
                        lKM.put("licenseType", keyStr[3]);

                        // check the expiration date
                        boolean validExpiration=false;
                        lKM.put("licenseExpiration", keyStr[4]);
                        try {
                            Calendar licenseExpiration=null;
                            Calendar gracePeriod=null;
                            Date x = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(keyStr[4]);
                            Calendar now	= Calendar.getInstance();
                            licenseExpiration=(Calendar)now.clone();
                            licenseExpiration.setTimeInMillis(x.getTime());

                            recheckAfter=(Calendar)licenseExpiration.clone();
                            recheckAfter.add(Calendar.DATE, -30); // 30 days before expiration
                            gracePeriod=(Calendar)licenseExpiration.clone();
                            gracePeriod.add(Calendar.DATE, 30); // 30 day grace period
                            if (now.after(gracePeriod)) {
                                // eliminate Enterprise features once the grace period is over
                                lKM.put("licenseExpired", new Boolean(true));
                            } else if (now.after(licenseExpiration)) {
                                lKM.put("licenseGracePeriod", new Boolean(true));
                                validExpiration = true;
                            } else if (now.after(recheckAfter)){
                                // about to expire
                                lKM.put("licenseAboutToExpire", new Boolean(true));
                                validExpiration = true;
                            } else {
                                validExpiration = true;
                            }
                            lKM.put("recheckAfter", recheckAfter);
                        } catch (ParseException pe) {
                            // invalid date
                            validExpiration=false;
                            lKM.put("licenseExpirationValidFormat", new Boolean(false));
                        }
                        lKM.put("licenseValidExpiration", new Boolean(validExpiration));

                        // check license domain name
                        boolean validDomainServerName=false;
                        boolean validCustomerURLSettings=false;
                        lKM.put("licenseDomainName", keyStr[1]);
                        lKM.put("licenseStagingDomainName", keyStr[2]);

                        // The server name must be local or equal one of the two domain fields
                        // exactly.
                        if (isLocalHost(serverName) ||  serverName.equals(keyStr[1]) || serverName.equals(keyStr[2])) {
                            validDomainServerName = true;
                        }
                        lKM.put("licenseServerName", serverName);
                        lKM.put("licenseServerNameValid", new Boolean(validDomainServerName));
                        // check the customerURL and customerSecureURL hosts against the domain name
                        try {
                            String customerURL=settings.getValue("customerURL");
                            String customerSecureURL=settings.getValue("customerSecureURL");
                            // A value that cannot be parsed as a URL marks the customer URL
                            // settings invalid instead of failing the request.
                            URL cU=new URL(customerURL);
                            URL csU=new URL(customerSecureURL);
                            String cusHost=cU.getHost();
                            String cusSHost=csU.getHost();

                            if ((isLocalHost(cusHost) || cusHost.equals(keyStr[1]) || cusHost.equals(keyStr[2]))
                                    && (isLocalHost(cusSHost) || cusSHost.equals(keyStr[1]) || cusSHost.equals(keyStr[2]))
                            ) {
                                validCustomerURLSettings=true;
                            }
                        } catch (MalformedURLException maE) {
                            validCustomerURLSettings=false;
                        }
                        lKM.put("licenseCustomerURLSettingsValid", new Boolean(validCustomerURLSettings));

                        // The domain counts as valid only when both the server name and the
                        // customer URL hosts pass.
                        validDomainServerName = validDomainServerName && validCustomerURLSettings;
                        lKM.put("licenseValidDomainName", new Boolean(validDomainServerName));

                        // Enterprise use needs the hash and type, the date and the domains all to
                        // pass.
                        licenseEnterpriseEdition = validLicenseKey && validExpiration && validDomainServerName;
                        lKM.put("licenseEnterpriseEdition", new Boolean(licenseEnterpriseEdition));
                    }
                }
                lKM.put("licenseValidFormat", new Boolean(validLicenseKey));

                // check existence of some of the enterprise edition classes
                boolean em=true;
                try {
                    Class.forName("com.dalsara.commerce.businessobjects.order.BasicInventoryProcessor");
                } catch (ClassNotFoundException e) {
                    em=false;
                }
                lKM.put("enterpriseArtifactsExist", new Boolean(em));
                // store all fields into the application scope, so they can be used in a jsp later
                synchronized(r.getSession().getServletContext()) {
                    // Replaces the single application-wide map, so the latest request's host
                    // decides what every page sees.
                    r.getSession().getServletContext().setAttribute("lKM", lKM);
                }

                if (!licenseEnterpriseEdition) {
                    HashMap defaultSettings=new HashMap();
                    defaultSettings.put("trackInventory", "0");
                    defaultSettings.put("advancedSearchOn", "0");
                    defaultSettings.put("advancedSearchCategory", "0");
                    defaultSettings.put("advancedSearchManufacturer", "0");
                    defaultSettings.put("advancedSearchProductList", "0");
                    defaultSettings.put("allowSavedCarts", "0");
                    defaultSettings.put("allowReorders", "0");
                    defaultSettings.put("allowCustomerWishLists", "0");
                    defaultSettings.put("enableProductReviews", "0");
                    defaultSettings.put("displayEstimatedShippingOnCartPage", "0");
                    defaultSettings.put("logRequestsToDatabase", "0");
                    defaultSettings.put("giftCertificateAmountAttributeCode", "");
                    synchronized(r.getSession().getServletContext()) {
                        // A false flag makes the next request recheck, since the skip test needs a
                        // true flag.
                        r.getSession().getServletContext().setAttribute(licenseFlagAttribute,  new Boolean(false));
                        try {
                            // The current application settings are stored under oldSettings before
                            // applySettings replaces them everywhere.
                            r.getSession().getServletContext().setAttribute("oldSettings", settings);
                            Settings defSettings=settings;
                            Settings newSettings=null;
                            newSettings=defSettings.copyAndAlter(defaultSettings);
                            applySettings(newSettings, r);
                        } catch (Exception me) {

                        }
                    }
                    // Uses the settings read at the start of the check, not the altered copy.
                    String defaultLayout=settings.getValue("defaultLayout");
                    synchronized(r.getSession()) {
                        r.getSession().setAttribute("currentLayout", defaultLayout);
                    }
                } else  if (!isLocalHost(serverName)) {
                    synchronized(r.getSession().getServletContext()) {
                        // A true flag stops rechecks until recheckAfter passes; the settings saved
                        // under oldSettings, if any, are put back application-wide.
                        r.getSession().getServletContext().setAttribute(licenseFlagAttribute,  new Boolean(true));
                        // recover the original setting;
                        try {
                            Settings defSettings=(Settings)r.getSession().getServletContext().getAttribute("oldSettings");
                            if (defSettings!=null) {
                                applySettings(defSettings, r);
                            }
                        } catch (Exception me) {
                        }
                    }

                }
            }
        }
        return true;
    }

}
