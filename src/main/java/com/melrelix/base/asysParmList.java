package com.melrelix.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/////////////////////////////////////////////////////////////////////////
//
// Title:       AgentSys
// File:        asysParmList.java
// Description: Handles the serialization of a list used by agentsys.
//              This is simply a container for a list of asysParmBase objects
//              and is not specific to any type of object.
//
/////////////////////////////////////////////////////////////////////////


//
// Implements a list object that is serializable to XML
//
public class asysParmList extends asysParmBase
{
    //
    // Public Members
    //
    public Vector   m_items;
    public String   m_class;

    public asysParmList ()
    {
        super ();

        m_items     = new Vector ();
        m_class     = "";
        // Marks this parm as a list container for code that checks m_isList.
        m_isList    = true;
    }
    
    // Methods

    //
    // Add a parm object to the list
    //
    public void add (Object inputItem)
    {
        m_items.addElement (inputItem);
    }

    //
    // Return the number of objects in the list
    //
    public int count ()
    {
        return m_items.size ();
    }

    //
    // Delete all the elements in the list
    //
    public void clear ()
    {
        m_items.removeAllElements ();
    }

    //
    // Get a specific item from the list
    //
    public asysParmBase get (int n)
    {
        // An index at or past the end returns null, but a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (n < m_items.size ())
        {
            return (asysParmBase) m_items.elementAt (n);
        }

        return null;
    }

    //
    // Serialize all of the asysParmBase objects in the vector
    //
    public String serializeXml (Document doc, Element parent)
    {
        try
        {
            // Add the item count as an attribute
            parent.setAttribute ("count", Integer.toString(m_items.size()));

            // Serialize all of the items in the list
            if (m_items.size () > 0)
            {
                // The item class is taken from the first element only. Every item must be of that
                // class, or it will be rebuilt as the wrong type on read.
                asysParmBase parm = (asysParmBase) m_items.elementAt(0);
                String sClass = asysParmBase.getXvarmName(parm.getClass().getName());
                parent.setAttribute ("itemclass", sClass);

                for (int i=0; i < m_items.size (); i++)
                {
                    Element itemSection = doc.createElement ("LITEM");
                    parent.appendChild (itemSection);
                
                    parm = (asysParmBase) m_items.elementAt(i);
                    // Each item writes its attributes onto its own LITEM element, not onto the
                    // list element.
                    String sRet = parm.serializeXml (doc, itemSection);
                    if (sRet != null)
                    {
                        if (sRet.length() > 0)
                        {
                            // The first item error ends serialization, leaving the LITEM elements
                            // added so far in the document.
                            return sRet;
                        }
                    }
                }
            }
        }
        catch (DOMException de)
        {
            // The DOM error text keeps its existing label; callers only test the returned string
            // for being non-empty.
            return "asysParmAgent::serializeXML --> " + de.getMessage();
        }

        return "";
    }

    public String serializeXml (StringWriter xml)
    {
        xml.write ("count=\"" + Integer.toString(m_items.size()) + "\" ");
        asysParmBase parm;
       
        // Serialize all of the items in the list
        if (m_items.size () > 0)
        {
            parm = (asysParmBase) m_items.elementAt(0);
            String sClass = asysParmBase.getXvarmName(parm.getClass().getName());
            xml.write ("itemclass=\"" + sClass + "\" ");
            // The opening tag is closed before the items, so each LITEM nests inside the list
            // element. Item return values are not checked here.
            xml.write (">");

            for (int i=0; i < m_items.size (); i++)
            {
                parm = (asysParmBase) m_items.elementAt(i);

                xml.write ("<LITEM ");
                parm.serializeXml (xml);
                xml.write ("</LITEM>\r\n");
            }
        }
        else
        {
            // With no items, no itemclass is written, so a reader cannot set m_class from an empty
            // list.
            xml.write (">");
        }

        return "";
    }


