package chatGroups.mySQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class MySQL {	
	  public String host;
	  public String port;
	  public String database;
	  public String username;
	  public String password;
	  public Connection con;

	  public MySQL(String host, String port, String database, String username, String password)
	  {
	    this.host = host;
	    this.port = port;
	    this.database = database;
	    this.username = username;
	    this.password = password;
	  }

	  public void connect()
	  {
	    // A second call while con is set does nothing; on failure con stays null.
	    if (!isConnected()) {
	      try
	      {
	        this.con = DriverManager.getConnection("jdbc:mysql://" + this.host + ":" + this.port + "/" + 
	          this.database, this.username, this.password);
	      } catch (SQLException e) {
	        e.printStackTrace();
	        return;
	      }
	      System.out.println("[ChatGroups] Succesfully connected to MySQL!");
	    }
	  }

	  public void disconnect()
	  {
	    if (isConnected()) {
	      try {
	        this.con.close();
	        this.con = null;
	      } catch (SQLException e) {
	        e.printStackTrace();
	        return;
	      }
	      System.out.println("[ChatGroups] Succesully closed connection to MySQL!");
	    }
	  }

	  public boolean isConnected()
	  {
	    // Only a null handle counts as disconnected; disconnect() clears con after closing it.
	    return this.con != null;
	  }

	  public boolean update(String qry)
	  {
	    if (!isConnected())
	      return false;
	    try (Statement st = this.con.createStatement())
	    {
	      st.executeUpdate(qry);
	    } catch (SQLException e) {
	      e.printStackTrace();
	      return false;
	    }
	    return true;
	  }

	  public boolean createTable(String name, String values)
	  {
	    if (!isConnected())
	      return false;
	    // The result of update() is ignored, so this returns true whenever a connection exists,
	    // even if the statement failed.
	    update("CREATE TABLE IF NOT EXISTS " + name + "(" + values + ")");
	    return true;
	  }

	  public List<String> getStringList(String column, String table) {
		    List<String> list = new ArrayList<String>();
		    try (ResultSet rs = getResult("SELECT * FROM " + table)) {
		      // A failed query gives null as well.
		      if (rs == null)
		        return null;
		      while (rs.next())
		        list.add(rs.getString(column));
		    }
		    catch (SQLException e) {
		      e.printStackTrace();
		      // null, not an empty list, signals a read error.
		      return null;
		    }
		    return list;
		  }

		  public List<String> getStringListWhere(String column, String table, String where, String whereResult) {
		    if (!isConnected())
		      return null;
		    List<String> list = new ArrayList<String>();
		    // the compared value is bound as a parameter instead of being spliced into the query
		    try (PreparedStatement ps = this.con.prepareStatement("SELECT * FROM " + table + " WHERE " + where + "=?")) {
		      ps.setString(1, whereResult);
		      ResultSet rs = ps.executeQuery();
		      while (rs.next())
		        list.add(rs.getString(column));
		    }
		    catch (SQLException e) {
		      e.printStackTrace();
		      return null;
		    }
		    return list;
		  }

		  public boolean objectExists(String select, String table, String where, String whereResult)
		  {
		    Object obj = get(select, table, where, whereResult);
		    // Reports false when no row matches, when the first value is SQL NULL or a lookup
		    // error occurs, and also when the value's text is "error" in any letter case.
		    if ((obj == null) || (String.valueOf(obj).equalsIgnoreCase("error")))
		      return false;
		    return true;
		  }

		  public ResultSet getResult(String qry)
		  {
		    if (!isConnected())
		      return null;
		    ResultSet rs = null;
		    try
		    {
		      Statement st = this.con.createStatement();
		      rs = st.executeQuery(qry);
		      // The statement stays open for the caller and closes with the result set.
		      st.closeOnCompletion();
		    } catch (SQLException e) {
		      e.printStackTrace();
		    }
		    return rs;
		  }

		  public Object get(String select, String table, String where, String whereResult)
		  {
		    if (!isConnected())
		      return null;
		    // Only the compared value is bound; the column, table and selected expression are
		    // joined into the SQL text as given. Closing the statement closes its result set.
		    try (PreparedStatement ps = this.con.prepareStatement("SELECT " + select + " FROM " + table + " WHERE " + where + "=?")) {
		      ps.setString(1, whereResult);
		      ResultSet rs = ps.executeQuery();
		      // Only the first matching row is read; any further rows are ignored.
		      if (!rs.next()) {
		        return null;
		      }
		      // The select text is also used as the column label, so it must name a column as it
		      // appears in the result.
		      return rs.getObject(select);
		    }
		    catch (SQLException e) {
		      e.printStackTrace();
		    }
		    // Not connected, no row and an SQLException all end in null; only the last one
		    // prints a stack trace.
		    return null;
		  }

		  public Object getOwn(String text, String select)
		  {
		    if (!isConnected())
		      return null;
		    try (ResultSet rs = getResult(text)) {
		      // A failed query gives null, like no row.
		      if (rs == null)
		        return null;
		      // Only the first row of the caller's own query is used.
		      if (!rs.next()) {
		        return null;
		      }
		      return rs.getObject(select);
		    }
		    catch (SQLException e) {
		      e.printStackTrace();
		    }
		    return null;
		  }
}
