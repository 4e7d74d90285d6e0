/*
 * Adds, lists and deletes external field maps, and creates and deletes an aggregate index map, on
 * the server reached by m_c, checking return codes of 0 and 3 and the formatted forms of a map.
 */
package com.melrelix.apis.searchext;

import static org.junit.Assert.assertEquals;

import com.melrelix.apis.searchaggr.asysAggrIndexMap;
import com.melrelix.stubs.asysStandInTestBase;

import org.junit.Test;

/**
 * External field maps and aggregate index maps against the stand-in archive server.
 */
public class asysExtFieldMapTest extends asysStandInTestBase {
	@Test
	public void fieldMapsAddListDelete() {
		asysExtFieldMap m = new asysExtFieldMap(m_c);
		assertEquals(0, m.addFieldMap("ENGINE", "$Any$", "ab", "TITLE"));
		assertEquals(0, m.addFieldMap("ENGINE", "gw1", "abcd", "AUTHOR"));
		// A key already mapped is refused even under another gateway.
		assertEquals(3, m.addFieldMap("ENGINE", "gw2", "abcd", "OTHER"));
		assertEquals("fieldmap abcd already exists", m.getLastError());
		assertEquals(2, m.getFieldMapCount());
		// The $Any$ gateway leaves an empty part before the colon, giving :ab, and the admin form
		// joins key and field with an arrow.
		assertEquals(":ab", m.getFieldMap(0));
		assertEquals("AUTHOR", m.getFieldMapName("gw1:abcd"));
		assertEquals("ab------->TITLE", m.getFieldMapAdm(0));
		assertEquals(0, m.deleteFieldMap("ENGINE", "ab"));
		assertEquals(3, m.deleteFieldMap("ENGINE", "ab"));
		asysExtFieldMap l = new asysExtFieldMap(m_c);
		assertEquals(0, l.retrieveFieldMap("ENGINE"));
		assertEquals(1, l.getFieldMapCount());
		assertEquals("gw1:abcd", l.getField("FIELDMAP", 0));
	}

	@Test
	public void aggregateIndexMapCreateDelete() {
		asysAggrIndexMap m = new asysAggrIndexMap(m_c);
		m.m_indexId = "IDX1";
		m.m_fieldId = "TITLE";
		m.m_compIndexId = "C1";
		m.m_srcFieldId = "SRC";
		assertEquals(0, m.create("ENGINE"));
		// The same index, field and component are refused the second time, and the message joins
		// them with slashes.
		assertEquals(3, m.create("ENGINE"));
		assertEquals("aggrmap IDX1/TITLE/C1 already exists", m.getLastError());
		assertEquals(0, m.delete("ENGINE"));
		assertEquals(3, m.delete("ENGINE"));
	}
}
