/*
 * Request contract: a body to post and a URL; an implementation may leave either null.
 */
package com.pelneren.happybus.data.RequestBean;

public interface RequestBean {
	public String getRequestBody();
	public String getRequestUrl();
}
