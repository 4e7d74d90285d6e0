package com.melrelix.apis;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

// This class manages a pool of connections. It can start these connections
// automatically and expand the pool as required
public class asysConnectPool
{
  // States for the pool
  private static final int READY = 0;   // Connected and ready to go
  /**
   * m_state, m_con and m_useCount are parallel arrays with m_count slots. m_con[i] is non-null
   * only while m_state[i] is READY or INUSE.
   */
  private static final int INUSE = 1; 
  private static final int NOINIT = 2;  // Not initialized, use only for non-preconnected pools
  private static final int CONNECTING = 3; // Connecting initial connect phase

  private String m_name = "p1";
  private String m_classname = "com.melrelix.apis.asysConnectData";
  private Vector m_vArgs = null;  // Pool of args objects for each conection
  private int m_count = 1;
  private boolean m_precon = false;   // If true then connect all connections at start time
  private boolean m_autoext = false;
  private boolean m_roundRobin = false; // Tells us to use vArgs in rotating sequence objects
  private int[] m_state;
  private asysConnectBase[] m_con;
  private long[] m_useCount; // Used count on each connection
  private int m_inuseCount = 0;

  private String m_lastError = "";
  private boolean m_isActivated = false;
  private int m_argPos = 0; // Pos in vArgs if using round robin mode
  
  // Constructor initializes connect pool preparing for use, but does not connect to
  // the remote server at this point. 
  // name		-- A name for this pool
  // classname  -- The name of the ConnectClass
  // vArgs -- The parameter arrays to be passed to the ConnectClass constructor
  // count -- The number of connections to maintain 
  // precon -- Connect all connection at start time
  // autoext   -- Automatically grow if out of connects
  // roundrobin -- Rotate through vArgs each time we make a new connection
  public asysConnectPool(
     String name, String classname, 
     Vector vArgs,
     int count, 
     boolean precon,
     boolean autoext,
     boolean roundrobin)
     {
       
       if (name != null)
         { m_name = name; }
       if (classname != null)
         { m_classname = classname; }
       if (vArgs != null)
         { m_vArgs = vArgs; }
       m_count = count;
       m_precon = precon;
       m_autoext = autoext;
       m_roundRobin = roundrobin;
     }
  
  public String getLastError()
     { return m_lastError; }
     
  // Start the pool. If we are also preconnecting then do so now
  public synchronized boolean start()
     {
        // Return if already initialized
        if (m_isActivated)
           { return true; }
           
        boolean bOk = true;
        asysConnectBase con;
        m_state = new int[m_count];
        m_con = new asysConnectBase[m_count];
        m_useCount = new long[m_count];
        for (int i=0; i<m_count; i++)
          { m_state[i] = NOINIT; m_con[i] = null; m_useCount[i] = 0; }
        
        // if we are preconnecting then try to connect the connections now
        if (m_precon)
           {
             StringBuffer errmsg = new StringBuffer();
             for (int i=0; i<m_count; i++)
               {
                  con = makeConnect(errmsg);
                  // on a failure close the connections made so far: stop() does nothing for a pool that did not start
                  for (int j=0; con == null && j<i; j++)
                    { try { m_con[j].close(); } catch (Exception e) {} m_con[j] = null; m_state[j] = NOINIT; }
                  if (con == null)
                    { bOk = false; m_lastError = errmsg.toString(); break; }
                  
                  m_state[i] = READY;
                  m_con[i] = con;
               }
           }
        // After a precon failure the pool stays inactive with all slots NOINIT, so start can be
        // called again.
        m_isActivated = bOk;
        return bOk;
     }

  // Shut down and close all connections. We leave array data but start() will reset them
  public synchronized void stop()
     {
       asysConnectBase con;
       if (!m_isActivated)
         { return; }
       
       for (int i = 0; i<m_count; i++)
          {
            // INUSE connections are closed too, even while a caller still holds them. Use counts
            // are kept.
            if (m_state[i] == READY || m_state[i] == INUSE)
              {
                con = m_con[i];
                try { con.close(); } catch (Exception e) {}
              }
            m_state[i] = NOINIT;
            m_con[i] = null;
                 
          }
          m_isActivated = false;
     }
  // Return the usage counts
  public long[] getUsedCount()
     {
        // Returns the live array. Growing the pool replaces it, so a reference held earlier stops
        // updating.
        return m_useCount;
     }
  // Return the number connections in use
  public int getInUseCount()
     { return m_inuseCount; }
     
