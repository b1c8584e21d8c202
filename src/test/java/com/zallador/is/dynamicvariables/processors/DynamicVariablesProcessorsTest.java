/*
 * Runs each dynamic variables processor against a temporary server root whose config directory is
 * wiped before every test, then reads the written files back with XMLCoder and the stored
 * passwords with PasswordMgr. Settings are given as "<name>.<field>" properties, and a value may
 * be a ${jvm:...} or ${env:...} reference or {AES} encrypted text. setRoot points server.root at
 * the temporary directory and sets the passphrase as the decryption key. The processors report
 * problems in two ways, which the tests read through failure and log: an exception from process,
 * or a line written to standard error. Each step uses a new processor, the way a start would run
 * it.
 */
package com.zallador.is.dynamicvariables.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesProcessor;
import com.wm.app.b2b.server.Credential;
import com.wm.app.b2b.server.Group;
import com.wm.security.PasswordMgr;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job as the start runs it (a fresh processor on the keys of its type), then the rules beneath. */
public class DynamicVariablesProcessorsTest {
	/**
	 * The same passphrase is set as dynamicvariables.key, so values encrypted with it decrypt and
	 * values encrypted with any other key fail.
	 */
	private static final String KEY = "test-passphrase";
	private static File root;
	private static String oldRoot;

	@BeforeClass
	public static void setRoot() throws Exception {
		root = Files.createTempDirectory("dv").toFile();
		// Saved so restore can put back the earlier server.root, or clear it if there was none.
		oldRoot = System.getProperty("server.root");
		System.setProperty("server.root", root.getPath());
		System.setProperty("dynamicvariables.key", KEY);
	}

	@AfterClass
	public static void restore() throws Exception {
		if (oldRoot == null)
			System.clearProperty("server.root");
		else
			System.setProperty("server.root", oldRoot);
		System.clearProperty("dynamicvariables.key");
		delete(root);
	}

	@Before
	public void freshServer() throws Exception {
		// Only config is wiped, so the packages directory and its manifests stay under the
		// temporary root.
		delete(new File(root, "config"));
	}

