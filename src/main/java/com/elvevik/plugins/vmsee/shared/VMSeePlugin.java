/*
 * Spring-based plugin entry point; RESOURCE_KEY is the bundle name VMSeeOAuth2 reports.
 */
package com.elvevik.plugins.vmsee.shared;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class VMSeePlugin extends AbstractSpringPlugin {
	
	public static final String RESOURCE_KEY = "vmsee";
	
	public VMSeePlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