  // get the number of connections in the pool
  public int getPoolCount()
     {
        return m_count;
     }
  // Return a ready connection. If one not ready then
  // try to bring one up and return it if it works
  // If no more connections, and we are allowed, then
  // augment the connection pool
  public synchronized asysConnectBase getConnect()
     {
        StringBuffer errmsg = new StringBuffer();
        asysConnectBase ret = null;
        int[] old_state;
        asysConnectBase[] old_con;
        long[] old_useCount;

        // Needs start() first, since the arrays are allocated there. The order is: reuse a READY
        // slot, then connect one NOINIT slot, then grow. Only one NOINIT slot is tried per call,
        // even if that connect fails.
        for (int i = 0; i<m_count; i++)
          {
            if (m_state[i] == READY)
              { ret = m_con[i]; m_state[i] = INUSE; m_useCount[i]++; break; }
          }

        // If we have  conections which are not yet connected, then bring one up for use.
        if (ret == null)
          {
            for (int i = 0; i<m_count; i++)
              {
                if (m_state[i] == NOINIT)
                  {
                     m_state[i] = CONNECTING;
                     // The connect runs while the pool lock is held, so other getConnect and
                     // releaseConnect callers wait for it.
                     ret = makeConnect(errmsg);
                     if (ret != null)
                        {
                          m_con[i] = ret;
                          m_state[i] = INUSE; m_useCount[i]++;
                        }
                     else
                       {
                         m_state[i] = NOINIT;
                         m_lastError = "Error generating connection : " + errmsg.toString();
                       }
                     break;
                  }
              }
          }
          
            // If we need to and can add more then make another connection
        if (m_autoext && ret == null && m_count < 10000)
          {
            // Grow the pool by one
            old_state = m_state;
            old_con = m_con;
            old_useCount = m_useCount;
            m_state = new int[m_count+1];
            m_con = new asysConnectBase[m_count+1];
            m_useCount = new long[m_count+1];
            for (int i=0; i<m_count; i++)
              { m_state[i] = old_state[i]; m_con[i] = old_con[i]; m_useCount[i] = old_useCount[i]; }
            m_state[m_count] = CONNECTING;
            ret = makeConnect(errmsg);
            if (ret != null)
               {
                 m_con[m_count] = ret;
                 m_state[m_count] = INUSE; m_useCount[m_count] = 1;
                 m_count++;
               }
            else
              {
                 m_state[m_count] = NOINIT;
                 m_lastError = "Error generating connection : " + errmsg.toString();
               }
          }
        // m_inuseCount counts only successful hand-outs, and releaseConnect lowers it.
        if (ret != null)
          { m_inuseCount++; }
        return ret;
     }
  // Release one of the connections. If reconnect is true the connection is closed
  // and will be connected again on next use.
  public synchronized void releaseConnect(asysConnectBase con, boolean reconnect)
     {
       // Matched by identity. A connection not in the pool is ignored and the in-use count is left
       // unchanged. With reconnect, the slot returns to NOINIT and is rebuilt on the next
       // getConnect.
       for (int i = 0; i<m_count; i++)
         {
           if (m_con[i] == con)
              {
                 if (!reconnect)
                   { m_state[i] = READY; }
                else
                   { try { con.close(); }catch(Exception e) {}; m_con[i] = null; m_state[i] = NOINIT; }
                m_inuseCount--;
                break;
              }
         }
     }
  public Vector getConnectStatus()
     {
       Vector status = new Vector();
       for (int i = 0; i<m_count; i++)
          {
            if (m_state[i] == READY)
              { status.add("Ready"); }
            else if (m_state[i] == INUSE)
              { status.add("Processing"); }
            else if (m_state[i] == CONNECTING)
               { status.add("Connecting"); }
            else
               { status.add("No Connect"); }
          }
       return status;
     }
  
