package com.talrero.fabric.agent.policy;

import com.talrero.fabric.agent.FabricAgentException;
import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.config.api.ConfigurationEvent;
import com.talrero.sc.config.api.ConfigurationListener;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/** 
 *  Manages a registry of named policies, and encapsulates logic
 *  required to build and tear down policies.
 *  
 *  @see Policy
 */
public class PolicyManager implements IPolicyManager {
	
	/** Qualified name for the root of a standard policy. */
	static public final QName POLICY =
		new QName("http://www.talrero.com/2007/07/policy", "Policy");
	
	/** Qualified name for the root of a policy list. */
	static public final QName LIST =
		new QName("http://www.talrero.com/2007/07/policy", "PolicyList");
	
	/** Qualified name for a reference to a standard policy. */
	static public final QName REFERENCE =
		new QName("http://www.talrero.com/2007/07/policy", "PolicyReference");
	
	/** The name of a {@link FabricMessageContext} property that overrides the
	 * named policy to apply when processing an inbound messages. */
	public static final String PROP_INBOUND_POLICY_ID = "inbound.policyID";
	
	/** The name of a {@link FabricMessageContext} property that overrides the
	 * named policy to apply when processing an outbound messages. */
	public static final String PROP_OUTBOUND_POLICY_ID = "outbound.policyID";
	
	/** The name of a {@link FabricMessageContext} property that overrides the
	 * named policy to apply when processing a message. */
	public static final String PROP_POLICY_ID = "policyID";

    /** Path from the root of a configuration directory to the root
     * of the policy directory structure. */
    static final String POLICY_ROOT = "policy/";
	
	/**
	 * Shared by all instances; message keys such as manager.lookup.failed are logged through it.
	 */
	static final WmJournalLogger logger = FabricAgentLogging.getLogger(PolicyManager.class);
	
	/**
	 * Keyed by element QName. Each type maps to at most one parser, the one registered last. Both
	 * maps are concurrent, so reads need no extra locking.
	 */
	ConcurrentHashMap<QName,IPolicyAssertionParser> parsers = new ConcurrentHashMap<QName, IPolicyAssertionParser>();
	ConcurrentHashMap<String,Policy> policy = new ConcurrentHashMap<String, Policy>();
	/**
	 * Non-null exactly while started. start() and stop() use it as the started flag.
	 */
	PolicyFileListener listener;
  
	/**
	 * @see com.talrero.fabric.agent.policy.IPolicyManager#addAssertionParser(com.talrero.fabric.agent.policy.IPolicyAssertionParser)
	 */
	@Override
	public void addAssertionParser(IPolicyAssertionParser parser) {
		logger.debug("manager.addAssertionParser", parser);
		// A parser registered later for the same QName replaces the earlier one for that QName.
		for (QName type : parser.getRecognizedQNames()) {
			logger.debug("manager.addAssertionParser.type", type);
			parsers.put(type, parser);
		}
	}

	/**
	 * @see com.talrero.fabric.agent.policy.IPolicyManager#removeAssertionParser(com.talrero.fabric.agent.policy.IPolicyAssertionParser)
	 */
	@Override
	public void removeAssertionParser(IPolicyAssertionParser parser) {
		logger.debug("manager.removeAssertionParser", parser);
		for (QName type : parser.getRecognizedQNames()) {
			logger.debug("manager.removeAssertionParser.type", type);
			// The two-argument remove unbinds the type only if it still maps to this parser, so a
			// replacement registered by another parser is kept.
			parsers.remove(type, parser);
		}
	}

	/**
	 * Parses an assertion element: nested policies become {@link Policy} objects,
	 * elements with a registered parser are handed to it, and anything else
	 * becomes a {@link SimplePolicyAssertion}.
	 * 
	 * @see com.talrero.fabric.agent.policy.IPolicyManager#parse(org.w3c.dom.Element)
	 */
	@Override
	public PolicyAssertion parse(Element xml) {
		PolicyAssertion result = null;
		QName type = new QName(xml.getNamespaceURI(), xml.getLocalName());
		
		logger.debug("manager.parse.type", type);
		logger.trace("manager.parse.xml", FabricAgentLogging.toString(xml));
		
		// The policy QName is checked first, so a parser registered for it is never consulted.
		if (POLICY.equals(type)) {
			logger.trace("manager.parsePolicy");
			result = new Policy(this, xml);
		} else {
			IPolicyAssertionParser parser = parsers.get(type);
			if (parser != null) {
				logger.trace("manager.parseWithParser", parser.getClass().getName());
				result = parser.parse(this, xml);
			} else {
				logger.trace("manager.parseAnonymous");
				// Unrecognised elements are kept as content-less assertions rather than rejected.
				result = new SimplePolicyAssertion(xml);
			}
		}
		return result;
  }

  /**
   * Returns a set of the IDs of all defined policies.
   */
  public Set<String> listPolicies() {
	  // This is a copy, so callers get a snapshot that later additions or removals do not change.
	  return new HashSet<String>(policy.keySet());
  }
  
  /**
   * @see com.talrero.fabric.agent.policy.IPolicyManager#lookupPolicy(java.lang.String)
   */
  @Override
  public Policy lookupPolicy(String id) {
	  return policy.get(id);
  }

