// Stand-in for the server's HttpDefinition: base of the HTTP authentication security schemes.
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

public abstract class HttpDefinition extends AbstractSecuritySchemeDefinition {
	/** HTTP authentication schemes (the IANA registry's names). */
	public enum TYPE {
		BASIC("Basic"), BEARER("Bearer"), DIGEST("Digest"), HOBA("HOBA"), MUTUAL("Mutual"), NEGOTIATE("Negotiate"),
		OAUTH("OAuth"), SCRAM_SHA_1("SCRAM-SHA-1"), SCRAM_SHA_256("SCRAM-SHA-256"), VAPID("vapid");

		private final String scheme;

		TYPE(String scheme) {
			this.scheme = scheme;
		}

		/** The type of a scheme name, case-insensitive; null when unknown. */
		public static TYPE value(String scheme) {
			for (TYPE t : values())
				if (t.scheme.equalsIgnoreCase(scheme))
					return t;
			return null;
		}
	}

	private final TYPE type;

	protected HttpDefinition(TYPE type, String name, String description) {
		super(name, description);
		this.type = type;
	}
}
