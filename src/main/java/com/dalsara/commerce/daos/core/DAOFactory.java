/*
 * Keeps a Settings reference, set by BaseRequestProcessor.init when the filter starts.
 */
package com.dalsara.commerce.daos.core;

import com.dalsara.commerce.businessobjects.core.Settings;

public class DAOFactory
{
	private Settings settings;

	public void setSettings(Settings settings) {
		this.settings=settings;
	}
}
