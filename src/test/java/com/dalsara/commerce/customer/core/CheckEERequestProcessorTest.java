/*
 * Tests the CheckEERequestProcessor filter, which judges license keys taken from the licenseKey
 * setting and records its findings in an lKM map. Each test starts from the shipped settings that
 * init loads. The request helper puts a copy with one value changed into the servlet context. The
 * test then calls either the per-request check or the legacy check. The per-request check keeps
 * lKM on the request and per server name in the context's lKMs map, while the legacy check keeps
 * it in the context. Expiration dates are built relative to today, so the results do not depend on
 * the day the tests run.
 */
package com.dalsara.commerce.customer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dalsara.commerce.businessobjects.core.BusinessObjectFactory;
import com.dalsara.commerce.businessobjects.core.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

// Every key here has a wrong hash: no test makes a valid key.
public class CheckEERequestProcessorTest
{
	private MockServletContext context;
	/**
	 * The Settings that init stored in the context, before any test changes it; request() copies
	 * from it, and only legacyCustomerURLsMustBeOnTheKeysHosts replaces it.
	 */
	private Settings shippedSettings;
	/**
	 * JUnit 4 makes a new test instance for each test method, so each test gets a fresh processor
	 * and no state carries over.
	 */
	private CheckEERequestProcessor processor=new CheckEERequestProcessor();

	@Before
	public void setUp() throws Exception {
		// Resources are read from src/main/webapp on disk, so init loads the real
		// WEB-INF/settings.properties, where the tests expect trackInventory to be 1.
		context=new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		processor.init(new MockFilterConfig(context));
		shippedSettings=(Settings)context.getAttribute("settings");
	}

	/**
	 * Returns today shifted by daysFromToday, in the yyyyMMdd form used by keys; for example, -10
	 * gives the date ten days ago.
	 */
	private static String date(int daysFromToday) {
		Calendar day=Calendar.getInstance();
		day.add(Calendar.DATE, daysFromToday);
		return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
	}

	/**
	 * Builds a five-field key separated by pipes: a constant first field, the domain, a staging
	 * host for that domain, edition E, and the expiration.
	 */
	private static String key(String domain, String expiration) {
		return "0123456789abcdef0123456789abcdef|"+domain+"|staging."+domain+"|E|"+expiration;
	}

	/**
	 * The factory attribute is set by hand here because these tests call the hooks directly, so
	 * doFilter never puts one on the request.
	 */
	private MockHttpServletRequest request(String serverName, String name, String value) {
		HashMap altered=new HashMap();
		altered.put(name, value);
		context.setAttribute("settings", shippedSettings.copyAndAlter(altered));
		MockHttpServletRequest request=new MockHttpServletRequest(context);
		request.setServerName(serverName);
		request.setAttribute("businessObjectFactory", new BusinessObjectFactory());
		return request;
	}

	/**
	 * Sets licenseKey to the given text, which may hold several keys, runs the per-request check,
	 * and returns the lKM map it left on the request.
	 */
	private HashMap check(String serverName, String licenseKeys) {
		MockHttpServletRequest request=request(serverName, "licenseKey", licenseKeys);
		processor.sscOnPreRequestEnd(request, new MockHttpServletResponse());
		return (HashMap)request.getAttribute("lKM");
	}

	/**
	 * The legacy result is read from the context instead of the request, and the server name is
	 * always shop.example.com.
	 */
	private HashMap legacyCheck(String name, String value) {
		processor.sscOnPreRequestEndLegacy(request("shop.example.com", name, value), new MockHttpServletResponse());
		return (HashMap)context.getAttribute("lKM");
	}

	@Test
	public void filterTurnsEnterpriseFeaturesOffForTheRequestWithoutKey() throws Exception {
		MockHttpServletRequest request=new MockHttpServletRequest(context);
		request.setServerName("shop.example.com");
		MockFilterChain chain=new MockFilterChain();
		processor.doFilter(request, new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest());
		// The reduced settings exist only on the request; the context still holds the same shipped
		// instance, where trackInventory is 1.
		assertEquals("0", ((Settings)request.getAttribute("settings")).getValue("trackInventory"));
		assertEquals("1", shippedSettings.getValue("trackInventory"));
		assertSame(shippedSettings, context.getAttribute("settings"));
		assertEquals(shippedSettings.getValue("defaultLayout"), request.getSession().getAttribute("currentLayout"));
		// Findings are cached per server name in the context's lKMs map.
		HashMap lKM=(HashMap)((HashMap)context.getAttribute("lKMs")).get("shop.example.com");
		assertEquals(Boolean.FALSE, lKM.get("licenseKeyValid"));
	}

	@Test
	public void legacyCheckReducesApplicationSettingsWithoutKey() {
		// Unlike the filter path, the legacy check replaces the context Settings and keeps the
		// shipped ones under oldSettings.
		processor.sscOnPreRequestEndLegacy(request("shop.example.com", "licenseKey", ""), new MockHttpServletResponse());
		assertEquals("0", ((Settings)context.getAttribute("settings")).getValue("trackInventory"));
		assertEquals("1", ((Settings)context.getAttribute("oldSettings")).getValue("trackInventory"));
	}