     // Create a connection object by instantiating the connection class with a set of args from vArgs
     private asysConnectBase makeConnect(StringBuffer err)
        {
           String errmsg = null;
           asysConnectBase con = null;
           if (m_roundRobin)
             {
                 Object[] args = null;
                 synchronized (m_vArgs)
                   {
                     // The position wraps before use, so with 3 arg sets connections use sets 0,
                     // 1, 2, 0, 1 and so on.
                     m_argPos = m_argPos % m_vArgs.size();
                     args = (Object[]) m_vArgs.get(m_argPos);
                     m_argPos++;
                   }
                 try
                   {
                     Class connClass = Class.forName(m_classname);
                     if (connClass != null)
                        {
                            Constructor[] cons = connClass.getConstructors();
                            int i = 0;
                            // Each public constructor is tried in turn, and the first that accepts
                            // args wins. Argument mismatches are skipped. A constructor that
                            // throws keeps its cause in errmsg, but later constructors are still
                            // tried.
                            for (i=0; i<cons.length; i++)
                              {
                                try
                                   {
                                     con = (asysConnectBase) cons[i].newInstance(args);
                                   }
                                // the matching constructor itself failed: keep its cause
                                catch (InvocationTargetException e) { errmsg = "Fatal error instantiating connection class (" + e.getCause() + ")"; continue; }
                                catch (Exception e) { continue; }
                                break;
                              }
                            if (con == null && errmsg == null)
                              { errmsg = "Fatal error instantiating connection class (no matching constructor)"; }
                        }
                     else
                        { errmsg = "Fatal error instantiating connection class (" + m_classname + ")"; }
                   }
                 catch (Exception e)
                   { errmsg = "Fatal error instantiating connection class (" + e.getMessage() + ")"; }
             }
           else
             {
                 // Only the first set of args is used when not in round robin mode
                 for (int i=0; i<m_vArgs.size(); i++)
                   {
                     Object[] args = (Object[]) m_vArgs.get(i);
                     try
                        {
                          Class connClass = Class.forName(m_classname);
                          if (connClass != null)
                             {
                                 Constructor[] cons = connClass.getConstructors();
                                 int j = 0;
                                 for (j=0; j<cons.length; j++)
                                   {
                                     try
                                        {
                                          con = (asysConnectBase) cons[j].newInstance(args);
                                        }
                                     // the matching constructor itself failed: keep its cause
                                     catch (InvocationTargetException e) { errmsg = "Fatal error instantiating connection class (" + e.getCause() + ")"; continue; }
                                     catch (Exception e) { continue; }
                                     break;
                                   }
                                 if (con == null && errmsg == null)
                                   { errmsg = "Fatal error instantiating connection class (no matching constructor)"; }
                             }
                          else
                             { errmsg = "Fatal error instantiating connection class (" + m_classname + ")"; }
                        }
                      catch (Exception e)
                        { errmsg = "Fatal error instantiating connection class (" + e.getMessage() + ")"; }
                     break;
                   }
             }
           // err is written only when no connection was made.
           if (con == null && errmsg != null)
             { err.append(errmsg); }
           return con;
        }
        
     public static void main(String[] args)
        {
          Vector vargs = new Vector();
          // Builds a pool of 3 with lazy connect, auto-extend and round robin. args[0] is the
          // first constructor argument, and args[1] is optional, defaulting to 2102.
          vargs.add(new Object[] {args[0], Integer.valueOf(args.length > 1 ? args[1] : "2102"), "XEDM", "SUPER", "<password>"});
          asysConnectPool pool = new asysConnectPool(null, "com.melrelix.apis.asysConnectDataPool", vargs, 3, false, true, true);
          pool.start();
          asysConnectBase con = pool.getConnect();
          if (con == null)
            { 
              System.out.println(pool.getLastError()); 
            }
          System.out.println(pool.getConnectStatus());
          pool.stop();
        }
}
