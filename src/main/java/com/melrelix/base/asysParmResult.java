package com.melrelix.base;

import java.io.StringWriter;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/////////////////////////////////////////////////////////////////////////
//
// Title:       AgentSys
// File:        asysParmResult.java
// Description: Handles the serialization of query results.
// 
//              This class is a combination of the asysParmList and asysParmVector objects. Because
//              this contains an internal Vector of asysParmVector objects, the methods that are 
//              specific to that type have been written specific to that type as opposed to be general
//              methods like add, count etc..
//
/////////////////////////////////////////////////////////////////////////


//
// Implements a result object that is serializable to XML
//
public class asysParmResult  extends asysParmBase
{
    //
    // Members
    //
    public asysParmVector    m_colList;      // List of column names (string values)
    public asysParmVector    m_colClass;     // List of column class names (string values)
    public Vector       m_items;
    public int          m_totalRecs;
    public int          m_listPos;          // Position of this returned list
    public int          m_startCol;         // Column this list starts with
    public int          m_numCols;          // Number of columns in this list

    public asysParmResult  ()
    {
        super ();

        m_colList   = new asysParmVector ();
        m_colClass   = new asysParmVector ();
        m_items     = new Vector ();
        m_totalRecs = 0;
        m_listPos   = 0;
        // Columns start at 2 unless the reader or caller sets another value.
        m_startCol  = 2;
        m_numCols   = 0;
    }
    
    // Methods

    //
    // Return the vector containing the columns for this result
    //
    public asysParmVector getColumnList ()
    {
        return m_colList;
    }

    //
    // Return the vector containing the column classes for this result
    //
    public asysParmVector getColumnClass ()
    {
        return m_colClass;
    }

    //
    // Add an object to the list
    //
    public void add (asysParmVector inputItem)
    {
        m_items.addElement (inputItem);
    }

    //
    // Return the number of rows in the list
    //
    public int count ()
    {
        return m_items.size ();
    }

    //
    // Get a specific row from the list
    //
    public asysParmVector get (int n)
    {
        // Negative indexes throw rather than return null.
        if (n < m_items.size ())
        {
            return (asysParmVector) m_items.elementAt (n);
        }

        return null;
    }

    //
    // Remove an item from the list of results
    //
    public void remove (int delItem)
    {
        // An out-of-range index throws ArrayIndexOutOfBoundsException.
        m_items.removeElementAt (delItem);
    }

    //
    // Remove all items from the list
    //
    public void removeAll ()
    {
        m_items.removeAllElements ();
    }

    //
    // Create a clone of this result
    //
    public asysParmResult makeClone ()
    {
        // A deep copy: the column lists and every row are cloned, so editing the copy leaves this
        // result unchanged.
        asysParmResult   ret = new asysParmResult ();

        // First, copy regular vars
        ret.m_totalRecs = m_totalRecs;
        ret.m_listPos   = m_listPos;
        ret.m_startCol  = m_startCol;
        ret.m_numCols   = m_numCols;

        // Copy the column lists
        ret.m_colList = m_colList.makeClone ();
        ret.m_colClass = m_colClass.makeClone ();

        // Now copy the rows of data
        for (int i = 0; i < m_items.size (); i++)
        {
            asysParmVector row = (asysParmVector) m_items.elementAt (i);
            ret.m_items.add (row.makeClone ());
        }

        return ret;
    }

    //
    // Sort the rows of this result object based upon the value of a particular column as insertion sort
    //
    public void sort (int col)
    {
        int i, j;
        Vector newItems = new Vector ();

        for (i = 0; i < m_items.size (); i++)
        {
            // Get the row to insert
            asysParmVector row = (asysParmVector) m_items.elementAt (i);
            boolean inserted = false;

            // Walk the new vector, looking to see if the new item is less than what's in the vector and 
            // if so, insert it in that location, else keep walking and finally, if it's bigger than everything
            // already in the vector, it will get added at the bottom
            for (j = 0; j < newItems.size (); j++)
            {
                asysParmVector tst = (asysParmVector) newItems.elementAt (j);
                // The comparison ignores case. A row is inserted only before a strictly greater
                // entry, so equal keys keep their original order. Rows "b", "A", "a" sort to "A",
                // "a", "b".
                int compare = tst.get (col).compareToIgnoreCase (row.get (col));
                if (compare > 0)
                {
                    newItems.insertElementAt (row, j);
                    inserted = true;
                    break;
                }
            }

            if (!inserted)
            {
                // No existing entry is greater, so the row goes at the end. The sort makes about
                // n²/2 comparisons for n rows.
                newItems.addElement (row);
            }
        }

        // The Vector is replaced, not reordered in place, so references to the old m_items keep
        // the old order.
        m_items = newItems;
    }



