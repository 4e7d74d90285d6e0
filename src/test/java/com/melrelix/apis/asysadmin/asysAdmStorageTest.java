/*
 * Drives archive, volume, filter, field type and cache state requests through the admin classes
 * against the server reached by m_c. Each request's return code is checked: 0 for success, and 3
 * for a refused request, whose message getLastError returns. The archive and volume helpers create
 * an object with fixed field values and fail the test unless creation succeeds. Results are read
 * back through new volume collections. The order helper turns an archive's listing into one
 * string, so a change in fill order is checked with a single assertion.
 */
package com.melrelix.apis.asysadmin;

import static org.junit.Assert.assertEquals;

import com.melrelix.stubs.asysStandInTestBase;

import org.junit.Test;

/**
 * Archives, volumes, filters, field types and cache states through the admin API over a real
 * connection to the stand-in archive server.
 */
public class asysAdmStorageTest extends asysStandInTestBase {
	/**
	 * Engine name passed as the first argument of every request in this class.
	 */
	static final String E = "ENGINE";

	/**
	 * Creates the archive on the server and asserts success; the returned object is then used for
	 * addVolume, update and delete calls.
	 */
	asysAdmArchive archive(String id) {
		asysAdmArchive a = new asysAdmArchive(m_c, null);
		a.m_archiveId = id;
		a.m_descr = "Archive " + id;
		a.m_serverId = "srv1";
		a.m_machineRank = "1";
		a.m_domainRank = "2";
		a.m_usageAlgorithm = "FILL";
		a.m_adminSClass = "ADMIN";
		assertEquals(0, a.create(E));
		return a;
	}

	/**
	 * Creates the volume with 1000 max, 600 left and 900 usable space and a path under /data/,
	 * which later reads check, for example /data/V2 and 900.
	 */
	asysAdmVolume volume(String id) {
		asysAdmVolume v = new asysAdmVolume(m_c, null);
		v.m_volumeId = id;
		v.m_descr = "Volume " + id;
		v.m_maxSpace = "1000";
		v.m_spaceLeft = "600";
		v.m_parmPhysical = "/data/" + id;
		v.m_usableSpace = "900";
		v.m_recoverSpace = "1";
		v.m_status = "A";
		v.m_adminSClass = "ADMIN";
		assertEquals(0, v.create(E));
		return v;
	}

	/**
	 * A new, empty collection; each listing below takes its own, so counts and indexes refer to
	 * that listing alone.
	 */
	asysAdmVolumeColl vols() {
		return new asysAdmVolumeColl(m_c, false, null);
	}

	// The archive's volume ids and fill orders, in the order listed
	String order(String archive) {
		asysAdmVolumeColl l = vols();
		assertEquals(0, l.retrieveArchiveVolumes(E, archive));
		String s = "";
		for (int i = 0; i < l.getCollCount(); i++) {
			asysAdmVolume v = (asysAdmVolume) l.getCollObject(i);
			// Pairs are joined by spaces and the last space trimmed, so V2 with fill order 10 then
			// V1 with 20 gives "V2:10 V1:20".
			s += v.m_volumeId + ":" + v.m_fillOrder + " ";
		}
		return s.trim();
	}

	@Test
	public void archiveVolumesInFillOrder() {
		asysAdmArchive a = archive("A1");
		for (int i = 1; i <= 4; i++)
			volume("V" + i);
		// The volumes are added with fill orders 20, 10, 30, and the listing comes back sorted by
		// fill order, so V2 is first.
		assertEquals(0, a.addVolume(E, "V1", "20"));
		assertEquals(0, a.addVolume(E, "V2", "10"));
		assertEquals(0, a.addVolume(E, "V3", "30"));
		// A volume that was never created is refused with code 3 and a message naming it.
		assertEquals(3, a.addVolume(E, "V9", "40"));
		assertEquals("volume V9 does not exist", a.getLastError());
		assertEquals("V2:10 V1:20 V3:30", order("A1"));
		// Moving V3 up swaps it with V1 above it; they exchange fill orders 20 and 30, and the
		// values themselves stay 10, 20, 30.
		assertEquals(0, a.moveVolumeUp(E, "V3"));
		assertEquals("V2:10 V3:20 V1:30", order("A1"));
		// Moving V2 down swaps it with V3 below it, giving V3:10 V2:20 V1:30.
		assertEquals(0, a.moveVolumeDown(E, "V2"));
		assertEquals("V3:10 V2:20 V1:30", order("A1"));

		asysAdmVolumeColl l = vols();
		// Arguments 2 and 1 yield one volume, V2, the second in fill order V3, V2, V1.
		assertEquals(0, l.retrieveArchiveVolumes(E, "A1", 2, 1));
		assertEquals(1, l.getCollCount());
		asysAdmVolume v = l.findVolume("V2");
		assertEquals("/data/V2", v.m_parmPhysical);
		assertEquals("900", v.m_usableSpace);
		// The count calls return 0 and leave their result for the matching getter: 3 volumes in
		// A1, and 4 created in all.
		assertEquals(0, l.retrieveAllArchiveVolumesCount(E, "A1"));
		assertEquals(3, l.getAllArchiveVolumesCount());
		assertEquals(0, l.retrieveAllVolumesCount(E));
		assertEquals(4, l.getAllVolumesCount());
		// Once V2 leaves A1, the unassigned list holds it and V4, the one volume never added.
		assertEquals(0, a.deleteVolume(E, "V2"));
		l = vols();
		assertEquals(0, l.retrieveUnassignedVolumes(E));
		assertEquals(2, l.getCollCount());
		assertEquals("V2", ((asysAdmVolume) l.getCollObject(0)).m_volumeId);
		assertEquals("V4", ((asysAdmVolume) l.getCollObject(1)).m_volumeId);
		l = vols();
		// Arguments 3 and 5 over four volumes start at V3 and yield only two, because the list
		// runs out.
		assertEquals(0, l.retrieveVolumes(E, 3, 5));
		assertEquals("V3", ((asysAdmVolume) l.getCollObject(0)).m_volumeId);
		assertEquals(2, l.getCollCount());
	}

