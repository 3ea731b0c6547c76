/*
 * Command-line driver for one WS-Security pass. It checks the arguments, points the configuration
 * root and log4j2 at the given directory, starts a PolicyManager with the security assertion
 * parser, reads the message and runs WSSecurityFacility on a fresh context. The policy ID and the
 * helpers go into the context before invoke. It exits with 2 for bad usage and 1 for a fault or an
 * error; on success the processed message goes to stdout.
 */
package com.talrero.ws.security.example;

import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.fabric.agent.InvokeResult;
import com.talrero.fabric.agent.policy.PolicyManager;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.ws.security.WSSecurityFacility;
import com.talrero.ws.security.policy.SecurityPolicyParser;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.soap.SOAPMessage;

/**
 * Does the agent's part for one message: loads the policies under configRoot/policy/, hands in
 * the helpers and runs the WS-Security facility on the message. The journal is configured by
 * configRoot/log4j2.xml.
 * <p>
 * Usage: SecureMessage &lt;configRoot&gt; &lt;in|out&gt; &lt;policyID&gt; &lt;message.xml&gt; [user]
 */
public class SecureMessage {

	public static void main(String[] args) throws Exception {
		if (args.length < 4 || !(args[1].equals("in") || args[1].equals("out"))) {
			System.err.println("usage: SecureMessage <configRoot> <in|out> <policyID> <message.xml> [user]");
			System.exit(2);
		}
		Path configRoot = Paths.get(args[0]).toAbsolutePath();
		boolean inbound = args[1].equals("in");
		// Set before the manager starts so that it finds the policy files under this root.
		System.setProperty(ConfigurationAgent.CONFIG_ROOT, configRoot.toString());
		System.setProperty("log4j2.configurationFile", configRoot.resolve("log4j2.xml").toString());

		PolicyManager manager = new PolicyManager();
		manager.addAssertionParser(new SecurityPolicyParser());
		// Stopped in the finally below, so the manager shuts down even when reading or invoking
		// throws.
		manager.start();
		InvokeResult result;
		FabricMessageContext context;
		try (InputStream in = Files.newInputStream(Paths.get(args[3]))) {
			SOAPMessage message = AgentHelpers.readMessage(in);
			context = new FabricMessageContext(manager, inbound, message);
			context.set(PolicyManager.PROP_POLICY_ID, args[2]);
			// The optional fifth argument is the UsernameToken user for outbound messages; without
			// it there is none.
			new AgentHelpers(configRoot, args.length > 4 ? args[4] : null).handIn(context);
			result = new WSSecurityFacility().invoke(context);
		} finally {
			manager.stop();
		}

		if (result.getFaultCode() != null) {
			System.err.println("fault: " + result.getFaultCode() + ": " + result.getFaultMessage());
			System.exit(1);
		} else if (result.getError() != null) {
			System.err.println("error: " + result.getError());
			System.exit(1);
		}
		// The context's message is written, so a replacement set on the context during invoke is
		// what gets printed.
		context.getMessage().writeTo(System.out);
		System.out.println();
		// USER is present only when a helper login succeeded; otherwise this prints null.
		if (inbound) System.err.println("user: " + context.get(AgentHelpers.USER, String.class));
	}
}
