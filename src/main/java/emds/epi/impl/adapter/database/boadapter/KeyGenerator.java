package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.DBInfo;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;
import java.util.logging.Logger;

/**
 * This class generates keys.<br>
 * Keys are reserved in chunks of one hundred (or ten, if the numeric part of the key has
 * only two digits) in table AMT_KEYGENRES. If no more keys are available in the current
 * range, the highest used key in the target table and the highest reserved key are
 * looked up, a new range is reserved and the previous reservation is deleted.
 * 
 * See {@link IdGenerator}.
 */
public class KeyGenerator {

    /**
     * Logging of configuration messages.
     */
    private static Logger configLogger = Logger.getLogger("emds.runtime.dbtarget");

    /**
     * The application id.
     */
    private static String strApplId;

    /**
     * Number of generated keys in one chunk.
     */
    private int chunk_size = 100;

    /**
     * The database connection.
     */
    private Connection con;

    /**
     * The database information object.
     */
    private DBInfo dbInfo;

    /**
     * The table in which this attribute is mapped.
     */
    private String tableName;

    /**
     * The column to which this attribute is mapped.
     */
    private String columnName;

    /**
     * The name of the target BO (see attributeName).
     */
    private String boname;

    /**
     * The name of the attribute in this BO for which the keys will be generated.
     */
    private String attributName;

    /**
     * The name of the client for which keys are generated.
     */
    private String client;

    /**
     * The id generator.
     */
    private IdGenerator keyGenResIdGenerator;

    /**
     * Last used keygenres ID.
     */
    private int lastKeyGenresID;

    /**
     * The prefix of the key ("0000", "A", ...).
     */
    private String prefix;

    /**
     * The suffix of the key ("B", ...).
     */
    private String suffix;

    /**
     * The length of the key.
     */
    private int keylength;

    /**
     * The length of the numeric part of the key.
     */
    private int valueLength;

    /**
     * The select statement for reading max key value from target database.
     */
    private String stmtSelectMax;

    /**
     * The first value after the current reserved range.
     */
    private long firstFreeValue;

    /**
     * The next key value to use.
     */
    private long nextValue;

    /**
     * The statement used to lookup the attribute definition.
     */
    private PreparedStatement lookupAttr;

    /**
     * The statement used to lookup field definitions.
     */
    private PreparedStatement selectKeygen;

    /**
     * The statement used to lookup highest used value in the target database.
     */
    private PreparedStatement selectMax;

    /**
     * The statement that looks up the last reservation.
     */
    private PreparedStatement selectKeygenRes;

    /**
     * The statement used to reserve a chunk of keys.
     */
    private PreparedStatement insertKeygenRes;

    /**
     * The statement to release the last reservation.
     */
    private PreparedStatement deleteKeygenRes;

    /**
     * the insert statement.
     */
    private String stmtInsertKeygenRes;

    /**
     * The delete statement.
     */
    private String stmtDeleteKeygenRes;

    /**
     * The select statement.
     */
    private String stmtSelectKeygenRes;

    /**
     * Constructor which initializes the object.
     * 
     * @param client
     *            the client
     * @param dbInfo
     *            the database information object
     * @param boname
     *            the name of the BO
     * @param attrname
     *            the name of the attribute of this BO
     * @param keyGen
     *            the id generator
     */
    public KeyGenerator(String client, DBInfo dbInfo, String boname, String attrname, IdGenerator keyGen) {
        // Each new instance overwrites the static application id, so all instances write the id of
        // the most recently built one into APPL_ID.
        Random random = new Random();
        long id = random.nextLong();

        // Math.abs of Long.MIN_VALUE stays negative, so the id can, rarely, start with a minus
        // sign.
        id = Math.abs(id);
        strApplId = Long.toString(id);
        lastKeyGenresID = -1;

        keylength = 0;
        valueLength = 0;
        firstFreeValue = 0;
        nextValue = 0;
        selectKeygen = null;
        selectMax = null;
        selectKeygenRes = null;
        insertKeygenRes = null;
        deleteKeygenRes = null;

        this.client = client;
        this.dbInfo = dbInfo;
        this.boname = boname;
        this.attributName = attrname;
        keyGenResIdGenerator = keyGen;
    }

    /**
     * Closes all Statements.
     */
    public void releaseResources() {
        if (lookupAttr != null) {
            ResourceHelper.close(lookupAttr);
            lookupAttr = null;
        }

        if (selectKeygen != null) {
            ResourceHelper.close(selectKeygen);
            selectKeygen = null;
        }
        if (selectMax != null) {
            ResourceHelper.close(selectMax);
            selectMax = null;
        }
        if (selectKeygenRes != null) {
            ResourceHelper.close(selectKeygenRes);
            selectKeygenRes = null;
        }
        if (insertKeygenRes != null) {
            ResourceHelper.close(insertKeygenRes);
            insertKeygenRes = null;
        }
        if (deleteKeygenRes != null) {
            ResourceHelper.close(deleteKeygenRes);
            deleteKeygenRes = null;
        }

    }

