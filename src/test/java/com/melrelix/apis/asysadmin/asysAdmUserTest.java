/*
 * Exercises users and groups through the admin classes against the server reached by m_c. Every
 * request takes the engine E and the second argument A, and returns 0 on success or 3 when
 * refused, with a message in getLastError. The user and group helpers create an object with fixed
 * fields and assert success. The collection helpers give a new, empty list for each query. The
 * tests create users, extended attribute tables and group memberships, then read them back through
 * new objects or collections, including what deleting a user or a table removes.
 */
package com.melrelix.apis.asysadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melrelix.stubs.asysStandInTestBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Users and groups through the admin API over a real connection to the stand-in archive server.
 */
public class asysAdmUserTest extends asysStandInTestBase {
	/**
	 * Engine and second argument passed on every request in this class.
	 */
	static final String E = "ENGINE";
	static final String A = "SUPER";

	/**
	 * Creates the user with priority 5, security class ADMIN and password pw plus the id, so jdoe
	 * gets pwjdoe; fails the test unless create returns 0.
	 */
	asysAdmUser user(String id) {
		asysAdmUser u = new asysAdmUser(m_c, null);
		u.m_userId = id;
		u.m_descr = "User " + id;
		u.m_priority = "5";
		u.m_adminSClass = "ADMIN";
		u.m_pswd = "pw" + id;
		assertEquals(0, u.create(E, A));
		return u;
	}

	/**
	 * Creates the group with the given security class, which retrieveSClassGroups later filters
	 * by.
	 */
	asysAdmGroup group(String id, String sclass) {
		asysAdmGroup g = new asysAdmGroup(m_c, null);
		g.m_roleId = id;
		g.m_descr = "Group " + id;
		g.m_adminSClass = sclass;
		assertEquals(0, g.create(E, A));
		return g;
	}

	asysAdmUserColl users() {
		return new asysAdmUserColl(m_c, false, null);
	}

	asysAdmGroupColl groups() {
		return new asysAdmGroupColl(m_c, false, null);
	}

	@Test
	public void userCreateUpdateDelete() {
		asysAdmUser u = user("jdoe");
		// Creating the same user twice is refused with an already-exists message.
		assertEquals(3, u.create(E, A));
		assertEquals("user jdoe already exists", u.getLastError());
		u.m_descr = "John Doe";
		u.m_priority = "7";
		assertEquals(0, u.update(E, A));
		asysAdmUserColl l = users();
		assertEquals(0, l.retrieveUser(E, A, "jdoe"));
		asysAdmUser got = l.findUser("jdoe");
		assertEquals("John Doe", got.m_descr);
		assertEquals("7", got.m_priority);
		assertEquals("ADMIN", got.m_adminSClass);
		assertEquals("pwjdoe", got.m_pswd);
		// The last password change is not set by the test; only its length of 10 characters is
		// checked.
		assertEquals(10, got.m_pwLastChange.length());
		assertEquals(0, u.delete(E, A));
		assertEquals(3, u.delete(E, A));
		assertEquals("user jdoe does not exist", u.getLastError());
		// After deletion, a lookup by the id is refused as well.
		assertEquals(3, users().retrieveUser(E, A, "jdoe"));
	}

	@Test
	public void emptyUserIdIsRefusedWithoutSending() {
		asysAdmUser u = new asysAdmUser(m_c, null);
		u.m_descr = "x";
		// With no user id, create refuses with code 3 and m_out stays null; the count below
		// confirms no user was stored.
		assertEquals(3, u.create(E, A));
		assertEquals("Invalid UserId", u.getLastError());
		assertNull(u.m_out);
		asysAdmUserColl l = users();
		assertEquals(0, l.retrieveAllUsersCount(E, A));
		assertEquals(0, l.getAllUsersCount());
	}

	@Test
	public void attributesAndExtendedAttributes() {
		asysAdmUser u = user("ann");
		assertEquals(0, u.addAttr(E, A, "mail", "ann@example.org"));
		assertEquals(0, u.addAttr(E, A, "phone", "12"));
		// A second value for an existing attribute name is refused.
		assertEquals(3, u.addAttr(E, A, "phone", "13"));
		Hashtable rec = new Hashtable();
		rec.put("dept", "R&D");
		rec.put("room", "4");
		// The same two-pair record is stored under two table names, hr and badge, so four extended
		// rows exist, two per table.
		assertEquals(0, u.addExtAttr(E, A, "hr", rec));
		assertEquals(0, u.addExtAttr(E, A, "badge", rec));

		asysAdmUser r = new asysAdmUser(m_c, null);
		r.m_userId = "ann";
		// A new object with only the user id set loads plain and extended attributes alike, so
		// getAttribute finds both mail and dept.
		assertEquals(0, r.retrieveAttrs(E, A));
		assertEquals("ann@example.org", r.getAttribute("mail"));
		assertEquals("R&D", r.getAttribute("dept"));
		assertEquals(4, r.m_userExtAttrs.size());
		// every attribute name is reached by index, the ordinary ones too, though the extended
		// rows are as many as the names
		HashSet names = new HashSet();
		for (int i = 0; i < r.getAttrCount(); i++)
			names.add(r.getAttr(i));
		assertEquals(new HashSet(Arrays.asList("mail", "phone", "dept", "room")), names);
		assertEquals(0, u.deleteAttr(E, A, "phone"));
		// Retrieving one table leaves only its two rows.
		assertEquals(0, r.retrieveExtAttrs(E, A, "hr"));
		assertEquals(2, r.m_userExtAttrs.size());
		assertEquals(0, u.deleteExtAttr(E, A, "hr"));
		// A second delete of the same table is refused.
		assertEquals(3, u.deleteExtAttr(E, A, "hr"));
		// Deleting with a table name drops only that table's rows, not the user
		assertEquals(0, u.delete(E, A, "badge"));
		assertEquals(0, r.retrieveAttrs(E, A));
		assertEquals(0, r.m_userExtAttrs.size());
		// After deleting phone and both tables, only mail remains, with no extended rows.
		assertEquals(1, r.getAttrCount());
	}

