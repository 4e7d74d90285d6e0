package com.melrelix.apis.asys;

import static org.junit.Assert.*;

import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysConnectData;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmSimple;
import com.melrelix.stubs.asysStandInTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The element API (asysUsrElement, asysUsrElementColl, asysUsrElementAcl, asysUsrBatch) over
 * asysConnectData against the stand-in archive server: content travels through the socket code.
 */
public class asysUsrElementTest extends asysStandInTestBase {
	/**
	 * The folder is static and is shared by all tests in the class, so write calls with the same
	 * name replace each other's files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Override
	protected asysConnectBase connect(int port) {
		return new asysConnectData("127.0.0.1", port, "test", "SUPER", "pw");
	}

	/**
	 * Makes a deterministic pattern for each seed that can be compared after a round trip. For
	 * example, bytes(3, 2) gives 0, 2, 4, and the byte cast wraps larger values.
	 */
	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * seed + i / 7);
		return b;
	}

	static File write(String name, byte[] b) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), b);
		return f;
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * When content is null the element gets an empty file path and no content, as the folder in
	 * containersKeepTheirMembersInOrder does. Otherwise the content is written to descr + ".bin"
	 * first.
	 */
	asysUsrElement create(String descr, String eclass, byte[] content) throws Exception {
		asysUsrElement e = new asysUsrElement(m_c);
		e.setInfo(descr, "PUBLIC", eclass, content == null ? "" : write(descr + ".bin", content).getPath());
		assertEquals(e.getLastError(), 0, e.create("MAIN"));
		return e;
	}

	/**
	 * Asks the server for the container's members and asserts success. It then collects the member
	 * ids in the order the collection holds them.
	 */
	static Vector members(asysUsrElement folder) {
		assertEquals(0, folder.getContainerElements());
		Vector ids = new Vector();
		for (int i = 0; i < folder.m_content.getCollCount(); i++)
			ids.addElement(((asysUsrElement) folder.m_content.getCollObject(i)).m_elementId);
		return ids;
	}

	@Test
	public void contentTravelsToTheArchiveAndBack() throws Exception {
		// 70000 bytes, so the transfer carries more than a small single piece.
		byte[] data = bytes(70000, 3);
		asysUsrElement e = new asysUsrElement(m_c);
		e.setInfo("scan", "PUBLIC", "IMAGE", write("scan.bin", data).getPath());
		long[] seen = {0};
		// Keeps the largest byte count reported, so after create the listener must have seen the
		// whole file size.
		e.setListener(s -> seen[0] = Math.max(seen[0], s.getByteCount()));
		assertEquals(e.getLastError(), 0, e.create("MAIN"));
		assertEquals(data.length, seen[0]);
		// The id the server gives back is expected to have the form MAIN::<number>::IMAGE.
		assertTrue(e.m_elementId, e.m_elementId.matches("MAIN::\\d+::IMAGE"));

		// The out subdirectory is never created by the test, so getContent is expected to produce
		// the file there anyway.
		String back = new File(tmp.getRoot(), "out/scan.bin").getPath();
		assertEquals(0, e.getContent(back));
		assertArrayEquals(data, read(back));
		// A bare name is resolved against the working directory, so the file is deleted in finally
		// even if the comparison fails.
		File bare = new File("asysUsrElementTest.bin");
		try {
			assertEquals(0, e.getContent(bare.getName()));
			assertArrayEquals(data, read(bare.getPath()));
		} finally {
			bare.delete();
		}
		ByteArrayOutputStream mem = new ByteArrayOutputStream();
		assertEquals(0, e.getContent(mem, "", ""));
		assertArrayEquals(data, mem.toByteArray());
		String seg = new File(tmp.getRoot(), "seg.bin").getPath();
		// With 30000 and true, the file must still end up holding all 70000 bytes.
		assertEquals(e.getLastError(), 0, e.getContentStream(seg, 30000, true));
		assertArrayEquals(data, read(seg));

		byte[] small = bytes(1234, 5);
		asysUsrElement s = new asysUsrElement(m_c);
		s.setInfo("memo", "PUBLIC", "TEXT", "");
		// An empty path in setInfo, with the content given as a stream to create instead.
		assertEquals(s.getLastError(), 0, s.create("MAIN", new ByteArrayInputStream(small), "", ""));
		mem.reset();
		assertEquals(0, s.getContent(mem, "", ""));
		assertArrayEquals(small, mem.toByteArray());

		// a missing local file is refused before anything is sent
		asysUsrElement bad = new asysUsrElement(m_c);
		bad.setInfo("none", "PUBLIC", "IMAGE", new File(tmp.getRoot(), "missing.bin").getPath());
		// create is expected to return 16 here.
		assertEquals(16, bad.create("MAIN"));
	}

	@Test
	public void replaceCopyAndMigrateContent() throws Exception {
		asysUsrElement e = create("report", "DOC", bytes(5000, 7));
		byte[] v2 = bytes(8000, 11);
		// The replacement (8000 bytes) is larger than the first content (5000 bytes), and a later
		// read must return only the new bytes.
		assertEquals(e.getLastError(), 0, e.replaceContent(write("v2.bin", v2).getPath()));
		ByteArrayOutputStream mem = new ByteArrayOutputStream();
		assertEquals(0, e.getContent(mem, "", ""));
		assertArrayEquals(v2, mem.toByteArray());

		String orig = e.m_elementId;
		// copyContent takes the description set on the object, and it leaves e holding the copy's
		// new id, which differs from orig.
		e.m_descr = "report copy";
		assertEquals(e.getLastError(), 0, e.copyContent("", ""));
		assertNotEquals(orig, e.m_elementId);
		// Reading the copy's properties shows both the new description and the size of the
		// replaced content.
		assertEquals(0, e.retrieveProps(e.m_elementId, true, true));
		assertEquals("report copy", e.m_descr);
		assertEquals(v2.length, e.m_contentSize);
		mem.reset();
		assertEquals(0, e.getContent(mem, "", ""));
		assertArrayEquals(v2, mem.toByteArray());

		// The third argument comes back through retrieveContentUserData, and the content stays
		// readable after the migration.
		assertEquals(0, e.migContent("", "", "moved to tape"));
		assertEquals(0, e.retrieveContentUserData());
		assertEquals("moved to tape", e.m_contentUserData);
		mem.reset();
		assertEquals(0, e.getContent(mem, "", ""));
		assertArrayEquals(v2, mem.toByteArray());
	}

	@Test
	public void containersKeepTheirMembersInOrder() throws Exception {
		asysUsrElement folder = create("folder", "FOLDER", null);
		asysUsrElement a = create("a", "DOC", bytes(10, 1));
		asysUsrElement b = create("b", "DOC", bytes(20, 2));
		asysUsrElement c = create("c", "DOC", bytes(30, 3));
		assertEquals(0, folder.insert(a.m_elementId));
		assertEquals(0, folder.insert(b.m_elementId));
		// Inserting from the member's side with insertContainer adds c to the folder just as
		// folder.insert does.
		assertEquals(0, c.insertContainer(folder.m_elementId));
		// A second insert of a member already in the folder is expected to return 3.
		assertEquals(3, folder.insert(a.m_elementId));
		// Moving c to position 1 puts it first: a, b, c becomes c, a, b.
		assertEquals(0, folder.reorder(c.m_elementId, 1));
		assertEquals(java.util.Arrays.asList(c.m_elementId, a.m_elementId, b.m_elementId), members(folder));
		assertEquals("c", ((asysUsrElement) folder.m_content.getCollObject(0)).m_descr);
		// Moving a to position 3 gives c, b, a. Removing c then leaves b, a, which is what the
		// next assertion checks.
		assertEquals(0, a.reorderContainer(folder.m_elementId, 3));
		assertEquals(0, folder.remove(c.m_elementId));
		assertEquals(java.util.Arrays.asList(b.m_elementId, a.m_elementId), members(folder));

		// After recycleAll the folder lists no members, and restoreAll brings both back.
		assertEquals(0, folder.recycleAll());
		assertEquals(0, members(folder).size());
		assertEquals(0, folder.restoreAll());
		assertEquals(2, members(folder).size());
		// Deleting b takes it out of the folder as well, and b's content is then answered with 3.
		assertEquals(0, b.delete());
		assertEquals(java.util.Arrays.asList(a.m_elementId), members(folder));
		assertEquals(3, b.getContent(new ByteArrayOutputStream(), "", ""));
		// emptying with a list deletes just the members it names
		assertEquals(0, folder.insert(c.m_elementId));
		asysParmList one = new asysParmList();
		asysParmSimple cid = new asysParmSimple();
		cid.m_parm = c.m_elementId;
		one.add(cid);
		// The list names only c, so only c goes and m_emptyall stays false.
		assertEquals(folder.getLastError(), 0, folder.empty(one, folder.m_elementId));
		assertFalse(folder.m_emptyall);
		assertEquals(java.util.Arrays.asList(a.m_elementId), members(folder));
		// An empty list empties everything and sets m_emptyall. The members are deleted, not just
		// unlinked, since a's properties then return 3.
		assertEquals(0, folder.empty(new asysParmList(), folder.m_elementId));
		assertTrue(folder.m_emptyall);
		assertEquals(0, members(folder).size());
		assertEquals(3, a.retrieveProps(a.m_elementId, false, false));
	}

	@Test
	public void attributesPropertiesAndContentDetails() throws Exception {
		asysUsrElement e = new asysUsrElement(m_c);
		e.setInfo("invoice", "PUBLIC", "DOC", write("inv.bin", bytes(321, 9)).getPath());
		// Attributes, the content class, the archive and the dynamic info are set before create,
		// and they travel with it.
		e.setExAttribute("customer", "ACME");
		e.m_cClassId = "PDF";
		e.m_archive = "A1";
		e.setDynamicInfo("IDX1", "amount>10");
		assertEquals(0, e.create("MAIN"));

		asysUsrElement r = new asysUsrElement(m_c);
		assertEquals(0, r.retrieveProps(e.m_elementId, true, true));
		assertEquals("invoice", r.m_descr);
		assertEquals("DOC", r.m_eClassId);
		assertEquals("ACME", r.getExAttrVal("customer"));
		assertEquals("PDF", r.m_cClassId);
		assertEquals(321, r.m_contentSize);
		assertEquals(0, r.addAttr("year", "2024"));
		assertEquals(0, r.deleteAttr("customer"));
		// Deleting an attribute that is already gone returns 3.
		assertEquals(3, r.deleteAttr("customer"));
		assertEquals(0, r.updateDescr("invoice 7"));
		assertEquals(0, r.updateSecureClass("PRIVATE"));
		assertEquals(0, r.updateCClass("TIFF"));
		assertEquals(0, r.updateDynamicInfo("IDX2", "x=1"));

		// A fresh object reads the updates back, so they were stored on the server and not only on
		// r.
		asysUsrElement q = new asysUsrElement(m_c);
		assertEquals(0, q.retrieveProps(e.m_elementId, true, false));
		assertEquals("invoice 7", q.m_descr);
		assertEquals("PRIVATE", q.m_userSClass);
		assertEquals(1, q.getExAttrCount());
		assertEquals("2024", q.getExAttrVal("year"));
		assertEquals(0, q.retrieveContentDetails());
		assertEquals("TIFF", q.m_cClassId);
		assertEquals(0, q.retrieveDynamicInfo());
		assertEquals("IDX2", q.m_dynamicIndexId);
		assertEquals("x=1", q.m_dynamicCriteria);
		assertEquals(0, q.retrieveContentArchives());
		StringBuffer vol = new StringBuffer();
		assertEquals("A1", q.getArchiveInfo(0, vol));
		assertEquals(m_srv.m_dir.getName(), vol.toString());
		assertEquals(0, q.updateContentUserData("checked"));
		assertEquals(0, q.retrieveContentUserData());
		assertEquals("checked", q.m_contentUserData);
		assertTrue(q.m_contentCheckHint.length() > 0);
	}

	@Test
	public void directArchiveAccessAndRetention() throws Exception {
		byte[] data = bytes(4096, 13);
		asysUsrElement e = create("direct", "IMAGE", data);
		// Argument 0 is expected to give 5 and argument 1 to give 0. getContentDirect and
		// controlContentDirect are used only after the call with 1.
		assertEquals(5, e.getContentKey(0, "", ""));
		assertEquals(e.getLastError(), 0, e.getContentKey(1, "", ""));
		String out = new File(tmp.getRoot(), "direct.out").getPath();
		assertEquals(e.getLastError(), 0, e.getContentDirect(out));
		assertArrayEquals(data, read(out));
		Hashtable ht = new Hashtable();
		assertEquals(e.getLastError(), 0, e.controlContentDirect(ht));
		// The size comes back as a string in the FILESIZE entry.
		assertEquals("4096", ht.get("FILESIZE"));

		assertEquals(e.getLastError(), 0, e.updateExpiration("ARCHIVE", 30));
		assertEquals(0, e.retrieveContentArchives());
		StringBuffer vol = new StringBuffer(), exp = new StringBuffer();
		assertEquals("ARCHIVE", e.getArchiveInfo(0, vol, exp));
		// A second call with the same buffers is expected to replace their text, not append to it,
		// since exp must still be exactly eight digits.
		assertEquals("ARCHIVE", e.getArchiveInfo(0, vol, exp));
		assertTrue(exp.toString(), exp.toString().matches("\\d{8}"));
		// A negative number of days is refused with 3.
		assertEquals(3, e.updateExpiration("ARCHIVE", -5));
	}

	@Test
	public void accessControlLists() throws Exception {
		String id = create("secret", "DOC", bytes(64, 1)).m_elementId;
		asysUsrElementAcl acl = new asysUsrElementAcl(m_c);
		assertEquals(0, acl.retrieve(id));
		// The creating user owns the element, and a new element has no access entries.
		assertEquals("SUPER", acl.m_userOwner);
		assertEquals(0, acl.getAclCount());
		// Handing ownership to ALICE leaves SUPER a READ entry, so after the two adds there are
		// three entries: SUPER, BOB and AUDIT.
		assertEquals(0, acl.updateUserOwner(id, "SUPER", "ALICE", "READ", "former owner"));
		assertEquals(0, acl.updateGroupOwner(id, "STAFF"));
		assertEquals(0, acl.addUserAccess(id, "BOB", "WRITE", "editor"));
		assertEquals(0, acl.addGroupAccess(id, "AUDIT", "READ", "auditors"));

		asysUsrElementAcl r = new asysUsrElementAcl(m_c);
		assertEquals(0, r.retrieve(id));
		assertEquals("ALICE", r.m_userOwner);
		assertEquals("STAFF", r.m_groupOwner);
		assertEquals(3, r.getAclCount());
		assertFalse(r.isPrivUnique("BOB", "WRITE", 3));
		assertFalse(r.isPrivUnique("AUDIT", "READ", 4));
		assertFalse(r.isPrivUnique("SUPER", "READ", 3));
		assertEquals(0, r.retrieveUsers(id));
		// The list of users covers both the new owner ALICE and BOB, who was added with WRITE.
		assertTrue(r.m_userIds.contains("BOB"));
		assertTrue(r.m_userIds.contains("ALICE"));
		assertEquals(0, r.retrieveGroups(id));
		assertTrue(r.m_grpIds.contains("AUDIT"));

		assertEquals(0, acl.removeUserAccess(id, "BOB", "WRITE", "editor"));
		assertEquals(0, acl.removeGroupAccess(id, "AUDIT", "READ", "auditors"));
		// Removing the same group entry twice returns 3 the second time.
		assertEquals(3, acl.removeGroupAccess(id, "AUDIT", "READ", "auditors"));
		assertEquals(0, r.retrieve(id));
		assertEquals(1, r.getAclCount());
		// Only the former owner's entry is left.
		assertEquals("SUPER", r.getRole(0));
	}

	@Test
	public void batchCreateAndBatchGet() throws Exception {
		byte[][] data = {bytes(3000, 17), bytes(500, 19)};
		asysParmBundle b = new asysParmBundle();
		for (int i = 0; i < 2; i++) {
			// Each row describes one element under the keys DESC, SCLA and ECLA, and the document
			// entry gives the content file.
			asysParmHashtable row = new asysParmHashtable();
			row.setValue("DESC", "page " + i);
			row.setValue("SCLA", "PUBLIC");
			row.setValue("ECLA", "PAGE");
			row.setValue("document", write("page" + i + ".bin", data[i]).getPath());
			b.add(row);
		}
		asysUsrBatch batch = new asysUsrBatch(m_c);
		assertEquals(batch.getLastError(), 0, batch.createElements("MAIN", b));
		// The result holds one asysParmHashtable per created element, and the new id sits under
		// "elementid".
		Vector ids = batch.getReturnValue();
		assertEquals(2, ids.size());

		asysParmBundle get = new asysParmBundle();
		for (int i = 0; i < 2; i++) {
			asysParmHashtable row = new asysParmHashtable();
			// A get row names the element under EID and the target file under FILE.
			row.setValue("EID", ((asysParmHashtable) ids.elementAt(i)).getValue("elementid"));
			row.setValue("FILE", new File(tmp.getRoot(), "got" + i + ".bin").getPath());
			get.add(row);
		}
		assertEquals(batch.getLastError(), 0, batch.getContent(get));
		for (int i = 0; i < 2; i++)
			assertArrayEquals(data[i], read(new File(tmp.getRoot(), "got" + i + ".bin").getPath()));
	}
}
