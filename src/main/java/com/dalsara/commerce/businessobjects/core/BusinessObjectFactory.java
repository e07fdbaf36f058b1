/*
 * Keeps a Settings reference that setSettings replaces on each call.
 */
package com.dalsara.commerce.businessobjects.core;

public class BusinessObjectFactory
{
	private Settings settings;

	public void setSettings(Settings settings) {
		this.settings=settings;
	}
}