    /**
     * Re-creates all statements if they have been closed.
     * 
     * @param connection
     *            the source connection
     * @param targetConnection
     *            the target connection
     * @throws SQLException
     *             on any SQL error
     */
    public void aquireResources(Connection connection, Connection targetConnection) throws SQLException {
        // Only null statements are prepared again, so after releaseResources this restores the
        // insert, delete and both max selects, but not selectKeygen or lookupAttr.
        this.con = connection;

        if (insertKeygenRes == null) {
            insertKeygenRes = connection.prepareStatement(stmtInsertKeygenRes);
        }

        if (deleteKeygenRes == null) {
            deleteKeygenRes = connection.prepareStatement(stmtDeleteKeygenRes);
        }

        if (selectMax == null) {
            selectMax = targetConnection.prepareStatement(stmtSelectMax);
        }

        if (selectKeygenRes == null) {
            selectKeygenRes = connection.prepareStatement(stmtSelectKeygenRes);
        }

    }

    /**
     * Does the initialization. This method must be invoked explicitly before the first use
     * of this object.
     * 
     * @param connection
     *            the connection
     * @param targetConnection
     *            the target database connection
     * @throws SQLException
     *             on any SQL error
     * @throws EpiBaseException
     *             on error
     */
    public void init(Connection connection, Connection targetConnection) throws SQLException, EpiBaseException {
        this.con = connection;

        // check if init has been invoked before
        if (selectKeygen != null) {
            return;
        }

        String schemaname = dbInfo.getSchemaName();

        // statement for finding the corresponding attribute
        if (lookupAttr == null) {
            StringBuilder buffer = new StringBuilder(500);
            buffer.append("select map.COLUMNNAME, bo.TABLENAME from ");
            buffer.append(schemaname);
            buffer.append(".AMT_ATTRCOLMAP map, ");
            buffer.append(schemaname);
            buffer.append(".AMT_GENERICBO bo");
            buffer.append(" where map.GENERICBO_ID = bo.GENERICBO_ID");
            buffer.append(" and bo.BONAME = ?");
            buffer.append(" and map.ATTRIBUTENAME = ?");
            String selectText = buffer.toString();
            configLogger.info(selectText);
            lookupAttr = con.prepareStatement(selectText);
        }

        lookupAttr.setString(1, boname);
        lookupAttr.setString(2, attributName);

        ResultSet resultSet = lookupAttr.executeQuery();
        if (resultSet.next()) {
            columnName = resultSet.getString(1);
            tableName = resultSet.getString(2);
            resultSet.close();

            // The id generator only ever receives the configuration connection and hands out
            // KEYGENRES_ID values.
            keyGenResIdGenerator.init(con, null, schemaname, dbInfo, "AMT_KEYGENRES", "ID");

            String statement = new StringBuilder().append("select KEYLENGTH, PREFIX, SUFFIX from ").append(schemaname)
                    .append(".AMT_KEYGEN").append(" where TABLENAME = '").append(tableName)
                    .append("' and CLIENT = '").append(client).append('\'')
                    .append(" and ATTRIBUTENAME = '").append(attributName).append('\'').toString();

            configLogger.info(statement);
            selectKeygen = con.prepareStatement(statement);

            resultSet = selectKeygen.executeQuery();
            String errorMessage = "AMT_KEYGEN contains no record for table '" + tableName + "' and client '" + client
                    + "' and attributname '" + attributName + '\'';
            if (resultSet.next()) {
                keylength = resultSet.getInt(1);

                prefix = resultSet.getString(2);
                if (prefix == null) {
                    prefix = "";
                }
                suffix = resultSet.getString(3);
                if (suffix == null) {
                    suffix = "";
                }

                // Worked example: KEYLENGTH 8, prefix "A", suffix "B" leave 6 numeric digits.
                valueLength = keylength - prefix.length() - suffix.length();
                resultSet.close();

                // Fewer than two digits is rejected as a configuration error; with exactly two,
                // chunks of ten keep the reservations inside 00 to 99.
                if (valueLength < 2) {
                    throw new SQLException(errorMessage + " and appropriate keylength");
                } else if (valueLength == 2) {
                    chunk_size = 10; // key only definable between 00 - 99
                } else {
                    chunk_size = 100;
                }

                // prepare the "from - to" condition
                StringBuilder statementText = new StringBuilder(200);
                // The condition spans the full mask, e.g. between 'A000000B' and 'A999999B' for 6
                // digits.
                statementText.append(" between '");
                statementText.append(prefix);
                for (int i = 0; i < valueLength; i++) {
                    statementText.append('0');
                }
                statementText.append(suffix);
                statementText.append("' and '");
                statementText.append(prefix);
                for (int i = 0; i < valueLength; i++) {
                    statementText.append('9');
                }
                statementText.append(suffix);
                statementText.append('\'').append(' ');
                String betweenCondition = statementText.toString();

                // the SQL max function does not evaluate the numeric value but compares
                // characters. So the existing keys MUST use the same key mask
                statementText.setLength(0);
                statementText.append("select max(");
                statementText.append(columnName);
                statementText.append(") from ");
                statementText.append(schemaname);
                statementText.append('.');
                statementText.append(tableName);
                statementText.append(" where ");
                statementText.append(columnName);
                statementText.append(betweenCondition);
                statementText.append(" and ");
                statementText.append(dbInfo.getDbLengthFunction());
                statementText.append('(');
                statementText.append(columnName);
                statementText.append(") = ");
                // The length check keeps keys of any other length out of the character-wise max.
                statementText.append(keylength);
                statementText.append(" and CLIENT = '");
                statementText.append(client);
                statementText.append('\'');
                stmtSelectMax = statementText.toString();
                configLogger.info(stmtSelectMax);
                // the database can differ from source database
                selectMax = targetConnection.prepareStatement(stmtSelectMax);

                // Reservations are matched with the same mask and length, so their VALUETO can be
                // parsed just like used keys.
                statementText.setLength(0);
                statementText.append("SELECT max(VALUETO) FROM ");
                statementText.append(schemaname);
                statementText.append(".AMT_KEYGENRES WHERE TABLENAME = '");
                statementText.append(tableName);
                statementText.append("' AND ATTRIBUTENAME = '");
                statementText.append(attributName);
                statementText.append("' AND VALUETO");
                statementText.append(betweenCondition);
                statementText.append(" AND ");
                statementText.append(dbInfo.getDbLengthFunction());
                statementText.append('(');
                statementText.append("VALUETO) = ");
                statementText.append(keylength);
                statementText.append(" AND CLIENT = '");
                statementText.append(client);
                statementText.append('\'');
                stmtSelectKeygenRes = statementText.toString();
                configLogger.info(stmtSelectKeygenRes);
                selectKeygenRes = con.prepareStatement(stmtSelectKeygenRes);

                statementText.setLength(0);
                statementText.append("insert into ");
                statementText.append(schemaname);
                statementText
                        .append(".AMT_KEYGENRES (KEYGENRES_ID, CLIENT, TABLENAME, ATTRIBUTENAME, VALUEFROM, VALUETO, MODULE, APPL_ID)");
                statementText.append(" values (?, '");
                statementText.append(client);
                statementText.append("', '");
                statementText.append(tableName);
                statementText.append("', '");
                statementText.append(attributName);
                statementText.append("', ?, ?, 'ORCHESTRA', '");
                statementText.append(strApplId);
                statementText.append("')");
                stmtInsertKeygenRes = statementText.toString();
                configLogger.info(stmtInsertKeygenRes);
                insertKeygenRes = con.prepareStatement(stmtInsertKeygenRes);

                statementText.setLength(0);
                statementText.append("delete from ");
                statementText.append(schemaname);
                statementText.append(".AMT_KEYGENRES where KEYGENRES_ID = ?");
                stmtDeleteKeygenRes = statementText.toString();
                configLogger.info(stmtDeleteKeygenRes);
                deleteKeygenRes = con.prepareStatement(stmtDeleteKeygenRes);
            } else {
                throw new SQLException(errorMessage);
            }
        } else {
            throw new SQLException("no attribute definition found for attribute " + attributName
                    + " of business object " + boname);
        }
    }

