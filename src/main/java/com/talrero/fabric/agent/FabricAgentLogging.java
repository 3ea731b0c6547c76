/*
 * Creates journal loggers named after a class, or after an object's runtime class, and renders DOM
 * nodes as XML text for log lines.
 */
package com.talrero.fabric.agent;

import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/** Journal loggers for the agent's classes, and XML text for the log. */
public class FabricAgentLogging {

	public static WmJournalLogger getLogger(Class<?> type) {
		return new WmJournalLogger(type.getName());
	}

	public static WmJournalLogger getLogger(Object owner) {
		// Uses the runtime class, so an instance of a subclass logs under the subclass name.
		return getLogger(owner.getClass());
	}

	/** The XML text of a DOM node. */
	public static String toString(Node node) {
		try {
			// A new Transformer per call. The XML declaration is left out so the text fits inside
			// a log message, and transform failures become IllegalStateException, so callers have
			// no checked exception to handle.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