    private boolean m_inItem = false;
    private asysParmBase m_curParm = null;
    // LITEM elements open inside the current item (the items of an item that is a list)
    private int m_depth = 0;

    public void newElement (String tagname, Attributes attributes) 
    {
        // Only a top-level LITEM starts a new item, once the class is known. A LITEM met inside an
        // item goes to the current item in the last branch.
        if (tagname.equals ("LITEM") && !m_inItem && !"".equals (m_class))
        {
            try
            {
                // m_class must already have been set from an earlier itemclass attribute. The
                // class needs a public no-argument constructor.
                Class itemClass =  Class.forName (asysParmBase.getXvarmName(m_class), false, asysParmList.class.getClassLoader ());
                if (!asysParmBase.class.isAssignableFrom (itemClass))
                {
                    // Classes that are not parms are ignored, so their contents are never read.
                    return;
                }
                Object[] args = new Object[0];
                Class[] classes = new Class[0];
            
                Constructor constr = itemClass.getConstructor (classes);
                m_curParm = (asysParmBase) constr.newInstance (args);

                // The item is added before it reads its own attributes, so it keeps its list
                // position even if reading fails partway.
                m_items.addElement (m_curParm);
                m_curParm.newElement (tagname, attributes);
                m_inItem = true;
            }
            catch (Exception ex)
            {}
        }
        else if (!m_inItem && m_class.equals (""))
        {
            // Only the first element seen before any item sets the class. Later itemclass values
            // are ignored.
            m_class = attributes.getValue ("itemclass");
        }
        else if (m_inItem)
        {
            if (tagname.equals ("LITEM"))
                m_depth++;
            m_curParm.newElement (tagname, attributes);
        }
    }

    public void endElement (String tagname) 
    {
        if (tagname.equals ("LITEM") && m_inItem && m_depth == 0)
        {
            // Leaving the item lets the next LITEM create a new object.
            m_inItem = false;
        }
        else if (m_inItem)
        {
            if (tagname.equals ("LITEM"))
                m_depth--;
            m_curParm.endElement (tagname);
        }
    }

    public void newChars (char[] ch, int start, int len)
    {
        if (m_inItem)
        {
            m_curParm.newChars (ch, start, len);
        }
    }


    public void copyInto (asysParmList dst)
    {
        dst.m_class = m_class;
        dst.m_items.removeAllElements ();
        for (int i = 0; i < m_items.size(); i++)
        {
            // Item references are copied, not the items, so both lists share the same objects. Any
            // earlier items in dst are dropped.
            dst.m_items.addElement (m_items.elementAt (i));
        }
    }

    public void append (asysParmList src)
    {
        // Take the item class from the source if none is set yet
        if (m_class.equals (""))
        {
            // An already-set class is kept even if the source's class differs.
            m_class = src.m_class;
        }

        for (int i = 0; i < src.count(); i++)
        {
            // Items are shared with the source list, not duplicated.
            add (src.get(i));
        }
    }

    //
    // Sort this list
    //
    public synchronized void sort(Comparator comparator)
    {
    	Vector items = new Vector ();
    	Object [] array = m_items.toArray();
    	// Arrays.sort on objects is stable, so items that compare equal keep their order.
    	Arrays.sort(array, comparator);
    	List list = Arrays.asList(array);
    	// addAll returns false only when the array is empty. In that case m_items is left
    	// untouched.
    	if (items.addAll(list))
    	{
    		// The old Vector is cleared before it is replaced, so anyone holding the old m_items
    		// sees an empty list.
    		m_items.clear ();
    		m_items = items;
    	}
    }
    
    public void dump (PrintWriter pDump)
    {
        // Items that are null are skipped, so the dump may list fewer entries than count().
        pDump.println ("Class='" + m_class + "'");
        for (int i = 0 ; i < count (); i++)
        {
            asysParmBase item = get (i);
            if (item != null)
            {
                item.dump (pDump);
            }
        }
    }

}
