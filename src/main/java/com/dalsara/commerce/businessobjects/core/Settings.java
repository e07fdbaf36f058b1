package com.dalsara.commerce.businessobjects.core;

import java.util.HashMap;

public class Settings
{
	private HashMap values;

	public Settings(HashMap values) {
		this.values=values;
	}

	public String getValue(String name) {
		// Returns null for an absent name.
		return (String)values.get(name);
	}

	/**
	@return a new Settings with the given values replaced; this one stays as it was
	*/
	public Settings copyAndAlter(HashMap alteredValues) {
		// Copy first so putAll never touches this instance's map; keys in alteredValues override,
		// others carry over.
		HashMap newValues=new HashMap(values);
		newValues.putAll(alteredValues);
		return new Settings(newValues);
	}
}
