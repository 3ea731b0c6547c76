/*
 * Declares a custom token contract: the QNames it recognizes, creating token elements, and
 * handling one element with a boolean result.
 */
package com.talrero.ws.security.helpers;

import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public interface CustomTokenHelper
{
	public Collection<QName> getRecognizedQNames();
	public List<Element> createTokens();
	public boolean handleToken(Element elem);
}
