package com.talrero.fabric.agent;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.ResourceHelper;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Base of the agent's exceptions. The message is the text of a message code in a resource
 * bundle, filled in with the arguments; where the bundle has no entry, it is the code followed
 * by the arguments.
 */
public class FabricAgentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FabricAgentException(Class<?> source, String code, Object... args) {
		this(source, (Throwable) null, code, args);
	}

	public FabricAgentException(Class<?> source, Throwable cause, String code, Object... args) {
		super(format(ResourceHelper.getBundleName(source), source.getClassLoader(), code, args), cause);
	}

	public FabricAgentException(String bundle, String code, Throwable cause) {
		super(format(bundle, FabricAgentException.class.getClassLoader(), code), cause);
	}

	static String format(String bundle, ClassLoader loader, String code, Object... args) {
		String text = new LocalizedMessage(code, bundle, loader).getMessage();
		if (!text.equals(code)) return MessageFormat.format(text, args);
		return args.length == 0 ? code : code + " " + Arrays.deepToString(args);
	}
}
