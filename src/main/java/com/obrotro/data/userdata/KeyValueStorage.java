/*
 * Persists user, company, device and per-image settings through one shared IPreferencesEditor,
 * turning each getter and setter into a read or write under a fixed or derived string key. A
 * single eagerly created instance is shared process-wide. setup must run before almost any other
 * call, since most methods use the editor without a null check. Derived keys join a prefix or
 * suffix to a caller value such as a barcode, UUID or message id. Company colors are cached in
 * memory after the first read, and image UUIDs are kept as one comma-joined string that is
 * reparsed on every access.
 */
package com.obrotro.data.userdata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.obrotro.data.preferences.api.IPreferencesEditor;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class KeyValueStorage
{
	private static final String PASSWORD_KEY = "password";
	private static final String NAME_KEY = "name";
	private static final String SURNAME_KEY = "surname";
	private static final String COMPANY_KEY = "company";
	private static final String DATETIME_KEY = "datetime";
	private static final String TOUR_KEY = "tour";
	private static final String EMAIL_KEY = "email";
	private static final String PROPOSAL_PASSWORD_KEY = "proposal_password";
	private static final String PROPOSAL_EMAIL_KEY = "proposal_email";
	private static final String DARK_COLOR_KEY = "darkColorKey";
	private static final String NORMAL_COLOR_KEY = "normalColorKey";
	private static final String LIGHT_COLOR_KEY = "lightColorKey";
	private static final String ID_KEY = "ididid";
	private static final String LOGISTIC_COMPANY_ID_KEY = "logisticCompanyId";
	private static final String TOKEN_KEY = "token";
	private static final String DEVICE_REFRESH = "device_refresh";
	private static final String SWITCH_DATETIME = "switchtimetoggle";
	private static final String LOGO = "companyLogo";
	private static final String INITIALIZED_KEY = "isInitialized";
	private static final String developerSettingApiServerURL = "developer_setting_api_server_url";

	// images
	public static final String IMAGES_ARRAY_LIST_OF_STRING_KEY = "images_array_list_of_string";

	public void setDevSettingApiServerURL(String aValue)    {
		getPreferences().setString(developerSettingApiServerURL, aValue);
	}

	/**
	 * Returns an empty string both when nothing is stored and when the read throws, which includes
	 * the case where setup has not run and the editor is null.
	 */
	public String getDevSettingApiServerURL()    {
		try {
			String res = getPreferences().getString(developerSettingApiServerURL);
			return res != null ? res : "";
		} catch (Exception e) {}
		return  "";
	}


	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance,
	 * so all callers share the same editor and the same cached colors.
	 */
	private static final KeyValueStorage instance = new KeyValueStorage();

	public static KeyValueStorage getInstance()
	{
		return instance;
	}

	private IPreferencesEditor preferences;

	private KeyValueStorage()
	{

	}

	/**
	 * Must be called before the other accessors, since most of them dereference getPreferences()
	 * directly and throw a NullPointerException while it is unset; calling it again swaps the
	 * backing editor for every caller.
	 */
	public void setup(IPreferencesEditor aPreferences)
	{
		preferences = aPreferences;
	}

	public IPreferencesEditor getPreferences()
	{
		return preferences;
	}


	public void setPassword(String aPassword)
	{
		getPreferences().setString(PASSWORD_KEY, aPassword);

		// A non-null password is read back and copied to the proposal key, so the two keys match;
		// a null password leaves the proposal password as it was.
		if (aPassword !=null){
			setProposalPassword(getPassword());
		}
	}


	public void setFirstName(String aFirstName)
	{
		getPreferences().setString(NAME_KEY, aFirstName);
	}

	public void setLastName(String aLastName)
	{
		getPreferences().setString(SURNAME_KEY, aLastName);
	}

	public void setCompanyName(String aCompanyName)
	{
		getPreferences().setString(COMPANY_KEY, aCompanyName);
	}

	public void setLogo(byte[] imageAsBytes)
	{
		// The bytes are kept as a Base64 text entry because they go through setString, and getLogo
		// reverses the encoding.
		getPreferences().setString(LOGO, Base64.encodeToString(imageAsBytes, Base64.DEFAULT));
	}


	public Bitmap getLogo()
	{
		final String imageAsString = getPreferences().getString(LOGO);
		try
		{
			// A null stored value throws here and the catch returns null, the same result an empty
			// string gets by skipping the branch; BitmapFactory also yields null for bytes it
			// cannot decode.
			if (!imageAsString.equalsIgnoreCase(""))
			{
				byte[] imageAsBytes = Base64.decode(imageAsString, Base64.DEFAULT);
				return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
			}
		}catch (Exception ignored)
		{
			return null;
		}
		return null;
	}

	public String getEmail()
	{
		return getPreferences().getString(EMAIL_KEY);
	}

	public void setEmail(String aEmail)
	{

		getPreferences().setString(EMAIL_KEY, aEmail);
		// Same rule as setPassword: a non-null email is copied to the proposal email, while null
		// leaves the proposal email untouched.
		if (aEmail !=null){
			setProposalEmail(getEmail());
		}
	}

	public String getDateTime()
	{
		return getPreferences().getString(DATETIME_KEY);
	}

	public void setDateTime(String aDate)
	{
		getPreferences().setString(DATETIME_KEY, aDate);
	}

	public JSONArray getTour()
	{
		// Returns null when no tour is stored; the stored text must parse to a JSON array, since a
		// JSON object would fail the cast with a ClassCastException.
		if (getPreferences().getString(TOUR_KEY) != null)
		{
			return (JSONArray) JSONValue.parse(getPreferences().getString(TOUR_KEY));
		}
		return null;
	}

	public void setTour(String aTour)
	{
		getPreferences().setString(TOUR_KEY, aTour);
	}

	public String getPassword()
	{
		return getPreferences().getString(PASSWORD_KEY);
	}

	public String getFirstName()
	{
		return getPreferences().getString(NAME_KEY);
	}

	public String getLastName()
	{
		return getPreferences().getString(SURNAME_KEY);
	}

	public String getCompanyName()
	{
		return getPreferences().getString(COMPANY_KEY);
	}

	public void setProposalPassword(String aProposalPassword)
	{
		getPreferences().setString(PROPOSAL_PASSWORD_KEY, aProposalPassword);
	}

	public void setProposalEmail(String aProposalEmail)
	{
		getPreferences().setString(PROPOSAL_EMAIL_KEY, aProposalEmail);
	}

	public String getProposalPassword()
	{
		return getPreferences().getString(PROPOSAL_PASSWORD_KEY);
	}

	public String getProposalEmail()
	{
		return getPreferences().getString(PROPOSAL_EMAIL_KEY);
	}

	/**
	 * Stored as an int under ID_KEY; setUserFromJson writes the same slot.
	 */
	public void setId(int appUserId)
	{
		getPreferences().setInt(ID_KEY, appUserId);
	}

	/**
	 * In-memory cache of the three stored colors, filled by getCompanyColors and reset by
	 * setCompanyColor.
	 */
	private CompanyColor companyColors;

	public void setCompanyColor(JSONObject aObject)
	{
		// Clearing the cache first makes the next getCompanyColors rebuild from the new strings.
		// All three keys must be present, because a missing one throws on toString after any
		// earlier colors were already written.
		companyColors = null;
		getPreferences().setString(DARK_COLOR_KEY, aObject.get("dark").toString());
		getPreferences().setString(NORMAL_COLOR_KEY, aObject.get("normal").toString());
		getPreferences().setString(LIGHT_COLOR_KEY, aObject.get("light").toString());
	}

	public CompanyColor getCompanyColors()
	{
		// Only the first call after a reset reads the editor; later calls return the same object
		// until setCompanyColor clears it.
		if (companyColors != null)
		{
			return companyColors;
		}
		companyColors = new CompanyColor(getPreferences().getString(DARK_COLOR_KEY), getPreferences().getString(NORMAL_COLOR_KEY), getPreferences().getString(LIGHT_COLOR_KEY));
		return companyColors;
	}

	public int getId()
	{
		return getPreferences().getInt(ID_KEY);
	}

	public int getLogisticCompanyId()
	{
		return getPreferences().getInt(LOGISTIC_COMPANY_ID_KEY);
	}

	public void setLogisticCompanyId(int aLogisticCompanyId)
	{
		getPreferences().setInt(LOGISTIC_COMPANY_ID_KEY, aLogisticCompanyId);
	}

	public void setUserFromJson(JSONObject object)
	{
		// The id is required and parsed from its text form, so a missing id throws a
		// NullPointerException and non-numeric text a NumberFormatException.
		setId(new Integer(object.get("id").toString()));

		// The logistic company id is optional; when it is absent, any previously stored value
		// stays.
		Object tc_logisticcompany_idValue = object.get("tc_logisticcompany_id");
		if (tc_logisticcompany_idValue != null)
			getPreferences().setInt(LOGISTIC_COMPANY_ID_KEY, Integer.parseInt(tc_logisticcompany_idValue.toString()));
	}

	public void setToken(String aToken)
	{
		getPreferences().setString(TOKEN_KEY, aToken);
	}

	public String getToken()
	{
		return getPreferences().getString(TOKEN_KEY);
	}
	public void setRefreshTime(String aKey,long aRefresh)
	{
		// Each caller key gets its own timestamp slot, e.g. setRefreshTime("orders", t) writes t
		// under "orders_refresh".
		getPreferences().setLong(refreshKey(aKey),aRefresh);
	}

	private String refreshKey(String aKey)
	{
 	  return aKey+"_refresh";
	}

	public void setSwitchTimeToogle(boolean aTime)
	{
		getPreferences().setBool(SWITCH_DATETIME, aTime);
	}
	public boolean getSwitchTimeToogle()
	{
		return getPreferences().getBool(SWITCH_DATETIME);
	}
	public long getRefreshTime(String aKey)
	{
		return  getPreferences().getLong(refreshKey(aKey));
	}

	/**
	 * The fixed key equals refreshKey("device"), so setRefreshTime("device", t) writes this same
	 * slot.
	 */
	public long getDeviceRefreshTime()
	{
		return  getPreferences().getLong(DEVICE_REFRESH );
	}

	public void setDeviceRefreshTime(long aRefresh)
	{
		 getPreferences().setLong(DEVICE_REFRESH ,aRefresh  );
	}

	public void setApiServer(String aServer)
	{
		getPreferences().setString("apiServer",aServer);
	}
	public String getApiServer()
	{
		return getPreferences().getString("apiServer");

	}
	public long getApiServerRefreshTime()
	{
		return  getPreferences().getLong("apiServerRefreshTime");
	}

	private String schemaKey(String aKey)
	{
		// Appends the suffix with no separator, e.g. "home" becomes "homeschemeKey".
		return aKey+"schemeKey";
	}
	public String getScheme(String aKey)
	{
		// Unlike most accessors, the scheme methods tolerate an unset editor: the getter returns
		// null and the setter does nothing.
		if (getPreferences()== null)
		{
			return null;
		}
		return getPreferences().getString(schemaKey(aKey));
	}


	public void setScheme(String aKey,String aScheme)
	{

		if (getPreferences()== null)
		{
			return ;
		}

			getPreferences().setString(schemaKey( aKey),aScheme);
	}

	/**
	 * Getter and setter share the literal key "dailyQuestionTimeStamp".
	 */
	public long dailyQuestionAskedTimeStamp(){
		return  getPreferences().getLong("dailyQuestionTimeStamp");
	}

	public void setDailyQuestionAskedTimeStamp(long aTs){
		 getPreferences().setLong("dailyQuestionTimeStamp",aTs);
	}

	/**
	 * Returns a fresh list on each call, empty when the key is unset or blank, so edits to it
	 * persist only once setArrayList writes it back. Elements are split on commas, so stored
	 * values must not contain one.
	 */
	private List<String> getArrayList(String key) {
		//noinspection ConstantConditions
		String arrayListAsString = getPreferences().getString(key);

		List<String> arrayList = new ArrayList<String>();

		if (arrayListAsString != null && !arrayListAsString.isEmpty()) {
			String[] split = arrayListAsString.split(",");
			for (String elem : split) {
				arrayList.add(elem);
			}
		}

		return arrayList;
	}

	private void setArrayList(String key, List<String> aList) {
		String arrayListAsString = "";

		for (String elem : aList) {
			arrayListAsString += elem;
			// Every element, the last included, gets a trailing comma: ["a", "b"] is stored as
			// "a,b,", and String.split drops the final empty piece when getArrayList reads it back
			// as ["a", "b"].
			if (aList.indexOf(elem) < aList.size() + 1) {
				arrayListAsString += ",";
			}
		}

		getPreferences().setString(key, arrayListAsString);
	}


	// if uuid not in list then add it else do nothing
	public void addImageUUID(String aUUID) {

		// The literal equals IMAGES_ARRAY_LIST_OF_STRING_KEY. Checking contains before adding
		// keeps the stored list free of duplicates and skips the write when nothing changes.
		List<String> arrayList = getArrayList("images_array_list_of_string");

		if (arrayList.contains(aUUID)) {
			return;
		}

		arrayList.add(aUUID);
		setArrayList("images_array_list_of_string", arrayList);
	}

	public List<String> getImageUUIDS() {
		return getArrayList("images_array_list_of_string");
	}


	//  delete uuid if uuid in list else do nothing
	public void deleteImageUUID(String aUUID) {

		List<String> arrayList = getArrayList("images_array_list_of_string");

		// Nothing is written when the UUID is absent; remove(Object) drops only the first match,
		// which is the only one because addImageUUID never adds a duplicate.
		if (!arrayList.contains(aUUID)) {
			return;
		}

		arrayList.remove(aUUID);
		setArrayList("images_array_list_of_string", arrayList);
	}

	/**
	 * Missing entries come back as "" rather than null, so callers need no null check.
	 */
	public String barcodeByUUIDForImage(String aUUID) {
		String barcode = getPreferences().getString(barcodeKey(aUUID));
		return barcode == null ? "" : barcode;
	}

	public String descriptionByUUIDForImage(String aUUID) {
		String description = getPreferences().getString(descriptionKey(aUUID));
		return description == null ? "" : description;
	}

	public void setBarcodeForImageUuid(String aUUID, String aBarcode) {
		String key = barcodeKey(aUUID);
		getPreferences().setString(key, aBarcode);
	}

	/**
	 * Barcode and description entries for an image use separate prefixes on the same UUID, e.g.
	 * UUID "u1" maps to "barcode_uuid_u1" and "description_uuid_u1".
	 */
	private String barcodeKey(String aUUID) {
		return "barcode_uuid_" + aUUID;
	}

	public void setDescriptionForImageUuid(String aUUID, String aDescription) {
		String key = descriptionKey(aUUID);
		getPreferences().setString(key, aDescription);
	}

	/**
	 * Dimensions are kept per barcode under prefixed keys, e.g. barcode "123" stores its length
	 * under "length_123".
	 */
	public void setLengthForBarcode(String barcode, int lengthData) {
		String key = lengthKey(barcode);
		getPreferences().setInt(key, lengthData);
	}

	public String getLengthForBarcode(String aUUID) {
		return getPreferences().getString(lengthKey(aUUID));
	}

	public void setHeightForBarcode(String barcode, int height) {
		String key = heightKey(barcode);
		getPreferences().setInt(key, height);
	}

	public String getHeightForBarcode(String uuid) {
		return getPreferences().getString(heightKey(uuid));
	}

	public void setWidthForBarcode(String barcode, int width) {
		getPreferences().setInt(widthKey(barcode), width);
	}

	public String getWidthForBarcode(String uuid) {
		return getPreferences().getString(widthKey(uuid));
	}

	public void setWeightForBarcode(String barcode, String weight) {
		getPreferences().setString(weightKey(barcode), weight);
	}

	public String getWeightForBarcode(String uuid) {
		return getPreferences().getString(weightKey(uuid));
	}

	public void setDescriptionForBarcode(String barcode, String description) {
		getPreferences().setString(dataCorrectionDescriptionKey(barcode), description);
	}

	private String descriptionKey(String aUUID) {
		return "description_uuid_" + aUUID;
	}

	private String lengthKey(String aBarcode) {
		return "length_" + aBarcode;
	}

	private String heightKey(String aBarcode) {
		return "height_" + aBarcode;
	}

	private String widthKey(String aBarcode) {
		return "width_" + aBarcode;
	}

	private String weightKey(String aBarcode) {
		return "weight_" + aBarcode;
	}

	/**
	 * Has its own prefix, so a barcode description never collides with a per-UUID image
	 * description even when a barcode equals a UUID.
	 */
	private String dataCorrectionDescriptionKey(String aBarcode) {
		return "data_correction_description_" + aBarcode;
	}


	public void setLastMessage(Integer id, String message) {
		getPreferences().setString(getMessageKey(id), message);
	}

	/**
	 * Message text for id 7 is stored under "message_key_7".
	 */
	private String getMessageKey(Integer id) {
		return "message_key_" + id;
	}

	public void setLastMessageDate(Integer id, String date) {
		getPreferences().setString(getMessageDateKey(id), date);
	}



	/**
	 * No underscore precedes the id here, so id 7 maps to "message_date_key7", still distinct from
	 * the message text key.
	 */
	private String getMessageDateKey(Integer id) {
		return "message_date_key" + id;
	}

	/**
	 * The int id is boxed to Integer for getMessageKey, giving the same key that setLastMessage
	 * used for that number.
	 */
	public String getLastMessage(int id)
	{
		return getPreferences().getString(getMessageKey(id));
	}

	public String getLastMessageDate(int id) {
		return getPreferences().getString(getMessageDateKey(id));
	}

	public boolean isInitialized()
	{
		return getPreferences().getBool(INITIALIZED_KEY);
	}
}