	@Test
	public void groupMembership() {
		asysAdmUser u = user("bob");
		group("clerks", "S1");
		group("audit", "S2");
		assertEquals(0, u.addToGroup(E, A, "clerks"));
		assertEquals(0, u.addToGroup(E, A, "audit"));
		// Joining a group that does not exist is refused, and the message names the group.
		assertEquals(3, u.addToGroup(E, A, "nogroup"));
		assertEquals("group nogroup does not exist", u.getLastError());
		asysAdmGroupColl g = groups();
		assertEquals(0, g.retrieveGroups(E, A, "bob"));
		assertEquals(2, g.getCollCount());
		assertEquals(0, u.deleteFromGroup(E, A, "clerks"));
		// Leaving the same group a second time is refused.
		assertEquals(3, u.deleteFromGroup(E, A, "clerks"));
		g = groups();
		assertEquals(0, g.retrieveGroups(E, A, "bob"));
		assertEquals("audit", ((asysAdmGroup) g.getCollObject(0)).m_roleId);
		// A deleted user leaves its groups
		assertEquals(0, u.delete(E, A));
		asysAdmUserColl l = users();
		// Listing audit's members after the delete finds none.
		assertEquals(0, l.retrieveUsers(E, A, "audit"));
		assertEquals(0, l.getCollCount());
	}

	@Test
	public void userListsPagingAndCount() {
		for (int i = 1; i <= 5; i++)
			user("u" + i);
		group("team", "S1");
		assertEquals(0, user("u6").addToGroup(E, A, "team"));
		// Adding to a group needs only the user id on the object; u2 was created earlier in the
		// loop.
		asysAdmUser u2 = new asysAdmUser(m_c, null);
		u2.m_userId = "u2";
		assertEquals(0, u2.addToGroup(E, A, "team"));

		asysAdmUserColl l = users();
		// Six users exist: u1 to u5, and u6.
		assertEquals(0, l.retrieveUsers(E, A));
		assertEquals(6, l.getCollCount());
		l = users();
		// Arguments 2 and 3 return three users starting at u2, so index 2 holds u4.
		assertEquals(0, l.retrieveUsers(E, A, 2, 3));
		assertEquals(3, l.getCollCount());
		assertEquals("u2", ((asysAdmUser) l.getCollObject(0)).m_userId);
		assertEquals("u4", ((asysAdmUser) l.getCollObject(2)).m_userId);
		l = users();
		// Filtering by group gives its two members, u6 and u2.
		assertEquals(0, l.retrieveUsers(E, A, "team"));
		assertEquals(2, l.getCollCount());
		assertEquals("User u6", l.findUser("u6").m_descr);
		l = users();
		// Arguments 2 and 5 over those two members leave one.
		assertEquals(0, l.retrieveUsers(E, A, "team", 2, 5));
		assertEquals(1, l.getCollCount());
		assertEquals(0, l.retrieveAllUsersCount(E, A));
		assertEquals(6, l.getAllUsersCount());
	}

	@Test
	public void groupCrudExtendedAttributesAndLists() {
		asysAdmGroup g = group("ops", "S1");
		group("dev", "S2");
		group("qa", "S1");
		// Creating an existing group is refused.
		assertEquals(3, g.create(E, A));
		g.m_descr = "Operations";
		assertEquals(0, g.update(E, A));
		Hashtable rec = new Hashtable();
		rec.put("site", "north");
		assertEquals(0, g.addExtAttr(E, A, "sites", rec));
		// Adding the same table name to a group again is refused.
		assertEquals(3, g.addExtAttr(E, A, "sites", rec));
		asysAdmGroup r = new asysAdmGroup(m_c, null);
		r.m_roleId = "ops";
		// Retrieving a table fills the attribute lookups, so getAttr(0) gives its first field
		// name, site.
		assertEquals(0, r.retrieveExtAttrs(E, A, "sites"));
		assertEquals("north", r.getAttribute("site"));
		assertEquals("site", r.getAttr(0));
		assertEquals(0, g.deleteExtAttr(E, A, "sites"));
		assertEquals(0, r.retrieveExtAttrs(E, A, "sites"));
		// Once the table is deleted, retrieving it still returns 0 but yields no attributes.
		assertEquals(0, r.getAttrCount());

		asysAdmGroupColl l = groups();
		// ops and qa share security class S1, so the listing has two groups.
		assertEquals(0, l.retrieveSClassGroups(E, A, "S1"));
		assertEquals(2, l.getCollCount());
		assertEquals("Operations", l.findGroup("ops").m_descr);
		l = groups();
		// Arguments 3 and 10 over three groups give one.
		assertEquals(0, l.retrieveGroups(E, A, 3, 10));
		assertEquals(1, l.getCollCount());
		assertEquals(0, g.delete(E, A));
		assertEquals(3, g.delete(E, A));
		assertEquals("group ops does not exist", g.getLastError());
		// After ops is deleted the count is 2, for dev and qa.
		assertEquals(0, l.retrieveAllGroupsCount(E, A));
		assertEquals(2, l.getAllGroupsCount());
		l = groups();
		assertEquals(0, l.retrieveGroups(E, A));
		assertEquals("dev", ((asysAdmGroup) l.getCollObject(0)).m_roleId);
	}
}
