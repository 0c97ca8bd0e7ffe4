/*
 * Represents a group, built either from plain values or from one encrypted database row. The row's
 * columns are decrypted with the given cipher and parsed as JSON, integer or boolean text, falling
 * back to null or empty values instead of failing. Print and share-notes questions are answered
 * from an explicit flag when one is set, otherwise from the names in the disabled-features object.
 * Member, KPI and mission data come only from the row, and the thumbnail is read from app storage
 * by a name derived from nid.
 */
package app.meeting;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import app.database.LBSQLiteManager;
import app.security.AesGcmCipher;
import app.session.LocalGroupsManager;
import app.session.LocalStorageManager;
import app.util.MeetingJsonParser;
import app.util.ViewUtils;

import com.alsavio.LB_Objects.CountryContacts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupInfo
{
	private String title;
	private String nid;
	private Mission mission;
	private String weight;
	private Integer syncLifeTime;
	/**
	 * Wrapper types let null mean not known; isPrintAllowed and getShareNotesOrDefault fall back
	 * to the disabled features only in that case.
	 */
	private Boolean canSync, shareNotes, printFlag;
	private String fileUrl;
	private JSONObject disabledFeatures;
	private JSONArray memberArray, kpiArray;
	private String notes;
	private Bitmap thumbnail;

	/**
	 * Disabled features and KPIs start as empty JSON, while mission, members, file URL, notes and
	 * thumbnail stay null until set.
	 */
	public GroupInfo(String title, String nid, String weight, Integer syncLifeTime, Boolean canSync, Boolean shareNotes, Boolean printFlag)
	{
		this.disabledFeatures = new JSONObject();
		this.kpiArray = new JSONArray();
		this.title = title;
		this.nid = nid;
		this.weight = weight;
		this.syncLifeTime = syncLifeTime;
		this.canSync = canSync;
		this.shareNotes = shareNotes;
		this.printFlag = printFlag;
	}

 	public GroupInfo(Cursor myCursor, AesGcmCipher lbAesEncryption)
 	{
	    // Set before the try, so a failed decrypt or parse still leaves getKpis and
	    // getDisabledFeatures working on empty JSON.
	    this.disabledFeatures = new JSONObject();
	    this.kpiArray = new JSONArray();
 	    try
 	    {
		    // Unlike every other column, canPrint is turned into UTF-8 text directly, without
		    // going through the cipher.
		    byte[] cPrint = myCursor.getBlob(myCursor.getColumnIndexOrThrow("canPrint"));
		    String canPrint = new String(cPrint, StandardCharsets.UTF_8);
			byte[] cNid = myCursor.getBlob(myCursor.getColumnIndexOrThrow("nid"));
			byte[] cTitle = myCursor.getBlob(myCursor.getColumnIndexOrThrow("name"));
			byte[] cDisabledFeatures = myCursor.getBlob(myCursor.getColumnIndexOrThrow("disabledFeaturesJSON"));
			byte[] cWeight = myCursor.getBlob(myCursor.getColumnIndexOrThrow("groupWeight"));
			byte[] cMission = myCursor.getBlob(myCursor.getColumnIndexOrThrow("groupMission"));
			byte[] cMissionTitle = myCursor.getBlob(myCursor.getColumnIndexOrThrow("groupMissionTitle"));
			byte[] encryptedMembersJson = myCursor.getBlob(myCursor.getColumnIndexOrThrow("groupMemberJSONArray"));
			byte[] cSyncLifeTime = myCursor.getBlob(myCursor.getColumnIndexOrThrow("groupSyncLifeTime"));
			byte[] cCanSync = myCursor.getBlob(myCursor.getColumnIndexOrThrow("groupCanSync"));
			byte[] cKpiJSONArray = myCursor.getBlob(myCursor.getColumnIndexOrThrow("groupKPI"));

			String plainNid = LBSQLiteManager.Companion.decryptToString(cNid, lbAesEncryption);
			String plainName = LBSQLiteManager.Companion.decryptToString(cTitle, lbAesEncryption);
			String plainDisabledFeatures = LBSQLiteManager.Companion.decryptToString(cDisabledFeatures, lbAesEncryption);
			String plainWeight = LBSQLiteManager.Companion.decryptToString(cWeight, lbAesEncryption);
			String plainMission = LBSQLiteManager.Companion.decryptToString(cMission, lbAesEncryption);
			String plainMissionTitle = LBSQLiteManager.Companion.decryptToString(cMissionTitle, lbAesEncryption);
			String plainMembersArray = LBSQLiteManager.Companion.decryptToString(encryptedMembersJson, lbAesEncryption);
			String plainSyncLifeTime = LBSQLiteManager.Companion.decryptToString(cSyncLifeTime, lbAesEncryption);            String plainCanSync = LBSQLiteManager.Companion.decryptToString(cCanSync, lbAesEncryption);
			String plainKPI = LBSQLiteManager.Companion.decryptToString(cKpiJSONArray, lbAesEncryption);

			try
			{
				// parseBoolean yields true only for "true" in any letter case; anything else, null
				// included, yields false.
				this.canSync = Boolean.parseBoolean(plainCanSync);
			}
			catch (Exception ignored)
			{
				canSync = null;
			}

			try
			{
				// On malformed text memberArray stays null, whereas kpiArray below keeps the empty
				// array set above.
				this.memberArray = new JSONArray(plainMembersArray);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			try {
				this.kpiArray = new JSONArray(plainKPI);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// parsed but not used; the print flag is derived from the disabled features below
			ViewUtils.INSTANCE.parseBooleanWord(canPrint);
		    this.title = plainName;
		    this.nid = plainNid;
		    this.mission = new Mission(plainMissionTitle, plainMission);
		    this.weight = plainWeight;
		    try
		    {
			    // For example, "30" gives 30, while "abc" or a null string gives null.
			    this.syncLifeTime = Integer.parseInt(plainSyncLifeTime);
		    }
		    catch (Exception ignored)
		    {
			    this.syncLifeTime = null;
		    }
		    try {
			    this.setDisabledFeatures(new JSONObject(plainDisabledFeatures));
		    } catch (JSONException e) {
			    e.printStackTrace();
		    }

		    // A plain substring test on the decrypted text, so print_feature appearing anywhere in
		    // it, as a key or inside a value, turns printing off; it runs even when the JSON parse
		    // above failed.
		    this.printFlag = !plainDisabledFeatures.contains("print_feature");
	    }
 	    catch (Exception exception)
	    {
		    // Any other failure, such as a missing column, stops the assignments at that point:
		    // fields already set keep their values and the rest stay at their defaults.
		    ViewUtils.INSTANCE.logException(exception);
	    }
	}

	@Override public String toString()
	{
		return nid + " : " + title;
	}

	/**
	 * For a group built from a row, printFlag is normally set at the end of the cursor
	 * constructor, so the can_print fallback applies only while the flag is still null.
	 */
	public boolean isPrintAllowed() {
		return printFlag != null ? printFlag : !getDisabledFeatureNames().contains("can_print");
	}

	/**
	 * The cursor constructor never sets shareNotes, so such objects answer from the
	 * can_share_notes fallback until setShareNotes is called.
	 */
	public Boolean getShareNotesOrDefault() {
		return shareNotes != null ? shareNotes : !getDisabledFeatureNames().contains("can_share_notes");
	}

	public Boolean getPrintFlag() {
		return printFlag;
	}

	public Boolean getShareNotes() {
		return shareNotes;
	}

	public Boolean getCanSync() {
		return canSync;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public JSONObject getDisabledFeatures() {
		return disabledFeatures != null ? disabledFeatures : new JSONObject();
	}

	public ArrayList<String> getDisabledFeatureNames() {
		// Reads the field directly rather than through getDisabledFeatures, so a null stored by
		// setDisabledFeatures reaches the parser as null.
		return MeetingJsonParser.INSTANCE.getFeatures(disabledFeatures);
	}

	public ArrayList<KpiItem> getKpis() {
		// Parses kpiArray again on every call rather than caching the result.
		return KpiItem.parser.parseArray(kpiArray);
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public String getNotes() {
		return notes;
	}

	public JSONArray getMemberArray() {
		return memberArray;
	}

	public Mission getMission() {
		return mission;
	}

	public String getNid() {
		return nid;
	}

	public Integer getSyncLifeTime() {
		return syncLifeTime;
	}

	public String getTitle() {
		return title;
	}

	public String getWeight() {
		return weight;
	}

	/**
	 * Loads from storage on each call and does not store the result in the thumbnail field;
	 * getThumbnail returns only what setThumbnail put there.
	 */
	public Bitmap loadThumbnail(Context context) {
		String path = LocalGroupsManager.Companion.getLogoName(nid);
		return LocalStorageManager.Companion.getStorageManager(context).loadBitmap("", path, CountryContacts.StorageLocation.AppDirectory);
	}

	public void setPrintFlag(Boolean flag) {
		printFlag = flag;
	}

	public void setShareNotes(Boolean shareNotes) {
		this.shareNotes = shareNotes;
	}

	public void setCanSync(Boolean canSync) {
		this.canSync = canSync;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public void setDisabledFeatures(JSONObject disabledFeaturesJson) {
		this.disabledFeatures = disabledFeaturesJson;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
}
