// Example for asysScript: connects to an asys server, creates a user and lists the users, then
// creates an element from a file and reads its content back.
// Usage: asysScript examples/asys.js host port file
var host = String(parms[0]);
var port = parseInt(parms[1]);
var file = String(parms[2]);
var c = new Packages.com.melrelix.apis.asysConnectData(host, port, "script", "SUPER", "pw");

var u = new Packages.com.melrelix.apis.asysadmin.asysAdmUser(c, null);
u.m_userId = "jdoe";
u.m_descr = "John Doe";
u.m_priority = "5";
u.m_adminSClass = "ADMIN";
u.m_pswd = "secret";
var rc = u.create("ENGINE", "SUPER");
out.println("create user jdoe: " + rc + (rc != 0 ? " (" + u.getLastError() + ")" : ""));

var users = new Packages.com.melrelix.apis.asysadmin.asysAdmUserColl(c, false, null);
out.println("list users: " + users.retrieveUsers("ENGINE", "SUPER"));
for (var i = 0; i < users.getCollCount(); i++) {
	var x = users.getCollObject(i);
	out.println("  " + x.m_userId + " | " + x.m_descr);
}

var e = new Packages.com.melrelix.apis.asys.asysUsrElement(c);
e.setInfo("example document", "SCLASS", "IMAGE", file);
rc = e.create("ENGINE");
out.println("create element from " + file + ": " + rc + (rc != 0 ? " (" + e.getLastError() + ")" : " -> " + e.m_elementId));

var content = new java.io.ByteArrayOutputStream();
rc = e.getContent(content, "", "", "");
out.println("get content: " + rc + (rc != 0 ? " (" + e.getLastError() + ")" : ", " + content.size() + " bytes"));
out.println(content.toString());
c.close();