	@Test
	public void keyIsPickedForTheServerNameOrAnyOnLocalhost() {
		String otherHostKey=key("other.example.com", date(365));
		// A key for another host does not match shop.example.com, so no expiration is read; on
		// localhost, the same key is accepted and its date is read.
		HashMap lKM=check("shop.example.com", otherHostKey);
		assertEquals(Boolean.FALSE, lKM.get("licenseValidFormat"));
		assertNull(lKM.get("licenseExpiration"));
		assertEquals(date(365), check("localhost", otherHostKey).get("licenseExpiration"));
		// Both the newline-plus-space and the single space split the keys; of the two keys for
		// shop.example.com the 500-day one is reported, and the other-host key is ignored.
		String twoKeys=key("shop.example.com", date(400))+"\n "+key("shop.example.com", date(500))+" "+otherHostKey;
		assertEquals(date(500), check("shop.example.com", twoKeys).get("licenseExpiration"));
	}

	@Test
	public void keyWithWrongHashIsNotEnterprise() {
		// The hash is wrong, so the format fails even though the date is good, and the key is
		// neither enterprise nor valid.
		HashMap lKM=check("shop.example.com", key("shop.example.com", date(365)));
		assertEquals(Boolean.FALSE, lKM.get("licenseValidFormat"));
		assertEquals(Boolean.TRUE, lKM.get("licenseValidExpiration"));
		assertEquals(Boolean.FALSE, lKM.get("licenseEnterpriseEdition"));
		assertEquals(Boolean.FALSE, lKM.get("licenseKeyValid"));
	}

	@Test
	public void expirationIsJudgedAgainstTodayWithThirtyDaysEitherSide() {
		// At -365 days the key is expired; -10 days falls in the grace period, and +10 days counts
		// as about to expire.
		HashMap lKM=check("shop.example.com", key("shop.example.com", date(-365)));
		assertEquals(Boolean.TRUE, lKM.get("licenseExpired"));
		assertEquals(Boolean.FALSE, lKM.get("licenseValidExpiration"));
		assertEquals(Boolean.TRUE, check("shop.example.com", key("shop.example.com", date(-10))).get("licenseGracePeriod"));
		assertEquals(Boolean.TRUE, check("shop.example.com", key("shop.example.com", date(10))).get("licenseAboutToExpire"));
		// An unparseable expiration fails both the format check and the expiration check.
		lKM=check("shop.example.com", key("shop.example.com", "notadate"));
		assertEquals(Boolean.FALSE, lKM.get("licenseExpirationValidFormat"));
		assertEquals(Boolean.FALSE, lKM.get("licenseValidExpiration"));
	}

	@Test
	public void secondCallInTheSameRequestChangesNothing() {
		MockHttpServletRequest request=request("shop.example.com", "licenseKey", "");
		processor.sscOnPreRequestEnd(request, new MockHttpServletResponse());
		HashMap lKM=(HashMap)request.getAttribute("lKM");
		// The second call on the same request keeps the lKM object from the first call, both on
		// the request and in lKMs.
		processor.sscOnPreRequestEnd(request, new MockHttpServletResponse());
		assertSame(lKM, request.getAttribute("lKM"));
		assertSame(lKM, ((HashMap)context.getAttribute("lKMs")).get("shop.example.com"));
	}

	@Test
	public void legacyKeyMustHaveFiveFields() {
		// With only three fields, the format check fails.
		assertEquals(Boolean.FALSE, legacyCheck("licenseKey", "0123abcd|shop.example.com|E").get("licenseValidFormat"));
	}

	@Test
	public void legacyCustomerURLsMustBeOnTheKeysHosts() {
		// A matching key passes with server name shop.example.com and the shipped customer URLs.
		String licenseKey=key("shop.example.com", date(365));
		HashMap lKM=legacyCheck("licenseKey", licenseKey);
		assertEquals(Boolean.TRUE, lKM.get("licenseServerNameValid"));
		assertEquals(Boolean.TRUE, lKM.get("licenseCustomerURLSettingsValid"));
		HashMap altered=new HashMap();
		altered.put("licenseKey", licenseKey);
		// Later legacyCheck calls copy from shippedSettings, so the key is put in once and each
		// later call changes only one URL setting.
		shippedSettings=shippedSettings.copyAndAlter(altered);
		// A customerURL on a host the key does not name fails.
		assertFalse((Boolean)legacyCheck("customerURL", "http://other.example.com/").get("licenseCustomerURLSettingsValid"));
		// An unparseable secure URL fails both the URL check and the domain-name check.
		lKM=legacyCheck("customerSecureURL", "not a url");
		assertFalse((Boolean)lKM.get("licenseCustomerURLSettingsValid"));
		assertEquals(Boolean.FALSE, lKM.get("licenseValidDomainName"));
	}
}
