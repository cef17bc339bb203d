/*
 * Extends Scribe's LinkedInApi so the request-token URL also asks for the email-address scope.
 */
package com.talnomex.util;

import org.scribe.builder.api.LinkedInApi;

public class LinkedInApiWithScope extends LinkedInApi {
	private static final String SCOPE = "r_emailaddress" ;
	@Override
	public String getRequestTokenEndpoint() {
		System.err.println("requestToken: " + addScope(super.getRequestTokenEndpoint()));
		return addScope(super.getRequestTokenEndpoint());
	}
	private String addScope(String url) {
		// Joins with "&" if the URL already has a query and with "?" otherwise, so "a/b" becomes
		// "a/b?scope=r_emailaddress".
		return url + (url.contains("?") ? "&" : "?") + "scope=" + SCOPE;
	}
}
