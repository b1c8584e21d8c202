// Stand-in for the server's NSService: a service node with its signature, comment and origin.
package com.wm.lang.ns;

import com.wm.util.Values;

public class NSService extends NSNode {
	private NSSignature signature;
	private String comment;
	private String originURI;

	public NSService(Namespace ns) {
		this.ns = ns;
	}

	public NSSignature getSignature() {
		return signature;
	}

	public void setSignature(NSSignature signature) {
		this.signature = signature;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setOriginURI(String originURI) {
		this.originURI = originURI;
	}

	@Override
	public String getNodeType() {
		return "service";
	}

	@Override
	public Values getAsData() {
		Values v = super.getAsData();
		v.put("svc_sig", signature == null ? null : signature.getAsData());
		v.put("svc_comment", comment);
		v.put("svc_originURI", originURI);
		return v;
	}

	/** Rebuilds a service from getAsData(); name and package are left to the caller. */
	public static NSService create(Namespace ns, Values def) {
		NSService svc = new NSService(ns);
		Values sig = def.getValues("svc_sig");
		svc.signature = sig == null ? null : NSSignature.create(ns, sig);
		svc.comment = def.getString("svc_comment");
		svc.originURI = def.getString("svc_originURI");
		return svc;
	}
}
