/*
 * Unit tests that run without any server. They check how asysACL matches user and group privileges
 * against owners, wildcards and prefixes, and that its checks wait while another thread holds the
 * list's monitor. They check how asysTransState.auth finds tokens by request type and keys, and
 * how private values nest. They also check that parm objects duplicate, write to DOM attributes
 * and read back, and that asysParmFile writes a file arriving in short reads in full.
 */
package com.melrelix.base;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The privilege rules of asysACL, the token and private-value lookups of asysTransState, and the
 * parm copies, DOM forms and file transfer of the base classes.
 */
public class AclTransStateTest {
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void userPrivilegesOwnerWildcardAndPrefixes() {
		asysACL acl = new asysACL();
		acl.m_userOwner = "owner";
		// The owner has every privilege, even one never added.
		assertTrue(acl.userHasPriv("owner", "delete"));
		assertFalse(acl.userHasPriv("ann", "read"));

		// A trailing * on the ACL privilege makes it a prefix, so read* grants readAll, and user *
		// grants view to anyone.
		acl.addUserPriv("ann", "read*", "readers");
		acl.addUserPriv("*", "view", "everyone");
		assertTrue(acl.userHasPriv("ann", "readAll"));
		assertTrue(acl.userHasPriv("ann", "view"));
		assertTrue(acl.userHasPriv("zed", "view"));
		assertFalse(acl.userHasPriv("zed", "readAll"));
		// a trailing * on the request matches an ACL privilege with that prefix
		assertTrue(acl.userHasPriv("zed", "vi*"));
		assertFalse(acl.userHasPriv("ann", "write"));

		// removal needs user, privilege and description to match, and takes only the first entry
		acl.addUserPriv("ann", "read*", "readers");
		// The description does not match, so nothing is removed.
		acl.removeUserPriv("ann", "read*", "other");
		acl.removeUserPriv("ann", "read*", "readers");
		// Two identical entries were added, so one still grants readAll after the first removal.
		assertTrue(acl.userHasPriv("ann", "readAll"));
		acl.removeUserPriv("ann", "read*", "readers");
		assertFalse(acl.userHasPriv("ann", "readAll"));
	}

	@Test
	public void groupPrivilegesHaveOwnerButNoWildcard() {
		asysACL acl = new asysACL();
		acl.m_grpOwner = "admins";
		acl.addGrpPriv("*", "read", "");
		acl.addGrpPriv("staff", "edit*", "editors");
		assertTrue(acl.grpHasPriv("admins", "anything"));
		// Group * does not extend read to other groups, so guests lack it.
		assertFalse(acl.grpHasPriv("guests", "read"));
		assertTrue(acl.grpHasPriv("staff", "editMeta"));
		// True when any listed group holds the privilege; false for an empty list.
		assertTrue(acl.grpsHavePriv(new Vector<String>(Arrays.asList("guests", "staff")), "edit"));
		assertFalse(acl.grpsHavePriv(new Vector<String>(Arrays.asList("guests")), "edit"));
		assertFalse(acl.grpsHavePriv(new Vector<String>(), "edit"));

		acl.addUserPriv("ann", "read", "r");
		asysParmResult res = acl.makeResult();
		// One row per entry: row 0 is ann's user entry, tagged 3, and row 2 is the second group
		// entry, staff, tagged 4.
		assertEquals(3, res.count());
		assertEquals(Arrays.asList("ann", "read", "r", "3"), Arrays.asList(res.get(0).get(0), res.get(0).get(1), res.get(0).get(2), res.get(0).get(3)));
		assertEquals("staff", res.get(2).get(0));
		assertEquals("4", res.get(2).get(3));
		acl.removeGrpPriv("staff", "edit*", "editors");
		assertFalse(acl.grpHasPriv("staff", "editMeta"));
	}

	@Test
	public void authTokensAreFoundByTypeAndKeys() {
		// auth is reached through a new asysTransState.
		asysTransState.auth auth = new asysTransState(new asysTransact(), "ENG").m_auth;
		assertNull(auth.getUserToken());
		// Two identical access tokens are added, and only the second is marked.
		asysTransState.authToken access = auth.addAccessToken("CLS1", "read");
		auth.addAccessToken("CLS1", "read").m_accessAuth = true;
		asysTransState.authToken user = auth.addUserToken();
		auth.addUserAttrToken("ann", "mail");
		asysTransState.authToken grpAttr = auth.addGroupUserAttrToken("ann", "mail");
		auth.addCheckClassToken("CLS2");

		assertSame(user, auth.getUserToken());
		// the first matching token wins; the duplicate is reachable only by index
		assertSame(access, auth.getAccessToken("CLS1", "read"));
		// Index 1 reaches the marked duplicate; with six tokens, index 6 is past the end and gives
		// null.
		assertTrue(auth.getToken(1).m_accessAuth);
		assertNull(auth.getAccessToken("CLS1", "write"));
		assertNull(auth.getToken(6));
		// same keys, other request type
		assertSame(grpAttr, auth.getGroupUserAttrToken("ann", "mail"));
		assertNotSame(grpAttr, auth.getUserAttrToken("ann", "mail"));
		assertEquals(asysTransState.AUTH_GETUSERATTR, auth.getUserAttrToken("ann", "mail").m_reqType);
		assertNull(auth.getCheckClassToken("CLS1"));
		assertEquals(asysTransState.AUTH_CHECKCLASS, auth.getCheckClassToken("CLS2").m_reqType);
	}