	private static void delete(File dir) throws Exception {
		if (dir.exists())
			try (Stream<Path> s = Files.walk(dir.toPath())) {
				// Reverse order deletes the deepest paths first, because File.delete does not
				// remove a directory that still has entries.
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	private static Properties props(String... kv) {
		Properties p = new Properties();
		// Reads the arguments as pairs, so props("a", "1", "b", "2") sets a=1 and b=2; an odd
		// count runs past the end of the array.
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	private static Values read(String confFile) throws Exception {
		return new XMLCoder(true).readFromFile(new File(root, "config/" + confFile));
	}

	private static Values[] records(String confFile, String arrayKey) throws Exception {
		return read(confFile).getValuesArray(arrayKey);
	}

	private static String pw(String handle) throws Exception {
		return PasswordMgr.retrievePassword(handle);
	}

	private static String failure(DynamicVariablesProcessor p, Properties props) {
		try {
			p.process(props);
		} catch (DynamicVariablesException e) {
			return e.getMessage();
		}
		// The return below is never reached, because fail throws.
		fail("no DynamicVariablesException");
		return null;
	}

	private interface Job {
		void run() throws Exception;
	}

	/** What job logs (the journal writes to standard error). */
	private static String log(Job job) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on so logged lines reach the buffer at once; the finally block puts
		// standard error back even when the job throws.
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setErr(err);
		}
		return out.toString("UTF-8");
	}

	/** The documented scheme, with a fixed IV so that a wrong key fails the same way each run. */
	private static String encrypt(String text, String passphrase) throws Exception {
		byte[] iv = new byte[16];
		// The key is the SHA-256 digest of the passphrase's UTF-8 bytes (32 bytes, so AES-256),
		// and the result is "{AES}" plus Base64 of the IV followed by the ciphertext. For example,
		// "secret" pads to 16 bytes, which gives 32 bytes and 44 Base64 characters.
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
				.digest(passphrase.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
		byte[] ct = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] all = Arrays.copyOf(iv, 16 + ct.length);
		System.arraycopy(ct, 0, all, 16, ct.length);
		return "{AES}" + Base64.getEncoder().encodeToString(all);
	}

	@Test
	public void keystoreSettingsAndPasswords() throws Exception {
		new KeystoreAliasDynamicVariablesProcessor().process(props("KS1.ksLocation", "a.jks", "KS1.ksPassword", "p1",
				"KS1.keyAlias.k.keyAliasPassword", "kp", "KS1.type", "PKCS12"));
		Values v = read("keystores/ks1_ks_config.xml");
		// Checks that the keystore handle is built from the name, and that the alias handle is
		// that handle, a dot and the alias.
		assertTrue(v.getString("configXML"), v.getString("configXML").matches(
				".*<keystore handle=\"wm.security.keystore.KS1\" location=\"a.jks\" storeProviderName=\"\" type=\"PKCS12\">"
						+ "<aliasHandles><handle alias=\"k\" value=\"wm.security.keystore.KS1.k\"/>.*"));
		// Both passwords are kept under those handles, not in the config file.
		assertEquals("p1", pw("wm.security.keystore.KS1"));
		assertEquals("kp", pw("wm.security.keystore.KS1.k"));
		// isHsm alone is written, resolved; a field the config lacks is not added
		System.setProperty("dv.hsm", "true");
		// The reference is resolved to "true" before it is written.
		new KeystoreAliasDynamicVariablesProcessor().process(props("KS1.isHsm", "${jvm:dv.hsm}"));
		assertEquals("true", read("keystores/ks1_ks_config.xml").get("isHsm"));
	}

	@Test
	public void truststoreSettingsAndErrors() throws Exception {
		// a key alias is no truststore setting: logged, the rest applied
		new TruststoreAliasDynamicVariablesProcessor().process(props("ts1.type", "PKCS12", "ts1.ksPassword", "tp",
				"ts1.keyAlias.x.keyAliasPassword", "no"));
		assertTrue(read("keystores/ts1_ts_config.xml").getString("configXML").contains("type=\"PKCS12\""));
		assertEquals("tp", pw("wm.security.truststore.ts1"));
		// The key alias password under the truststore is not stored.
		assertNull(pw("wm.security.truststore.ts1.x"));
		// A hand-made config whose configXML has a keystore element but no truststore element.
		Values bad = new Values();
		bad.put("configXML", "<config><keystore/></config>");
		new XMLCoder(false).writeToFile(new File(root, "config/keystores/bad_ts_config.xml"), bad);
		assertEquals("bad_ts_config.xml has no truststore element",
				failure(new TruststoreAliasDynamicVariablesProcessor(), props("bad.type", "JKS")));
	}

	@Test
	public void ldapServersMatchedOnUrl() throws Exception {
		// Server names can contain dots and colons, so "ldap.a.com:389.url" belongs to server
		// "ldap.a.com:389". "nodot" has no field part, and no record comes from it.
		Properties p = props("ldap.a.com:389.url", "ldap://ldap.a.com:389", "ldap.a.com:389.password", "pa",
				"b.com:636.url", "ldaps://b.com:636", "b.com:636.password", "pb", "nodot", "x");
		new LDAPDynamicVariablesProcessor().process(p);
		Values[] servers = records("ldap.cnf", "ConfiguredServers");
		assertEquals(2, servers.length);
		assertEquals("ldap://ldap.a.com:389", servers[1].get("url"));
		assertTrue(servers[0].getString("credhandle").startsWith("wm.is.admin.ldap.ConfiguredServer."));
		assertNotEquals(servers[0].get("credhandle"), servers[1].get("credhandle"));
		assertEquals("pb", pw(servers[0].getString("credhandle")));
		assertEquals("pa", pw(servers[1].getString("credhandle")));
		// 36 is the length of a UUID in its usual hyphenated form.
		assertEquals(36, servers[1].getString("uuid").length());
		// The second run matches the existing server by name and updates its timeout without
		// adding a record.
		new LDAPDynamicVariablesProcessor().process(props("ldap.a.com:389.timeout", "9"));
		servers = records("ldap.cnf", "ConfiguredServers");
		assertEquals(2, servers.length);
		assertEquals("9", servers[1].get("timeout"));
		// a new server without url is reported and not written (its name is no url), the others are;
		// a second run does the same
		for (int run = 0; run < 2; run++) {
			// c.com is added only on the first run; the second run finds it and the count stays at
			// 3.
			String log = log(() -> new LDAPDynamicVariablesProcessor().process(props("nohost.timeout", "3",
					"nohost.password", "pn", "c.com:389.url", "ldap://c.com:389")));
			assertTrue(log, log.contains("ldap.cnf: nohost is not added: The required value url is not given"));
			servers = records("ldap.cnf", "ConfiguredServers");
			assertEquals(3, servers.length);
			assertEquals("ldaps://b.com:636|ldap://ldap.a.com:389|ldap://c.com:389", servers[0].get("url") + "|"
					+ servers[1].get("url") + "|" + servers[2].get("url"));
		}
	}

	@Test
	public void messagingAliasesNewAndExisting() throws Exception {
		// A1 is a UM alias and B1 a BROKER alias; each type takes its own field names.
		new MessagingDynamicVariablesProcessor().process(props("A1.type", "UM", "A1.user", "u", "A1.password", "p",
				"A1.url", "nsp://h:9000", "B1.type", "BROKER", "B1.user", "bu", "B1.password", "bp"));
		Values[] aliases = records("messaging.cnf", "Configuration");
		// The file holds a masked password, and the real one is stored under the alias's handle.
		assertEquals("A1|UM|u|*****|nsp://h:9000", String.join("|", aliases[0].getString("aliasName"),
				aliases[0].getString("type"), aliases[0].getString("umUser"), aliases[0].getString("umPassword"),
				aliases[0].getString("um_rname")));
		assertEquals("bu", aliases[1].get("brokerUser"));
		assertEquals("p", pw("wm.is.admin.WmMessagingAlias.A1"));
		// The broker password goes under one fixed client handle, not a handle named after B1.
		assertEquals("bp", pw("wm.is.admin.brokerTransport.client.default"));
		System.setProperty("dv.realm", "nsp://h2:9000");
		// Only the user and url of A1 change, through a resolved reference; the count stays at 2.
		new MessagingDynamicVariablesProcessor().process(props("A1.user", "u2", "A1.url", "${jvm:dv.realm}"));
		aliases = records("messaging.cnf", "Configuration");
		assertEquals(2, aliases.length);
		assertEquals("u2", aliases[0].get("umUser"));
		assertEquals("nsp://h2:9000", aliases[0].get("um_rname"));
		// a new alias without user gets an empty one
		new MessagingDynamicVariablesProcessor().process(props("U2.type", "UM", "U2.url", "nsp://h3:9000"));
		assertEquals("", records("messaging.cnf", "Configuration")[2].get("umUser"));
		// A new alias without a type is refused before its fields are checked; a type other than
		// UM or BROKER gets its own message.
		assertEquals("The new messaging alias C1 needs a type (UM or BROKER)",
				failure(new MessagingDynamicVariablesProcessor(), props("C1.user", "x")));
		assertEquals("The messaging alias C1: the type must be UM or BROKER",
				failure(new MessagingDynamicVariablesProcessor(), props("C1.type", "JMS")));
		// A second BROKER alias is refused while B1 exists.
		assertTrue(failure(new MessagingDynamicVariablesProcessor(), props("B2.type", "BROKER", "B2.user", "x"))
				.contains("already a BROKER alias"));
	}

	@Test
	public void messagingSettingsExported() throws Exception {
		new MessagingDynamicVariablesProcessor().process(props("A1.type", "UM", "A1.user", "u", "A1.url", "nsp://h:9000",
				"B1.type", "BROKER", "B1.user", "bu"));
		// Reads the current settings back as "messaging.<alias>.<field>" properties. B1 gets
		// CLIENTPREFIX IS_BROKER without it being given, and no url because a BROKER alias has
		// none.
		Properties t = new MessagingDynamicVariablesProcessor().getTemplateProperties();
		assertEquals("u", t.get("messaging.A1.user"));
		assertEquals("nsp://h:9000", t.get("messaging.A1.url"));
		assertEquals("bu", t.get("messaging.B1.user"));
		assertEquals("IS_BROKER", t.get("messaging.B1.CLIENTPREFIX"));
		assertFalse(t.containsKey("messaging.B1.url"));
	}

	@Test
	public void packagesEnabledOrDisabled() throws Exception {
		// packages is outside config, so this manifest is not wiped by freshServer.
		File dir = new File(root, "packages/MyPkg");
		dir.mkdirs();
		Values m = new Values();
		m.put("name", "MyPkg");
		m.put("enabled", "true");
		File manifest = new File(dir, "manifest.v3");
		new XMLCoder(true).writeToFile(manifest, m);
		// a bad value, a core package and a package without manifest are logged and passed over
		new PackageManifestDynamicVariablesProcessor().process(props("MyPkg.enabled", "maybe", "WmX.enabled", "false",
				"Gone.enabled", "true"));
		assertEquals("true", new XMLCoder(true).readFromFile(manifest).get("enabled"));
		// "FALSE" is accepted in any case and written in lower case.
		new PackageManifestDynamicVariablesProcessor().process(props("MyPkg.enabled", "FALSE"));
		assertEquals("false", new XMLCoder(true).readFromFile(manifest).get("enabled"));
		// Naming a core package does not create a directory for it.
		assertFalse(new File(root, "packages/WmX").exists());
	}

	@Test
	public void proxyAliasesWithProtocolHandles() throws Exception {
		// HTTPS gives a secureHttp handle; a proxy with no protocol gets the http one.
		new ProxyServerDynamicVariablesProcessor().process(props("corp.protocol", "HTTPS", "corp.host", "p.example",
				"corp.password", "pp", "plain.host", "q.example"));
		Values v = read("proxy.cnf");
		assertEquals("wm.is.admin.proxy.secureHttp.corp", v.getValues("corp").get("handle"));
		assertEquals("wm.is.admin.proxy.http.plain", v.getValues("plain").get("handle"));
		assertEquals("p.example", v.getValues("corp").get("host"));
		assertEquals("pp", pw("wm.is.admin.proxy.secureHttp.corp"));
		// The protocol is matched by case, so lower-case "https" is refused.
		assertEquals("Unknown proxy protocol https: use HTTP, HTTPS, FTP or SOCKS",
				failure(new ProxyServerDynamicVariablesProcessor(), props("x.protocol", "https", "x.host", "h")));
		assertEquals("The required value host is not given",
				failure(new ProxyServerDynamicVariablesProcessor(), props("y.port", "1")));
	}

	@Test
	public void sftpServerAliasesAndReferences() throws Exception {
		System.setProperty("dv.host", "sftp.example");
		// Uses the first environment variable that is set, whatever it is, so the test needs at
		// least one.
		String env = System.getenv().keySet().iterator().next();
		// hostKey mixes an env and a jvm reference in one value; "nosuch" is not a known SFTP
		// server field.
		String log = log(() -> new SFTPServerDynamicVariablesProcessor().process(props("s1.hostName", "${jvm:dv.host}",
				"s1.hostKey", "${env:" + env + "}/${jvm:dv.host}", "s1.nosuch", "x")));
		// the new record is made from the resolved values: no change from a reference is logged
		assertFalse(log, log.contains("hostName changed"));
		// The second run updates s1's port and adds s2.
		new SFTPServerDynamicVariablesProcessor().process(props("s1.port", "2222", "s2.hostName", "h2"));
		Values[] a = records("sftp/sftpServerAliases.cnf", "SFTPServerAliases");
		assertEquals(2, a.length);
		assertEquals("sftp.example|2222|" + System.getenv(env) + "/sftp.example",
				a[0].get("hostName") + "|" + a[0].get("port") + "|" + a[0].get("hostKey"));
		assertFalse(a[0].containsKey("nosuch"));
		// A reference to an unset property is an error, not an empty value.
		assertEquals("The reference ${jvm:dv.unset} names no environment variable or JVM property that is set",
				failure(new SFTPServerDynamicVariablesProcessor(), props("s1.port", "${jvm:dv.unset}")));
	}

	@Test
	public void sftpUserPasswordsEncrypted() throws Exception {
		new SFTPUserDynamicVariablesProcessor().process(props("u1.sftpServerAlias", "s1", "u1.userName", "bob",
				"u1.password", encrypt("secret", KEY)));
		Values[] a = records("sftp/sftpUserAliases.cnf", "SFTPUserAliases");
		// The record keeps the handle, and the decrypted password is stored under it.
		assertEquals("wm.is.admin.sftpclient.password.u1", a[0].get("password"));
		assertEquals("secret", pw("wm.is.admin.sftpclient.password.u1"));
		assertTrue(failure(new SFTPUserDynamicVariablesProcessor(), props("u1.password", encrypt("x", "other key")))
				.startsWith("An encrypted value cannot be decrypted"));
		// The key is cleared to get the missing-key message, then set again in the finally block
		// so later tests still decrypt.
		System.clearProperty("dynamicvariables.key");
		try {
			assertTrue(failure(new SFTPUserDynamicVariablesProcessor(), props("u1.password", encrypt("x", KEY)))
					.startsWith("An encrypted value is given but no key is set"));
		} finally {
			System.setProperty("dynamicvariables.key", KEY);
		}
	}

	@Test
	public void usersHashedAndGrouped() throws Exception {
		// SHA-256 of user name plus password, so "alicepw" is alice's hash for the password "pw".
		// Given as bob's password, this hashed value is stored as it is.
		String hashed = Credential.HASH + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
				.digest("alicepw".getBytes(StandardCharsets.UTF_8)));
		String log = log(() -> new UserDynamicVariablesProcessor().process(props("alice.password", "pw",
				"alice.groups", "Administrators", "bob.password", hashed)));
		// groups is a known user field, so no "no field groups" line is logged.
		assertFalse(log, log.contains("no field groups"));
		Values v = read("users.cnf");
		Values users = v.getValues("users");
		assertEquals(hashed, ((com.wm.app.b2b.server.User) users.get("alice")).getValue("passHash"));
		assertEquals(hashed, ((com.wm.app.b2b.server.User) users.get("bob")).getValue("passHash"));
		Object[] admins = (Object[]) ((Group) v.getValues("groups").get("Administrators")).getValue("members");
		assertEquals(1, admins.length);
		assertSame(users.get("alice"), admins[0]);
		// Everybody holds both new users.
		assertEquals(2, ((Object[]) ((Group) v.getValues("groups").get("Everybody")).getValue("members")).length);
		// a groups-only change is saved and leaves the password as it is
		new UserDynamicVariablesProcessor().process(props("alice.groups", "Everybody"));
		// Alice moved to Everybody only, so Administrators is now empty and her hash is unchanged.
		v = read("users.cnf");
		assertEquals(0, ((Object[]) ((Group) v.getValues("groups").get("Administrators")).getValue("members")).length);
		assertEquals(hashed, ((com.wm.app.b2b.server.User) v.getValues("users").get("alice")).getValue("passHash"));
		// a config without a users array keeps the new users
		v.remove("users");
		new XMLCoder(true).writeToFile(new File(root, "config/users.cnf"), v);
		new UserDynamicVariablesProcessor().process(props("carol.password", "pc"));
		assertTrue(read("users.cnf").getValues("users").containsKey("carol"));
	}
}