  /**
   * Stores p under its ID and replaces any policy with the same ID. Returns the replaced policy,
   * or null if there was none. Duplicates are only warned about, never rejected.
   */
  public Policy addPolicy(Policy p) {
	  if(policy.containsKey(p.getID())) logger.warn("manager.duplicatePolicy", p.getID());
	  logger.trace("manager.addPolicy", p.getID());
	  return policy.put(p.getID(), p);
  }
  
  public Policy removePolicy(String id) {
	  logger.trace("manager.removePolicy", id);
	  return policy.remove(id);
  }
  
  /**
   * The method first checks if the given context has an property 
   * registered to override the policy used to enforce policies.  
   * If not, the policy given in the message property {@link #PROP_POLICY_ID} is used.  
   * If neither is set to a non-null string value, the method returns null.  Otherwise, 
   * the method attempts to lookup the corresponding policy by ID, and returns it.
   * <p>
   * @see com.talrero.fabric.agent.policy.IPolicyManager#lookupPolicy(com.talrero.fabric.agent.FabricMessageContext)
   */
  @Override
  public Policy lookupPolicy(FabricMessageContext context) {
		String id = null;
		
		final boolean in = context.isInbound();
		
		logger.trace("manager.lookup.start", in);
		
		// A direction-specific ID takes precedence over the general PROP_POLICY_ID.
		id = in ? context.get(PROP_INBOUND_POLICY_ID, String.class) : context.get(PROP_OUTBOUND_POLICY_ID, String.class);
		logger.trace("manager.lookup.specific", id);
		
		if (id == null) {
			id = context.get(PROP_POLICY_ID, String.class);
			logger.trace("manager.lookup.general", id);
		}
		
		// No ID at all means no policy applies. An ID that names no registered policy is an error
		// below.
		if (id == null) return null;
		
		Policy policy = lookupPolicy(id);
		
		if (policy == null) {
			logger.error("manager.lookup.failed", id);
			throw new FabricAgentException(PolicyManager.class, "manager.lookup.failed", id);
		}
		
		logger.trace("manager.lookup.done", id);
		return policy;
	}

	/**
	 * Starts listening for policy file events, and immediately loads any existing policy files in the policy configuration directory.
	 * This method is idempotent; if this method has already been called the method will return immediately with no effect.
	 */
	public void start() {
		if (listener != null) {
			logger.trace("manager.start.skip");
			return;
		}
		
		logger.trace("manager.start.root", POLICY_ROOT);
		
		// The listener is registered before existing files are read, so a file changed during
		// startup can reach it both as a live event and as the CREATED event built below.
		listener = new PolicyFileListener(this);
		
		ConfigurationAgent agent = ConfigurationAgent.getInstance();
		agent.startListening(POLICY_ROOT, listener);
		
        try {
            for (String path : agent.listFiles(POLICY_ROOT, true)) try {
            	// listFiles() can return names of the form /some/root/for/configfiles/policy/foo.json
            	// We need names of the form policy/foo.json.
            	path = fileToPath(path);
            	
            	logger.trace("manager.start.read", path);
            	
                // Existing files are replayed as CREATED events so they go through the same
                // handling as files added later.
                ConfigurationEvent event = 
                	new ConfigurationEvent(path,
                			ConfigurationListener.EventType.CREATED,
                			agent.read(path), null, false);
                
                listener.handleConfigurationEvent(event);
            } catch (IOException e) {
            	logger.info("manager.start.read.failed", path, e);
            }
        } catch (IOException e) {
            logger.error("manager.start.list.failed", POLICY_ROOT, e);
        }
	}
	
	/**
	 * Stops listening for policy file events.
	 * This method is idempotent; if this method has already been called
	 * or if this method is called before {@link #start()} the method will return immediately with no effect.
	 */
	public void stop() {
		if (listener == null) {
			logger.trace("manager.stop.skip");
			return;
		}
		
		logger.trace("manager.stop.root", POLICY_ROOT);
		
		ConfigurationAgent agent = ConfigurationAgent.getInstance();
		agent.stopListening(listener);
		
		// Cleared so that a later start() registers a new listener and reloads the files.
		listener = null;
	}
	
	/** 
	 * Convert a filesystem file name into a policy path name.
	 * The filesystem file node name is converted to an absolute file reference, 
	 * as is the webMethods configuration root.  The webMethods configuration root prefix 
	 * is then stripped from the file path, and the local file separator replaced 
	 * with a '/' character.  The result is a logical path to the appropriate file.
	 * 
	 * @param name A file name.
	 * @return A policy path name.
	 * @throws IOException
	 */
	protected String fileToPath(String name) throws IOException {
		// Example: with root /cfg, the name /cfg/policy/a.xml gives policy/a.xml. The +1 drops the
		// separator after the root. The name must lie under the root, and the property must be
		// set, or new File(null) throws NullPointerException.
		final String root = System.getProperty("com.talrero.sc.config.configRoot");
		
		final String r = new File(root).getCanonicalPath();
		String n = new File(name).getCanonicalPath();
		
		n = n.substring(r.length() + 1);
		n = n.replace(File.separatorChar, '/');
		
		return n;
	}
}
