package com.obrotro.data.database.dynamic;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.obrotro.data.DataManager;
import com.obrotro.data.base.TCObject;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.data.utilities.json.JSONHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds one table's scheme (raw, column name to sample value) and the objects parsed for it, and
 * builds and runs the SQL for that table. Column names are quoted; the table name is inserted as
 * given.
 */
public class DynamicObjectCollection extends TCObject {

	/**
	 * TreeMap keeps keys sorted, so createTableSQL and getProjection list the columns in the same
	 * alphabetical order.
	 */
	private TreeMap<String, Object> raw = new TreeMap<String, Object>();
	private final TypePatternMatcher typePatternMatcher = new TypePatternMatcher();
	private final List<DynamicObject> dynamicObjectList = new ArrayList<DynamicObject>();
	private String tableName;
	private SQLiteDatabase database;

	/**
	 * Create an empty DynamicObjectCollection with the given table name
	 * 
	 * @param tableName
	 */
	public DynamicObjectCollection(String tableName) {
		super();
		this.setTableName(tableName);
		// If a scheme is stored for this table, load it:
		String scheme = KeyValueStorage.getInstance().getScheme(tableName);
		if (scheme == null || scheme.equals("")) {

		} else {
			raw = JSONHelper.getRawHash(scheme);
		}
	}

	/**
	 * Convert JSON in String to TCS-objects, eg pd_packagetypes or pd_payments
	 * 
	 * @param json
	 *            String representation of TCS JSON array
	 */
	public void parse(String json) {
		log("TCSJSON " + json);
		// raw is replaced, not merged. Objects from earlier calls stay in the list, since
		// addObjects only appends.
		raw = JSONHelper.getRawHash(json);
		KeyValueStorage.getInstance().setScheme(this.getTableName(), json);
		addObjects(json);
	}

	/**
	 * Add objects from a JSON String to dynamicObjectList
	 * 
	 * @param json
	 *            String representation of TCS JSON array
	 */
	private void addObjects(String json) {
		JSONArray arrayList = JSONHelper.getArrayList(json);
		for (var i = 0; i < arrayList.size(); i++) {
			DynamicObject objekt = new DynamicObject();
			objekt.setTableName(this.getTableName());
			objekt.create((JSONObject) arrayList.get(i));
			objekt.setCollection(this);
			dynamicObjectList.add(objekt);
		}
	}

	/**
	 * Return TypePatternMatcher which introspects TCS-object types
	 * 
	 * @return TypePatternMatcher
	 */
	private TypePatternMatcher getTypePatternMatcher() {
		return this.typePatternMatcher;
	}

	/**
	 * e.g. String name -> "TEXT" value = "Example"
	 * 
	 * @param name
	 * @return type of the key
	 */
	public String typeForKey(String name) {
		// Returns "NONE" for a key that is absent or maps to null, and hasAttribute relies on that
		// marker. Example: raw {id: 5, name: "Example"} gives "INTEGER PRIMARY KEY" for id and
		// "TEXT" for name.
		String value = null;

		if (raw.get(name) != null) {
			value = raw.get(name).toString();
		}

		// Handle null values
		if (value == null) {
			return "NONE";
		}

		String type = typeForValue(name, value);

		// make id to primary key:
		if (name.equals("id") && type.equals("INTEGER")) {
			type = type + " PRIMARY KEY";
		}

		return type;
	}

	/**
	 * e.g. String name -> "TEXT" value = "Example"
	 * 
	 * @param name
	 * @param value
	 * @return type of value
	 */
	public String typeForValue(String name, String value) {
		return getTypePatternMatcher().getType(name, value);
	}

