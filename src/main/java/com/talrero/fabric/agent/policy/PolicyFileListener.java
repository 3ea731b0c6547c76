package com.talrero.fabric.agent.policy;

import com.talrero.sc.config.api.ConfigurationEvent;
import com.talrero.sc.config.api.ConfigurationListener;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps a {@link PolicyManager}'s policies in step with the policy files: a file's policies are
 * added when it is created, replaced when it is modified and removed when it is deleted.
 */
public class PolicyFileListener implements ConfigurationListener {

	final PolicyManager manager;
	/** The IDs of the policies that each file added, by path. */
	final Map<String, List<String>> added = new HashMap<String, List<String>>();

	public PolicyFileListener(PolicyManager manager) {
		this.manager = manager;
	}

	@Override
	public synchronized void handleConfigurationEvent(ConfigurationEvent event) {
		String path = event.getPath();
		List<String> old = added.remove(path);
		if (old != null) for (String id : old) manager.removePolicy(id);
		if (event.getType() == EventType.DELETED) return;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(event.getContent())).getDocumentElement();
			List<Element> policies = new ArrayList<Element>();
			if (PolicyManager.LIST.equals(qname(root))) {
				for (Node kid = root.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
					if (kid instanceof Element && PolicyManager.POLICY.equals(qname(kid))) policies.add((Element) kid);
				}
			} else if (PolicyManager.POLICY.equals(qname(root))) {
				policies.add(root);
			}
			// All of a file's policies are parsed before any is added, so a bad one adds none.
			List<Policy> parsed = new ArrayList<Policy>();
			for (Element xml : policies) parsed.add((Policy) manager.parse(xml));
			List<String> ids = new ArrayList<String>();
			for (Policy policy : parsed) {
				manager.addPolicy(policy);
				ids.add(policy.getID());
			}
			added.put(path, ids);
		} catch (Exception e) {
			PolicyManager.logger.error("manager.file.failed", path, e);
		}
	}

	static QName qname(Node node) {
		return new QName(node.getNamespaceURI(), node.getLocalName());
	}
}
