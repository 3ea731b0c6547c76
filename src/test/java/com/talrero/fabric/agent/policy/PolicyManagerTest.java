/*
 * Tests PolicyManager: parsing nested policies with and without a registered parser, adding,
 * replacing and removing policies by ID, choosing a message's policy from its context properties,
 * and following policy files on disk between start and stop. Elements that no registered parser
 * recognises become SimplePolicyAssertions, and SecurityPolicy becomes a CompoundPolicyAssertion
 * while its parser is registered. The file test polls because changes made after start arrive
 * asynchronously.
 */
package com.talrero.fabric.agent.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.fabric.agent.FabricAgentException;
import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.ws.security.policy.SecurityPolicyParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

public class PolicyManagerTest {

	/**
	 * A default namespace and the s prefix, so that Policy and s:SecurityPolicy elements match
	 * PolicyManager.POLICY and SecurityPolicyParser.POLICY.
	 */
	static final String NS = "xmlns='http://www.talrero.com/2007/07/policy' xmlns:s='http://www.talrero.com/2007/01/policy/security'";

	/**
	 * JUnit builds a new test instance for each method, so every test starts with an empty
	 * manager.
	 */
	final PolicyManager manager = new PolicyManager();

	/** The root element of the XML text, parsed namespace-aware. */
	public static Element xml(String text) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder()
			.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/**
	 * An empty Policy element, which the manager turns into a Policy with no assertion parser
	 * registered.
	 */
	Policy policy(String id) throws Exception {
		return (Policy) manager.parse(xml("<Policy " + NS + " ID='" + id + "'/>"));
	}

	@Test
	void parsesAndKeepsPolicies() throws Exception {
		SecurityPolicyParser parser = new SecurityPolicyParser();
		manager.addAssertionParser(parser);
		// Kids keep element order: the inner Policy at 0, SecurityPolicy at 1 and Unknown at 2.
		Policy outer = (Policy) manager.parse(xml("<Policy " + NS + " ID='outer'>"
			+ "<Policy ID='inner'/><s:SecurityPolicy/><Unknown/></Policy>"));
		assertEquals("outer", outer.getID());
		assertEquals("inner", ((Policy) outer.getKids().get(0)).getID());
		assertInstanceOf(CompoundPolicyAssertion.class, outer.getFirstKid(SecurityPolicyParser.POLICY));
		assertInstanceOf(SimplePolicyAssertion.class, outer.getKids().get(2));
		// Only the inner Policy counts, since getKids(Class) filters by type.
		assertEquals(1, outer.getKids(Policy.class).size());

		// addPolicy answers the policy it replaced under the same ID, or null when the ID is new.
		assertNull(manager.addPolicy(outer));
		Policy replacement = policy("outer");
		assertSame(outer, manager.addPolicy(replacement));
		manager.addPolicy(policy("other"));
		assertEquals(Set.of("outer", "other"), manager.listPolicies());
		assertSame(replacement, manager.lookupPolicy("outer"));
		assertSame(replacement, manager.removePolicy("outer"));
		assertNull(manager.lookupPolicy("outer"));
	}

	@Test
	void removingAParserKeepsTheTypesAnotherRegisteredSince() throws Exception {
		SecurityPolicyParser first = new SecurityPolicyParser(), second = new SecurityPolicyParser();
		Element security = xml("<s:SecurityPolicy " + NS + "/>");
		manager.addAssertionParser(first);
		manager.addAssertionParser(second);
		// Removing first must keep the QName that second also registered; only once the last
		// parser is gone does SecurityPolicy fall back to SimplePolicyAssertion.
		manager.removeAssertionParser(first);
		assertInstanceOf(CompoundPolicyAssertion.class, manager.parse(security));
		manager.removeAssertionParser(second);
		assertInstanceOf(SimplePolicyAssertion.class, manager.parse(security));
	}

	@Test
	void lookupChoosesThePolicyOfTheMessage() throws Exception {
		manager.addPolicy(policy("general"));
		manager.addPolicy(policy("in"));
		// A null SOAPMessage is enough here, since lookup reads only the direction and the
		// properties.
		FabricMessageContext inbound = new FabricMessageContext(manager, true, null);
		FabricMessageContext outbound = new FabricMessageContext(manager, false, null);
		// With no ID property set, lookup answers null instead of throwing.
		assertNull(manager.lookupPolicy(inbound));

		for (FabricMessageContext context : new FabricMessageContext[] { inbound, outbound }) {
			context.set(PolicyManager.PROP_POLICY_ID, "general");
			context.set(PolicyManager.PROP_INBOUND_POLICY_ID, "in");
		}
		// An inbound message takes the inbound ID over the general one; an outbound message with
		// no outbound ID falls back to the general one.
		assertEquals("in", inbound.getEffectivePolicy().getID());
		assertEquals("general", outbound.getEffectivePolicy().getID());

		outbound.set(PolicyManager.PROP_OUTBOUND_POLICY_ID, "missing");
		// An ID that is set but names no registered policy throws instead of answering null.
		assertThrows(FabricAgentException.class, () -> manager.lookupPolicy(outbound));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 seconds, then asserts, so a timeout fails on
		// the condition's last value.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void followsThePolicyFiles(@TempDir Path root) throws Exception {
		Path dir = Files.createDirectory(root.resolve("policy"));
		Files.writeString(dir.resolve("one.xml"), "<Policy " + NS + " ID='one'/>");
		Path list = Files.createDirectory(dir.resolve("sub")).resolve("list.xml");
		Files.writeString(list, "<PolicyList " + NS + "><Policy ID='a'/><Policy ID='b'/></PolicyList>");
		// Malformed XML: the listener logs the failure and adds nothing, so no ID from it appears.
		Files.writeString(dir.resolve("broken.xml"), "<Policy");
		System.setProperty(ConfigurationAgent.CONFIG_ROOT, root.toString());

		manager.start();
		try {
			// Asserted right after start with no await, so existing files, including those in the
			// nested sub directory, are loaded by then.
			assertEquals(Set.of("one", "a", "b"), manager.listPolicies());

			Path later = Files.createDirectory(dir.resolve("new")).resolve("later.xml");
			Files.writeString(later, "<Policy " + NS + " ID='later'/>");
			await(() -> manager.listPolicies().contains("later"));
			// Modifying a file replaces its policies: later goes and changed comes in.
			Files.writeString(later, "<Policy " + NS + " ID='changed'/>");
			await(() -> manager.listPolicies().equals(Set.of("one", "a", "b", "changed")));
			// b disappears because the listener removes every ID the file added before adding the
			// file's new policies.
			Files.writeString(list, "<PolicyList " + NS + "><Policy ID='a'/></PolicyList>");
			await(() -> manager.listPolicies().equals(Set.of("one", "a", "changed")));
			Files.delete(list);
			await(() -> manager.listPolicies().equals(Set.of("one", "changed")));
		} finally {
			manager.stop();
		}
		// After stop, file changes are no longer followed; the half-second sleep leaves time for
		// any event that would still arrive.
		Files.writeString(dir.resolve("stopped.xml"), "<Policy " + NS + " ID='stopped'/>");
		Thread.sleep(500);
		assertEquals(Set.of("one", "changed"), manager.listPolicies());
	}
}