    // Serialize all of the asysParmResult objects in the vector
    public String serializeXml (Document doc, Element parent)
    {
        try
        {
            // Add the counters as attributes
            parent.setAttribute ("count", Integer.toString (m_items.size ()));
            parent.setAttribute ("totalrecs", Integer.toString (m_totalRecs));
            parent.setAttribute ("listpos", Integer.toString (m_listPos));
            parent.setAttribute ("startcol", Integer.toString (m_startCol));
            parent.setAttribute ("numcols", Integer.toString (m_numCols));

            // Serialize the column list
            Element section = doc.createElement ("COLLIST");
            parent.appendChild (section);
            // The column lists come before the rows, matching the string form.
            m_colList.serializeXml (doc, section);

            // Serialize the column class list
            section = doc.createElement ("COLCLASS");
            parent.appendChild (section);
            m_colClass.serializeXml (doc, section);

            // Serialize all of the rows (another object)
            for (int i = 0; i < m_items.size (); i++)
            {
                asysParmVector pv = (asysParmVector) m_items.elementAt (i);
                
                section = doc.createElement ("ROW");
                parent.appendChild (section);
                
                pv.serializeXml (doc, section);
            }
        }
        catch (DOMException de)
        {
            return "asysParmResult::serializeXML --> " + de.getMessage ();
        }

        return "";
    }

    // Serialize all of the asysParmResult objects in the vector
    public String serializeXml (StringWriter xml)
    {
        xml.write ("count=\"" + Integer.toString (m_items.size ()) + "\" ");
        xml.write ("totalrecs=\"" + Integer.toString (m_totalRecs) + "\" ");
        xml.write ("listpos=\"" + Integer.toString (m_listPos) + "\" ");
        xml.write ("startcol=\"" + Integer.toString (m_startCol) + "\" ");
        xml.write ("numcols=\"" + Integer.toString (m_numCols) + "\" ");

        // The result's own tag is closed before its children COLLIST, COLCLASS and ROW.
        xml.write (">");

        // Serialize the column list
        xml.write ("<COLLIST ");
        m_colList.serializeXml (xml);
        xml.write ("</COLLIST>");

        // Serialize the column class
        xml.write ("<COLCLASS ");
        m_colClass.serializeXml (xml);
        xml.write ("</COLCLASS>");

        // Serialize all of the rows in this result
        for (int i = 0; i < m_items.size (); i++)
        {
            asysParmVector pv = (asysParmVector) m_items.elementAt (i);

            xml.write ("<ROW ");
            pv.serializeXml (xml);
            // Row return values are not checked; each row ends with CRLF.
            xml.write ("</ROW>\r\n");
        }

        return "";
    }

    
    private boolean inColList = false;
    private boolean inColClass = false;
    private asysParmVector curRow = null;

    public void newElement (String tagname, Attributes attributes) 
    {
        // Order matters: while inside COLLIST, COLCLASS or a ROW, every element, whatever its
        // name, is passed to that child before any top-level tag is tested.
        if (inColList)
        {
            m_colList.newElement (tagname, attributes);
        } 
        else if (inColClass)
        {
            m_colClass.newElement (tagname, attributes);
        } 
        else if (curRow != null)
        {
            curRow.newElement (tagname, attributes);
        } 
        else if (tagname.equals ("DATA") || tagname.equals ("PARM"))
        {
            // All four counters must be present; a missing or non-numeric one throws
            // NumberFormatException.
            m_totalRecs = Integer.parseInt (attributes.getValue ("totalrecs")); 
            m_listPos   = Integer.parseInt (attributes.getValue ("listpos"));
            m_startCol  = Integer.parseInt (attributes.getValue ("startcol"));
            m_numCols   = Integer.parseInt (attributes.getValue ("numcols"));
        } 
        else if (tagname.equals ("COLLIST"))
        {
            m_colList.newElement (tagname, attributes);
            inColList = true;
        } 
        else if (tagname.equals ("COLCLASS"))
        {
            m_colClass.newElement (tagname, attributes);
            inColClass = true;
        } 
        else if (tagname.equals ("ROW"))
        {
            // Each ROW starts a new vector, appended before its attributes are read.
            curRow = new asysParmVector ();
            m_items.addElement (curRow);
            curRow.newElement (tagname, attributes);
        }
    }

    public void endElement (String tagname) 
    {
        if (tagname.equals ("COLLIST"))
        {
            inColList = false;
        }
        else if (tagname.equals ("COLCLASS"))
        {
            inColClass = false;
        }
        else if (tagname.equals ("ROW"))
        {
            // After a ROW ends, later elements are handled at the top level again.
            curRow = null;
        }
    }

    public void newChars (char[] ch, int start, int len)
    {
    }

}