    /**
     * Makes a record id from the numeric value.
     * 
     * @param value
     *            the numeric value
     * @return the id string
     */
    private String makeID(long value) {
        StringBuilder buffer = new StringBuilder(keylength);
        String str = Long.toString(value);
        int strlen = str.length();
        buffer.append(prefix);
        // Left-pads with zeros to the numeric width, e.g. 42 with 6 digits, prefix "A" and suffix
        // "B" gives "A000042B"; a value with more digits than that is not truncated.
        while (strlen++ < valueLength) {
            buffer.append('0');
        }
        buffer.append(str);
        buffer.append(suffix);
        return buffer.toString();
    }

    /**
     * Extracts the numeric part from the id string.
     * 
     * @param id
     *            the key
     * @return the numeric value of the ID
     * @throws EpiBaseException
     *             if the ID is too short or does not have a numeric value with expected
     *             number of digits
     */
    private long getIDNumber(String id) throws EpiBaseException {
        // A null max, as when no rows match, counts as 0, so numbering then starts at 1.
        if (id == null) {
            return 0L;
        }

        int prefixlen = prefix.length();
        if (prefixlen + valueLength > id.length()) {
            if (prefixlen > id.length()) {
                throw new ConfigurationException(LocalizedStringRepository.get(
                        "exception.expected_id_{0}_to_start_with_prefix_{1}", new Object[] { id, prefix }));
            } else {
                throw new ConfigurationException(LocalizedStringRepository.get(
                        "exception.wrong_id_{0}_found;_exptected_length_{1}", new Object[] { id, Integer.valueOf(keylength) }));
            }
        }

        try {
            // Only the fixed-width numeric part is parsed; the suffix is not checked.
            String numericPart = id.substring(prefixlen, prefixlen + valueLength);
            return Long.parseLong(numericPart);
        } catch (NumberFormatException e) {
            StringBuilder buffer = new StringBuilder(200);
            buffer.append("invalid ID ");
            buffer.append(id);
            buffer.append(" found; expected format ");
            buffer.append(prefix);
            for (int i = 0; i < valueLength; i++) {
                buffer.append('0');
            }
            buffer.append(suffix);
            throw new ConfigurationException(buffer.toString());
        }
    }

