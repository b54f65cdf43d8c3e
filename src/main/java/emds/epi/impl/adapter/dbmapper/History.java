package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Diese Klasse bildet die Basis für die Verarbeitung der Historie.
 * 
 *	im Konstruktor wird die Bank bekanntgegeben, für die die History verarbeitet wird.
 *	für jeden history-Satz wird die Methode writeChanges aufgerufen.
 *
 */
public class History
{
	protected static Logger configLogger = Logger.getLogger("emds.epi.impl.adapter.dbmapper.config");
	
	private DBMapper mapper;
	private KeyGenerator changeNumberGenerator;
	private String bankTabelle;
	private int boTypeId;
	private String boTypeName;
	private String lookupText;
	private PreparedStatement lookupFieldStatement;
	private String checkValidText;
	private PreparedStatement checkValidStatement;
	private String insertText;
	private PreparedStatement insertStatement;
	private List<ChangeRecord> changeList;
	
	private class ChangeRecord
	{
		public String attrName;
		public String oldValue;
		public String newValue;
		
		public ChangeRecord(String attrName, String oldValue, String newValue)
		{
			this.attrName = attrName;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}
	}
	
	public History(DBMapper mapper, KeyGenerator changeNumberGenerator,
			String controlSchema, String historySchema, int bankId, int boTypeId, String boTypeName)
	{
		StringBuilder buffer = new StringBuilder("AMT_AUDITEDCHG");
		// Pads the bank id to two digits, e.g. 7 gives AMT_AUDITEDCHG07; ids of 100 or more get
		// three digits.
		if (bankId < 10)
			buffer.append('0');
		buffer.append(bankId);
		this.mapper = mapper;
		this.changeNumberGenerator = changeNumberGenerator;
		bankTabelle = buffer.toString();
		this.boTypeId = boTypeId;
		this.boTypeName = boTypeName;
		changeList = new ArrayList<ChangeRecord>(20);
		// für spätere Bearbeitung lookupText sichern.
		buffer.setLength(0);
		buffer.append("select ctrl.Enable_Audit, ctrl.AUDITATTRCTRL_ID, map.ATTRIBUTENAME from ");
		buffer.append(controlSchema);
		buffer.append(".AMT_AttrColMap map, ");
		buffer.append(controlSchema);
		buffer.append(".AMT_AuditAttrCtrl ctrl");
		buffer.append(" where map.GenericBO_ID = ? and map.Columnname = ? and ctrl.GenericBO_ID = map.GenericBO_ID and ctrl.AttrColMap_ID = map.AttrColMap_ID");
		lookupText = buffer.toString();
		// für spätere Bearbeitung checkValidText sichern.
		buffer.setLength(0);
		buffer.append("select validfrom, validto from ");
		buffer.append(controlSchema);
		buffer.append(".AMT_AuditAttrPER where AuditAttrCtrl_ID = ?");
		checkValidText = buffer.toString();
		// für spätere Bearbeitung insertText sichern.
		buffer.setLength(0);
		buffer.append("insert into ");
		buffer.append(historySchema);
		buffer.append('.');
		buffer.append(bankTabelle);
		buffer.append("(BOTYPE_NAME, CLIENT, BO_ID, ATTR_NAME, BO_MONIKER_BEGIN, VALUE_OLD, VALUE_NEW, CHGTYPE, CHGUSER, CHGNUMBER)");
		buffer.append("values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		insertText = buffer.toString();
	}
	
	public void prepare()
	throws EpiBaseException, SQLException
	{
		changeNumberGenerator.prepare();
		Connection connection = mapper.getConfigCon();
		configLogger.info(lookupText);
		lookupFieldStatement = connection.prepareStatement(lookupText);
		// Parameter 1 is bound once here, so each lookup only sets parameter 2.
		lookupFieldStatement.setInt(1, boTypeId);	// bleibt für alle späteren Abfragen gesetzt.
		configLogger.info(checkValidText);
		checkValidStatement = connection.prepareStatement(checkValidText);
		// The control queries run on the config connection, while the audit insert runs on the
		// destination connection.
		connection = mapper.getDestCon();
		configLogger.info(insertText);
		insertStatement = connection.prepareStatement(insertText);
		// Parameter 1 (BOTYPE_NAME) stays bound for every later insert.
		insertStatement.setString(1, boTypeName);	// bleibt für alle späteren Inserts gesetzt.
	}
	
	/**
	 * Returns null unless auditing is enabled ("Y") and now falls after validFrom and before
	 * validTo; a null validTo means open-ended and a null validFrom disables auditing. Only the
	 * first row of each query is used.
	 */
	public String getAttrName(String destColumnName)
	throws SQLException
	{
		String attrName = null;
		lookupFieldStatement.setString(2, destColumnName);
		ResultSet resultSet = lookupFieldStatement.executeQuery();
		try
		{
			if (resultSet.next())
			{
				String enableAudit = resultSet.getString(1);
				// A NULL Enable_Audit counts as disabled.
				if ("Y".equalsIgnoreCase(enableAudit))
				{
					int attrCtrlId = resultSet.getInt(2);
					checkValidStatement.setInt(1, attrCtrlId);
					ResultSet resultSet2 = checkValidStatement.executeQuery();
					try
					{
						if (resultSet2.next())
						{
							Date validFrom = resultSet2.getDate(1);
							Date validTo = resultSet2.getDate(2);
							java.util.Date now = new java.util.Date();
							if ((validTo == null || validTo.after(now)) && validFrom != null && validFrom.before(now))
								attrName = resultSet.getString(3);
						}
					}
					finally
					{
						resultSet2.close();
					}
				}
			}
		}
		finally
		{
			resultSet.close();
		}
		return attrName;
	}
	
	public void add(String attrName, String oldValue, String newValue)
	{
		changeList.add(new ChangeRecord(attrName, oldValue, newValue));
	}
	
	/**
	 * Records nothing when both values are null or equal; a removed value is recorded with
	 * newValue null.
	 */
	public void check(String attributeName, Object targetValue, Object sourceValue)
	{
		String oldValue = null;
		String newValue = null;
		if (targetValue == null)
		{
			if (sourceValue == null)
				return;
			else
				newValue = sourceValue.toString();
		}
		else
		{
			if (sourceValue != null)
			{
				if (targetValue.equals(sourceValue))
					return;
				newValue = sourceValue.toString();
			}
			oldValue = targetValue.toString();
		}
		add(attributeName, oldValue, newValue);
	}
	
	public void clearChanges()
	{
		changeList.clear();
	}
	
	/**
	 * @param vmClient - Client-Kürzel des Mandanten
	 * @param chgUser - ändernder Benutzer
	 * @param boId - String-Variante
	 * @param isInsert - this is an insert
	 * @throws SQLException
	 */
	public void writeChanges(String vmClient, String chgUser, String boId, boolean isInsert)
	throws SQLException
	{
		insertStatement.setString(3, boId);		// BO_ID
		insertStatement.setString(5, boId);		// BO_MONIKER_BEGIN
		writeChanges(vmClient, chgUser, isInsert);
	}
	
	/**
	 * @param vmClient - Client-Kürzel des Mandanten
	 * @param chgUser - ändernder Benutzer
	 * @param boId - Integer-Variante
	 * @param isInsert - this is an insert
	 * @throws SQLException
	 */
	public void writeChanges(String vmClient, String chgUser, int boId, boolean isInsert)
	throws SQLException
	{
		insertStatement.setInt(3, boId);	// BO_ID
		insertStatement.setInt(5, boId);	// BO_MONIKER_BEGIN
		writeChanges(vmClient, chgUser, isInsert);
	}
	
	/**
	 * All records of one call share one change number; records that fit no change type are
	 * skipped. The change list is not cleared here, so callers have to call clearChanges between
	 * objects.
	 */
	public void writeChanges(String vmClient, String chgUser, boolean isInsert)
	throws SQLException
	{
		int chgNumber = changeNumberGenerator.getNext();
		insertStatement.setString(2, vmClient);		// CLIENT
		insertStatement.setString(9, chgUser);		// CHGUSER
		insertStatement.setInt(10, chgNumber);		// CHGNUMBER
		for (ChangeRecord record : changeList)
		{
			String newValue = record.newValue;
			String oldValue = record.oldValue;
			// RC==removed. newValue is null and oldValue is not null.
			// IC==insert Change, newValue is not null
			// U==update, newValue is not null
			String chgType = null;
			// On insert, only attributes with a new value produce an IC row, and removals are
			// ignored.
			if (isInsert)
			{
				if (newValue != null)
					chgType = "IC";
			}
			else
			{
				if (newValue != null)
					chgType = "U";
				else
					if (oldValue != null)
						chgType = "RC";
			}
			if (chgType == null)
				continue;	// this History Record is not interesting.
			insertStatement.setString(4, record.attrName);		// ATTR_NAME
			insertStatement.setString(6, oldValue);		// VALUE_OLD
			insertStatement.setString(7, newValue);		// VALUE_NEW
			insertStatement.setString(8, chgType);		// CHGTYPE
			insertStatement.execute();
		}
	}
	
	/**
	 * @param vmClient - Client-Kürzel des Mandanten
	 * @param chgUser - ändernder Benutzer
	 * @param boId - String-Variante
	 * @throws SQLException
	 */
	public void writeDelete(String vmClient, String chgUser, String boId)
	throws SQLException
	{
		insertStatement.setString(3, boId);		// BO_ID
		insertStatement.setString(5, boId);		// BO_MONIKER_BEGIN
		writeDelete(vmClient, chgUser);
	}
	
	/**
	 * @param vmClient - Client-Kürzel des Mandanten
	 * @param chgUser - ändernder Benutzer
	 * @param boId - Integer-Variante
	 * @throws SQLException
	 */
	public void writeDelete(String vmClient, String chgUser, int boId)
	throws SQLException
	{
		insertStatement.setInt(3, boId);	// BO_ID
		insertStatement.setInt(5, boId);	// BO_MONIKER_BEGIN
		writeDelete(vmClient, chgUser);
	}
	
	/**
	 * Uses its own change number and writes one row with type "D".
	 */
	private void writeDelete(String vmClient, String chgUser)
	throws SQLException
	{	 // Löschsatz: Attributname, alter und neuer Wert sind NULL.
		int chgNumber = changeNumberGenerator.getNext();
		insertStatement.setString(2, vmClient);		// CLIENT
		insertStatement.setString(9, chgUser);		// CHGUSER
		insertStatement.setInt(10, chgNumber);		// CHGNUMBER
        insertStatement.setNull(4, Types.VARCHAR);		// ATTR_NAME
        insertStatement.setNull(6, Types.VARCHAR);		// VALUE_OLD
        insertStatement.setNull(7, Types.VARCHAR);		// VALUE_NEW
        insertStatement.setString(8, "D");		// CHGTYPE
        insertStatement.execute();
	}
	
	public void release()
	{
		try
		{
			if (insertStatement != null)
				insertStatement.close();
			if (lookupFieldStatement != null)
				lookupFieldStatement.close();
			if (checkValidStatement != null)
				checkValidStatement.close();
		}
		catch (SQLException e)
		{}
		reset();
	}

	@Override
	protected void finalize() 
	{
		release();
	}

	/**
	 * Drops the references without closing them, so prepare has to be called again before use.
	 */
	public void reset()
	{
		checkValidStatement = null;
		lookupFieldStatement = null;
		insertStatement = null;
	}
}
