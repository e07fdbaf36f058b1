/*
 * A servlet filter that loads application settings once at start-up and gives each request its own
 * business-object factory. init reads /WEB-INF/settings.properties into a Settings object and
 * shares it through the servlet context under "settings", together with a DAOFactory bound to it.
 * doFilter puts the context Settings into a new BusinessObjectFactory stored on the request. It
 * passes the request down the chain only when the sscOnPreRequestEnd hook returns true.
 */
package com.dalsara.commerce.customer.core;

import com.dalsara.commerce.businessobjects.core.BusinessObjectFactory;
import com.dalsara.commerce.businessobjects.core.Settings;
import com.dalsara.commerce.daos.core.DAOFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseRequestProcessor implements Filter
{
	public void init(FilterConfig filterConfig) throws ServletException {
		ServletContext context=filterConfig.getServletContext();
		Properties properties=new Properties();
		try (InputStream in=context.getResourceAsStream("/WEB-INF/settings.properties")) {
			properties.load(in);
		} catch (IOException ioe) {
			// If the file cannot be read, the filter does not start.
			throw new ServletException("cannot read /WEB-INF/settings.properties", ioe);
		}
		// Every property entry becomes a Settings entry, so getValue sees each key exactly as it
		// was loaded.
		Settings settings=new Settings(new HashMap(properties));
		DAOFactory daoFactory=new DAOFactory();
		daoFactory.setSettings(settings);
		context.setAttribute("settings", settings);
		context.setAttribute("daoFactory", daoFactory);
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		BusinessObjectFactory bof=new BusinessObjectFactory();
		bof.setSettings((Settings)request.getServletContext().getAttribute("settings"));
		request.setAttribute("businessObjectFactory", bof);
		// When the hook returns false, the request ends here, and neither later filters nor the
		// servlet run.
		if (sscOnPreRequestEnd((HttpServletRequest)request, (HttpServletResponse)response)) {
			chain.doFilter(request, response);
		}
	}

	/**
	 * By default every request is let through.
	 */
	public boolean sscOnPreRequestEnd(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}
}
