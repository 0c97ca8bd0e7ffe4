/*
 * Describes a meeting file built in one of three ways: from plain values, from a server JSON
 * object, or from an encrypted database row whose columns are decrypted with the given cipher. The
 * first two pass a sync lifetime to SyncRecord, and the row path passes the cursor and cipher
 * instead. The shared FileFactory maps a MIME string to a FileType, which getMediaType uses, and
 * picks the class that fromJson creates. Several methods here do nothing or return fixed values,
 * while saveSignedPdf writes a decoded PDF into encrypted storage under fileId.
 */
package app.meeting;

import android.content.Context;
import android.database.Cursor;

import app.database.LBSQLiteManager;
import app.security.AesGcmCipher;
import app.session.FileType;
import app.util.DateUtils;
import app.util.MeetingJsonParser;
import app.util.ViewUtils;

import com.alsavio.LB_Objects.DocumentContentEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingFile extends SyncRecord
{
	/**
	 * displayName and meetingId start as empty strings; displayName changes only through the
	 * protected setDisplayName, and the cursor constructor never sets meetingId.
	 */
	private String title, path, displayName = "", size, mimeType, fileId;
	private String voteNid, meetingId = "";
	private boolean hasSummary;
	private String summary, documentTid, date, subtitle, previewUrl, localPath;
	private DocumentContentEntry attachment;
	private Vote downloadTask;

	public MeetingFile(String fileId, String path, String mimeType, String title, String sizeInBytes, String date, Long syncLifetime)
	{
		super(syncLifetime);
		this.title = title;
		this.path = path;
		this.fileId = fileId;
		this.mimeType = mimeType;
		this.size = sizeInBytes;
		this.date = date;
		setLifetime(syncLifetime);
	}

	protected void setDisplayName(String name)
	{
		displayName = name;
	}

	public MeetingFile(JSONObject json)
	{
		// The lifetime is read before any other field because it has to go to the superclass
		// constructor.
		super(MeetingJsonParser.INSTANCE.getLong(json, "sync_lifetime"));
		MeetingJsonParser parser = MeetingJsonParser.INSTANCE;
		try {
			fileId = parser.getString2(json, "file_id", true);
			path = parser.getString2(json, "file_path", true);
			mimeType = parser.getString2(json, "file_mime", true);
			title = parser.getString2(json,"file_title", true);

			JSONObject voteInfo = parser.getJsonObject(json, "vote_info");
			// org.json's getString throws when the key is absent, so a vote_info object without
			// vote_nid is checked first and gives "", and the later fields are still read.
			voteNid = (voteInfo == null || !voteInfo.has("vote_nid")) ? "" : voteInfo.getString("vote_nid");

			JSONObject fileOrigin = parser.getJsonObject(json, "file_origin");
			documentTid = parser.getString2(fileOrigin, "tid", true);
			meetingId = parser.getString2(fileOrigin, "meeting_id",  true);
			size = parser.getString2(json, "file_size", true);
			date = parser.getString2(json, "file_date", true);
			hasSummary = parser.getBoolean(json, "has_summary");
			summary = parser.getString2(json, "summary", false);
		} catch (JSONException e) {
			// A JSONException leaves the fields not yet read at their defaults: null strings,
			// false hasSummary and an empty meetingId.
			e.printStackTrace();
		}
	}
	public MeetingFile(Cursor myCursor, AesGcmCipher lbAesEncryption)
	{
		super(myCursor, lbAesEncryption);
		// A missing column makes getColumnIndexOrThrow throw IllegalArgumentException. Because
		// every field is assigned only after all columns are read and decrypted, such a failure
		// leaves all six of these as empty strings rather than null or partly updated.
		title = "";
		path = "";
		size = "";
		mimeType = "";
		fileId = "";
		documentTid = "";
		try
		{
			byte[] cTitle = myCursor.getBlob(myCursor.getColumnIndexOrThrow("title"));
			byte[] cPath = myCursor.getBlob(myCursor.getColumnIndexOrThrow("path"));
			byte[] cSize = myCursor.getBlob(myCursor.getColumnIndexOrThrow("size"));
			byte[] cMimeType = myCursor.getBlob(myCursor.getColumnIndexOrThrow("mime_type"));
			byte[] cFileId = myCursor.getBlob(myCursor.getColumnIndexOrThrow("nid"));
			byte[] cDocumentTid = myCursor.getBlob(myCursor.getColumnIndexOrThrow("documentTid"));
			byte[] cDate = myCursor.getBlob(myCursor.getColumnIndexOrThrow("date"));

			String plainTitle = LBSQLiteManager.Companion.decryptToString(cTitle, lbAesEncryption);
			String plainPath = LBSQLiteManager.Companion.decryptToString(cPath, lbAesEncryption);
			String plainSize = LBSQLiteManager.Companion.decryptToString(cSize, lbAesEncryption);
			String plainMimeType = LBSQLiteManager.Companion.decryptToString(cMimeType, lbAesEncryption);
			String plainFileId = LBSQLiteManager.Companion.decryptToString(cFileId, lbAesEncryption);
			String plainDocumentTid = LBSQLiteManager.Companion.decryptToString(cDocumentTid, lbAesEncryption);
			String plainDate = LBSQLiteManager.Companion.decryptToString(cDate, lbAesEncryption);
			// date is kept only when the decrypted text passes isInteger; otherwise it stays null,
			// which getFormattedDate turns into an empty string before formatting.
			if (ViewUtils.INSTANCE.isInteger(plainDate))
				date = plainDate;

			title = plainTitle;
			path = plainPath;
			size = plainSize;
			mimeType = plainMimeType;
			fileId = plainFileId;
			documentTid = plainDocumentTid;
		}
		catch (IllegalArgumentException e)
		{
			ViewUtils.INSTANCE.logException(e);
		}
	}

	public String getVoteNid()
	{
		return voteNid;
	}

	public String getDocumentTid()
	{
		return documentTid;
	}

	public String getDate()
	{
		return date;
	}

	/**
	 * These three flags are always false in this class, and handleWsResponse, reset and
	 * bindMeeting below have no effect here.
	 */
	public boolean isEditable()
	{
		return false;
	}

	public boolean isShared()
	{
		return false;
	}

	public boolean isPinned()
	{
		return false;
	}

	public void handleWsResponse(Context context, String wsResponse)
	{

	}

	/**
	 * Stores the signed PDF that the seal request returns as base64. It replaces this file's
	 * encrypted copy in filesDir, named by the file id, which the viewer decrypts when it reloads
	 * the document. A body that is not base64 or a failed write is logged and nothing is stored.
	 */
	public void saveSignedPdf(Context context, String base64Pdf)
	{
		try {
			byte[] pdfBytes = android.util.Base64.decode(base64Pdf, android.util.Base64.DEFAULT);
			app.util.EncryptedFileStore.saveEncrypted(context, fileId, pdfBytes, true);
		} catch (IllegalArgumentException | java.io.IOException e) {
			ViewUtils.INSTANCE.logException(e);
		}
	}

	public void reset()
	{

	}

	public String getPathOrEmpty()
	{
		// Treats null and empty alike, so callers always get a non-null string.
		return (path == null || path.isEmpty()) ? "" : path;
	}

	public String getKind()
	{
		return "";
	}

	public void bindMeeting(String meeting_id)
	{

	}

	public DocumentContentEntry getAttachment()
	{
		return attachment;
	}

	public void setAttachment(DocumentContentEntry attachment)
	{
		this.attachment = attachment;
	}

	public String getFileId()
	{
		return fileId;
	}

	public String getTitle()
	{
		return title;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String filePath)
	{
		path = filePath;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize(String fileSize)
	{
		size = fileSize;
	}

	public FileType getMediaType()
	{
		// Delegates to the shared factory, so the type follows the current mimeType and changes
		// after setMimeType.
		return  factory.typeFromMime(mimeType);
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public void setLocalPath(String path)
	{
		localPath = path;
	}

	public String getFormattedDate(Context context)
	{
		return DateUtils.INSTANCE.formatUnixTime(context, date == null ? "" : date);
	}

	public boolean getHasSummary()
	{
		return hasSummary;
	}

	public String getMeetingId()
	{
		return meetingId;
	}

	public void setMeetingId(String id)
	{
		this.meetingId = id;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String type)
	{
		mimeType = type;
	}

	public String getSummary() {
		return summary;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String url) {
		previewUrl = url;
	}

	public void setDocumentTid(String documentTid) {
		this.documentTid = documentTid;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public Vote getDownloadTask() {
		return downloadTask;
	}

	public void setDownloadTask(Vote downloadTask) {
		this.downloadTask = downloadTask;
	}

	public void setVoteNid(String voteNid) {
		this.voteNid = voteNid;
	}

	public static final class FileFactory
	{
		private FileFactory()
		{

		}

		/**
		 * Substring tests in this order: null or empty gives Unknown, then audio is checked before
		 * video, and everything else is Document. For example, "audio/mpeg" gives Audio,
		 * "video/mp4" gives Video and "application/pdf" gives Document.
		 */
		public FileType typeFromMime(String mime)
		{
			if (mime == null || mime.isEmpty())
				return FileType.Unknown;
			else if (mime.contains("audio"))
				return FileType.Audio;
			else if (mime.contains("video"))
				return FileType.Video;

			return FileType.Document;
		}

		// Audio and video files are both handled as attached media files
		public MeetingFile fromJson(JSONObject json)
		{
			MeetingFile file = null;
			// The MIME is read here only to choose the class; the whole object is then handed to
			// that class's constructor.
			FileType type = typeFromMime(MeetingJsonParser.INSTANCE.getString2(json, "file_mime", true));

			switch (type)
			{
				case Audio:
				case Video:
					file = new AttachedFile(json);
					break;
				case Document:
				// Unknown, from a missing or empty file_mime, also lands here, so fromJson never
				// returns null.
				default:
					file = new FileDocument(json);
					break;
			}

			return file;
		}
	}

	/**
	 * Single shared instance; the private constructor keeps code outside MeetingFile from creating
	 * more.
	 */
	public final static FileFactory factory = new FileFactory();
}
