// A stand-in for the Facebook SDK's FacebookException, written from this app's calls.
package com.facebook;

public class FacebookException extends RuntimeException {
}