    /**
     * Releases the last reserved key range.
     * 
     * @throws SQLException
     *             on any SQL error
     */
    public void deleteReservation() throws SQLException {
        // Does nothing before the first reservation has been made or after the statements have
        // been released.
        if ((lastKeyGenresID >= 0) && (deleteKeygenRes != null)) {
            // delete the last reservation
            configLogger.info("delete old key range with id " + lastKeyGenresID);
            deleteKeygenRes.setInt(1, lastKeyGenresID);
            deleteKeygenRes.execute();
            // Commits on the configuration connection, which also makes the preceding insert of
            // the new range permanent.
            con.commit();
        }
    }

    /**
     * Gets the next key for the current BO/attribute name.
     * 
     * @return the next possible key
     * @throws EpiBaseException
     *             on error
     * @throws SQLException
     *             on any SQL error
     */
    public String getNext() throws EpiBaseException, SQLException {
        // check if reservation has to be renewed
        while (nextValue == firstFreeValue) {
            if (nextValue == 0) {
                configLogger.info("initialize next key value");
            } else {
                configLogger.info("next key value reached first free value: " + nextValue);
            }

            // determine the max used value in the target
            long maxUsed = 0;
            ResultSet records = selectMax.executeQuery();
            if (records.next()) {
                String usedID = records.getString(1);
                maxUsed = getIDNumber(usedID);
                configLogger.info("highest used key is " + usedID);
            }
            records.close();

            // determine the max value in the reservation table
            long maxReserved = 0;
            records = selectKeygenRes.executeQuery();
            if (records.next()) {
                String reservedID = records.getString(1);
                maxReserved = getIDNumber(reservedID);
                configLogger.info("highest reserved key is " + reservedID);
            }
            records.close();

            // new start value of the reservation range
            long newStartValue = ((maxReserved > maxUsed) ? maxReserved : maxUsed) + 1;
            long maxValue = (long) Math.pow(10, valueLength) - 1;
            if (newStartValue > maxValue) {
                throw new ConfigurationException("no more keys with " + valueLength + " digits for attribute "
                        + attributName + " of business object " + boname);
            }
            String rangeStart = makeID(newStartValue);
            // The end value is one chunk past the start, so with start 101 and chunk 100 the range
            // is stored as 101 to 201 while keys 101 to 200 are handed out. Near the highest value
            // of the key width the range ends there, and keys up to it are handed out.
            String rangeEnd = makeID(Math.min(newStartValue + chunk_size, maxValue));

            // get a new sequence value
            int newKeyGenresID = keyGenResIdGenerator.newId();

            // reserve the new range
            insertKeygenRes.setInt(1, newKeyGenresID);
            insertKeygenRes.setString(2, rangeStart);
            insertKeygenRes.setString(3, rangeEnd);
            insertKeygenRes.execute();
            configLogger.info("use new key range with ID " + newKeyGenresID + " starting from " + rangeStart);

            // release the last reservation
            deleteReservation();

            lastKeyGenresID = newKeyGenresID;
            nextValue = newStartValue;
            firstFreeValue = Math.min(newStartValue + chunk_size, maxValue + 1);
        }
        // Post-increment hands out the current value and advances towards firstFreeValue.
        return makeID(nextValue++);
    }
}
