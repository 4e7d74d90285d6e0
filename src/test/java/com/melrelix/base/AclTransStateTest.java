package com.melrelix.base;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The privilege rules of asysACL and the token and private-value lookups of asysTransState. */
public class AclTransStateTest {

	@Test
	public void userPrivilegesOwnerWildcardAndPrefixes() {
		asysACL acl = new asysACL();
		acl.m_userOwner = "owner";
		assertTrue(acl.userHasPriv("owner", "delete"));
		assertFalse(acl.userHasPriv("ann", "read"));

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
		acl.removeUserPriv("ann", "read*", "other");
		acl.removeUserPriv("ann", "read*", "readers");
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
		assertFalse(acl.grpHasPriv("guests", "read"));
		assertTrue(acl.grpHasPriv("staff", "editMeta"));
		assertTrue(acl.grpsHavePriv(new Vector<String>(Arrays.asList("guests", "staff")), "edit"));
		assertFalse(acl.grpsHavePriv(new Vector<String>(Arrays.asList("guests")), "edit"));
		assertFalse(acl.grpsHavePriv(new Vector<String>(), "edit"));

		acl.addUserPriv("ann", "read", "r");
		asysParmResult res = acl.makeResult();
		assertEquals(3, res.count());
		assertEquals(Arrays.asList("ann", "read", "r", "3"), Arrays.asList(res.get(0).get(0), res.get(0).get(1), res.get(0).get(2), res.get(0).get(3)));
		assertEquals("staff", res.get(2).get(0));
		assertEquals("4", res.get(2).get(3));
		acl.removeGrpPriv("staff", "edit*", "editors");
		assertFalse(acl.grpHasPriv("staff", "editMeta"));
	}

	@Test
	public void authTokensAreFoundByTypeAndKeys() {
		asysTransState.auth auth = new asysTransState(new asysTransact(), "ENG").m_auth;
		assertNull(auth.getUserToken());
		asysTransState.authToken access = auth.addAccessToken("CLS1", "read");
		auth.addAccessToken("CLS1", "read").m_accessAuth = true;
		asysTransState.authToken user = auth.addUserToken();
		auth.addUserAttrToken("ann", "mail");
		asysTransState.authToken grpAttr = auth.addGroupUserAttrToken("ann", "mail");
		auth.addCheckClassToken("CLS2");

		assertSame(user, auth.getUserToken());
		// the first matching token wins; the duplicate is reachable only by index
		assertSame(access, auth.getAccessToken("CLS1", "read"));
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
			st.setPrivate("plain", "x", "3");
			fail("a plain value is not a table");
		} catch (ClassCastException expected) {
		}
	}
}