	@Test
	public void archiveUpdateDeleteAndFilters() {
		asysAdmArchive a = archive("A2");
		a.m_descr = "Second";
		assertEquals(0, a.update(E));
		asysAdmFilter f = new asysAdmFilter(m_c, null);
		f.m_filterId = "F1";
		f.m_descr = "Zip";
		f.m_type = "1";
		f.m_moduleName = "zipfilter";
		f.m_typesSupported = "*";
		f.m_adminSClass = "ADMIN";
		assertEquals(0, f.create(E));
		f.m_descr = "Compress";
		assertEquals(0, f.update(E));
		// The filter is attached to A2 with 2 and level=9, then detached before the filter itself
		// is deleted.
		assertEquals(0, a.addFilter(E, "F1", "2", "level=9"));
		assertEquals(0, a.deleteFilter(E, "F1"));
		assertEquals(0, f.delete(E));
		// Updating a filter that has already been deleted is refused with code 3.
		assertEquals(3, f.update(E));

		volume("V1");
		assertEquals(0, a.addVolume(E, "V1", "1"));
		// Deleting an archive that still holds V1 succeeds; afterwards the count for A2 is refused
		// and V1 is unassigned again.
		assertEquals(0, a.delete(E));
		asysAdmVolumeColl l = vols();
		assertEquals(3, l.retrieveAllArchiveVolumesCount(E, "A2"));
		assertEquals(0, l.retrieveUnassignedVolumes(E));
		assertEquals(1, l.getCollCount());
	}

	@Test
	public void volumeUpdateAndDelete() {
		asysAdmVolume v = volume("V1");
		assertEquals(0, archive("A3").addVolume(E, "V1", "5"));
		v.m_descr = "Renamed";
		v.m_spaceLeft = "100";
		// Sends the changed description and space left, which a fresh listing then reports.
		assertEquals(0, v.update(E));
		asysAdmVolumeColl l = vols();
		assertEquals(0, l.retrieveVolumes(E));
		assertEquals("Renamed", l.findVolume("V1").m_descr);
		assertEquals("100", l.findVolume("V1").m_spaceLeft);
		assertEquals(0, v.delete(E));
		// A second delete of the same volume is refused and sets the message checked next.
		assertEquals(3, v.delete(E));
		assertEquals("volume V1 does not exist", v.getLastError());
		// A deleted volume leaves its archive
		assertEquals(0, l.retrieveAllArchiveVolumesCount(E, "A3"));
		assertEquals(0, l.getAllArchiveVolumesCount());
	}

	@Test
	public void fieldTypes() {
		asysAdmFieldTypeUG f = new asysAdmFieldTypeUG(m_c, null);
		f.m_fieldTypeId = "TITLE";
		f.m_descr = "Title";
		f.m_sqlType = "VARCHAR";
		f.m_entryLength = "80";
		f.m_adminSClass = "ADMIN";
		// Field type requests take SUPER as a second argument after the engine.
		assertEquals(0, f.create(E, "SUPER"));
		f.m_entryLength = "120";
		assertEquals(0, f.update(E, "SUPER"));
		assertEquals(0, f.delete(E, "SUPER"));
		assertEquals(3, f.delete(E, "SUPER"));
	}

	@Test
	public void cacheStateLocations() {
		asysAdmCState s = new asysAdmCState(m_c, null);
		s.m_stateId = "CS1";
		s.m_descr = "Hot";
		s.m_timing = "60";
		s.m_condition = "size < 10";
		assertEquals(0, s.create(E));
		// Locations A1 and C2 are added with 1 and 2; in this test each change is followed by
		// retrieveLocs before makeLocsLabel is checked.
		assertEquals(0, s.addLoc(E, "A1", "1"));
		assertEquals(0, s.addLoc(E, "C2", "2"));
		assertEquals(0, s.retrieveLocs(E));
		assertEquals("A1 (Archive), C2 (Cache)", s.makeLocsLabel());
		// Removing A1 with the value it was added with leaves only C2 in the label.
		assertEquals(0, s.removeLoc(E, "A1", "1"));
		assertEquals(0, s.retrieveLocs(E));
		assertEquals("C2 (Cache)", s.makeLocsLabel());
		s.m_descr = "Warm";
		assertEquals(0, s.update(E));
		assertEquals(0, s.delete(E));
		// Once the state is deleted, listing its locations is refused, and the message names the
		// state.
		assertEquals(3, s.retrieveLocs(E));
		assertEquals("cstate CS1 does not exist", s.getLastError());
	}
}