	@Test
	public void privateValuesAndNestedTables() {
		asysTransState st = new asysTransState(new asysTransact(), "ENG");
		// The three-argument setPrivate makes a nested table under a; the two-argument form stores
		// a plain value.
		assertNull(st.getPrivate("a"));
		assertNull(st.getPrivate("a", "x"));
		st.setPrivate("a", "x", "1");
		st.setPrivate("a", "y", "2");
		st.setPrivate("plain", "v");
		assertEquals("1", st.getPrivate("a", "x"));
		assertEquals("2", st.getPrivate("a", "y"));
		assertNull(st.getPrivate("a", "z"));
		assertEquals("v", st.getPrivate("plain"));
		try {
			// plain holds a string, so using it as a table throws ClassCastException.
			st.setPrivate("plain", "x", "3");
			fail("a plain value is not a table");
		} catch (ClassCastException expected) {
		}
	}

	@Test
	public void privilegeChecksWaitWhileTheListChanges() throws Exception {
		final asysACL acl = new asysACL();
		acl.addUserPriv("ann", "read", "r");
		acl.addGrpPriv("staff", "read", "r");
		// Written by the two threads and read only after both have been joined.
		final boolean[] got = new boolean[2];
		Thread user = new Thread(() -> got[0] = acl.userHasPriv("ann", "read"));
		Thread grp = new Thread(() -> got[1] = acl.grpHasPriv("staff", "read"));
		// add and remove change the parallel vectors holding the list's monitor
		synchronized (acl) {
			user.start();
			grp.start();
			// Both timed joins expire while the test holds the monitor, so both threads are still
			// waiting; once it is released they finish and both checks succeed.
			user.join(300);
			grp.join(100);
			assertTrue(user.isAlive());
			assertTrue(grp.isAlive());
		}
		user.join();
		grp.join();
		assertTrue(got[0] && got[1]);
	}

	@Test
	public void duplicatesAreCopiesAndTheDomFormReadsBack() throws Exception {
		asysParmNameValue nv = new asysParmNameValue("a", "1");
		// The duplicate has its own value, so changing it leaves the original at 1.
		asysParmNameValue dup = (asysParmNameValue) nv.makeDuplicate();
		dup.m_value = "2";
		assertEquals("1", nv.m_value);
		assertEquals("2", dup.m_value);

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		asysTransact t = new asysTransact();
		t.m_subCmd = 4;
		t.m_syncId = "S1";
		Element e = doc.createElement("TRANS");
		// serializeXml writes the fields as attributes of e and returns an empty string here.
		assertEquals("", t.serializeXml(doc, e));
		asysTransact tBack = new asysTransact();
		// newElement rebuilds the object from SAX attributes made from the DOM attributes by
		// attrs.
		tBack.newElement("TRANS", attrs(e));
		assertEquals(4, tBack.m_subCmd);
		assertEquals("S1", tBack.m_syncId);

		asysParmFile f = new asysParmFile();
		f.m_filters = "zip";
		f.m_filterParms = "level=9";
		e = doc.createElement("DATA");
		assertEquals("", f.serializeXml(doc, e));
		asysParmFile fBack = new asysParmFile();
		fBack.newElement("DATA", attrs(e));
		assertEquals("zip", fBack.m_filters);
		assertEquals("level=9", fBack.m_filterParms);
	}

	/**
	 * Copies each DOM attribute into SAX Attributes with an empty namespace and local name and
	 * type CDATA, the form newElement takes.
	 */
	private static Attributes attrs(Element e) {
		AttributesImpl a = new AttributesImpl();
		NamedNodeMap m = e.getAttributes();
		for (int i = 0; i < m.getLength(); i++)
			a.addAttribute("", "", m.item(i).getNodeName(), "CDATA", m.item(i).getNodeValue());
		return a;
	}

	@Test
	public void fileArrivingInShortReadsIsWrittenWhole() throws Exception {
		// Twenty bytes arrive in reads of at most 6, that is 6, 6, 6 and 2, so finalizeFile has to
		// keep reading until m_size bytes are written.
		byte[] data = "0123456789abcdefghij".getBytes("US-ASCII");
		asysParmFile f = new asysParmFile();
		f.m_size = data.length;
		f.m_localFile = new File(m_tmp.getRoot(), "a.bin").getPath();
		f.setStream(shortReads(data));
		StringBuffer err = new StringBuffer();
		assertTrue(err.toString(), f.finalizeFile(err));
		assertArrayEquals(data, Files.readAllBytes(new File(f.m_localFile).toPath()));

		// The form that writes to the caller's stream gets a new short-reading stream, since the
		// first one is used up.
		File other = new File(m_tmp.getRoot(), "b.bin");
		f.setStream(shortReads(data));
		try (FileOutputStream os = new FileOutputStream(other)) {
			assertTrue(err.toString(), f.finalizeFile(os, err));
		}
		assertArrayEquals(data, Files.readAllBytes(other.toPath()));
	}

	/** Hands over at most 6 bytes a read, as a socket does with what has arrived so far. */
	private static InputStream shortReads(byte[] data) {
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 6));
			}
		};
	}
}