	/**
	 * Returns a dynamic object for a given index, null if out of bounds
	 * 
	 * @param index
	 * @return
	 */
	public DynamicObject get(int index) {
		// Only the upper bound is checked, so a negative index reaches the list and throws
		// IndexOutOfBoundsException.
		if (index < dynamicObjectList.size()) {
			return dynamicObjectList.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Returns the raw SQL create statement for the given DynamicObjectCollection
	 * 
	 * @return CREATE TABLE SQL statement
	 */
	public String createTableSQL() {
		// Primary Key is already included by typeForKey!
		String createTableSQL = "CREATE TABLE " + this.getTableName() + " " + this.getNamesTypesCSV() + ";";
		// Example: table t with raw {id: 1, name: "x"} yields CREATE TABLE t ("id" INTEGER PRIMARY
		// KEY, "name" TEXT);
		this.log(createTableSQL);

		return createTableSQL;
	}

	/**
	 * Returns names & types of a DynamicObjectCollection, eg: (name1 TEXT, name2
	 * TEXT)
	 * 
	 * @return
	 */
	private String getNamesTypesCSV() {
		// A separator follows every key but the last. An empty raw yields "()", so callers can
		// check hasNoScheme first.
		String namesTypesCSV = "(";
		Integer index = 0;
		for (String key : raw.keySet()) {
			namesTypesCSV += quoteIdentifier(key) + " " + typeForKey(key);

			index++;
			if (index < raw.keySet().size()) {
				namesTypesCSV += ", ";
			}
		}
		namesTypesCSV += ")";
		return namesTypesCSV;
	}

	// Table Name
	private void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Sets a custom database instance to use instead of the default writeable one
	 * @param database The SQLiteDatabase instance to use
	 */
	public void setDatabase(SQLiteDatabase database) {
		// Null is allowed. Every database method then falls back to DataManager's writeable
		// database on each call.
		this.database = database;
	}

	// Database
	/**
	 * Drop & create the table given by the parsed scheme
	 */
	public void reCreateDB() {
		SQLiteDatabase database = this.database;

		if (database == null) {
			database = DataManager.getInstance().getWriteableDB();
		}

		log("Starting reCreateDB for table: " + this.getTableName());

		// DROP and CREATE share one transaction. If CREATE fails, endTransaction runs without
		// setTransactionSuccessful, the DROP is rolled back and the old table survives. The error
		// is reported and rethrown.
		database.beginTransaction();
		try {
			String dropSQL = dropDBSQL();
			log("Executing DROP: " + dropSQL);
			database.execSQL(dropSQL);

			String createSQL = createTableSQL();
			log("Executing CREATE: " + createSQL);
			database.execSQL(createSQL);

			database.setTransactionSuccessful();
			log("reCreateDB successful for table: " + this.getTableName());
		} catch (Exception e) {
			this.log("ERROR in reCreateDB for table " + this.getTableName() + ": " + e.getMessage());
			e.printStackTrace();
			DataManager.getInstance().logDataToApi("reCreateDB failed for table " + this.getTableName(), e,
					DataManager.getInstance().getInstalledAppVersion(), "tc-android-database-error", "database-errors",
					null);
			// Re-throw as RuntimeException
			throw new RuntimeException("Failed to recreate database table " + this.getTableName(), e);
		} finally {
			try {
				// Errors from endTransaction are only logged, so they never replace the exception
				// rethrown above.
				database.endTransaction();
			} catch (Exception e) {
				this.log("ERROR ending transaction in reCreateDB: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Persist objects in database
	 */
	private void persistObjects() {
		SQLiteDatabase database = this.database;
		if (database == null) {
			database = DataManager.getInstance().getWriteableDB();
		}
		// All inserts share one transaction. A failing row (its statement failing to compile
		// included) is logged and skipped, and the rows before and after it are still committed.
		database.beginTransaction();
		String lastTableName = "";
		SQLiteStatement stmt = null;
		for (var object : dynamicObjectList) {
			String insertSQL = object.prepareInsertStmt();

			try {
				// The statement is compiled again only when the table name changes. Otherwise it
				// is reused, with clearBindings between successful rows.
				if (object.getTableName().equals(lastTableName) == false) {
					lastTableName = object.getTableName();
					stmt = database.compileStatement(insertSQL);
				}

				stmt = object.bindInsertParams(stmt);

				this.log("InsertQuery " + insertSQL);
				stmt.execute();
				stmt.clearBindings();
				this.log("InsertQuery success");
			} catch (Exception e) {
				this.log("InsertQuery exception " + e.getMessage());
				e.printStackTrace();
			}
		}
		try {
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) stmt.close();
			database.endTransaction();
		}
	}

	/**
	 * Builds the table from column descriptions, each a JSONObject with "Field" and "Type" in
	 * MySQL notation. A trailing annotations TEXT column is always added.
	 */
	public void recreateDatabase(JSONArray options) {
		SQLiteDatabase database = this.database;

		if (database == null) {
			database = DataManager.getInstance().getWriteableDB();
		}

		// options ist das Array von Feld-Beschreibungen (Field, Type)
		if (options == null || options.isEmpty()) {
			log("ERROR: recreateDatabase called with null or empty options for table " + this.getTableName());
			DataManager.getInstance().logDataToApi("recreateDatabase: null or empty options",
					new IllegalArgumentException("options is null or empty"),
					DataManager.getInstance().getInstalledAppVersion(), "tc-android-database-error", "database-errors",
					null);
			return;
		}

		log("Starting recreateDatabase for table: " + this.getTableName() + " with " + options.size() + " fields");

		// Prüfe den Datenbank-Status und öffne neu, falls sie geschlossen oder schreibgeschützt ist
		try {
			// Prüfe ob database geöffnet ist und beschreibbar
			if (!database.isOpen() || database.isReadOnly()) {
				log("WARNING: Database is closed or read-only, reopening...");
				database = DataManager.getInstance().getWriteableDB();
			}
		} catch (Exception e) {
			log("WARNING: Error checking database state, reopening: " + e.getMessage());
			database = DataManager.getInstance().getWriteableDB();
		}

		// Starte Transaktion für DROP + CREATE
		database.beginTransaction();
		try {
			// Drop the table if it exists
			String dropSQL = dropDBSQL();
			log("Executing DROP: " + dropSQL);
			database.execSQL(dropSQL);
			log("DROP successful for table: " + this.getTableName());

			// Erstelle CREATE TABLE Statement aus options
			StringBuilder createTableSQL = new StringBuilder();
			createTableSQL.append("CREATE TABLE ").append(this.getTableName()).append(" (");

			boolean isFirstField = true;
			for (int i = 0; i < options.size(); i++) {
				try {
					JSONObject field = (JSONObject) options.get(i);
					// Entries without Field or Type are skipped, and isFirstField stays unchanged,
					// so no extra separator is written for them.
					if (field == null || field.get("Field") == null || field.get("Type") == null) {
						log("WARNING: Skipping invalid field at index " + i + " in table " + this.getTableName());
						continue;
					}

					String fieldName = field.get("Field").toString();
					// Only the base type name counts: "varchar(255)" becomes "varchar" and
					// "decimal(10,2)" becomes "decimal". The switch is case-sensitive, so "INT"
					// falls to the default TEXT.
					String fieldType = field.get("Type").toString().split(Pattern.quote("("))[0];

					if (!isFirstField) {
						createTableSQL.append(", ");
					}

					// Mappe MySQL-Typen zu SQLite-Typen
					switch (fieldType) {
						case "int":
						case "tinyint":
						case "bigint":
							if (fieldName.equals("id")) {
								createTableSQL.append(quoteIdentifier(fieldName)).append(" INT PRIMARY KEY");
							} else {
								createTableSQL.append(quoteIdentifier(fieldName)).append(" INT");
							}
							break;
						case "decimal":
						case "date":
						case "datetime":
							createTableSQL.append(quoteIdentifier(fieldName)).append(" NUMERIC");
							break;
						case "varchar":
						case "text":
						case "varbinary":
							createTableSQL.append(quoteIdentifier(fieldName)).append(" TEXT");
							break;
						case "blob":
							createTableSQL.append(quoteIdentifier(fieldName)).append(" BLOB");
							break;
						default:
							log("WARNING: Unknown type '" + fieldType + "' for field '" + fieldName + "', using TEXT");
							createTableSQL.append(quoteIdentifier(fieldName)).append(" TEXT");
							break;
					}

					isFirstField = false;
				} catch (Exception e) {
					log("ERROR: Exception processing field at index " + i + ": " + e.getMessage());
					e.printStackTrace();
					// Skip this field and continue
				}
			}

			// Füge annotations hinzu
			if (!isFirstField) {
				createTableSQL.append(", ");
			}
			// annotations is appended even when every field was skipped, giving CREATE TABLE t
			// (annotations TEXT).
			createTableSQL.append("annotations TEXT)");

			String createQuery = createTableSQL.toString();
			log("Executing CREATE: " + createQuery);
			database.execSQL(createQuery);
			log("CREATE successful for table: " + this.getTableName());

			database.setTransactionSuccessful();
			log("Transaction successful for recreateDatabase of table: " + this.getTableName());
		} catch (Exception e) {
			this.log("CRITICAL ERROR in recreateDatabase for table " + this.getTableName() + ": " + e.getMessage());
			e.printStackTrace();
			DataManager.getInstance().logDataToApi("recreateDatabase failed for table " + this.getTableName(), e,
					DataManager.getInstance().getInstalledAppVersion(), "tc-android-database-error", "database-errors",
					null);
			// Re-throw as RuntimeException
			throw new RuntimeException("Failed to recreate database table " + this.getTableName(), e);
		} finally {
			try {
				database.endTransaction();
				log("Transaction ended for table: " + this.getTableName());
			} catch (Exception e) {
				this.log("ERROR ending transaction: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Updates multiple rows in a table with data from a JSON array
	 *
	 * @param array JSONArray containing the update data
	 */
	public void updateArrayData(JSONArray array) {
		SQLiteDatabase database = this.database;

		if (database == null) {
			database = DataManager.getInstance().getWriteableDB();
		}

		Boolean useBindings = true;

		if (useBindings) {
			database.beginTransaction();
		}

		// Each element updates the rows matching its shipment_id, and an element without
		// shipment_id is skipped. id is never written. All rows share one transaction; a failing
		// row is logged and skipped, and the rest are committed.
		for (int i = 0; i < array.size(); i++) {
			String startStmt = "UPDATE " + this.getTableName() + " SET ";

			JSONObject updateObject = (JSONObject) array.get(i);

			// Keys are copied once, so the SET clause and the bind loop below walk the same order.
			// Both must skip id and shipment_id in the same way, or the ? positions shift.
			ArrayList<String> updateObjectKeys = new ArrayList<String>(updateObject.keySet());

			String shipmentId = null;
			boolean hasField = false;

			for (int x = 0; x < updateObjectKeys.size(); x++) {
				String updateObjectKey = updateObjectKeys.get(x);

				if (updateObjectKey.equals("shipment_id")) {
					shipmentId = updateObject.get(updateObjectKey).toString();
				} else if (updateObjectKey.equals("id")) {
					// Die ID soll NICHT mit aktualisiert werden
				}
				else {
					if (hasField) {
						startStmt += ", ";
					}

					if (useBindings) {
						startStmt += quoteIdentifier(updateObjectKey) + " = ?";
					} else {
						startStmt += quoteIdentifier(updateObjectKey) + " = '" + updateObject.get(updateObjectKey) + "'";
					}

					hasField = true;
				}

			}

			// An element with nothing to set besides shipment_id and id is skipped like one
			// without shipment_id.
			if (shipmentId != null && hasField) {
				startStmt += " WHERE shipment_id = ?";

				if (useBindings) {
					// A statement that fails to compile (e.g. an unknown column) skips its row.
					SQLiteStatement statement;
					try {
						statement = database.compileStatement(startStmt);
					} catch (Exception e) {
						this.log("UpdateQuery exception " + e.getMessage());
						continue;
					}

					Integer bindIndex = 1;

					for (int x = 0; x < updateObjectKeys.size(); x++) {
						String updateObjectKey = updateObjectKeys.get(x);

						if (updateObjectKey.equals("id") == false && updateObjectKey.equals("shipment_id") == false) {
							Object updateObjectValue = updateObject.get(updateObjectKey);

							// Null and empty string are both bound as SQL NULL. shipment_id is
							// bound last, matching the trailing WHERE placeholder. Example:
							// {shipment_id: 7, a: "x", b: ""}, keys in that order, gives SET "a" =
							// ?, "b" = ? WHERE shipment_id = ? bound to x, NULL, 7.
							if (updateObjectValue != null && updateObjectValue.toString().isEmpty() == false) {
								statement.bindString(bindIndex, updateObjectValue.toString());
							} else {
								statement.bindNull(bindIndex);
							}

							bindIndex++;
						}
					}

					statement.bindString(bindIndex, shipmentId);

					try {
						statement.execute();
						statement.clearBindings();
						this.log("UpdateQuery success");
					} catch (Exception e) {
						this.log("UpdateQuery exception " + e.getMessage());
						e.printStackTrace();
					} finally {
						statement.close();
					}
				} else {
					database.execSQL(startStmt, new Object[] { shipmentId });
				}

				this.log(startStmt);
			}


		}

		if (useBindings) {
			try {
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Aktualisiert den current_status_id Wert für alle Einträge mit einem bestimmten Barcode
	 * 
	 * @param barcode Der barcode_label der zu aktualisierenden Einträge
	 * @param statusId Die neue current_status_id
	 */
	public void updateShipmentStatus(String barcode, Long statusId) {
		SQLiteDatabase database = this.database;

		if (database == null) {
			database = DataManager.getInstance().getWriteableDB();
		}

		String sql = "UPDATE " + this.getTableName() + " SET current_status_id = ? WHERE barcode_label = ?";
		
		database.beginTransaction();
		try {
			SQLiteStatement stmt = database.compileStatement(sql);
			// statusId is bound as text. A null statusId or barcode throws inside the try, so the
			// update is logged and rolled back, and nothing propagates.
			stmt.bindString(1, statusId.toString());
			stmt.bindString(2, barcode);
			stmt.execute();
			stmt.clearBindings();
			database.setTransactionSuccessful();
			this.log("Status-Update für Barcode " + barcode + " auf Status " + statusId + " erfolgreich");
		} catch (Exception e) {
			e.printStackTrace();
			this.log("Status-Update fehlgeschlagen: " + e.getMessage());
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Setzt current_status_id auf status_id für alle Einträge mit einer bestimmten group_reference
	 * 
	 * @param groupReference Die group_reference der zu aktualisierenden Einträge
	 */
	public void resetCurrentStatusIdByGroupReference(String groupReference) {
		SQLiteDatabase database = this.database;

		if (database == null) {
			database = DataManager.getInstance().getWriteableDB();
		}

		// Copies each matching row's status_id into current_status_id.
		// syncStatusIdFromCurrentStatusId does the reverse.
		String sql = "UPDATE " + this.getTableName() + " SET current_status_id = status_id WHERE group_reference = ?";
		
		database.beginTransaction();
		try {
			SQLiteStatement stmt = database.compileStatement(sql);
			stmt.bindString(1, groupReference);
			stmt.execute();
			stmt.clearBindings();
			database.setTransactionSuccessful();
			this.log("Reset von current_status_id für Gruppe " + groupReference + " erfolgreich");
		} catch (Exception e) {
			e.printStackTrace();
			this.log("Reset von current_status_id fehlgeschlagen: " + e.getMessage());
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Synchronisiert status_id mit current_status_id für alle Einträge mit einer bestimmten group_reference
	 * 
	 * @param groupReference Die group_reference der zu aktualisierenden Einträge
	 */
	public void syncStatusIdFromCurrentStatusId(String groupReference) {
		SQLiteDatabase database = this.database;

		if (database == null) {
			database = DataManager.getInstance().getWriteableDB();
		}

		String sql = "UPDATE " + this.getTableName() + " SET status_id = current_status_id WHERE group_reference = ?";
		
		database.beginTransaction();
		try {
			SQLiteStatement stmt = database.compileStatement(sql);
			stmt.bindString(1, groupReference);
			stmt.execute();
			stmt.clearBindings();
			database.setTransactionSuccessful();
			this.log("Synchronisierung von status_id für Gruppe " + groupReference + " erfolgreich");
		} catch (Exception e) {
			e.printStackTrace();
			this.log("Synchronisierung von status_id fehlgeschlagen: " + e.getMessage());
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Inserts data from a JSONArray into the database
	 *
	 * @param array JSONArray containing the data to insert
	 */
	public void insertData(JSONArray array) {
		SQLiteDatabase database = this.database;

		if (database == null) {
			database = DataManager.getInstance().getWriteableDB();
		}

		Boolean useBindings = true;

		if (useBindings) {
			database.beginTransaction();
		}

		for (int i = 0; i < array.size(); i++) {
			// REPLACE INTO deletes any row that conflicts on a primary key or unique column and
			// then inserts the new one, so rows sent again overwrite instead of failing.
			String startStmt = "REPLACE INTO " + this.getTableName() + " (";

			JSONObject insertObject = (JSONObject) array.get(i);

			// The column list, the placeholders and the bindings all walk this one copied key
			// order, so index x lines up across the three loops. Example: {id: 3, name: ""} gives
			// ("id", "name") VALUES (?, ?) bound to 3 and NULL.
			ArrayList<String> insertObjectKeys = new ArrayList<String>(insertObject.keySet());

			for (int x = 0; x < insertObjectKeys.size(); x++) {
				String insertObjectKey = insertObjectKeys.get(x);

				startStmt += " " + quoteIdentifier(insertObjectKey);

				if (x < insertObjectKeys.size() - 1) {
					startStmt += ", ";
				}
			}

			startStmt += ") VALUES (";

			for (int x = 0; x < insertObjectKeys.size(); x++) {
				String insertObjectKey = insertObjectKeys.get(x);

				if (useBindings) {
					startStmt += "?";
				} else {
					startStmt += "'" + insertObject.get(insertObjectKey) + "'";
				}

				if (x < insertObjectKeys.size() - 1) {
					startStmt += ", ";
				}
			}

			startStmt += ");";

			if (useBindings) {
				// A statement that fails to compile (e.g. an unknown column) skips its row.
				SQLiteStatement statement;
				try {
					statement = database.compileStatement(startStmt);
				} catch (Exception e) {
					this.log("InsertQuery exception " + e.getMessage());
					continue;
				}

				Integer bindIndex = 1;

				for (int x = 0; x < insertObjectKeys.size(); x++) {
					String insertObjectKey = insertObjectKeys.get(x);

					Object insertObjectValue = insertObject.get(insertObjectKey);

					if (insertObjectValue != null && insertObjectValue.toString().isEmpty() == false) {
						statement.bindString(bindIndex, insertObjectValue.toString());
					} else {
						statement.bindNull(bindIndex);
					}

					bindIndex++;
				}

				try {
					statement.execute();
					statement.clearBindings();
					this.log("InsertQuery success");
				} catch (Exception e) {
					this.log("InsertQuery exception " + e.getMessage());
					e.printStackTrace();
				} finally {
					statement.close();
				}
			} else {
				database.execSQL(startStmt);
			}

			this.log(startStmt);
		}

		if (useBindings) {
			try {
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Completely destroy and create a new DB
	 */
	public void persistToDb() {
		// Order matters: the table is recreated from the current scheme before the objects are
		// inserted. A failure in reCreateDB throws, so no inserts run.
		reCreateDB();
		persistObjects();
	}

	/**
	 * Returns the SQL Statement for dropping the DB for the given
	 * DynamicObjectCollection
	 * 
	 * @return "DROP TABLE IF EXISTS " + this.getTableName() + ";";
	 */
	private String dropDBSQL() {

		String dropTableSQL = "DROP TABLE IF EXISTS " + this.getTableName() + ";";
		this.log("drop table" + dropTableSQL);
		return dropTableSQL;
	}

	/**
	 * Quotes a column name as an SQLite identifier
	 * 
	 * @param name
	 * @return quoted identifier
	 */
	private static String quoteIdentifier(String name) {
		// Embedded double quotes are doubled: a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Returns yes if the parsed scheme is empty
	 * 
	 * @return boolean value
	 */
	public boolean hasNoScheme() { // returns true if schema is not there
		boolean isEmpty = raw.isEmpty();
		this.log("Collection has no scheme: " + (isEmpty ? "true" : "false"));
		return isEmpty;
	}

	/**
	 * Returns String[] of raw.keySet()
	 * 
	 * @return String[] projection
	 */
	public String[] getProjection() {
		// Uses the same TreeMap order as the CREATE TABLE columns, so projection[i] names the i-th
		// column.
		String[] projection = new String[raw.keySet().size()];
		int index = 0;
		for (String key : raw.navigableKeySet()) {
			projection[index] = key;
			index++;
		}
		return projection;
	}

	/**
	 * Add a JSON Array to a dynamicObjectList In: JSON Array as String
	 * 
	 * @param json
	 */
	public void addObjectsToDB(String json) {
		// Appends to the existing table without recreating it. Objects already in the list are
		// inserted again as well.
		addObjects(json);
		persistObjects();
	}

	/**
	 * Returns true if the given key is present in the scheme
	 * 
	 * @param key
	 * @return boolean value
	 */
	public boolean hasAttribute(String key) {
		return !typeForKey(key).equals("NONE");
	}
}
